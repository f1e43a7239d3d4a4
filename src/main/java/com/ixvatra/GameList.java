/*
 * Fetches pages of game summaries from the server and delivers them to a listener, either for a
 * category argument such as a first letter or for the "hot" and "recent" lists. Callers may set
 * the start index and page size with setDownloadInfo, then call a start method; execute checks the
 * device registration, builds the GET URL and queues the request. parase appends each page to one
 * list held by this object, advances the start index by the number of games received and records
 * the server's total. Repeated calls therefore page forward, and each onComplete receives the
 * same, growing list.
 */
package com.ixvatra;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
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
 * 本类只要功能是通过给定首字母来获取相应的游戏列表
 * 一次默认是获取96个游戏（可以在setDownloadInfo方法中定制）
 * 用户可以使用此类的该方法分页加载更多游戏
 * 测试用例如下：
 *GameList gameList = new GameList(mContext);
 *gameList.setDownloadInfo(0, 16);
 *gameList.setOnResponseListener(new listener());
 *gameList.startGetGameList("E");
 *
 *使用startGetRecommendGame()和startGetRecentGame()方法获取推荐的游戏和最近的游戏
 *
 */
public class GameList {
	private static final String TAG = "GameList";
	private Context mContext;
	private RequestQueue mRequestQueue;
	private OnResponseListener<List<GameInfo>> mResponseListener;
	/**
	 * The total count from the last successful response's game_num; it stays 0 until one arrives.
	 */
	private int mTotalGame;
	/**
	 * The index of the next game to request; parase advances it after each successful page, so its
	 * value carries from one call to the next.
	 */
	private int mGameStart;
	private int mGameNum;
	/**
	 * Holds every successfully parsed page. Nothing in this class clears it, so calling
	 * setDownloadInfo(0, n) after earlier loads appends the first page again to the same list.
	 */
	private List<GameInfo> mList;
	
	/**
	 * 构造函数
	 * @param ctx 上下文
	 */
	public GameList(Context ctx) {
		mContext = ctx;
		mRequestQueue = GameApplication.getInstance(ctx).getRequestQueueData();
		// The default page is 96 games from index 0, used until setDownloadInfo changes it.
		mGameNum = 96;
		mGameStart = 0;
		mList = new ArrayList<GameInfo>();
	}
	
	/**
	 * 返回总的游戏数量
	 * @return 游戏总计数量
	 */
	public int getGameTotalNum() {
		return mTotalGame;
	}
	
	/**
	 * 设置进行获取数据时的长度
	 * @param fromNum 起始游戏索引号
	 * @param num 返回游戏数量
	 */
	public void setDownloadInfo(int fromNum, int num) {
		// Applies to the next request only; each later successful page still adds its length to
		// fromNum.
		mGameStart = fromNum;
		mGameNum = num;
	}
	
	/**
	 * 获取推荐的游戏
	 */
	public void startGetRecommendGame() {
		// Sends "hot" as the category argument, sorted by download count; the recent list instead
		// sends "recent" sorted by date.
		startGetGameList("hot", "download_cnt");
	}
	
	/**
	 * 获取最近的游戏，按日期排序
	 */
	public void startGetRecentGame() {
		startGetGameList("recent", "date");
	}
	
	/**
	 * 获取相应首字母的游戏列表
	 * 当完成时，会在回调方法onComplete()中返回获取的结果
	 * 如果发生异常，将会在onError()中返回
	 * 此方法会根据setDownloadInfo方法中的参数进行获取游戏列表
	 * 用户可以在使用此方法前先使用setDownloadInfo方法来设置每次获取的信息
	 * @param catogery 获取时的首字母
	 */
	public void startGetGameList(String catogery) {
		startGetGameList(catogery, "download_cnt");
	}
	
	/**
	 * 获取相应首字母的游戏列表
	 * 当完成时，会在回调方法onComplete()中返回获取的结果
	 * 如果发生异常，将会在onError()中返回
	 * 此方法会根据setDownloadInfo方法中的参数进行获取游戏列表
	 * 参数sort为排序方式，例如：
	 * download_cnt--下载次数
	 * date--最后更新
	 * 用户可以在使用此方法前先使用setDownloadInfo方法来设置每次获取的信息
	 * @param catogery 获取时的首字母
	 * @param sort 排序时的参数
	 */
	public void startGetGameList(String catogery, String sort) {
		execute(catogery, sort);
	}
	
	/**
	 * 设置回调
	 * @param l 回调
	 */
	public void setOnResponseListener(OnResponseListener<List<GameInfo>> l) {
		mResponseListener = l;
	}
	
