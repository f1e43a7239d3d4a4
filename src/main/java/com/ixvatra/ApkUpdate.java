/*
 * Asks the game server whether a newer APK is available and passes the answer to a single
 * listener. startCheckApkUpdate reads the device ID registered through RegisterDevice. execute
 * builds a GET URL and queues it on the shared data queue from GameApplication. parase turns the
 * JSON reply into an ApkVersionInfo. A missing device ID, a Volley failure, a rejected answer and
 * malformed JSON all reach the listener through onError.
 */
package com.ixvatra;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.ApkVersionInfo;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.ReturnCode;
import com.ixvatra.api.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdate
{
	private static final String TAG = "ApkUpdate";
	
	private Context mContext;
	private RequestQueue mRequestQueue;
	/**
	 * Set through setOnResponseListener; every callback checks it for null, so a check run without
	 * a listener still sends the request but reports nothing.
	 */
	private OnResponseListener<ApkVersionInfo> mOnResponseListener;
	
	public ApkUpdate(Context context)
	{
		mContext = context;
		mRequestQueue = GameApplication.getInstance(mContext).getRequestQueueData();
	}
	
	public void setOnResponseListener(OnResponseListener<ApkVersionInfo> onResponseListener)
	{
		mOnResponseListener = onResponseListener;
	}
	
	/**
	 * Without a registered device ID no request is sent, and NETWORK_ERROR is delivered at once on
	 * the caller's own thread rather than from the queue.
	 */
	public void startCheckApkUpdate()
	{
		NetworkAllocID localAlloc = RegisterDevice.getInstance(mContext).getNetworkAllocID();
		if(null != localAlloc && null != localAlloc.getDeviceID())
		{
			execute("xygame_tv", localAlloc.getDeviceID(), Util.getLang());
		}
		else if(null!=mOnResponseListener)
		{
			mOnResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
		}
	}
	
	/**
	 * Parameters go into the query in the order lang, device_id, name; startCheckApkUpdate always
	 * passes the fixed name "xygame_tv".
	 */
	private void execute(String apkName, String deviceID, String lang)
	{
		StringBuilder req = new StringBuilder(GameServiceURL.SERVER + "/api/xiaou/version_info.php");
		req.append("?")
		.append("lang=").append(lang)
		.append("&")
		.append("device_id=").append(deviceID)
		.append("&")
		.append("name=").append(apkName);
		
		
		Log.d(TAG, "the url is "+req.toString());

		JsonObjectRequest JOR = new JsonObjectRequest(Request.Method.GET, req.toString(), null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject jo)
			{
				Log.d(TAG, "the apk update response is "+jo.toString());
				ApkVersionInfo info = parase(jo);
				// A failed answer has already been reported through onError.
				if(null != mOnResponseListener && null != info)
				{
					mOnResponseListener.onComplete(info);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if(null != mOnResponseListener)
				{
					mOnResponseListener.onError(ReturnCode.VOLLEY_ERROR, error);
				}
			}
		});
		// The "DATA" tag groups this request with the other data requests, so
		// RequestQueue.cancelAll("DATA") can drop them together.
		JOR.setTag("DATA");
		mRequestQueue.add(JOR);

	}
	
	private ApkVersionInfo parase(JSONObject jo)
	{
		ApkVersionInfo info = null;
		
		try
		{
			String msg = jo.getString("msg");
			int ret = jo.getInt("ret");
			int error_code = jo.getInt("error_code");
			
			// Success needs all three at once: msg "ok", ret 0 and error_code 0. After that, each
			// of the five fields must be present and readable, or a JSONException jumps to the
			// catch below.
			if("ok".equals(msg) && ret == 0 && error_code == 0)
			{
				info = new ApkVersionInfo();
				
				info.setApkDownloadUrl(jo.getString("app_url"));
				info.setApkSize(jo.getLong("size"));
				info.setApkUpdateInstruction(jo.getString("info"));
				info.setApkVersion(jo.getInt("app_version"));
				info.setKeyVersion(jo.getString("key_version"));
			}
			else
			{
				// Codes 1 and 2 pass through to the listener unchanged, and every other value
				// becomes NETWORK_ERROR. For example, msg "ok", ret 1, error_code 0 is reported as
				// NETWORK_ERROR, while error_code 2 is reported as 2.
				int err = error_code;
				if(error_code != 1 && error_code != 2)
				{
					err = ReturnCode.NETWORK_ERROR;
				}
				
				if(null != mOnResponseListener)
				{
					mOnResponseListener.onError(err, null);
				}
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			if(null != mOnResponseListener)
			{
				mOnResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
		}
		
		return info;
	}
}
