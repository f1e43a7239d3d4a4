/*
 * Sends analytics events through Umeng's MobclickAgent. Each report method fetches the registered
 * device's network-allocated user id and builds a string map holding that id and the channel from
 * TotalDevType. For game events the map also holds the game name. The map is then posted under a
 * fixed event name, with no return value or error reporting to the caller.
 */
package com.ixvatra.umeng;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.ixvatra.RegisterDevice;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.common.TotalDevType;

import java.util.HashMap;

public class UmengApi {
    public static final String TAG = "UmengApi";

    //report event to umeng server
    public static void reportDownloadGame(Context context, String gameName) {
        // Looks up the device registration on each call; no id is cached in this class.
        Log.d(TAG, "+++++++++ reportDownloadGame ++++++++++");
        RegisterDevice registerDevice = RegisterDevice.getInstance(context);
        NetworkAllocID id = registerDevice.getNetworkAllocID();
        // String concatenation turns the user id into text, because the event map takes only
        // String values.
        String userId = id.getUserID() + "";
        HashMap<String, String> map = new HashMap<String, String>();
        // The key is sent verbatim, so changing it changes the attribute name under which game
        // names appear in reported events.
        map.put("geme_name", gameName);
        map.put("user_id", userId);
        map.put("channel", TotalDevType.getUMengChannel());
        MobclickAgent.onEvent(context, "DownloadGame", map);
    }

    /**
     * Builds the same map as reportDownloadGame but reports it under the DeleteGame event.
     */
    public static void reportDeleteGame(Context context, String gameName) {
        Log.d(TAG, "+++++++++ reportDeleteGame ++++++++++");
        RegisterDevice registerDevice = RegisterDevice.getInstance(context);
        NetworkAllocID id = registerDevice.getNetworkAllocID();
        String userId = id.getUserID() + "";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("geme_name", gameName);
        map.put("user_id", userId);
        map.put("channel", TotalDevType.getUMengChannel());
        MobclickAgent.onEvent(context, "DeleteGame", map);
    }

    /**
     * Builds the same map as reportDownloadGame but reports it under the StartGame event.
     */
    public static void reportStartGame(Context context, String gameName) {
        Log.d(TAG, "+++++++++ reportStartGame ++++++++++");
        RegisterDevice registerDevice = RegisterDevice.getInstance(context);
        NetworkAllocID id = registerDevice.getNetworkAllocID();
        String userId = id.getUserID() + "";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("geme_name", gameName);
        map.put("user_id", userId);
        map.put("channel", TotalDevType.getUMengChannel());
        MobclickAgent.onEvent(context, "StartGame", map);
    }

    /**
     * Login events carry no game name, only the user id and the channel.
     */
    public static void reportLogin(Context context) {
        Log.d(TAG, "+++++++++ reportLogin ++++++++++");
        RegisterDevice registerDevice = RegisterDevice.getInstance(context);
        NetworkAllocID id = registerDevice.getNetworkAllocID();
        String userId = id.getUserID() + "";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", userId);
        map.put("channel", TotalDevType.getUMengChannel());
        MobclickAgent.onEvent(context, "Login", map);
    }

}
