/*
 * Robolectric tests for MainActivity that also hold the helpers the other test classes share.
 * start builds the activity, runs setup and drains the main looper, so work the services posted
 * during init has finished before a test reads any status. metaData returns the mutable Bundle
 * that onCreate reads, so a test has to change it before calling start. The tests check that the
 * services report status 1 after init, that interface lookups resolve to the same instances as
 * class lookups, and that forwarded lifecycle calls reach the services.
 */
package com.elrozo.android.kingdomrush.alliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.elrozo.android.kr.service.IKRServiceCMP;
import com.elrozo.android.kr.service.IKRServiceCrash;
import com.elrozo.android.kr.service.IKRServiceHttps;
import com.elrozo.android.kr.service.IKRServiceIAP;
import com.elrozo.android.kr.service.IKRServiceLicense;
import com.elrozo.android.kr.service.IKRServicePush;
import com.elrozo.android.kr.service.IKRServiceRemoteConfig;
import com.elrozo.android.kr.service.IKRServiceSignin;
import com.elrozo.android.kr.service.KRRequestsManager;
import com.elrozo.android.kr.service.impl.appsflyer.KRAppsflyer;
import com.elrozo.android.kr.service.impl.crashlytics.KRCrashlytics;
import com.elrozo.android.kr.service.impl.firebase_a.KRFirebaseAnalytics;
import com.elrozo.android.kr.service.impl.gpiab.KRGpiab;
import com.elrozo.android.kr.service.impl.gps.KRGps;
import com.elrozo.android.kr.service.impl.gump.KRGump;
import com.elrozo.android.kr.service.impl.https.KRHttps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the start. Also the README's launcher: MainActivity through onCreate, onStart, onResume. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the host does and runs what its services posted. */
    public static ActivityController<MainActivity> start() {
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // all the forwarded up-callbacks have run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without this drain, tasks the services posted to the main looper during init would still
        // be queued and status checks would see them unfinished.
        idle();
        return controller;
    }

    /** The application's manifest meta-data, which a test may change before start(). */
    public static Bundle metaData() {
        // The bundle sits inside the package info the package manager returns, so the next
        // onCreate's getApplicationInfo call sees puts and removes made here.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).applicationInfo.metaData;
    }

    public static void idle() {
        // Runs the tasks that are due on the main looper; a task that throws makes this call
        // throw, which other tests catch with assertThrows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCreatesAndInitialisesEveryService() {
        MainActivity activity = start().get();

        assertEquals(1, activity.getService(KRAppsflyer.class).getServiceStatus());
        assertEquals(1, activity.getService(KRGump.class).getServiceStatus());
        assertEquals(1, activity.getService(KRGpiab.class).getServiceStatus());
        assertEquals(1, activity.getService(KRHttps.class).getServiceStatus());
        assertEquals(1, activity.getService(KRFirebaseAnalytics.class).getServiceStatus());
        // assertSame shows the interface lookup returns the very object found by class, because
        // getService takes the first match in list order.
        assertSame(activity.getService(KRGump.class), activity.getService(IKRServiceCMP.class));
        assertSame(activity.getService(KRCrashlytics.class), activity.getService(IKRServiceCrash.class));
        // The interface name is the assertion message, so a failure names the interface that has
        // no service.
        for (Class<?> type : new Class<?>[] {IKRServiceIAP.class, IKRServiceLicense.class, IKRServicePush.class,
                IKRServiceRemoteConfig.class, IKRServiceSignin.class, IKRServiceHttps.class}) {
            assertNotNull(type.getName(), activity.getService(type));
        }
    }

    @Test
    public void lifecycleEventsReachTheServices() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        // onActivityResult reaches KRGps: the sign-in screen's answer signs the account in.
        activity.onActivityResult(9000, Activity.RESULT_OK, new Intent().putExtra("accountId", "player-start"));
        assertEquals("player-start", activity.getService(KRGps.class).getCloudIdentity());

        // onStop reaches KRHttps, which cancels the request in flight.
        KRHttps https = activity.getService(KRHttps.class);
        // The request is still in flight when the activity stops.
        int id = https.createRequestHttps("GET", "http://127.0.0.1:9/", "", "");
        // pause() comes first because the controller follows lifecycle order; the forwarded
        // onPause and onStop both reach the services.
        controller.pause().stop();
        idle();
        // After the cancel, the request keeps status 1 and no response code is stored, so the code
        // reads -1.
        assertEquals(1, KRRequestsManager.getInstance().getRequestStatus(id));
        assertEquals(-1, https.getHttpsResponseCode(id));
    }
}
