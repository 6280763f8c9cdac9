/*
 * Reads the application's manifest meta-data into a table of strings, creates ten service objects
 * in a fixed order and calls initService on each one that implements IKRService. It then forwards
 * every lifecycle callback to the services that implement IKRServiceActivityEvents. mServices is
 * filled once in onCreate and shared by getService and the forwarding methods. List order decides
 * which object getService returns when several services match a type, and before onCreate every
 * lookup returns null.
 */
package com.elrozo.android.kingdomrush.alliance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceActivityEvents;
import com.elrozo.android.kr.service.impl.appsflyer.KRAppsflyer;
import com.elrozo.android.kr.service.impl.crashlytics.KRCrashlytics;
import com.elrozo.android.kr.service.impl.firebase_a.KRFirebaseAnalytics;
import com.elrozo.android.kr.service.impl.firebase_m.KRFirebaseMessaging;
import com.elrozo.android.kr.service.impl.firebase_rc.KRFirebaseRemoteConfig;
import com.elrozo.android.kr.service.impl.glvl2.KRGlvl2;
import com.elrozo.android.kr.service.impl.gpiab.KRGpiab;
import com.elrozo.android.kr.service.impl.gps.KRGps;
import com.elrozo.android.kr.service.impl.gump.KRGump;
import com.elrozo.android.kr.service.impl.https.KRHttps;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The start activity. It creates the services, initialises them with the manifest's meta-data as
 * params, hands the lifecycle on to them and gives the game each one through getService.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    /**
     * Typed as Object so each entry is tested with instanceof against each interface; creation
     * order here is the lookup order in getService.
     */
    private final ArrayList<Object> mServices = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // String.valueOf turns each meta-data value into text, for example a boolean true into
        // "true" and a null value into "null", so put never receives a null value, which Hashtable
        // would reject.
        Hashtable<String, String> params = new Hashtable<String, String>();
        try {
            Bundle metaData = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data; params then stay empty and
            // the services are still initialised with the empty table.
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    params.put(key, String.valueOf(metaData.get(key)));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Startup continues after this failure: every service is still created and
            // initialised, only with empty params.
            Log.e(TAG, "Failed to load meta-data: " + e.getMessage());
        }

        mServices.add(new KRGps());
        mServices.add(new KRGpiab());
        mServices.add(new KRGlvl2());
        mServices.add(new KRGump());
        mServices.add(new KRAppsflyer());
        mServices.add(new KRFirebaseAnalytics());
        mServices.add(new KRFirebaseMessaging());
        mServices.add(new KRFirebaseRemoteConfig());
        mServices.add(new KRHttps());
        mServices.add(new KRCrashlytics());

        // A false result from initService is only logged; the service stays in the list and
        // getService still returns it.
        for (Object service : mServices) {
            if (service instanceof IKRService) {
                boolean ok = ((IKRService) service).initService(params, this);
                Log.d(TAG, "initService " + service.getClass().getSimpleName() + ": " + ok);
            }
        }
    }

    /**
     * The first service that is of the given interface or class, or null.
     */
    public <T> T getService(Class<T> type) {
        // Linear search in creation order, so the earliest match wins; for example
        // getService(IKRServiceCMP.class) returns the KRGump instance, as the tests assert with
        // assertSame.
        for (Object service : mServices) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    /**
     * Rebuilds the filtered list on every call rather than caching it, so each lifecycle callback
     * scans mServices again.
     */
    private ArrayList<IKRServiceActivityEvents> eventServices() {
        ArrayList<IKRServiceActivityEvents> res = new ArrayList<IKRServiceActivityEvents>();
        for (Object service : mServices) {
            if (service instanceof IKRServiceActivityEvents) {
                res.add((IKRServiceActivityEvents) service);
            }
        }
        return res;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the way up, services run after the framework's step; in onPause, onStop and onDestroy
        // they run before super, while the activity has not yet been paused, stopped or destroyed.
        for (IKRServiceActivityEvents service : eventServices()) service.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IKRServiceActivityEvents service : eventServices()) service.onResume();
    }

    @Override
    protected void onPause() {
        for (IKRServiceActivityEvents service : eventServices()) service.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (IKRServiceActivityEvents service : eventServices()) service.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (IKRServiceActivityEvents service : eventServices()) service.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        for (IKRServiceActivityEvents service : eventServices()) {
            // The call comes before "|| handled" so every service receives the key even after an
            // earlier one returned true. For example, if the first returns true, the second is
            // still called and handled stays true. The default back action runs only when none
            // returned true.
            handled = service.onBackPressed() || handled;
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every service receives every result whatever its request code, so each must filter for
        // its own codes.
        super.onActivityResult(requestCode, resultCode, data);
        for (IKRServiceActivityEvents service : eventServices()) {
            service.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (IKRServiceActivityEvents service : eventServices()) service.onNewIntent(intent);
    }
}
