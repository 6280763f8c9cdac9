package com.elrozo.android.kr.service.impl.firebase_a;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceAnalytics;

import java.util.Hashtable;

public class KRFirebaseAnalytics implements IKRService,IKRServiceAnalytics {

    private static final String TAG = "KRFirebaseAnalytics";
    private FirebaseAnalytics mFirebaseAnalytics=null;

    @Override
    public int getServiceStatus() {
        return 1;
    }


    /**
     * Must run before any logging call, because mFirebaseAnalytics is only set here.
     */
    @Override
    public boolean initService(Hashtable<String,String> serviceParams, Activity activity) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        return true;
    }

    /**
     * Logs eventName with at most one string parameter. A null or empty paramName, or a null
     * paramVal, logs the event with no parameters. An empty paramVal is still sent.
     */
    @Override
    public void logAnalyticsEvent( String eventName, String paramName, String paramVal) {
        Log.d(TAG,"Logging Firebase event " + eventName);
        Bundle bundle = null;
        if( paramName!=null && ( !paramName.equals("") ) && paramVal!=null ) {
            bundle = new Bundle();
            bundle.putString(paramName, paramVal);
        }
        mFirebaseAnalytics.logEvent( eventName, bundle);
    }

    @Override
    public void logAnalyticsEventMultiparam(String eventName, String paramsString) {
        Log.d(TAG,"Logging Firebase event " + eventName + " " +paramsString);
        // Parameters come as "key==value" pairs separated by ";;"
        Bundle bundle = new Bundle();
        String[] params = paramsString.split(";;");
        // Example: "level==3;;mode==hard" gives level="3" and mode="hard". A pair without "=="
        // (an empty string, too) adds nothing; an empty value is sent as "". Text after a second
        // "==" is dropped, and a repeated key keeps its last value.
        for (String param : params ){
            String[] keyVal = param.split("==", -1);
            if (keyVal.length < 2) {
                continue;
            }
            bundle.putString(keyVal[0], keyVal[1]);
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

}
