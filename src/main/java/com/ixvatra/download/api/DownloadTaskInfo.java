/*
 * Carries what is needed to set up a single game download: id, name, source URLs of the game, icon
 * and config files, the local paths they are written to, and a file type. Unlike DownloadGameInfo
 * it has no package name, percent or state, is not Serializable, and every field can be replaced
 * through a setter.
 */
package com.ixvatra.download.api;

public class DownloadTaskInfo {

	private long mGameID;
	private String mGameName;
	private String mGameUrl;
	private String mIconUrl;
	private String mCfgUrl;
	private String mGamePath;
	private String mCfgPath;
	private String mIconPath;
    private String mFileType;
    

	public DownloadTaskInfo(long id, String name,String gameUrl,String iconUrl,String cfgUrl,
			                                                  String gamePath,String iconPath,String cfgPath, String fileType) {
		mGameID = id;
		mGameName = name;
		mGameUrl = gameUrl;
		mIconUrl = iconUrl;
		mCfgUrl  = cfgUrl;
		mGamePath = gamePath;
		mIconPath = iconPath;
		mCfgPath  = cfgPath;
		mFileType = fileType;
	}

	/**
	 * Takes an int that is widened to the long id, so ids beyond the int range can only be set
	 * through the constructor.
	 */
	public void setGameID(int id){
		mGameID = id;
	}
	
	public void setGameName(String name){
		mGameName = name;
	}
	
	public void setGameUrl(String url){
		mGameUrl = url;
	}
	
	public void setIconUrl(String url){
		mIconUrl = url;
	}
	
	public void setCfgFileUrl(String url){
		mCfgUrl = url;
	}
	
	public void setGamePath(String path){
		mGamePath = path;
	}

    public void setFileType(String fileType){
        mFileType = fileType;
    }
	
	public void setIconPath(String path){
		mIconPath = path;
	}
	
	public void setCfgPath(String path){
		mCfgPath = path;
	}
	
	public String getCfgUrl(){
		return mCfgUrl;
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
	
	public long getGameID(){
		return mGameID;
	}
	
	public String getGameName(){
		return mGameName;
	}
	
	public String getIconUrl(){
		return mIconUrl;
	}
	
	public String getGameUrl(){
		return mGameUrl;
	}

    public String getFileType(){
        return mFileType;
    }
}
