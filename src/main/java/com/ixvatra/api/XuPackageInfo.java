/*
 * Holds one game package's catalogue data: ID, names, icon URLs, language and version, all set
 * after construction. The package name is fixed in the constructor and has no setter. toString
 * prints the ID, both icon URLs, the game name and both version fields, but not the package name
 * or language.
 */
package com.ixvatra.api;

public class XuPackageInfo {
	private final String TAG = XuPackageInfo.class.getSimpleName();

	private long mGameID;
	private String mIconUrl;
	private String mLetvIconUrl;
	private String mLan;
	private String mGameName;
	private String mVersion;
	private int mVersionCode;
	private String mPackageName;

	public XuPackageInfo(String packageName) {
		mPackageName = packageName;
	}

	public void setGameID(long id) {
		mGameID = id;
	}

	public void setGameName(String gameName) {
		mGameName = gameName;
	}

	public void setGameLan(String lan) {
		mLan = lan;
	}

	public void setIconUrl(String url) {
		mIconUrl = url;
	}

	public void setLetvIconUrl(String url) {
		mLetvIconUrl = url;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public void setVersionCode(int code) {
		mVersionCode = code;
	}

	public long getGameID() {
		return mGameID;
	}

	public String getGameName() {
		return mGameName;
	}

	public String getGameLan() {
		return mLan;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public String gettLetvIconUrl() {
		return mLetvIconUrl;
	}

	public String getVersion() {
		return mVersion;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public String getPackageName() {
		return mPackageName;
	}

	/**
	 * Example output: "ID: 5 icon_url: u letv_icon_url: null game name: g version: 1.0 version
	 * code: 3".
	 */
	@Override
	public String toString() {
		return "ID: " + mGameID + " icon_url: " + mIconUrl + " letv_icon_url: " + mLetvIconUrl + " game name: "
				+ mGameName + " version: " + mVersion + " version code: " + mVersionCode;
	}
}
