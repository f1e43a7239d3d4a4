/*
 * Registers the device with the game server and keeps the resulting user id, device id and level
 * for the rest of the app. A single shared instance loads any earlier result from the private
 * SharedPreferences file named RegisterDevice when it is created. startRegisterDevice reports that
 * cached result straight away if it is complete, and otherwise sends a GET carrying the device's
 * hardware details. A new answer is parsed, saved back to preferences and handed to the one
 * registered OnResponseListener. Results reach only a listener set before the call. SearchGameList
 * and Startup read the stored ids through getNetworkAllocID.
 */
package com.ixvatra;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.DeviceInfo;
import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.ReturnCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * RegisterDevice
 * 说明:注册设备
 */
public class RegisterDevice implements
        Response.ErrorListener,
        Response.Listener<JSONObject>{
    private static final String TAG = "RegisterDevice";

    /***************************Members******************************************************************************/
    private static volatile RegisterDevice mInstance;
    private Context mContext;
    private DeviceInfo mDeviceInfo;
    private GameApplication mGameApplication;
    private OnResponseListener<NetworkAllocID> mResponseListener;
    private NetworkAllocID mNetworkAllocID;


    /***************************Constructors******************************************************************************/
    public static RegisterDevice getInstance(Context ctx){
        // Double-checked locking on the volatile field. Only the first caller's context is kept,
        // and contexts passed on later calls are ignored.
        if(mInstance == null){
            synchronized (RegisterDevice.class) {
                if(mInstance == null){
                    mInstance = new RegisterDevice(ctx);
                }
            }
        }
        return mInstance;
    }

    private RegisterDevice(Context ctx){
        mContext = ctx;
        mGameApplication = GameApplication.getInstance(ctx);
        mDeviceInfo = DeviceInfo.getInstance(ctx);
        // Loaded once at construction. After that, the field changes only when onResponse accepts
        // a parsed answer.
        mNetworkAllocID = loadRegisterResult();
    }


    /***************************Public Methods******************************************************************************/
    public void setDeviceInfo(DeviceInfo mDeviceInfo) {
        this.mDeviceInfo = mDeviceInfo;
    }

    public void setOnResponseListener(OnResponseListener<NetworkAllocID> listener){
        this.mResponseListener = listener;
    }

    /**
     * 注册设备
     */
    public void startRegisterDevice(){
        // A cached result counts as complete only if it has a device id and both user id and level
        // differ from -1. In that case onComplete runs synchronously on the caller's thread and no
        // request is made. Otherwise a fresh registration is sent.
        if(mNetworkAllocID != null
                && mNetworkAllocID.getDeviceID() != null
                && mNetworkAllocID.getUserID() != -1
                && mNetworkAllocID.getLevel() != -1){
            if(mResponseListener != null){
                mResponseListener.onComplete(mNetworkAllocID);
            }
        }else{
            register();
        }
    }

    public NetworkAllocID getNetworkAllocID(){
        return mNetworkAllocID;
    }

    public void register(){
        // The seven device fields become query parameters in this fixed order: device_type,
        // product_id, resolution, cpu (which carries the core count), gpu, ram, rom.
        String deviceTypeString = "device_type=" + mDeviceInfo.getDeviceType();
        String productIDString = "product_id=" + mDeviceInfo.getProductID();
        String resolutionString = "resolution=" + mDeviceInfo.getReslution();
        String cpuNameString = "cpu=" + mDeviceInfo.getCPUCoreNum();
        String gpuNameString = "gpu=" + mDeviceInfo.getGPUName();
        String ramSizeString = "ram=" + mDeviceInfo.getRAMSize();
        String romSizeString = "rom=" + mDeviceInfo.getROMSize();
        String requestURL = GameServiceURL.SERVER + "/api/client/register_device.php?" +
                deviceTypeString + "&" +
                productIDString + "&" +
                resolutionString + "&" +
                cpuNameString + "&" +
                gpuNameString + "&" +
                ramSizeString + "&" +
                romSizeString;
        // This object is both the success and the error listener, so the answer comes back to
        // onResponse or onErrorResponse below. The tag DATA matches the data requests made by
        // SearchGameList and Startup.
        JsonObjectRequest JOR = new JsonObjectRequest(com.android.volley.Request.Method.GET, requestURL, null, this , this);
        JOR.setTag("DATA");
        mGameApplication.getRequestQueueData().add(JOR);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(mResponseListener != null){
            // VOLLEY_ERROR marks a network-level failure.
            mResponseListener.onError(ReturnCode.VOLLEY_ERROR, error);
        }
    }

    @Override
    public void onResponse(JSONObject json) {
        // After a server or parse error, parase has already called onError and returns null. The
        // cached ID then stays, and onComplete is not called.
        NetworkAllocID temp = parase(json);
        if(temp == null){
            return;
        }
        mNetworkAllocID = temp;
        // Saved before onComplete, so the preferences already hold the new ids when the listener
        // runs.
        saveRegisterResult(temp);
        if(mResponseListener != null){
            mResponseListener.onComplete(temp);
        }
    }

    private NetworkAllocID parase(JSONObject json) {

        NetworkAllocID NAID = null;

        try {
            // A missing msg, ret or error_code, or a missing user_id, device_id or level on
            // success, throws JSONException, which the catch below reports as NETWORK_ERROR.
            String msg =  json.getString("msg");
            int ret =  json.getInt("ret");
            int error_code =  json.getInt("error_code");
            // Success needs all three checks at once. Example: msg "ok", ret 0, error_code 0 and
            // user_id 42 yields a result. error_code 5 is reported as NETWORK_ERROR, while 2 is
            // passed through unchanged.
            if("ok".equals(msg) && ret == 0 && error_code == 0){
                NAID = new NetworkAllocID();
                NAID.setUserID(json.getLong("user_id"));
                NAID.setDeviceID(json.getString("device_id"));
                NAID.setLevel(json.getInt("level"));
            }else{
                // Server codes 1 and 2 are passed through. Any other failure code becomes
                // NETWORK_ERROR, the code also used for malformed JSON.
                if(error_code != 1 && error_code != 2){
                    error_code = ReturnCode.NETWORK_ERROR;
                }
                if(mResponseListener != null){
                    mResponseListener.onError(error_code,null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            NAID = null;
            if(mResponseListener != null){
                mResponseListener.onError(ReturnCode.NETWORK_ERROR, null);
            }
        }
        return NAID;
    }
    
    
    
    /**
     * 
     * @param ID
     * sharedPreferences文件名的名称:RegisterDevice
     */
    private synchronized void saveRegisterResult(NetworkAllocID ID){
        // A null ID writes nothing. Otherwise all three keys go into one editor, and commit writes
        // them synchronously.
        if(ID != null){
        	SharedPreferences sp = mContext.getSharedPreferences("RegisterDevice", Context.MODE_PRIVATE);
        	SharedPreferences.Editor ed = sp.edit();
            ed.putLong("user", ID.getUserID());
            ed.putString("device", ID.getDeviceID());
            ed.putInt("level", ID.getLevel());
            ed.commit();
        }
    }


    private NetworkAllocID loadRegisterResult(){
        SharedPreferences sp = mContext.getSharedPreferences("RegisterDevice", Context.MODE_PRIVATE);
        NetworkAllocID result = null;
        // All three keys must exist. A partial file yields null, so startRegisterDevice registers
        // again. Because each key was checked first, the -1 and null defaults below are never
        // used.
        if(sp.contains("user") && sp.contains("device") && sp.contains("level")){
            result = new NetworkAllocID();
            result.setUserID(sp.getLong("user", -1));
            result.setDeviceID(sp.getString("device", null));
            result.setLevel(sp.getInt("level", -1));
        }
        return result;
    }

}
