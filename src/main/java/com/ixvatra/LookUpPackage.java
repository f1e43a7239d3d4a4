/*
 * Asks the server which of the given installed packages match known games and returns their
 * details as XuPackageInfo objects. lookup joins the package names into one query parameter and
 * queues a Volley JSON request, and parserResult turns the response into a list for onComplete or
 * calls onError. Every error path reports code 0. A listener must be set before any response
 * arrives, because the callbacks use it directly.
 */
package com.ixvatra;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.Util;
import com.ixvatra.api.XuPackageInfo;

import debug.XuDebug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 此类用于从后台获取已匹配的游戏的list
public class LookUpPackage {
	private final String TAG = "LookUpPackage";
	private RequestQueue mRequestQueue;
	private String mPackageNames ;
	private OnResponseListener<List<XuPackageInfo>> mResponseListener;
	
	public LookUpPackage(Context context){
		mRequestQueue = GameApplication.getInstance(context).getRequestQueueData();
	}
	
	public void setOnResponseListener(OnResponseListener<List<XuPackageInfo>> l){
		mResponseListener = l;
	}
	
	public void lookup(ArrayList<PackageInfo> list){
		mPackageNames ="";
		// For example, packages "a.b" and "c.d" give "a.b-c.d"; an empty list gives an empty
		// parameter value.
		for(int i=0; i<list.size(); i++){
			mPackageNames=mPackageNames+list.get(i).packageName;
			if(i != list.size()-1){
				mPackageNames=mPackageNames+"-";
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(GameServiceURL.SERVER + "/api/games/package_info_tv.php").append("?")
		.append("lang=").append(Util.getLang()).append("&")
		.append("package_name_list=").append(mPackageNames);
		
		XuDebug.d(TAG, "url: "+sb.toString());
		
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, sb.toString(), null, new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
		        XuDebug.d(TAG, "ret: "+response.toString());
		        parserResult(response);
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		        XuDebug.d(TAG, "ErrorListener"+ error);
		        // Network errors are reported as code 0 with the VolleyError; parse failures below
		        // pass a null error instead.
		        mResponseListener.onError(0, error);
		    }
		});
		mRequestQueue.add(jsonObjectRequest);
	}
	
	private void parserResult(JSONObject json){
		try {
			String msg = json.getString("msg");
			int ret = json.getInt("ret");
			int errCode = json.getInt("error_code");
			// Success needs ret 0, msg "ok" and error_code 0; anything else, or a response without
			// game_list, is reported as onError(0, null).
			if (ret == 0 && "ok".equals(msg) && errCode == 0) {
				if(json.has("game_list")){
					JSONArray jsonArr = json.getJSONArray("game_list");
					if(jsonArr != null){
						List<XuPackageInfo> list = new ArrayList<XuPackageInfo>();
						for(int i=0; i<jsonArr.length(); i++){
							JSONObject obj = jsonArr.getJSONObject(i);
							// Entries without an id, or with id 0, are skipped. An entry that has
							// an id must also carry package_name, which is trimmed; without it the
							// whole response fails with a JSONException.
							if(obj.has("id")){
							    long id = obj.getLong("id");
							    if(id == 0)
							    	continue;
							    XuPackageInfo info = new XuPackageInfo(obj.getString("package_name").trim());
							    info.setGameID(id);
							    // The optional fields are checked with has(), so a key present as
							    // a JSON null yields the text "null" from getString.
							    if(obj.has("game_lang"))
							    	info.setGameLan(obj.getString("game_lang"));
							    if(obj.has("name"))
							    	info.setGameName(obj.getString("name"));
							    if(obj.has("icon_url"))
							    	info.setIconUrl(obj.getString("icon_url"));
							    if(obj.has("letv_icon_url"))
							    	info.setLetvIconUrl(obj.getString("letv_icon_url"));
							    if(obj.has("version"))
							    	info.setVersion(obj.getString("version"));
							    if(obj.has("version_code"))
							    	info.setVersionCode(obj.getInt("version_code"));
							    list.add(info);
							}
						}
						// The list can be empty if every entry was skipped, and it is still
						// delivered through onComplete.
						mResponseListener.onComplete(list);
					}else{
					    mResponseListener.onError(0, null);
					}
				}else{
					// 没有匹配的游戏
					mResponseListener.onError(0, null);
				}
			} else {
				mResponseListener.onError(0, null);
			}
		} catch (JSONException e) {
			// Any missing required field or unexpected structure ends here with onError(0, null),
			// and no partial list is delivered.
			mResponseListener.onError(0, null);
		}
	}
}
