/*
 * Fetches the guide entries (title, type and URL) for one game and delivers them to a listener as
 * a list. startGetGameGuide builds a GET URL from the language and game ID and queues a Volley
 * JSON request on the shared application queue; unlike the detail fetcher, it does not need a
 * registered device ID. parase either returns a list for onComplete or reports onError itself and
 * returns null.
 */
package com.ixvatra;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.GameGuideInfo;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.ReturnCode;
import com.ixvatra.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取游戏攻略,只有一个方法，用于获取攻略的url
 * 测试用例：
 * GameGuide gameGuide = new GameGuide(mContext);
 * gameGuide.setOnResponseListener(new GameGuideListner());
 * gameGuide.startGetGameGuide(235);
 */
public class GameGuide {
	private static final String TAG = "GameGuide";
	private Context mContext;
	private RequestQueue mRequestQueue;
	/**
	 * Read at callback time, so the listener in place when the response arrives is the one
	 * notified.
	 */
	private OnResponseListener<List<GameGuideInfo>> mResponseListener;
	
	/**
	 * 构造函数
	 * @param ctx 上下文
	 */
	public GameGuide(Context ctx) {
		mContext = ctx;
		mRequestQueue = GameApplication.getInstance(ctx).getRequestQueueData();
	}
	
	/**
	 * 设置回调方法
	 * @param l 回调方法
	 */
	public void setOnResponseListener(OnResponseListener<List<GameGuideInfo>> l) {
		mResponseListener = l;
	}
	
	/**
	 * 开始获取指定id的攻略信息
	 * @param id 指定的游戏id
	 */
	public void startGetGameGuide(long id) {
		execute(id);
	}
	
	private void execute(long id) {
		StringBuilder sb = new StringBuilder();
		sb.append(GameServiceURL.SERVER + "/api/games/gameguide.php").append("?")
		.append("lang=").append(Util.getLang()).append("&")
		.append("game_id=").append(id);
		
		Log.d(TAG, "the url is "+sb.toString());
		
		JsonObjectRequest JOR = new JsonObjectRequest(Request.Method.GET, sb.toString(), null, 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "the category response is "+response.toString());
				// A null list always means onError was already sent; an empty list is still a
				// success and goes to onComplete.
				List<GameGuideInfo> list = parase(response);
				// 解析失败时已经通过onError返回
				if (mResponseListener != null && list != null) {
					mResponseListener.onComplete(list);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (mResponseListener != null) {
					mResponseListener.onError(ReturnCode.VOLLEY_ERROR, error);
				}
			}
		});
		// Tagged "DATA" like the other fetchers, so cancelAll("DATA") cancels it along with them.
		JOR.setTag("DATA");
		mRequestQueue.add(JOR);
	}
	
	private List<GameGuideInfo> parase(JSONObject json) {
		List<GameGuideInfo> list = null;
		try {
			String msg = json.getString("msg");
			int ret = json.getInt("ret");
			int error_code = json.getInt("error_code");
			if ("ok".equals(msg) 
					&& ret == 0 
					&& error_code == 0) {
				
				// isNull is true both when the key is missing and when it holds a JSON null, and
				// both cases give an empty list.
				if (!json.isNull("game_guide_array")) {
					JSONArray ja = json.getJSONArray("game_guide_array");
					int length = ja.length();
					list = new ArrayList<GameGuideInfo>(length);
					for (int i=0; i<length; i++) {
						GameGuideInfo info = new GameGuideInfo();
						// Each guide entry must have all three fields; one missing field throws,
						// and the catch below drops the whole list.
						JSONObject jo = ja.getJSONObject(i);
						info.setTitle(jo.getString("game_guide_title"));
						info.setType(jo.getString("game_guide_type"));
						info.setUrl(jo.getString("game_guide_url"));
						list.add(info);
					}
				} else {
					// 没有攻略时返回空列表，null只表示出错
					list = new ArrayList<GameGuideInfo>(0);
				}
			} else {
				// 解析出错 
				int error = error_code==1||error_code==2? error_code: ReturnCode.NETWORK_ERROR;
				if (mResponseListener != null) {
					mResponseListener.onError(error, null);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
			if (mResponseListener != null) {
				// 解析时发生异常
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
		}
		return list;
	}
}
