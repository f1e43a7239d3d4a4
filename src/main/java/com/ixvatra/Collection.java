/*
 * Fetches one page of game collections for the current language and device, and passes it to one
 * listener. The page window, start and num, is kept in fields; setGetInfo or
 * startGetCollection(start, num) change it. get builds the GET URL from those fields and queues it
 * on GameApplication's data queue. parase builds the CollectionInfo list and updates the paging
 * state from the page length.
 */
package com.ixvatra;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.CollectionInfo;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.ReturnCode;
import com.ixvatra.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collection
{
	private static final String TAG = "Collection";
	private Context mContext;
	private RequestQueue mRequestQueue;
	private OnResponseListener<List<CollectionInfo>> mResponseListener;
	
	/**
	 * The offset sent as start; the no-argument startGetCollection reuses whatever the last call
	 * left here.
	 */
	private int mGetStart;
	/**
	 * The page size sent as num, also used after the reply to judge whether the page came back
	 * full.
	 */
	private int mGetNum;
	/**
	 * Running total of entries received across successful pages; nothing in this class ever resets
	 * it.
	 */
	private int mLoadNum;
	/**
	 * True when the last successful page was shorter than the requested num.
	 */
	private boolean mIsLoadOver;
	
	public Collection(Context context)
	{
		mContext = context;
		mRequestQueue = GameApplication.getInstance(mContext).getRequestQueueData();
		
		// 默认的获取起点和数量
		mGetStart = 0;
		mGetNum = 96;
		mLoadNum = 0;
	}
	
	/**
	 * Only stores the window; no request is sent until startGetCollection runs.
	 */
	public void setGetInfo(int start, int num)
	{
		mGetStart = start;
		mGetNum = num;
	}
	
	public void setOnResponseListener(OnResponseListener<List<CollectionInfo>> resonseListener)
	{
		mResponseListener = resonseListener;
	}
	
	public void startGetCollection()
	{
		startGetCollection(mGetStart, mGetNum);
	}
	
	/**
	 * get reads mGetStart and mGetNum while it builds the URL, so holding the lock keeps one
	 * caller's pair together. For example, two callers asking for start 0 and start 96 cannot send
	 * one caller's start with the other's num.
	 */
	public synchronized void startGetCollection(int start, int num)
	{
		mGetStart = start;
		mGetNum = num;
		get();
	}
	
	private void get()
	{
		NetworkAllocID localAlloc = RegisterDevice.getInstance(mContext).getNetworkAllocID();
		
		// Without a device ID no request is sent, and NETWORK_ERROR is reported straight away.
		if(null == localAlloc || null == localAlloc.getDeviceID())
		{
			if(null != mResponseListener)
			{
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
			return;
		}
		
		StringBuilder req = new StringBuilder(GameServiceURL.SERVER + "/api/xiaou/collection.php");
		String lang = Util.getLang();
		
		Log.d(TAG, "the current lang is "+lang);
		
		req.append("?")
		.append("lang=").append(lang)
		.append("&")
		.append("start=").append(mGetStart)
		.append("&")
		.append("num=").append(mGetNum)
		.append("&")
		.append("device_id=").append(localAlloc.getDeviceID());
		
		Log.d(TAG, "the url is "+req.toString());
		
		JsonObjectRequest JOR = new JsonObjectRequest(Request.Method.GET, req.toString(), null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.d(TAG, "the response is "+(response != null ? response.toString() : null));
				
				List<CollectionInfo> collList = parase(response);
				// A failed answer has already been reported through onError.
				if(null != mResponseListener && null != collList)
				{
					mResponseListener.onComplete(collList);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if(null != mResponseListener)
				{
					mResponseListener.onError(ReturnCode.VOLLEY_ERROR, error);
				}
			}
		});
		JOR.setTag("DATA");
		mRequestQueue.add(JOR);
	}
	
	private List<CollectionInfo> parase(JSONObject response)
	{
		List<CollectionInfo> collList = null;
		try
		{
			String msg = response.getString("msg");
			int ret = response.getInt("ret");
			int error_code = response.getInt("error_code");
			
			// The paging fields below are touched only on a success reply whose entries all
			// parsed.
			if("ok".equals(msg) && ret == 0 && error_code == 0)
			{
				JSONArray ja = response.getJSONArray("coll_array");
				int len = ja.length();
				collList = new ArrayList<CollectionInfo>(len);
				
				for(int n=0; n<len; n++)
				{
					CollectionInfo ci = new CollectionInfo();
					JSONObject jo = ja.getJSONObject(n);
					
					ci.setCollID(jo.getInt("coll_id"));
					ci.setCollName(jo.getString("coll_name"));
					ci.setCollDesc(jo.getString("coll_desc"));
					ci.setCollImgUrl(jo.getString("coll_img_url"));
					
					collList.add(ci);
				}
				
				
				// For example, with num 96, a page of 96 entries leaves mIsLoadOver false, while a
				// page of 40 sets it true and adds 40 to mLoadNum.
				mLoadNum += len;
				
				if(len < mGetNum)
				{
					mIsLoadOver = true;
				}
				else
				{
					mIsLoadOver = false;
				}
			}
			else
			{
				// Codes 1 and 2 are passed on as they are; any other failure code is reported as
				// NETWORK_ERROR.
				int err = error_code;
				if(error_code != 1 && error_code != 2)
				{
					err = ReturnCode.NETWORK_ERROR;
				}
				
				if(null != mResponseListener)
				{
					mResponseListener.onError(err, null);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Cleared so a partly built list is never returned and onComplete is skipped.
			collList = null;
			if(null != mResponseListener)
			{
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
		}
		
		return collList;
	}

}
