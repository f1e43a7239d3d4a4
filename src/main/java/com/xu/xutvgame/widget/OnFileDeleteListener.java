/*
 * Callbacks for a download being cancelled and a game's files being deleted.
 */
package com.xu.xutvgame.widget;

import java.util.HashMap;

public interface OnFileDeleteListener {
    
    void onDownloadCancel(HashMap<String, Object> map);
    void onFileDelete(long gameId);
}
