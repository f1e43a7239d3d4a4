/*
 * Callback reporting focus changes on a game icon, with its GameInfo.
 */
package com.xu.xutvgame.widget;

import android.view.View;

import com.ixvatra.api.GameInfo;

public interface OnGameIconFocusChangeListner {
    
    void onFocusChanged(View v, boolean hasFocus, GameInfo gameInfo);

}
