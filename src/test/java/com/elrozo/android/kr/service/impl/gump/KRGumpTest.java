/*
 * Robolectric tests of the consent service the main activity returns for IKRServiceCMP,
 * implemented by KRGump. Each test resets consent first; syncing it is a request whose status is
 * read after idling the main looper. The statuses seen are 0 after a reset, 1 when no consent is
 * needed, 2 when it is needed and 3 after the form. Test device and test geography calls steer
 * what the sync finds.
 */
package com.elrozo.android.kr.service.impl.gump;

import static com.elrozo.android.kingdomrush.alliance.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrozo.android.kingdomrush.alliance.MainActivityTest;
import com.elrozo.android.kr.service.IKRServiceCMP;
import com.elrozo.android.kr.service.KRRequestsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: consent. */
@RunWith(RobolectricTestRunner.class)
public class KRGumpTest {
    private IKRServiceCMP mCmp;

    @Before
    public void startWithConsentReset() {
        mCmp = MainActivityTest.start().get().getService(IKRServiceCMP.class);
        // The reset puts every test at status 0, from which showing the form fails.
        mCmp.resetConsentStatus();
    }

    private static int status(int id) {
        idle();
        return KRRequestsManager.getInstance().getRequestStatus(id);
    }

    @Test
    public void syncOutsideTheEeaNeedsNoConsent() {
        assertEquals(0, mCmp.getConsentStatus());
        // Before any sync, showing the form returns -1 and makes no request.
        assertEquals(-1, mCmp.createRequestShowConsentForm());

        assertEquals(0, status(mCmp.createRequestSyncConsentStatus()));
        assertEquals(1, mCmp.getConsentStatus());
        assertEquals(0, status(mCmp.createRequestShowConsentForm()));
        assertEquals(1, mCmp.getConsentStatus());

        int options = mCmp.createRequestShowConsentOptions();
        // Outside the EEA the options request fails with status 83 and an error message naming the
        // method.
        assertEquals(83, status(options));
        assertTrue(KRRequestsManager.getInstance().getRequestErrorMessage(options)
                .startsWith("createRequestShowConsentOptions failed: "));
    }

    @Test
    public void eeaTestGeographyRequiresConsentThenTheFormObtainsIt() {
        mCmp.addConsentTestDevice("test-device");
        mCmp.addConsentTestGeography("eea");
        assertEquals(0, status(mCmp.createRequestSyncConsentStatus()));
        assertEquals(2, mCmp.getConsentStatus());

        assertEquals(0, status(mCmp.createRequestShowConsentForm()));
        assertEquals(3, mCmp.getConsentStatus());
        assertEquals(0, status(mCmp.createRequestShowConsentOptions()));

        mCmp.resetConsentStatus();
        assertEquals(0, mCmp.getConsentStatus());
        // After a reset, the "disabled" test geography makes the next sync report 1 again.
        mCmp.addConsentTestGeography("disabled");
        status(mCmp.createRequestSyncConsentStatus());
        assertEquals(1, mCmp.getConsentStatus());
    }

    @Test
    public void beforeInitStatusIsMinusOne() {
        // A KRGump built without the activity reports consent -1 and service status 0.
        KRGump gump = new KRGump();
        assertEquals(-1, gump.getConsentStatus());
        assertEquals(0, gump.getServiceStatus());
    }
}
