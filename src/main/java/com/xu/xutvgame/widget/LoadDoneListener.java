/*
 * Callback fired once some loading work has finished.
 */
package com.xu.xutvgame.widget;

public interface LoadDoneListener {

    void onLoadDone();
}
