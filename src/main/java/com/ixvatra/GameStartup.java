/*
 * Reports to the server which game was started on this device, as a POST whose result the caller
 * never sees. InformGameStartup checks that the device has a device ID and a user ID other than
 * -1, then queues a Volley StringRequest whose form body holds the device ID, user ID, device type
 * and game ID. This object is its own success and error listener, and both handlers only log.
 */
package com.ixvatra;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知后台用户启动了哪个游戏，本类无方法返回，如果发生错误，会在error中返回，该类没有做其他处理
 *	使用方法，只需要在准备启动游戏前或是启动游戏时，调用该类的InformGameStartup方法即可
 *	测试用例：
 *	GameStartup gameStartup = new GameStartup(mContext);
 *	gameStartup.InformGameStartup(type, 125);
 */
public class GameStartup implements Response.ErrorListener, Response.Listener<String>{
	private static final String TAG = "GameStartup";
	private Context mContext;
	
	/**
	 * 构造函数
	 * @param ctx 上下文
	 */
	public GameStartup(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * 通知后台用户启动了哪个游戏，如果发生错误，会在error中返回，该类没有做其他处理
	 * @param type 设备类型
	 * @param gameID 游戏id
	 */
	public void InformGameStartup(String type, long gameID) {
		execute(type, gameID);
	}
	
	/*
	 * 提交数据到后台的内部实现
	 */
	private void execute(final String type, final long gameID) {
		final NetworkAllocID networkAllocID = RegisterDevice.getInstance(mContext).getNetworkAllocID();
		// An unregistered device, or a user ID of -1, returns silently with no request and no
		// callback.
		if (networkAllocID == null || networkAllocID.getDeviceID()==null || networkAllocID.getUserID() == -1) {
			// 没有在服务器注册
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(GameServiceURL.SERVER + "/api/games/game_startup.php");
		
		Log.d(TAG, "the url is "+sb.toString());
		// POST请求，参数在getParams中提交
		StringRequest request = new StringRequest(Request.Method.POST, sb.toString(), this, this) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				// 需要提交数据
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("device_id", networkAllocID.getDeviceID());
				map.put("user_id", String.valueOf(networkAllocID.getUserID()));
				map.put("device_type", type);
				map.put("game_id", String.valueOf(gameID));
				return map;
			}
		};
		// Uses the same "DATA" tag as the fetchers, so cancelAll("DATA") also drops a pending
		// startup report.
		request.setTag("DATA");
		GameApplication.getInstance(mContext).getRequestQueueData().add(request);
	}

	@Override
	public void onResponse(String response) {
		if (response != null) {
			Log.d(TAG, "game start up response is "+response);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (error != null) {
			Log.d(TAG, "start up error response is "+error);
		}
	}
}
