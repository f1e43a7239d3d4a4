/*
 * Declares one private name string and no methods.
 */
package com.xu.xutvgame.widget;

public class StorageInfo {
    
    private String mName;

}
