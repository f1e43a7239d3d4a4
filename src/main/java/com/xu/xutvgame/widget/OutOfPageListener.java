/*
 * Callback fired when focus leaves a page, with the slot index.
 */
package com.xu.xutvgame.widget;

public interface OutOfPageListener {
    
    void onOutOfPage(int index);

}
