/*
 * Fetches the games in one collection for the current language, device and level, and passes them
 * to one listener. startGetCollGameList hands the collection ID to execute, which checks the
 * registration, builds a GET URL and queues it on GameApplication's data queue. parase builds the
 * GameInfo list from the reply. It also keeps the collection's total game count and background URL
 * in fields, so getGameTotalNum and getBgUrl return data from the last successful reply. The
 * listener gets onComplete with the list, or onError with a code.
 */
package com.ixvatra;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.GameInfo;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.ReturnCode;
import com.ixvatra.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollGameList
{
	private static final String TAG = "CollGameList";
	private Context mContext;
	private RequestQueue mRequestQueue;
	private OnResponseListener<List<GameInfo>> mResponseListener;
	
	/**
	 * Holds the server's game_num from the last successful reply; it stays 0 until one arrives.
	 */
	private int mTotalGame;
	/**
	 * Holds bg_url from the last successful reply; it stays null until one arrives.
	 */
	private String mBgUrl;
	
	public CollGameList(Context context)
	{
		mContext = context;
		mRequestQueue = GameApplication.getInstance(mContext).getRequestQueueData();
	}
	
	public void setOnResponseListener(OnResponseListener<List<GameInfo>> responseListener)
	{
		mResponseListener = responseListener;
	}
	
	/**
	 * The result arrives later through the listener. Read getGameTotalNum and getBgUrl only after
	 * onComplete, because before that they still hold the previous reply's values.
	 */
	public void startGetCollGameList(long coll_id)
	{
		execute(coll_id);
	}
	
	public int getGameTotalNum()
	{
		return mTotalGame;
	}
	
	public String getBgUrl()
	{
		return mBgUrl;
	}
	
	private void execute(long coll_id)
	{
		NetworkAllocID localAlloc = RegisterDevice.getInstance(mContext).getNetworkAllocID();
		
		// Unlike the other requests, this one also needs the level. A level of -1 is rejected just
		// like a missing device ID: NETWORK_ERROR is reported and no request is sent.
		if(null == localAlloc || localAlloc.getDeviceID() == null || localAlloc.getLevel() == -1)
		{
			if(null != mResponseListener)
			{
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
			return;
		}
		
		// The query carries lang, coll_id, device_id and level, in that order.
		StringBuilder req = new StringBuilder(GameServiceURL.SERVER + "/api/xiaou/coll_gamelist.php");
		req.append("?")
		.append("lang=").append(Util.getLang())
		.append("&")
		.append("coll_id=").append(coll_id)
		.append("&")
		.append("device_id=").append(localAlloc.getDeviceID())
		.append("&")
		.append("level=").append(localAlloc.getLevel());
		
		Log.d(TAG, "the request url is "+req.toString());
		
		JsonObjectRequest JOR = new JsonObjectRequest(Request.Method.GET, req.toString(), null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.d(TAG, "the response is "+(response != null ? response.toString() : null));
				
				List<GameInfo> gameInfos = parase(response);
				// A failed answer has already been reported through onError.
				if(null != mResponseListener && null != gameInfos)
				{
					mResponseListener.onComplete(gameInfos);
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
		// The "DATA" tag puts this request in the same cancel group as the other data requests.
		JOR.setTag("DATA");
		mRequestQueue.add(JOR);
	}
	
	private List<GameInfo> parase(JSONObject response)
	{
		List<GameInfo> gameList = null;
		try
		{
			String msg = response.getString("msg");
			int ret = response.getInt("ret");
			int error_code = response.getInt("error_code");
			
			if("ok".equals(msg) && ret == 0 && error_code == 0)
			{
				// These fields are stored before game_array is read. If an entry then fails to
				// parse, the fields keep this reply's values even though the listener receives
				// NETWORK_ERROR.
				mTotalGame = response.getInt("game_num");
				mBgUrl = response.getString("bg_url");
				Log.d(TAG, "the total game num is "+mTotalGame);
				
				JSONArray ja = response.getJSONArray("game_array");
				int len = ja.length();
				// An empty game_array gives an empty, non-null list, which is still passed to
				// onComplete.
				gameList = new ArrayList<GameInfo>(len);
				
				for(int n=0; n<len; n++)
				{
					GameInfo gi = new GameInfo();
					JSONObject jo = ja.getJSONObject(n);
					
					// Each entry must have id, name, icon_url, download_cnt, score, size and
					// game_lang; one missing key throws and discards the whole list.
					gi.setGameID(jo.getInt("id"));
					gi.setGameName(jo.getString("name"));
					gi.setGameIconUrl(jo.getString("icon_url"));
					gi.setDownloadCnt(jo.getInt("download_cnt"));
					gi.setGameScore(jo.getInt("score"));
					gi.setGameSize(jo.getInt("size"));
					gi.setGameLang(jo.getString("game_lang"));
					
					// isNull is true both for an absent key and for a JSON null. In either case
					// the setter is skipped and GameInfo keeps its own default, so these two keys
					// are optional.
					if (!jo.isNull("support_joystick"))
						gi.setSupportJoystick(jo.getInt("support_joystick"));

					if (!jo.isNull("support_wheel"))
						gi.setSupportWheel(jo.getInt("support_wheel"));
					
					gameList.add(gi);
				}
			}
			else
			{
				// Codes 1 and 2 are forwarded unchanged; every other failure code becomes
				// NETWORK_ERROR, e.g. error_code 5 is reported as NETWORK_ERROR.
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
			// Cleared so onResponse sees null and does not call onComplete after onError.
			gameList = null;
			if(null != mResponseListener)
			{
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
		}
		
		return gameList;
	}
	
	

}
