/*
 * Fetches the list of game categories for the current language and device, and passes it to one
 * listener. startGetCategory passes the language to execute, which checks the device registration,
 * builds a GET URL and queues it on GameApplication's data queue. The reply comes back through
 * Volley to parase, which builds the CategoryInfo list or reports an error code. onComplete only
 * runs when parase returned a list.
 */
package com.ixvatra;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.CategoryInfo;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.ReturnCode;
import com.ixvatra.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category
{
	public static final String TAG = "Category";
	private Context mContext;
	private RequestQueue mRequestQueue;
	/**
	 * Optional; with no listener set, requests still run but their results are dropped.
	 */
	private OnResponseListener<List<CategoryInfo>> mResponseListener;
	
	public Category(Context context)
	{
		mContext = context;
		mRequestQueue = GameApplication.getInstance(mContext).getRequestQueueData();
	}
	
	public void setOnResponseListener(OnResponseListener<List<CategoryInfo>> responseLisnter)
	{
		mResponseListener = responseLisnter;
	}
	
	/**
	 * Only the language is resolved here; the device ID check happens inside execute, so an
	 * unregistered device fails without any request being sent.
	 */
	public void startGetCategory()
	{
		execute(Util.getLang());
	}
	
	private void execute(String lang)
	{
		NetworkAllocID localAlloc = RegisterDevice.getInstance(mContext).getNetworkAllocID();
		
		// Stops here when either the registration or its device ID is absent, reporting
		// NETWORK_ERROR immediately instead of sending a request the server could not attribute.
		if(null == localAlloc || null == localAlloc.getDeviceID())
		{
			if(null != mResponseListener)
			{
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
			return;
		}
		
		StringBuilder req = new StringBuilder(GameServiceURL.SERVER + "/api/xiaou/category.php");
		req.append("?")
		.append("lang=").append(lang)
		.append("&")
		.append("device_id=").append(localAlloc.getDeviceID());
		
		Log.d(TAG, "the url is "+req.toString());
		
		JsonObjectRequest JOR = new JsonObjectRequest(Request.Method.GET, req.toString(), null, new Response.Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response)
			{
				Log.d(TAG, "the category response is "+response.toString());
				List<CategoryInfo> catList = parase(response);
				// A failed answer has already been reported through onError.
				if(null != mResponseListener && null != catList)
				{
					mResponseListener.onComplete(catList);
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
		// The shared "DATA" tag lets all data requests on this queue be cancelled together with
		// cancelAll.
		JOR.setTag("DATA");
		mRequestQueue.add(JOR);

	}
	
	private List<CategoryInfo> parase(JSONObject response)
	{
		List<CategoryInfo> catList = null;
		try
		{
			String msg = response.getString("msg");
			int ret = response.getInt("ret");
			int error_code = response.getInt("error_code");
			
			// All three status fields must agree on success before category_array is read.
			if("ok".equals(msg) && ret == 0 && error_code == 0)
			{
				JSONArray ja = response.getJSONArray("category_array");
				int len = ja.length();
				// The list is sized to the array; an empty category_array gives an empty, non-null
				// list, which still reaches onComplete.
				catList = new ArrayList<CategoryInfo>(len);
				
				for(int n=0; n<len; n++)
				{
					CategoryInfo catInfo = new CategoryInfo();
					// Every entry needs all five keys, and game_num must be readable as an int.
					// One bad entry throws, and the whole list is discarded in the catch.
					JSONObject jo = ja.getJSONObject(n);
					catInfo.setCatName(jo.getString("cat_name"));
					catInfo.setSIconUrl(jo.getString("sicon_url"));
					catInfo.setIconUrl(jo.getString("icon_url"));
					catInfo.setArg(jo.getString("arg"));
					catInfo.setGameNum(jo.getInt("game_num"));
					catList.add(catInfo);
				}
			
			}
			else
			{
				// Server codes 1 and 2 are forwarded as they are; any other failure code,
				// including 0 when msg or ret disagree, is reported as NETWORK_ERROR.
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
			// Cleared so that a half-built list is never returned; onResponse then sees null and
			// skips onComplete.
			catList = null;
			if(null != mResponseListener)
			{
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
		}
			
		return catList;
	}
}
