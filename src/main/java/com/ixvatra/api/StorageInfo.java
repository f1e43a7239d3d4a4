/*
 * Describes one storage location by name, path and presence state, with its kind inferred from the
 * text of the path.
 */
package com.ixvatra.api;

public class StorageInfo {
    enum StorageType{
        LOCAL,
        SDCARD,
        USB
    };
    
    enum StorageState{
        NONE,
        EXIST,
    };
    
    private StorageType mType;
    private String      mName;
    private String      mPath;
    private StorageState     mState;
    
    public StorageInfo(String name, String path, StorageState state){
        mName = name;
        mPath = path;
        mState = state;
        // The lowercased path is tested for "sd" before "usb", so "/mnt/usb_sda1" counts as SDCARD
        // because "sda" contains "sd"; any other path is LOCAL. The path must not be null.
        if(path.toLowerCase().contains("sd")){
            mType = StorageType.SDCARD;
        }else if(path.toLowerCase().contains("usb")){
            mType = StorageType.USB;
        }else{
            mType = StorageType.LOCAL;
        }
    }
    
    /**
     * The name stays null until setName is called.
     */
    public StorageInfo(String path, StorageState state){
        mPath = path;     
        mState = state;    
        if(path.toLowerCase().contains("sd")){
            mType = StorageType.SDCARD;
        }else if(path.toLowerCase().contains("usb")){
            mType = StorageType.USB;
        }else{
            mType = StorageType.LOCAL;
        }
    }
    
    public void setName(String name){
        mName = name;
    }
    
    public String getName(){
        return mName;
    }
    
    public String getPath(){
        return mPath;
    }
    
    public StorageState getState(){
        return mState;
    }
    
    public void setState(StorageState state){
        mState = state;
    }
}