	/*
	 * 获取游戏列表的内部实现
	 */
	private void execute(String category, String sort) {
		NetworkAllocID networkAllocID = RegisterDevice.getInstance(mContext).getNetworkAllocID();
		// Unlike the detail fetcher, a level of -1 also counts as unregistered; in every such case
		// the listener gets NETWORK_ERROR and nothing is queued.
		if (networkAllocID == null || networkAllocID.getDeviceID()==null || networkAllocID.getLevel()==-1) {
			if (mResponseListener != null) {
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		// For example, default paging with category "E" gives
		// start=0&num=96&arg=E&sort=download_cnt, followed by device_id and level.
		sb.append(GameServiceURL.SERVER + "/api/games/gamelist_tv.php").append("?")
		.append("lang=").append(Util.getLang()).append("&")
		.append("start=").append(mGameStart).append("&")
		.append("num=").append(mGameNum).append("&")
		.append("arg=").append(category).append("&")
		.append("sort=").append(sort).append("&")
		.append("device_id=").append(networkAllocID.getDeviceID()).append("&")
		.append("level=").append(networkAllocID.getLevel());
		
		Log.d(TAG, "the url is "+sb.toString());
		
		// The category is passed to NewJsonObjectRequest as well as being placed in the URL.
		NewJsonObjectRequest JOR = new NewJsonObjectRequest(category, Request.Method.GET, sb.toString(), null, 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// success
				Log.d(TAG, "the response is "+(response!=null? response.toString():null));
				try {
					// This field is only logged; if it is missing, the exception is printed and
					// parsing still goes ahead.
					Log.d(TAG, "the cat name is "+response.getString("umido_cat_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 是解析json数据
				List<GameInfo> list = parase(response);
				// 解析失败时已经通过onError返回
				if (mResponseListener != null && list != null) {
					// 回调方法回调获取的数据
					mResponseListener.onComplete(list);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// error
				if (mResponseListener != null) {
					mResponseListener.onError(ReturnCode.VOLLEY_ERROR, error);
				}
			}
		});
		JOR.setTag("DATA");
		mRequestQueue.add(JOR);
	}
	
	/*
	 * 解析json数据
	 */
	private List<GameInfo> parase(JSONObject json) {
		// Starts from the shared mList, so a successful parse returns that same list with the new
		// games appended.
		List<GameInfo> list = mList;
		try {
			String msg = json.getString("msg");
			int ret = json.getInt("ret");
			int error_code = json.getInt("error_code");
			if ("ok".equals(msg) 
					&& ret == 0 
					&& error_code == 0) {
				// 解析成功
				mTotalGame = json.getInt("game_num");
				Log.d(TAG, "the total game num is "+mTotalGame);
				JSONArray ja = json.getJSONArray("game_array");
				// The step uses the number of games actually returned, which may be fewer than
				// requested; for example, start 0, num 16 and 10 games returned make the next
				// start 10.
				int length = ja.length();
				for (int i=0; i<length; i++) {
					GameInfo info = new GameInfo();
					JSONObject jo = ja.getJSONObject(i);
					info.setGameID(jo.getInt("id"));
					info.setGameName(jo.getString("name"));
					info.setGameIconUrl(jo.getString("icon_url"));
					if (!jo.isNull("wicon_url")) {
						info.setGameWIconUrl(jo.getString("wicon_url"));
					}
					if (!jo.isNull("vicon_url")) {
						info.setGameVIconUrl(jo.getString("vicon_url"));
					}
					info.setDownloadCnt(jo.getInt("download_cnt"));
					info.setGameScore(jo.getInt("score"));
					info.setGameSize(jo.getInt("size"));
					info.setGameLang(jo.getString("game_lang"));
					info.setGameCategory(jo.getString("cat"));
					if (!jo.isNull("support_joystick")) {
						info.setSupportJoystick(jo.getInt("support_joystick"));
					}
					if (!jo.isNull("support_wheel")) {
						info.setSupportWheel(jo.getInt("support_wheel"));
					}
					// Games are appended one at a time, so if a later entry throws, earlier
					// entries of that page stay in mList even though null is returned and
					// mGameStart is not advanced.
					list.add(info);
				}
				// 下一次开始下载游戏的位置
				mGameStart += length;
			} else {
				// 解析出错
				list = null;
				// Codes 1 and 2 pass through and all others become NETWORK_ERROR; the null return
				// tells onResponse not to call onComplete.
				int error = error_code==1||error_code==2? error_code: ReturnCode.NETWORK_ERROR;
				if (mResponseListener != null) {
					mResponseListener.onError(error, null);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
			if (mResponseListener != null) {
				mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
			}
		}
		return list;
	}
}
