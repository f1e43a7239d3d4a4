/*
 * Extends the basic game record with detail-page fields such as description, package name, price,
 * screenshots, related game IDs and download URLs. It adds no parcel handling of its own. The
 * Parcel constructor restores only the inherited GameInfo fields, and writeToParcel is inherited,
 * so after a parcel round trip every field declared here is null or zero.
 */
package com.ixvatra.api;

import android.os.Parcel;

import java.util.List;

public class GameDetailInfo extends GameInfo {

    @SuppressWarnings("unused")
	private static final String TAG = "GameDetailInfo";
    private String  mGameInfo;
    private String  mPackageName;
    private String  mGameInfoShort;
    private long    mGamePrice;
    private String  mGameFrom;
    private List<String>  mScreenshotUrl;
    private List<Integer> mRelatedID;
    private String  mGameUrl;
    private String  mGameCfgFileUrl;
    private String  mFileType;
    
    private int     mGameVersionCode;
    
    public GameDetailInfo(){
        
    }
    
    public GameDetailInfo(Parcel in) {
    	super(in);
	}
    
    public int getVersionCode(){
        return mGameVersionCode;
    }
    
    public void setVersionCode(int code){
        mGameVersionCode = code;
    }
    
    public void setGameInfo(String info){
        mGameInfo = info;
    }
    
    public void setPackageName(String packageName){
        mPackageName = packageName;
    }
    
    public void setGameInfoShort(String info_short){
        mGameInfoShort = info_short;
    }
    
    /**
     * The price is accepted as an int and widened to long, so getGamePrice stays within the int
     * range.
     */
    public void setGamePrice(int price){
        mGamePrice = price;
    }
    
    public void setGameFrom(String from){
        mGameFrom = from;
    }
    
    /**
     * The caller's list is stored by reference, so later changes the caller makes to it show
     * through getGameSreenshot.
     */
    public void setScreenshotUrl(List<String> list){
        mScreenshotUrl = list;
    }
    
    public void setRelatedID(List<Integer> list){
        mRelatedID = list;
    }
    
    public void setGameUrl(String url){
        mGameUrl = url;
    }
    
    public void setGameCfgFileUrl(String url){
        mGameCfgFileUrl = url;
    }
    
    public void setFileType(String type){
        mFileType = type;
    }
    
    public String getGameInfo(){
        return mGameInfo;
    }
    
    public String getGameInfoShort(){
        return mGameInfoShort;
    }
    
    public long getGamePrice(){
        return mGamePrice;
    }
    
    public String getGameFrom(){
        return mGameFrom;
    }
    
    public String getGameUrl(){
        return mGameUrl;
    }
    
    public String getFileType(){
        return mFileType;
    }
    
    public String getPackageName(){
        return mPackageName;
    }
    
    public String getGameCfgFileUrl(){
        return mGameCfgFileUrl;
    }

     
    public List<String> getGameSreenshot(){
        return mScreenshotUrl;
    }
    
    public List<Integer> getRelatedGameID(){
        return mRelatedID;
    }
}
