/*
 * Holds update details for the app package, and the version setter also derives a dotted display
 * name from the integer version code.
 */
package com.ixvatra.api;

import android.text.TextUtils;

public class ApkVersionInfo {
    private String mApkDownloadUrl;
    private int    mApkVersion;
    private String mApkVersionName;
    private long   mApkSize;
    private boolean mIsKeyVersion;
    private String mUpdateInstruction;
    
    public String getApkDownloadUrl(){
        return mApkDownloadUrl;
    }
    public int getApkVersion(){
        return mApkVersion;
    }
    public String getApkVersionName(){
        return mApkVersionName; 
    }
    public boolean isKeyVersion(){
        return mIsKeyVersion;
    }
    
    public long getApkSize(){
        return mApkSize;
    }
    
    public String getApkUpdateInstruction(){
        return mUpdateInstruction;
    }
    
    public void setApkDownloadUrl(String url){
        mApkDownloadUrl = url;
    }
    
    /**
     * Each decimal digit becomes one part of the name, joined by dots, so 123 gives "1.2.3" and 10
     * gives "1.0"; a part with two digits, such as 12, cannot be expressed.
     */
    public void setApkVersion(int version){
        mApkVersion = version;
        String versionString = String.valueOf(version);
        if(!TextUtils.isEmpty(versionString)){
            int len = versionString.length();
            StringBuilder strBuilder = new StringBuilder();
            for(int i = 0; i < len; i++){
                strBuilder.append(versionString.charAt(i));
                if(i < len - 1){
                    strBuilder.append(".");
                }
            }
            mApkVersionName = strBuilder.toString();
        }
    }
    
    /**
     * Only "1", after trimming surrounding whitespace, marks a key version, so " 1 " gives true
     * while "true" or "2" give false; the argument must not be null.
     */
    public void setKeyVersion(String isKeyVersion){
        mIsKeyVersion = "1".equals(isKeyVersion.trim());
    }
    
    public void setApkSize(long size){
        mApkSize = size;
    }
    
    public void setApkUpdateInstruction(String info){
        mUpdateInstruction = info;
    }


 
}
