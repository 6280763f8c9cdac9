/*
 * Tests remote config, push ids and crash reporting through the services found by interface.
 * Backend values are set before start, and a sync request is done only after idle. Crash calls
 * post a throwing task to the main looper, so the throw surfaces from idle and is caught with
 * assertThrows.
 */
package com.elrozo.android.kr.service.impl.firebase;

import static com.elrozo.android.kingdomrush.alliance.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elrozo.android.kingdomrush.alliance.MainActivity;
import com.elrozo.android.kingdomrush.alliance.MainActivityTest;
import com.elrozo.android.kr.service.IKRServiceCrash;
import com.elrozo.android.kr.service.IKRServicePush;
import com.elrozo.android.kr.service.IKRServiceRemoteConfig;
import com.elrozo.android.kr.service.KRRequestsManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6, 8 and 9: remote config, push ids and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class KRFirebaseTest {

    @Test
    public void remoteConfigSyncBringsKeysAndValues() {
        // Set before start so the sync the test requests returns them.
        FirebaseRemoteConfig.setBackendValue("k1", "one");
        FirebaseRemoteConfig.setBackendValue("k2", "two");
        IKRServiceRemoteConfig rc = MainActivityTest.start().get().getService(IKRServiceRemoteConfig.class);

        int id = rc.createRequestSyncRemoteConfig();
        idle();
        assertEquals(0, KRRequestsManager.getInstance().getRequestStatus(id));
        // Keys come back each followed by a comma, trailing one included; an unknown key reads ""
        // rather than null.
        assertEquals("k1,k2,", rc.getRemoteConfigKeys());
        assertEquals("two", rc.getRemoteConfigString("k2"));
        assertEquals("", rc.getRemoteConfigString("unknown"));
    }

    @Test
    public void pushIdsArriveOnceTheCallbacksRan() {
        IKRServicePush push = MainActivityTest.start().get().getService(IKRServicePush.class);

        // The token is already set right after start, because start's idle ran the SDK callbacks.
        String token = push.getMessagingToken();
        assertNotNull(token);
        assertFalse(token.isEmpty());
        // The ids text is the label "Firebase Installation ID:" followed by word characters only.
        assertTrue(push.getMessagingIds().matches("Firebase Installation ID:\\w+"));
    }

    @Test
    public void crashesHitTheMainThreadAfterTheLogLine() {
        MainActivity activity = MainActivityTest.start().get();
        IKRServiceCrash crash = activity.getService(IKRServiceCrash.class);

        // The message reaches the Crashlytics log immediately, while the crash waits in the looper
        // until idle runs it and throws "Crashing main thread".
        crash.crashWithLog(activity, "boss fight");
        assertEquals("boss fight", last(FirebaseCrashlytics.getInstance().getLogLines()));
        assertEquals("Crashing main thread", assertThrows(RuntimeException.class, MainActivityTest::idle).getMessage());
        crash.crashTest(activity);
        assertThrows(RuntimeException.class, MainActivityTest::idle);

        // The flag is passed straight to Crashlytics in both directions.
        crash.setCrashCollection(false);
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        crash.setCrashCollection(true);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    /**
     * Throws IndexOutOfBoundsException when no line was logged.
     */
    private static String last(java.util.List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
