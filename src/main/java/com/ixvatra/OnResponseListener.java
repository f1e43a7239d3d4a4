package com.ixvatra;

import com.android.volley.VolleyError;

/**
 * Error code 3 comes with a VolleyError. Codes 1, 2 and 4 come with null.
 */
public interface OnResponseListener<T> {
    public void onComplete(T t);
    public void onError(int errorCode, VolleyError error);
}
