/*
 * Tells whether a game page sits in the upper or lower row.
 */
package com.xu.xutvgame.widget;

public enum PageType {
    UpPage,
    DownPage
}
