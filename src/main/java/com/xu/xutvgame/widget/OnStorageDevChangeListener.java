/*
 * Callback fired when the set of storage devices changes.
 */
package com.xu.xutvgame.widget;

public interface OnStorageDevChangeListener {
    
    void onStorageDevChange();
}
