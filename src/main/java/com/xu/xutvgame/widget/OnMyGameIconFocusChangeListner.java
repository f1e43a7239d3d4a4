/*
 * Callback reporting focus changes on a downloaded-game slot, with its DownloadGameInfo.
 */
package com.xu.xutvgame.widget;

import android.view.View;

import com.ixvatra.download.api.DownloadGameInfo;

public interface OnMyGameIconFocusChangeListner {
    void onFocusChanged(View v, boolean hasFocus, DownloadGameInfo gameInfo);
}
