/*
 * Tests the licence service against a server that always refuses. A check request leaves the
 * licence status at -1 until the looper runs it, then ends done with status 2. enforceLicense
 * opens an ACTION_VIEW activity and queues an exit. Without developer_public_key in the meta-data,
 * neither call starts anything.
 */
package com.elrozo.android.kr.service.impl.glvl2;

import static com.elrozo.android.kingdomrush.alliance.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elrozo.android.kingdomrush.alliance.MainActivity;
import com.elrozo.android.kingdomrush.alliance.MainActivityTest;
import com.elrozo.android.kr.service.IKRServiceLicense;
import com.elrozo.android.kr.service.KRRequestsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the licence check, whose server always refuses. */
@RunWith(RobolectricTestRunner.class)
public class KRGlvl2Test {

    @Test
    public void licenseCheckCompletesRefused() {
        IKRServiceLicense license = MainActivityTest.start().get().getService(IKRServiceLicense.class);

        // The returned id is a tracked request, not the licence result; the licence status stays
        // -1 until idle.
        int id = license.createRequestCheckLicense();
        assertEquals(-1, license.getLicenseStatus());
        idle();
        assertEquals(0, KRRequestsManager.getInstance().getRequestStatus(id));
        assertEquals(2, license.getLicenseStatus());
    }

    @Test
    public void enforceLicenseShowsThePaywallThenQueuesTheExit() {
        MainActivity activity = MainActivityTest.start().get();
        activity.getService(IKRServiceLicense.class).enforceLicense();

        // Runs the refusal only: the exit it posts would end this JVM.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, activity.getService(IKRServiceLicense.class).getLicenseStatus());
        // The next activity started from the application is the paywall's ACTION_VIEW intent.
        Intent paywall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, paywall.getAction());
        // The exit is still queued, so the looper is not idle and the activity is not finishing.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutPublicKeyNothingStarts() {
        // Without the key, createRequestCheckLicense answers -1 instead of an id, enforceLicense
        // posts nothing and starts nothing, and the status stays -1.
        MainActivityTest.metaData().remove("developer_public_key");
        IKRServiceLicense license = MainActivityTest.start().get().getService(IKRServiceLicense.class);

        assertEquals(-1, license.createRequestCheckLicense());
        license.enforceLicense();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(-1, license.getLicenseStatus());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
