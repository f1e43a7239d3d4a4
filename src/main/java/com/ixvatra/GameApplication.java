/*
 * Holds, for the whole process, two Volley request queues and a shared list of download tasks. One
 * queue is for JSON data and the other for pictures. getInstance creates the holder on first use;
 * the request classes take the data queue from it, and stop and start pause or resume both queues
 * together.
 */
package com.ixvatra;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixvatra.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class GameApplication
{
	@SuppressWarnings("unused")
	private static final String TAG = "VolleyUtil";
	
	/**
	 * Built once. Only the Context from the first getInstance call is used to build the queues;
	 * contexts passed to later calls are ignored.
	 */
	private static GameApplication mInstance;
	private Context mContext;
	private RequestQueue mRequestQueueData;
	private RequestQueue mRequestQueuePicture;//此队列为了专门取图片所建
	
	private List<DownloadTask> mDownloadTaskInfos;
	
	public static GameApplication getInstance(Context context)
	{
		if(null == mInstance)
		{
			// The second null check inside the lock stops two threads that both saw null from each
			// building an instance.
			synchronized (GameApplication.class)
			{
				if(null == mInstance)
				{
					mInstance = new GameApplication(context);
				}
			}
		}
		return mInstance;
	}
	
	public RequestQueue getRequestQueueData()
	{
		return mRequestQueueData;
	}
	
	public RequestQueue getRequestQueuePicture()
	{
		return mRequestQueuePicture;
	}
	
	/**
	 * Each queue is null-checked before it is stopped or started.
	 */
	public void stop()
	{
		if(null != mRequestQueueData)
		{
			mRequestQueueData.stop();
		}
		
		if(null != mRequestQueuePicture)
		{
			mRequestQueuePicture.stop();
		}
	}
	
	public void start()
	{
		if(null != mRequestQueueData)
		{
			mRequestQueueData.start();
		}
		
		if(null != mRequestQueuePicture)
		{
			mRequestQueuePicture.start();
		}
	}
	
	public List<DownloadTask> getDownloadTaskList()
	{
		// Created on first access and then shared by every caller, so additions made by one caller
		// are seen by all.
		if(null == mDownloadTaskInfos)
		{
			mDownloadTaskInfos = new ArrayList<DownloadTask>();
		}
		
		return mDownloadTaskInfos;
	}
	
	private GameApplication(Context context)
	{
		mContext = context;
		
		// Volley.newRequestQueue starts the queue it returns, so both queues are already running
		// when the constructor finishes.
		mRequestQueueData = Volley.newRequestQueue(mContext);
		mRequestQueuePicture = Volley.newRequestQueue(mContext);
	}


}
