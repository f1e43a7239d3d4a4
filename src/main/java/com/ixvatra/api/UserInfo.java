/*
 * Mutable holder for a user's name, icon URL, sex and points. The numbers start at -1 and the
 * strings at null, which mark values that have never been set.
 */
package com.ixvatra.api;

public class UserInfo {
	private String mUserName = null;
	private String mIconUrl = null;
	private int mSex = -1;
	private int mPoints = -1;

	public void setUserName(String name) {
		mUserName = name;
	}

	public void setIconUrl(String url) {
		mIconUrl = url;
	}

	public void setSex(int sex) {
		mSex = sex;
	}

	public void setPoints(int points) {
		mPoints = points;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public int getSex() {
		return mSex;
	}

	public int getPoints() {
		return mPoints;
	}
}
