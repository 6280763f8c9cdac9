/*
 * Tests the KRRequestsManager singleton that the services share for tracking requests. A request's
 * status reads 1 while it has pending work, 0 when done, its error code once an error is set, and
 * -1 for an id that is not held. Lookup by extra and by type, and bulk marking by service number
 * and type, are checked with hand-made requests. The end-to-end case drives a consent sync through
 * the started activity.
 */
package com.elrozo.android.kr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrozo.android.kingdomrush.alliance.MainActivity;
import com.elrozo.android.kingdomrush.alliance.MainActivityTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: request tracking. */
@RunWith(RobolectricTestRunner.class)
public class KRRequestsManagerTest {
    /**
     * The same instance the activity's services register their requests in.
     */
    private final KRRequestsManager mManager = KRRequestsManager.getInstance();

    @Test
    public void gamePollsARequestUntilItIsDone() {
        MainActivity activity = MainActivityTest.start().get();
        // The returned id stays at status 1 until the looper runs the sync; after idle it is done,
        // with an empty error message.
        int id = activity.getService(IKRServiceCMP.class).createRequestSyncConsentStatus();

        assertEquals(1, mManager.getRequestStatus(id));
        MainActivityTest.idle();
        assertEquals(0, mManager.getRequestStatus(id));
        assertEquals("", mManager.getRequestErrorMessage(id));
        // An id never issued reads -1.
        assertEquals(-1, mManager.getRequestStatus(-5));
    }

    @Test
    public void statusAndMessageFollowPendingCountAndError() {
        KRRequest req = mManager.createRequest(7, 9001);
        // A later request gets a larger id.
        assertTrue(mManager.createRequest(7, 9001).mId > req.mId);

        // One increment and one decrement leave work pending, so the status is 1. Two more
        // decrements bring the count to zero, at which point the status reads 0.
        req.incPending();
        req.decPending();
        assertEquals(1, mManager.getRequestStatus(req.mId));
        req.decPending();
        req.decPending();
        assertEquals(0, req.mPending);
        assertEquals(0, mManager.getRequestStatus(req.mId));

        req.setError(5, "boom");
        assertEquals(5, mManager.getRequestStatus(req.mId));
        assertEquals("boom", mManager.getRequestErrorMessage(req.mId));
        // setDone after an error leaves the error code in place, so an error outranks done.
        req.setDone();
        assertEquals(5, mManager.getRequestStatus(req.mId));

        // After setPending(-1) the status reads -1 and the error message reads empty, so the
        // earlier error no longer shows.
        req.setPending(-1);
        assertEquals(-1, mManager.getRequestStatus(req.mId));
        assertEquals("", mManager.getRequestErrorMessage(req.mId));
        mManager.deleteRequest(req.mId);
        assertEquals(null, mManager.getRequest(req.mId));
    }

    @Test
    public void lookUpByExtraAndByType() {
        KRRequest withExtra = mManager.createRequest(7, 9002);
        withExtra.mExtra = "sku-lookup";
        mManager.createRequest(8, 9002);

        // Only a request whose extra equals the argument is found; null matches nothing, even
        // though the second request never set an extra.
        assertEquals(Arrays.asList(withExtra), mManager.getRequestsByExtra("sku-lookup"));
        assertTrue(mManager.getRequestsByExtra(null).isEmpty());
        // Type lookup counts every held request of type 9002 whatever its service number, here one
        // for 7 and one for 8; any other request of that type would change the 2.
        assertEquals(2, mManager.getRequestsByType(9002).size());
    }

    @Test
    public void markByTypeKeepsToItsServiceAndRule() {
        KRRequest pending = mManager.createRequest(7, 9003);
        KRRequest done = mManager.createRequest(7, 9003);
        KRRequest failed = mManager.createRequest(7, 9003);
        KRRequest otherService = mManager.createRequest(8, 9003);
        done.setDone();
        failed.setError(4, "old");

        // Only still-pending requests of service 7 and type 9003 get error 19. The done one stays
        // 0, the failed one keeps 4, and service 8's request stays 1.
        mManager.markPendingRequestsErrorByType(7, 9003, 19, "disabled");
        assertEquals(19, mManager.getRequestStatus(pending.mId));
        assertEquals(0, mManager.getRequestStatus(done.mId));
        assertEquals(4, mManager.getRequestStatus(failed.mId));
        assertEquals(1, mManager.getRequestStatus(otherService.mId));

        mManager.markRequestsDoneByType(8, 9003);
        assertEquals(0, mManager.getRequestStatus(otherService.mId));

        // This call overwrites every service-7 request, including done and failed ones, and the
        // following markRequestsDoneByType does not clear the error, so all three read 20 with
        // "all".
        mManager.markRequestsErrorByType(7, 9003, 20, "all");
        mManager.markRequestsDoneByType(7, 9003);
        for (KRRequest req : new KRRequest[] {pending, done, failed}) {
            assertEquals(20, mManager.getRequestStatus(req.mId));
            assertEquals("all", mManager.getRequestErrorMessage(req.mId));
        }
    }
}
