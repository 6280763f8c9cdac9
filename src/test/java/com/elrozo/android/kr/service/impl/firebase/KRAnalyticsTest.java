/*
 * Tests that analytics events logged through KRAppsflyer and KRFirebaseAnalytics reach the SDKs'
 * event logs with their params parsed. The tests also check that AppsFlyer init depends on
 * meta-data. Events are read back from the SDK singletons' getLoggedEvents lists, and last checks
 * the newest entry's name before returning its params. A multiparam string holds pairs split by
 * ";;", with key and value split by "=="; text after a second "==" is dropped, and for AppsFlyer a
 * repeated key keeps the later value.
 */
package com.elrozo.android.kr.service.impl.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.appsflyer.AppsFlyerLib;
import com.elrozo.android.kingdomrush.alliance.MainActivity;
import com.elrozo.android.kingdomrush.alliance.MainActivityTest;
import com.elrozo.android.kr.service.impl.appsflyer.KRAppsflyer;
import com.elrozo.android.kr.service.impl.firebase_a.KRFirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: analytics events through AppsFlyer and Firebase. */
@RunWith(RobolectricTestRunner.class)
public class KRAnalyticsTest {

    /**
     * Fails on a wrong event name, and throws IndexOutOfBoundsException when nothing was logged.
     */
    private static <T> T last(List<Pair<String, T>> events, String name) {
        Pair<String, T> event = events.get(events.size() - 1);
        assertEquals(name, event.first);
        return event.second;
    }

    @Test
    public void eventsReachBothSdksWithTheirParams() {
        MainActivity activity = MainActivityTest.start().get();
        KRAppsflyer appsflyer = activity.getService(KRAppsflyer.class);
        KRFirebaseAnalytics firebase = activity.getService(KRFirebaseAnalytics.class);
        // Both lists are taken once and read after each log call, so later events appear in these
        // same list objects.
        List<Pair<String, Map<String, Object>>> afEvents = AppsFlyerLib.getInstance().getLoggedEvents();
        List<Pair<String, Bundle>> fbEvents = FirebaseAnalytics.getInstance(activity).getLoggedEvents();

        appsflyer.logAnalyticsEvent("level_end", "stage", "3");
        assertEquals("3", last(afEvents, "level_end").get("stage"));
        // Trace: "a==1" gives a=1, "b==2==dropped" gives b=2, then "a==9" replaces a, leaving
        // a="9" and b="2".
        appsflyer.logAnalyticsEventMultiparam("buy", "a==1;;b==2==dropped;;a==9");
        Map<String, Object> params = last(afEvents, "buy");
        assertEquals("9", params.get("a"));
        assertEquals("2", params.get("b"));

        firebase.logAnalyticsEvent("level_start", "stage", "4");
        assertEquals("4", last(fbEvents, "level_start").getString("stage"));
        // With an empty param name the Firebase event is logged with no bundle at all.
        firebase.logAnalyticsEvent("open", "", "x");
        assertNull(last(fbEvents, "open"));
        firebase.logAnalyticsEventMultiparam("buy", "a==1;;b==2==dropped");
        assertEquals("2", last(fbEvents, "buy").getString("b"));
    }

    @Test
    public void emptyValuesAreSentAsEmptyStringsAndNoParamsAsNone() {
        MainActivity activity = MainActivityTest.start().get();

        // An empty value is kept as "" rather than dropped; likewise "b==" yields b="" below.
        activity.getService(KRAppsflyer.class).logAnalyticsEvent("level_end", "stage", "");
        assertEquals("", last(AppsFlyerLib.getInstance().getLoggedEvents(), "level_end").get("stage"));
        activity.getService(KRFirebaseAnalytics.class).logAnalyticsEventMultiparam("buy", "a==1;;b==");
        Bundle params = last(FirebaseAnalytics.getInstance(activity).getLoggedEvents(), "buy");
        assertEquals("1", params.getString("a"));
        assertEquals("", params.getString("b"));

        // An empty multiparam string still logs the event, with an empty map or bundle rather than
        // null.
        activity.getService(KRAppsflyer.class).logAnalyticsEventMultiparam("open", "");
        assertTrue(last(AppsFlyerLib.getInstance().getLoggedEvents(), "open").isEmpty());
        activity.getService(KRFirebaseAnalytics.class).logAnalyticsEventMultiparam("open", "");
        assertTrue(last(FirebaseAnalytics.getInstance(activity).getLoggedEvents(), "open").isEmpty());
    }

    @Test
    public void appsflyerInitNeedsADevKeyAndMarksUnderageUsers() {
        // The text "true" is enough for AppsFlyer to turn TCF collection off and record the user
        // as subject to GDPR without data-usage consent; init still reports 1.
        MainActivityTest.metaData().putString("appsflyer_underage", "true");
        KRAppsflyer underage = MainActivityTest.start().get().getService(KRAppsflyer.class);
        assertEquals(1, underage.getServiceStatus());
        assertFalse(AppsFlyerLib.getInstance().isTCFDataCollectionEnabled());
        assertTrue(AppsFlyerLib.getInstance().getConsentData().isUserSubjectToGDPR());
        assertFalse(AppsFlyerLib.getInstance().getConsentData().hasConsentForDataUsage());

        // The debug and underage params may be absent: both are then off.
        MainActivityTest.metaData().remove("appsflyer_debug");
        MainActivityTest.metaData().remove("appsflyer_underage");
        assertEquals(1, MainActivityTest.start().get().getService(KRAppsflyer.class).getServiceStatus());
        // With the underage param absent, TCF collection is on again.
        assertTrue(AppsFlyerLib.getInstance().isTCFDataCollectionEnabled());

        // Without a dev key init reports 0, yet the activity still starts and the service is still
        // found.
        MainActivityTest.metaData().remove("appsflyer_dev_key");
        assertEquals(0, MainActivityTest.start().get().getService(KRAppsflyer.class).getServiceStatus());
    }
}
