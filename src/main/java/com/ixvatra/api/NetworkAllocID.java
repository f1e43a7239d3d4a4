/*
 * Holds the user ID, device ID and level allocated by the server. The defaults -1 and null mean
 * not yet assigned, and UserInfoInNetwork sends no request while either ID still has its default.
 */
package com.ixvatra.api;

public class NetworkAllocID {
    private long   mUserID   = -1;
    private String mDeviceID = null;
    private int    mLevel    = -1;
    
    public void setUserID(long userID){
        mUserID = userID;
    }
    
    public void setDeviceID(String deviceID){
        mDeviceID = deviceID;
    }
    
    public void setLevel(int level){
        mLevel = level;
    }
    
    public long getUserID(){
        return mUserID;
    }
    
    public String getDeviceID(){
        return mDeviceID;
    }
    
    public int getLevel(){
        return mLevel;
    }
}
