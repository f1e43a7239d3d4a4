/*
 * Serializable record of one game's ID and name plus its package, data package and APK store
 * paths, for installing it. The four-argument constructor leaves the APK store path null, and
 * setApkStorePath can fill it in later.
 */
package com.xu.xutvgame;

import android.os.Parcel;

import java.io.Serializable;

public class InstallApkInfo implements Serializable
{
	private static final long serialVersionUID = -383118914370355229L;

	long mGameID;
	
	String mGameName;

	String mPackagePath;

	String mDataPackagePath;

	String mApkStorePath;

	public InstallApkInfo(long gameID,String gameName, String pckPath, String dataStorePath)
	{
		this.mGameID = gameID;
		this.mGameName = gameName;
		this.mPackagePath = pckPath;
		this.mDataPackagePath = dataStorePath;
	}

	public InstallApkInfo(long gameID, String gameName, String pckPath, String dataStorePath, String apkStorePath)
	{
		this.mGameID = gameID;
		this.mGameName = gameName;
		this.mPackagePath = pckPath;
		this.mDataPackagePath = dataStorePath;
		this.mApkStorePath = apkStorePath;
	}

	public void setGameID(int ID)
	{
		mGameID = ID;
	}

	public void setPackagePath(String path)
	{
		mPackagePath = path;
	}

	public void setApkStorePath(String path)
	{
		mApkStorePath = path;
	}

	public void setDataPackagePath(String path)
	{
		mDataPackagePath = path;
	}

	public long getGameID()
	{
		return mGameID;
	}
	
	public String getGameName()
	{
		return mGameName;
	}

	public String getPackagePath()
	{
		return mPackagePath;
	}

	public String getApkStorePath()
	{
		return mApkStorePath;
	}

	public String getDataPackagePath()
	{
		return mDataPackagePath;
	}
	
	/**
	 * Reads a long and then four strings in this order: name, package path, APK store path, data
	 * package path. Whatever writes the Parcel must write them in the same order.
	 */
	public InstallApkInfo(Parcel in)
	{
		mGameID = in.readLong();
		mGameName = in.readString();
		mPackagePath = in.readString();
		mApkStorePath = in.readString();
		mDataPackagePath = in.readString();
	}

}
