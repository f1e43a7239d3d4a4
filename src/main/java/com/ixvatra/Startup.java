/*
 * Reports an app start to the server as a form POST carrying the registered device id, the user id
 * and the caller's type string, sent as device_type. It needs RegisterDevice to hold an id
 * already; otherwise InformStartup does nothing. The server's answer and any error are only
 * logged, so callers get no result back.
 */
package com.ixvatra;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 上报程序启动的情况
 *
 */
public class Startup implements Response.ErrorListener,
Response.Listener<String>{
    /**     FIELD                   **/
    private static final String TAG = "Startup";
    private Context mContext;

    /**     CONSTRUCTORS ONLY             **/
    public Startup(Context ctx){
        mContext = ctx;
    }

    /**     PUBLIC METHODS               **/
    public void InformStartup(String type){
        execute(type);
    }

    /**     PRIVATE METHODS              **/
    private void execute(final String type){
        final NetworkAllocID networkAllocID = RegisterDevice.getInstance(mContext).getNetworkAllocID();
        // Unlike the search, this needs the user id, not the level. Without a registration nothing
        // is sent and nothing is reported.
        if(networkAllocID == null
                || networkAllocID.getDeviceID() == null
                || networkAllocID.getUserID() == -1){
            return ;
        }
        /**     上报的api         **/
        StringBuilder sb = new StringBuilder(GameServiceURL.SERVER + "/api/client/startup.php");
        Log.d(TAG, "the url is " + sb.toString());
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, sb.toString(), this, this){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("device_id", networkAllocID.getDeviceID());
                map.put("user_id",String.valueOf(networkAllocID.getUserID()));
                map.put("device_type",type);
                return map;
            }
        };
        request.setTag("DATA");
        GameApplication.getInstance(mContext).getRequestQueueData().add(request);

    }

    @Override
    public void onResponse(String response) {
        if(response != null){
            Log.d(TAG, "start up response is " + response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(error != null){
            Log.d(TAG, "start up error response is " + error);
        }
    }
}
