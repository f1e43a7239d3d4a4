/*
 * Fetches the full detail record for one game from the game server and hands it to a listener as a
 * GameDetailInfo. A caller sets a listener, then calls startGetGameDetail, which checks that this
 * device has a server-assigned device ID, builds a GET URL and queues a Volley JSON request on the
 * shared application queue. Volley calls back with the JSON, and parase turns it into a
 * GameDetailInfo or reports the error itself. For each response at most one of onComplete or
 * onError reaches the listener, and the response handler only forwards successes.
 */
package com.ixvatra;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.GameDetailInfo;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.ReturnCode;
import com.ixvatra.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本类只有一个方法，用于获取指定游戏的内容
 * 用户在使用此类时，应该实现OnResponseListener
 * 当操作完成时，在OnResponseListener中的onComplete(GameDetailInfo info)方法会被调用
 * 如果发生错误，就会在onError()方法中返回
 * 测试方法：
 * GameDetail gameDetail = new GameDetail(mContext);
 * gameDetail.setOnResponseListener(new gameDetailListener());
 * gameDetail.startGetGameDetail(520);
 * 
 */
public class GameDetail {
	private static final String TAG = "GameDetail";
	private Context mContext;
	private RequestQueue mRequestQueue;
	/**
	 * Read when a callback fires, not when the request is sent, so a listener set or replaced
	 * after startGetGameDetail still gets that request's result if it is in place before the
	 * response arrives.
	 */
	private OnResponseListener<GameDetailInfo> mResponseListener;
	
	/**
	 * 用法：
	 * GameDetail gameDetail = new GameDetail(mContext);
	 * @param ctx
	 */
	public GameDetail(Context ctx) {
		mContext = ctx;
		// The queue comes from the application-wide GameApplication instance, so this object
		// shares one request queue with the other fetchers.
		mRequestQueue = GameApplication.getInstance(ctx).getRequestQueueData();
	}
	
	/**
	 * 获取制定游戏的详细信息，在完成时会有相应的回调方法，或是错误的回调
	 * @param id 游戏的id号
	 */
	public void startGetGameDetail(long id) {
		execute(id);
	}
	
	/**
	 * 设置回调方法
	 * 用法：
	 * gameDetail.setOnResponseListener(new gameDetailListener());
	 * @param l 回调方法
	 */
	public void setOnResponseListener(OnResponseListener<GameDetailInfo> l) {
		mResponseListener = l;
	}
	
