/*
 * Runs HTTP requests through a Volley queue and keeps each successful response in a map keyed by
 * its KRRequest id. A caller gets an id from createRequestHttps and waits for that request to
 * finish through the requests manager. It then reads the status, body and headers by id, and
 * deletes the entry when done. initService must run first because it creates both the queue and
 * the map. Every request is tagged with the activity, so onStop can cancel the ones still pending.
 */
package com.elrozo.android.kr.service.impl.https;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceActivityEvents;
import com.elrozo.android.kr.service.IKRServiceHttps;
import com.elrozo.android.kr.service.KRRequest;
import com.elrozo.android.kr.service.KRRequestsManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class KRHttps implements IKRService, IKRServiceActivityEvents, IKRServiceHttps {
    private final static String TAG = "KRHttps";

    private Activity mActivity;

    private RequestQueue mVQueue;

    /**
     * Entries stay here until deleteHttpsResponse removes them; failed requests never add one.
     */
    private HashMap<Integer, NetworkResponse> mResponses;

    @Override
    public int createRequestHttps(final String method, final String url, final String strHeaders, final String body) {
        Log.d(TAG, "Creating https request to:"+url);


        final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_HTTPS, KRRequest.REQ_TYPE_HTTPS_REQUEST);

        // parsing the headers string, one "name: value" pair per line
        final Map<String, String> headers = new HashMap<String, String>();
        // A "\r" left before each newline is removed by the trims below.
        String[] lines = strHeaders.split("\n");
        for (String line : lines) {
            // The limit of 2 keeps colons inside the value, so "Host: a:8080" gives "Host" and
            // "a:8080". A line without a colon becomes a header with an empty value. A line whose
            // name is empty after trimming (an empty string, a blank line) adds no header.
            String[] pair = line.split(":",2);
            if (!pair[0].trim().isEmpty()) {
                String header = pair[0].trim();
                String value = pair.length > 1 ? pair[1].trim() : "";
                headers.put(header, value);
            }
        }

        // Anything other than exactly "POST", including null or "post", is sent as GET.
        int httpMethod = Request.Method.GET;
        if (method != null && method.equals("POST"))
            httpMethod =  Request.Method.POST;

        KRHttpsRequest request = new KRHttpsRequest(httpMethod, url, headers, body, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                Log.d(TAG, "HTTPS response: "+response.statusCode);
                // The response is stored before decPending so it is already in the map when the
                // request's state changes.
                mResponses.put(req.mId, response);
                req.decPending();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The status code is -1 when Volley got no response at all, for example on a
                // timeout or a failed connection.
                String errstr = String.format("statusCode:%d createRequestHttps(%s,%s,%s): %s", error.networkResponse != null ? error.networkResponse.statusCode : -1, method, url, strHeaders, error);
                req.setError(KRRequest.REQ_ERR_HTTPS, errstr);
                Log.d(TAG, "HTTPS error: "+errstr);
            }
        });

        // The activity tag is what cancelAll in onStop matches against.
        request.setTag(mActivity);

        mVQueue.add(request);
        return req.mId;
    }

    @Override
    public void onDestroy() {    }

    @Override
    public void deleteHttpsResponse(int requestId) {
        // Removing an unknown or already deleted id does nothing.
        mResponses.remove(requestId);
    }

    @Override
    public int getHttpsResponseCode(int requestId) {
        NetworkResponse r = mResponses.get(requestId);
        // -1 covers an unknown id, a request still running or failed, and a deleted response
        // alike.
        if (r==null) return -1;
        return r.statusCode;
    }

    @Override
    public byte[] getHttpsResponseData(int requestId) {
        // When nothing is stored, a one-element array holding a zero byte is returned rather than
        // an empty array.
        byte[] emptyData = new byte[]{0};

        NetworkResponse r = mResponses.get(requestId);
        if (r==null) return emptyData;
        return r.data;
    }

    @Override
    public String getHttpsResponseHeaders(int requestId) {
        NetworkResponse r = mResponses.get(requestId);
        if (r==null) return "";

        StringBuilder sb = new StringBuilder();
        // Each header is written as "name:value" plus a newline, with no space after the colon, in
        // the map's key order.
        for(String k : r.headers.keySet()) {
            sb.append(k).append(":").append(r.headers.get(k)).append("\n");
        }
        return sb.toString();
    }


    @Override
    public int getServiceStatus() {
        // Returns -1 before initService has created the queue, 1 afterwards.
        if (mVQueue != null) return 1;
        return -1;
    }

    @Override
    public boolean initService(Hashtable<String, String> params, Activity activity) {
        mActivity = activity;
        mVQueue = Volley.newRequestQueue(mActivity.getBaseContext());
        mResponses = new HashMap<Integer, NetworkResponse>();

        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onBackPressed() { return false; }

    @Override
    public void onNewIntent(Intent data) {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // Cancels queued requests tagged with this activity; a cancelled KRHttpsRequest drops its
        // listener, so no response is stored for it.
        if (mVQueue != null)
            mVQueue.cancelAll(mActivity);
    }
}
