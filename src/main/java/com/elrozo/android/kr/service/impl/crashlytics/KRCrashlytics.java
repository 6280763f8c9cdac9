/*
 * Gives the app a way to force a crash for testing crash reporting, and to switch Crashlytics
 * collection on or off. Both crash methods post a throwing task to the activity's main looper. The
 * exception therefore escapes on the main thread after the current work ends, not inside the
 * caller.
 */
package com.elrozo.android.kr.service.impl.crashlytics;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elrozo.android.kr.service.IKRServiceCrash;

public class KRCrashlytics implements  IKRServiceCrash {

    private static final String TAG = "KRCrashlytics";

    @Override
    public void crashWithLog(Activity activity, String log) {
        // Logged first so the message is in place before the crash that follows.
        FirebaseCrashlytics.getInstance().log(log);
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Crashing main thread");            }
        });


    }

    @Override
    public void crashTest(Activity activity) {
        Log.d(TAG,"Crashing app");
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException();
            }
        });
    }

    @Override
    public void setCrashCollection(boolean enabled) {
        Log.d(TAG, "Setting crash collection value " + enabled);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

}