	/*
	 * 获取游戏详细信息的内部实现
	 */
	private void execute(long id) {
		NetworkAllocID networkAllocID = RegisterDevice.getInstance(mContext).getNetworkAllocID();
		// Without a device ID the URL cannot be built, so the listener gets NETWORK_ERROR at once
		// and nothing is queued; if no listener is set, nothing is reported at all.
		if (networkAllocID == null || networkAllocID.getDeviceID()==null) {
			if (mResponseListener != null) {
				// 本地设备没有在服务器上注册ID
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
			return;
		}
		StringBuilder sb = new StringBuilder();
		// For example, id 520 gives a query of the form gameid=520&lang=...&device_id=..., with
		// the language from Util.getLang and the registered device ID.
		sb.append(GameServiceURL.SERVER + "/api/games/gamedetail.php").append("?")
		.append("gameid=").append(id).append("&")
		.append("lang=").append(Util.getLang()).append("&")
		.append("device_id=").append(networkAllocID.getDeviceID());
		
		Log.d(TAG, "the url is "+sb.toString());
		
		JsonObjectRequest JOR = new JsonObjectRequest(Request.Method.GET, sb.toString(), null, 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "the response is "+(response!=null? response.toString():null));
				GameDetailInfo info = parase(response);
				// 解析失败时已经通过onError返回
				if (mResponseListener != null && info != null) {
					// 将得到的游戏详细信息通过回调方法传出
					mResponseListener.onComplete(info);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (mResponseListener != null) {
					// 发生错误，将错误信息通过回调函数传出
					mResponseListener.onError(ReturnCode.VOLLEY_ERROR, error);
				}
			}
		});
		// The shared "DATA" tag lets all such data requests be cancelled together through
		// RequestQueue.cancelAll("DATA").
		JOR.setTag("DATA");
		mRequestQueue.add(JOR);
	}
	
	/**
	 * 对返回的json数据进行解析，并将属性存入GameDetailInfo中
	 * @param json 数据源
	 * @return 解析成功就返回存有对应数据的 GameDetailInfo 对象，否则为null
	 * 
	 */
	private GameDetailInfo parase(JSONObject json) {
		GameDetailInfo info = null;
		try {
			// The three status fields are read first, so a response missing any of them throws and
			// is reported as NETWORK_ERROR by the catch below.
			String msg = json.getString("msg");
			int ret = json.getInt("ret");
			int error_code = json.getInt("error_code");
			if ("ok".equals(msg) 
					&& ret == 0 
					&& error_code == 0) {
				// 解析成功
				info = new GameDetailInfo();
				JSONObject jo = json.getJSONObject("game");
				// 解析Game中所包含的属性
				info.setGameID(jo.getLong("id"));
				info.setGameName(jo.getString("name"));
				info.setGameLang(jo.getString("lang"));
				info.setGameSize(jo.getInt("size"));
				info.setGameInfo(jo.getString("game_info"));
				info.setGameInfoShort(jo.getString("game_info_short"));
				info.setGameIconUrl(jo.getString("icon_url"));
				info.setGameUrl(jo.getString("game_url"));
				info.setDownloadCnt(jo.getInt("download_cnt"));
				info.setGameScore(jo.getInt("score"));
				info.setGameCategory(jo.getString("cat"));
				// has() only checks that the key is present, while isNull() is also true for a
				// JSON null; when a guarded key is absent, its setter is not called and
				// GameDetailInfo keeps its own default.
				if (jo.has("package_name")) {
					info.setPackageName(jo.getString("package_name"));
				}
				if (!jo.isNull("cfg_file_url")) {
					info.setGameCfgFileUrl(jo.getString("cfg_file_url"));
				}
				if (!jo.isNull("support_joystick")) {
					info.setSupportJoystick(jo.getInt("support_joystick"));
				}
				if (!jo.isNull("support_wheel")) {
					info.setSupportWheel(jo.getInt("support_wheel"));
				}
				info.setGamePrice(jo.getInt("price"));
				info.setGameVersion(jo.getString("version"));
				if (jo.has("version_code")) {
					info.setVersionCode(jo.getInt("version_code"));
				}
				info.setGameFrom(jo.getString("source"));
				info.setFileType(jo.getString("file_type"));
				
				// 删除url为null或者空字符串的条目
				List<String> list = new ArrayList<String>();
				// Empty screenshot slots are dropped rather than kept as gaps; for example, sc1
				// set, sc2 null and sc3 set gives a list of two URLs in slot order.
				addValidUrl(list, jo.getString("sc1_url"));
				addValidUrl(list, jo.getString("sc2_url"));
				addValidUrl(list, jo.getString("sc3_url"));
				addValidUrl(list, jo.getString("sc4_url"));
				addValidUrl(list, jo.getString("sc5_url"));
				addValidUrl(list, jo.getString("sc6_url"));
				
				info.setScreenshotUrl(list);
				
				// Related game IDs keep only the non-null slots, in order from rel_game_id1 to
				// rel_game_id6, so the list has zero to six entries.
				List<Integer> listId = new ArrayList<Integer>();
				if (!jo.isNull("rel_game_id1")) {
					listId.add(jo.getInt("rel_game_id1"));
				}
				if (!jo.isNull("rel_game_id2")) {
					listId.add(jo.getInt("rel_game_id2"));
				}
				if (!jo.isNull("rel_game_id3")) {
					listId.add(jo.getInt("rel_game_id3"));
				}
				if (!jo.isNull("rel_game_id4")) {
					listId.add(jo.getInt("rel_game_id4"));
				}
				if (!jo.isNull("rel_game_id5")) {
					listId.add(jo.getInt("rel_game_id5"));
				}
				if (!jo.isNull("rel_game_id6")) {
					listId.add(jo.getInt("rel_game_id6"));
				}
				info.setRelatedID(listId);
			} else {
				// 解析出错 
				int error = error_code==1||error_code==2? error_code: ReturnCode.NETWORK_ERROR;
				if (mResponseListener != null) {
					mResponseListener.onError(error, null);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A partly filled info is discarded, so onResponse never forwards a half-parsed
			// record.
			info = null;
			if (mResponseListener != null) {
				// 解析时发生异常
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
		}
		return info;
	}
	
	/*
	 * 将有效的url添加到list中（json中的null经getString读出为文字"null"）
	 */
	private void addValidUrl(List<String> list, String url) {
		// A URL is accepted only if it is non-null, non-empty and not the literal text "null",
		// which is what a JSON null becomes after getString.
		if (url != null && !TextUtils.isEmpty(url) && !"null".equals(url)) {
			list.add(url);
		}
	}
}
