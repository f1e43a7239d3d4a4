package com.ixvatra;

import com.android.volley.VolleyError;

/**
 * ReturnCode.VOLLEY_ERROR comes with a VolleyError. Server codes 1 and 2 and
 * ReturnCode.NETWORK_ERROR come with null.
 */
public interface OnResponseListener<T> {
    public void onComplete(T t);
    public void onError(int errorCode, VolleyError error);
}
