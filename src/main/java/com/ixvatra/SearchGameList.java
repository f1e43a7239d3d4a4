package com.ixvatra;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

/**
 * 搜索游戏的列表
 *
 *
 */
public class SearchGameList{
	/***************************Field******************************************************************************/
	private static final String TAG = "GameList";

	private Context mContext;
	private RequestQueue mRequestQueue;
	private OnResponseListener<List<GameInfo>> mResponseListener;
	private List<GameInfo> mList;

	/***************************Constructors******************************************************************************/
	public SearchGameList(Context ctx){
		mContext = ctx;
		mRequestQueue = GameApplication.getInstance(ctx).getRequestQueueData();
		mList = new ArrayList<GameInfo>();
	}

	public void startSearch(String str){
		execute(str);
	}

	public void setOnResponseListener(OnResponseListener<List<GameInfo>> listener){
		this.mResponseListener = listener;
	}

	/***************************Private Methods******************************************************************************/


	private void execute(String str){
		// A search needs a prior registration with a device id and a level. Without one, the
		// listener gets NETWORK_ERROR synchronously and nothing is sent. The user id is not checked
		// here.
		NetworkAllocID networkAllocID = RegisterDevice.getInstance(mContext).getNetworkAllocID();
		if(networkAllocID == null
				|| networkAllocID.getDeviceID() == null
				|| networkAllocID.getLevel() == -1){
			if(mResponseListener != null){
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
			return;
		}
		/**     搜索的api         **/
		StringBuilder sb = new StringBuilder(GameServiceURL.SERVER + "/api/client/search_tv.php");
		sb.append("?");
		sb.append("lang=");sb.append(Util.getLang());
		sb.append("&");
		sb.append("device_id=");sb.append(networkAllocID.getDeviceID());
		sb.append("&");
		// Only the search text is encoded. The language and device id go into the query as they
		// are.
		sb.append("str=");sb.append(Uri.encode(str));
		Log.d(TAG, "the url is " + sb.toString());

		// The search text is also the request's name. On a network failure, parase first sees the
		// built ret 1 result and reports NETWORK_ERROR, and then onErrorResponse reports VOLLEY_ERROR.
		NewJsonObjectRequest JOR = new NewJsonObjectRequest(str,
				com.android.volley.Request.Method.GET,
				sb.toString(),
				null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, "the response is " + (response != null ? response.toString() : null));
						List<GameInfo> list = parase(response);
						// A failed answer has already been reported through onError.
						if(mResponseListener != null && list != null){
							mResponseListener.onComplete(list);
						}
					}

				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						if(mResponseListener != null){
							mResponseListener.onError(ReturnCode.VOLLEY_ERROR, error);
						}
					}
		});
		JOR.setTag("DATA");
		mRequestQueue.add(JOR);
	}

	private List<GameInfo> parase(JSONObject json) {
		// Each answer refills the instance's mList, and that same list object is returned. A failed
		// answer returns null.
		List<GameInfo> list = mList;
		list.clear();
		try {
			String msg =  json.getString("msg");
			int ret =  json.getInt("ret");
			int error_code =  json.getInt("error_code");
			if("ok".equals(msg) && ret == 0 && error_code == 0){
				JSONArray ja = json.getJSONArray("game_array");
				final int length = ja.length();
				GameInfo info = null;
				JSONObject jo = null;
				for(int i = 0;i < length;i++){
					info = new GameInfo();
					jo = ja.getJSONObject(i);
					info.setGameID(jo.getInt("id"));
					info.setGameName(jo.getString("name"));
					info.setGameIconUrl(jo.getString("icon_url"));
					// The wide and vertical icon URLs are optional. The id, name and icon_url are
					// required, and a missing one ends parsing with NETWORK_ERROR.
					if(!jo.isNull("wicon_url")){
						info.setGameWIconUrl(jo.getString("wicon_url"));
					}
					if(!jo.isNull("vicon_url")){
						info.setGameVIconUrl(jo.getString("vicon_url"));
					}
					list.add(info);
				}
			}else{
				list = null;
				if(error_code != 1 && error_code != 2){
					error_code = ReturnCode.NETWORK_ERROR;
				}
				if(mResponseListener != null){
					mResponseListener.onError(error_code, null);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
			if(mResponseListener != null){
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
		}
		return list;
	}
}
