/*
 * Wraps Firebase Remote Config for the service layer: initService stores the params and activity
 * and takes the Remote Config instance, and later calls sync, list keys and read string values. A
 * sync is tracked as a KRRequest from the shared request manager. Its id is returned at once, and
 * the fetch listener later marks it done or failed. initService must run first, since every other
 * method uses the fields it sets.
 */
package com.elrozo.android.kr.service.impl.firebase_rc;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceRemoteConfig;
import com.elrozo.android.kr.service.KRRequest;
import com.elrozo.android.kr.service.KRRequestsManager;

import java.util.Hashtable;
import java.util.Set;

public class KRFirebaseRemoteConfig implements IKRService,IKRServiceRemoteConfig {

    private static final String TAG = "KRFirebaseRemoteConfig";
    private FirebaseRemoteConfig mFirebaseRC=null;
    private Activity mActivity;
    private Hashtable<String,String> mServiceParams;

    /**
     * Puts a comma after each key, so {a, b} gives "a,b," and an empty set gives "". A null set
     * gives null.
     */
    private String fbrcSerializeKeys(Set<String> keys) {
        if( keys==null) return null;
        StringBuffer result = new StringBuffer();
        for (String key : keys) {
            Log.d(TAG," key: "+key);
            result.append(key);
            result.append(",");
        }
        return result.toString();
    }

    @Override
    public int createRequestSyncRemoteConfig() {
        final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_FIREBASE_RC,KRRequest.REQ_TYPE_RC_SYNC);
        // Only the presence of the key counts: any value, even an empty one, turns debug on, which
        // here only adds a log line.
        boolean debug = mServiceParams.get("firebase_rc_debug_on")!=null;
        if (debug) {
            Log.d(TAG, "fbrcCreateRequestSyncRemoteConfig debug ON");
        }
        Task<Boolean> task = mFirebaseRC.fetchAndActivate();
        OnCompleteListener<Boolean> listener = new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if(task.isSuccessful()) {
                    Log.d(TAG,"createRequestSyncRemoteConfig.onComplete: remote config sync success");
                    req.setDone();
                }
                else {
                    Log.e(TAG,"createRequestSyncRemoteConfig.onComplete: remote config sync error");
                    req.setError(KRRequest.REQ_ERR_RC_SYNC,"onComplete error");
                }
            }
        };
        // Registered with the activity, so the Tasks API drops the listener when that activity
        // stops. The request leaves its pending state only when this listener runs.
        task.addOnCompleteListener(mActivity, listener);
        return req.mId;
    }

    @Override
    public String getRemoteConfigKeys() {
        return fbrcSerializeKeys(mFirebaseRC.getKeysByPrefix(null));
    }

    @Override
    public String getRemoteConfigString(String key) {
        return mFirebaseRC.getString(key);
    }

    @Override
    public int getServiceStatus() {
        return 1;
    }

    @Override
    public boolean initService(Hashtable<String,String> serviceParams, Activity activity) {
        mServiceParams = serviceParams;
        mActivity = activity;
        mFirebaseRC = FirebaseRemoteConfig.getInstance();
        boolean debug = mServiceParams.get("firebase_rc_debug_on")!=null;
        if (debug) {
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().
                                                    setMinimumFetchIntervalInSeconds(60).build();
            mFirebaseRC.setConfigSettingsAsync(configSettings);
        }

        return true;
    }



}
