/*
 * Connects the AppsFlyer SDK as an analytics service. initService reads settings from the params,
 * chooses the consent mode, starts the SDK and a purchase client that observes store transactions.
 * getServiceStatus reports 1 only once init has finished and the SDK's start callback has
 * succeeded. Both logging methods end in logAnalyticsEventMultiparam and use the activity stored
 * by initService, so logging before init passes a null activity.
 */
package com.elrozo.android.kr.service.impl.appsflyer;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceAnalytics;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class KRAppsflyer implements IKRService, IKRServiceAnalytics {
    private final static String TAG = "services.KRAppsflyer";

    private Activity mActivity;
    /**
     * True only when initService runs to its end; a missing dev key returns early and leaves it
     * false.
     */
    private boolean inited = false;
    private Hashtable<String, String> mServiceParams;
    private PurchaseClient mPurchaseClient;

    /**
     * Written by the start listener, true on success and false on error; getServiceStatus needs
     * both it and inited.
     */
    public boolean mReady = false;


    public KRAppsflyer() {
    }

    @Override
    public int getServiceStatus() {
        // E.g. init returned true but the start callback reported an error: the result is 0.
        if (inited && mReady) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean initService(final Hashtable<String, String> serviceParams, Activity activity) {
        String key;

        mServiceParams = serviceParams;
        mActivity = activity;

        key = serviceParams.get("appsflyer_dev_key");

        // Returns before any SDK call, after the params and activity have already been stored.
        if (key == null) {
            Log.e(TAG, "service param missing: appsflyer dev_key");
            return false;
        }

        // An absent appsflyer_debug or appsflyer_underage param counts as "false".
        if ("true".equals(serviceParams.get("appsflyer_debug"))) {
            Log.d(TAG, "seting debug true");

            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // Underage users get consent data with both consent flags false and TCF collection off.
        // Otherwise consent comes only from TCF data, with no explicit consent set.
        if ("true".equals(serviceParams.get("appsflyer_underage"))) {
            AppsFlyerConsent afc = AppsFlyerConsent.forGDPRUser(false, false);

            Log.i(TAG, "marking as underage without any consent given");

            AppsFlyerLib.getInstance().enableTCFDataCollection(false);
            AppsFlyerLib.getInstance().setConsentData(afc);

        } else {
            Log.i(TAG, "marking as overage pulling consent from TCF data written by CMP");

            AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        }

        Log.d(TAG, "initializing appsflyer");

        // The conversion listener is null, so no attribution callbacks arrive through this call.
        AppsFlyerLib.getInstance().init(key, null, mActivity);

        // start is asynchronous and initService doesn't wait for it, so getServiceStatus can still
        // return 0 right after a successful init.
        AppsFlyerLib.getInstance().start(mActivity, key, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Appsflyer launched successfully");
                mReady = true;
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                Log.e(TAG, "Appsflyer launch failed to be sent. Code:" + errorCode + " Description:" + errorDescription);
                mReady = false;
            }
        });

        // Sandbox mode is used only when appsflyer_debug is exactly "true", the same check that
        // turns on the debug log.
        PurchaseClient.Builder builder = new PurchaseClient.Builder(mActivity, Store.GOOGLE);

        if ("true".equals(serviceParams.get("appsflyer_debug"))) {
            Log.d(TAG, "seting purchase client debug true");

            builder.setSandbox(true);
        }

        builder.logSubscriptions(true);
        builder.autoLogInApps(true);

        mPurchaseClient = builder.build();

        // This tells the PurchaseClient to start observing transactions.
        mPurchaseClient.startObservingTransactions();

        // Set only after the purchase client starts observing, so any exception thrown earlier
        // leaves the service uninited.
        inited = true;

        return true;
    }

    @Override
    public void logAnalyticsEvent(String event, String paramName, String paramValue) {
        Log.d(TAG,  "Logging Appsflyer event " + event);

        // Packs the single pair as "name==value", e.g. ("level", "5") becomes "level==5" and
        // parses to {level=5}; a name or value containing ";;" or "==" would be split apart.
        logAnalyticsEventMultiparam(event, paramName + "==" + paramValue);
    }

    @Override
    public void logAnalyticsEventMultiparam(String event, String paramNamesAndValues) {
        Log.d(TAG,  "Logging Appsflyer event " + event + " w/params: " + paramNamesAndValues);

        Map<String, Object> parameters = new HashMap<>();
        // Pairs are split on ";;" and each name/value on "==". E.g. "stage==3;;mode==hard" gives
        // {stage=3, mode=hard}, and "stage==" gives {stage=""}. A repeated name keeps its last value,
        // and a pair without "==" (an empty string, too) adds nothing.
        String[] paramPairs = paramNamesAndValues.split(";;");

        for (String pair : paramPairs) {
            // A value that itself contains "==" is cut at that point: "k==a==b" gives {k=a}.
            String[] nameAndValue = pair.split("==", -1);
            if (nameAndValue.length < 2) {
                continue;
            }

            parameters.put(nameAndValue[0], nameAndValue[1]);
        }

        // Success or failure is only logged; the caller gets no result back.
        AppsFlyerLib.getInstance().logEvent(mActivity, event, parameters, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Appsflyer logEvent success");
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                Log.e(TAG, "Appsflyer logEvent failed. Code:" + errorCode + " Description:" + errorDescription);
            }
        });
    }
}
