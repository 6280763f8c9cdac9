// Stand-in for the AppsFlyer SDK: start answers onSuccess for a non-empty dev key, onError
// otherwise; logEvent keeps the event and answers onSuccess. Settings keep what they are given.
// Listeners are called on the main looper.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static AppsFlyerLib sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Pair<String, Map<String, Object>>> mEvents = new ArrayList<>();
    private boolean mDebugLog;
    private boolean mTCFDataCollection;
    private AppsFlyerConsent mConsent;
    private String mDevKey;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (sInstance == null) {
            sInstance = new AppsFlyerLib();
        }
        return sInstance;
    }

    public void setDebugLog(boolean debug) {
        mDebugLog = debug;
    }

    public void enableTCFDataCollection(boolean enabled) {
        mTCFDataCollection = enabled;
    }

    public boolean isTCFDataCollectionEnabled() {
        return mTCFDataCollection;
    }

    public void setConsentData(AppsFlyerConsent consent) {
        mConsent = consent;
    }

    public AppsFlyerConsent getConsentData() {
        return mConsent;
    }

    // The conversion listener is not used: the app passes none.
    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        mDevKey = devKey;
        return this;
    }

    public void start(Context context, final String devKey, final AppsFlyerRequestListener listener) {
        mMainHandler.post(() -> {
            if (devKey == null || devKey.isEmpty()) {
                listener.onError(1, "Dev key is missing");
            } else {
                listener.onSuccess();
            }
        });
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, final AppsFlyerRequestListener listener) {
        mEvents.add(new Pair<>(eventName, eventValues));
        mMainHandler.post(listener::onSuccess);
    }

    // Test-only: the events logged so far.
    public List<Pair<String, Map<String, Object>>> getLoggedEvents() {
        return mEvents;
    }
}
