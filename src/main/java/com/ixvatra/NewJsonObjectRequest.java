package com.ixvatra;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatra.api.ReturnCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JsonObjectRequest that stamps each delivered result with the name given at construction. One
 * listener shared by several requests can then tell which request answered.
 */
public class NewJsonObjectRequest extends JsonObjectRequest {

    private static final String TAG = "NewJsonObjectRequest";
    private String mCatName;

    /**
     * @param catName  the cat name responsing to this respond result
     * @param url      URL to fetch the JSON at
     * @param jsonRequest A {@link JSONObject} to post with the request. Null is allowed and
     *                    indicates no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public NewJsonObjectRequest(String catName, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        mCatName = catName;
    }


    /**
     * @param catName  the cat name responsing to this respond result
     * @param method    the request {@link com.android.volley.Request.Method} to use
     * @param url       URL to fetch the JSON at
     * @param jsonRequest   A {@link JSONObject} to post with the request. Null is allowed and
     *                      indicates no parameters will be posted along with request.
     * @param listener      Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public NewJsonObjectRequest(String catName, int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        mCatName = catName;
    }

    public String getCatName() {
        return mCatName;
    }


    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // The name is written into the response object itself and replaces any server field
            // under that key. If the write fails, the response is still delivered.
            response.put("umido_cat_name", mCatName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.deliverResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        Log.d(TAG, "the error message is " + error.getMessage());
        Log.d(TAG, "the cause is " + error.getCause());
        Log.d(TAG, "the stack trace " + error.getStackTrace());

        // On failure the success listener first gets a built result with ret 1 and error_code
        // NETWORK_ERROR. The real error listener is then called as well, so both callbacks fire
        // for one failed request.
        JSONObject jo = new JSONObject();
        try {
            jo.put("umido_cat_name", mCatName);
            jo.put("msg", "ok");
            jo.put("ret", 1);
            jo.put("error_code", ReturnCode.NETWORK_ERROR);
            // Putting null with org.json removes the key, so game_array is absent rather than JSON
            // null.
            jo.put("game_array", null);

            super.deliverResponse(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.deliverError(error);
    }
}
