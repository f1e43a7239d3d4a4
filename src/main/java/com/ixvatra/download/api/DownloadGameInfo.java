/*
 * Holds one game download's record: its id and name, a package name, source URLs for the game
 * file, icon and config file, the local path each is saved to, a file type, and a progress percent
 * and state code from DownloadMessage. Id, name, package name and the three URLs are fixed at
 * construction; paths, percent, state and file type can change through setters.
 */
package com.ixvatra.download.api;

import java.io.Serializable;

public class DownloadGameInfo implements Serializable {

	/**
	 * Java serialization checks this id when reading a record back, so changing it makes records
	 * written earlier fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 1525561781333621882L;
	private long mGameID;
    private String mGameName;
    private String mPckName;
    private String mGameUrl;
    private String mIconUrl;
    private String mCfgUrl;
    private String mGamePath;
    private String mCfgPath;
    private String mIconPath;
    /**
     * Progress starts at 0 and the state at DOWNLOAD_WAITING (0) unless the second constructor
     * supplies them.
     */
    private int mPercent = 0;
    private int mState = DownloadMessage.DOWNLOAD_WAITING;
    private String mFileType;
    
    /**
     * Sets the file type but not the package name, which stays null; percent and state keep their
     * defaults of 0 and DOWNLOAD_WAITING.
     */
    public DownloadGameInfo(long id,String name,String gameUrl,String iconUrl,String cfgUrl,
    		                                                  String gamePath,String iconPath,String cfgPath,String fileType){
        mGameID = id;
        mGameName = name;
        mGameUrl = gameUrl;
        mIconUrl = iconUrl;
        mCfgUrl = cfgUrl;
        mGamePath = gamePath;
        mIconPath = iconPath;
        mCfgPath = cfgPath;
        mFileType = fileType;
    } 
    
    /**
     * Restores percent, state and package name, for example percent 40 with DOWNLOAD_PAUSE (4),
     * but leaves the file type null until setFileType is called.
     */
    public DownloadGameInfo(long id,String name,String pckName,String gameUrl,String iconUrl,String cfgUrl,
    		                                                  String gamePath,String iconPath,String cfgPath,int percent,int state){
        mGameID = id;
        mGameName = name;
        mPckName = pckName;
        mGameUrl = gameUrl;
        mIconUrl = iconUrl;
        mCfgUrl = cfgUrl;
        mGamePath = gamePath;
        mIconPath = iconPath;
        mCfgPath = cfgPath;
        mPercent = percent;
        mState = state;
    } 
    
    public void setState(int state){
        mState = state;
    }
    
    public void setPercent(int percent){
    	mPercent = percent;
    }
    
    public void setGamePath(String path){
    	mGamePath = path;
    }
    
    public void setIconPath(String path){
    	mIconPath = path;
    }
    
    public void setCfgPath(String path){
    	mCfgPath = path;
    }
    public void setFileType(String fileType) {
    	mFileType = fileType;
    }

    public long getGameID(){
        return mGameID;
    }
    
    public String getGameName(){
        return mGameName;
    }
    
    public String getGamePath(){
        return mGamePath;
    }
    
    public String getIconPath(){
        return mIconPath;
    }
    
    public String getCfgPath(){
        return mCfgPath;
    }
    
    public String getGameUrl(){
        return mGameUrl;
    }
    
    public String getIconUrl(){
        return mIconUrl;
    }
    
    public String getPckName(){
    	return mPckName;
    }
    
    public int getPercent(){
        return mPercent;
    }
    
    public int getState(){
        return mState;
    }

    public String getCfgUrl() {
        return mCfgUrl;
    }

    public String getFileType(){
        return mFileType;
    }
}
