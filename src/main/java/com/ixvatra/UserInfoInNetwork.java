/*
 * Fetches a user's name, icon URL, sex and points from the game server and caches them in private
 * SharedPreferences. One shared instance loads any saved copy when it is built. startGetUserInfo
 * hands that cached copy back at once when all four fields are filled, and otherwise posts a
 * Volley request. The instance is both the response and the error listener for that request.
 * onResponse parses the body, stores the result and forwards it to the single registered
 * OnResponseListener, while failures reach the same listener's onError.
 */
package com.ixvatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.ReturnCode;
import com.ixvatra.api.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoInNetwork implements Response.ErrorListener, Response.Listener<String> {
    private static final String TAG = "UserInfoInNetwork";
    
    private static UserInfoInNetwork mInstance = null;
    private Context mContext = null;
    /**
     * Only one listener is held, so each call to setOnResponseListener replaces the previous one,
     * and nothing is reported while it is null.
     */
    private OnResponseListener<UserInfo> mResponseListener = null;
    
    private UserInfo mUserInfo = null;
    /**
     * Remembered so that onResponse can fall back to the numeric ID as a display name.
     */
    private long mUserID;
    
    public static UserInfoInNetwork getInstance(Context ctx){
        if(mInstance==null){
            synchronized (RegisterDevice.class) {
                if(mInstance==null){
                    mInstance = new UserInfoInNetwork(ctx);
                }
            }
        }
        return mInstance;
    }
    
    
    public UserInfoInNetwork(Context ctx){
        mContext = ctx;
        mUserInfo = loadResult();
    }
    
    /**
     * A cached result is delivered inside this call, so the listener must be set first or the
     * answer goes nowhere. The cache counts as complete only when name and icon URL are non-null
     * and sex and points are not -1; a saved copy with points -1, for example, triggers a network
     * request.
     */
    public void startGetUserInfo(long userID){
        mUserID = userID;
        if(mUserInfo!=null && mUserInfo.getUserName()!=null &&
                mUserInfo.getIconUrl()!=null && mUserInfo.getSex()!=-1 &&
                mUserInfo.getPoints()!=-1){
            if(mResponseListener!=null){
                mResponseListener.onComplete(mUserInfo);
            }
            return;
        }else{
            startByPost(userID);
        }
    }
    
    public void setOnResponseListener(OnResponseListener<UserInfo> l){
        mResponseListener = l;
    }
    
    private void startByPost(final long userID){
        // A request is sent only once device registration has produced an allocation with a device
        // ID and a user ID other than -1; otherwise this returns with no request and no listener
        // callback.
        NetworkAllocID netAllcID = RegisterDevice.getInstance(mContext).getNetworkAllocID();
        if(netAllcID!=null &&
                netAllcID.getDeviceID()!=null &&
                netAllcID.getUserID()!=-1){
            StringBuilder builder = new StringBuilder();
            builder.append(GameServiceURL.USER_INFO_SIMPLE);
            Log.d(TAG, "the url is " + builder.toString());
            StringRequest jsonRequest = new StringRequest(Method.POST, builder.toString(), this,this) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> localMap = new HashMap<String, String>();
                    localMap.put("userid",""+userID);
                    return localMap;
                }
            };
            
            // The tag lets the queue cancel these requests as a group through
            // RequestQueue.cancelAll.
            jsonRequest.setTag("DATA");
            GameApplication.getInstance(mContext).getRequestQueueData().add(jsonRequest);
        }
        
    }
    
    @Override
    public void onResponse(String response) {
        if(response!=null){
            Log.d(TAG, "user info response is " + response);
            UserInfo userInfo = parase(response);
            // An empty or absent name is replaced by the requested ID as text, so 1024 becomes
            // "1024", which lets the completeness check in startGetUserInfo pass on that field.
            if(userInfo!=null && TextUtils.isEmpty(userInfo.getUserName())){
                userInfo.setUserName(String.valueOf(mUserID));
            }
            // When parsing fails, userInfo is null. parase has already called onError, mUserInfo
            // is cleared, saveResult writes nothing, and onComplete is not called.
            mUserInfo = userInfo;
            saveResult(mUserInfo);
            if(mResponseListener!=null && userInfo!=null){
                mResponseListener.onComplete(userInfo);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(error!=null){
            Log.d(TAG, "user info error response is " + error);
            if(mResponseListener!=null){
                mResponseListener.onError(ReturnCode.VOLLEY_ERROR, error);
            }
        }
        
    }

    /**
     * Success needs msg "ok" plus ret and error_code both 0. If any of these three keys is missing
     * or has the wrong type, a JSONException is thrown and reported as NETWORK_ERROR. Optional
     * fields that are absent or JSON null keep UserInfo's own values.
     */
    private UserInfo parase(String json){
        UserInfo userInfo = null;
        try{
            JSONObject jsonObj = new JSONObject(json);
            String msg = jsonObj.getString("msg");
            int ret = jsonObj.getInt("ret");
            int retCode = jsonObj.getInt("error_code");
            if("ok".equals(msg) && ret==0 && retCode == 0){//success
                userInfo = new UserInfo();
                if(!jsonObj.isNull("name")){//user name
                    userInfo.setUserName(jsonObj.getString("name"));
                }
                if(!jsonObj.isNull("icon_url")){//user icon url
                    userInfo.setIconUrl(jsonObj.getString("icon_url"));
                }
                if(!jsonObj.isNull("sex")){//user sex
                    userInfo.setSex(jsonObj.getInt("sex"));
                }
                if(!jsonObj.isNull("points")){//points
                    userInfo.setPoints(jsonObj.getInt("points"));
                }
            }else{
                // Server codes 1 and 2 pass through unchanged, matching ReturnCode's FAIL/DB_ERROR
                // and PARA_ERROR; any other code becomes NETWORK_ERROR, so msg "fail" with
                // error_code 0 and error_code 7 both report 4.
                int errorCode = retCode;
                if(retCode!=1 && retCode!=2){
                    errorCode = ReturnCode.NETWORK_ERROR;
                }
                if(mResponseListener!=null){
                    mResponseListener.onError(errorCode, null);
                }
                
            }
        }catch(JSONException e){
            e.printStackTrace();
            userInfo = null;
            if(mResponseListener!=null){
                mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
            }
        }
        
        return userInfo;
    }
    private synchronized void saveResult(UserInfo result){
        if(result!=null){
            SharedPreferences sp = mContext.getSharedPreferences("UserInfoInNetwork", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            // SharedPreferences treats putString with a null value as removing the key, so a null
            // name or icon URL leaves that key absent and loadResult restores nothing on the next
            // start.
            ed.putString("name", result.getUserName());
            ed.putString("icon_url", result.getIconUrl());
            ed.putInt("sex", result.getSex());
            ed.putInt("points", result.getPoints());
            ed.commit();
            
        }
    }
    
    private UserInfo loadResult(){
        UserInfo userinfo = null;
        
        SharedPreferences sp = mContext.getSharedPreferences("UserInfoInNetwork", Context.MODE_PRIVATE);
        // All four keys must exist or nothing is restored and the first lookup goes to the
        // network; the -1 defaults are the same markers startGetUserInfo treats as missing.
        if(sp.contains("name") && sp.contains("icon_url") && sp.contains("sex") && sp.contains("points")){
            userinfo = new UserInfo();
            userinfo.setUserName(sp.getString("name", null));
            userinfo.setIconUrl(sp.getString("icon_url", null));
            userinfo.setSex(sp.getInt("sex", -1));
            userinfo.setPoints(sp.getInt("points", -1));
        }
        return userinfo;
    }
}
