/*
 * A Volley request that delivers the raw NetworkResponse unparsed, sending the caller's headers
 * and a UTF-8 encoded body. The success listener is guarded by a lock so that cancel and
 * deliverResponse can run on different threads. After cancel, any late response is discarded.
 */
package com.elrozo.android.kr.service.impl.https;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

public class KRHttpsRequest extends Request<NetworkResponse> {
    private final Object mLock = new Object();

    @GuardedBy("mLock")
    private Response.Listener<NetworkResponse> mListener;

    private final Map<String, String> mHeaders;
    private String mBody;


    KRHttpsRequest(int method, String url, Map<String, String> headers, String body, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        mHeaders = headers;
        mBody = body;
        mListener = listener;

    }

    @Override
    public void cancel() {
        super.cancel();
        // Clearing the listener under the lock means a delivery racing with cancel either sees the
        // listener or sees null, never a half state.
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        Response.Listener<NetworkResponse> listener;
        // The listener is copied under the lock and called outside it, so user code never runs
        // while the lock is held.
        synchronized (mLock) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        // An empty body falls back to Volley's default body.
        if (!"".equals(mBody)) {
            try {
               return  mBody.getBytes("utf-8");
            }catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to Volley's default headers.
        return mHeaders == null ? super.getHeaders() : mHeaders;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {

        // The response passes through unchanged, with a cache entry derived from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }
}
