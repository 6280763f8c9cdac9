/*
 * Robolectric tests that drive KRGps, the service the main activity hands out for Google Play
 * Games, through sign-in, saved-game slots, achievements and leaderboards. Each test starts signed
 * out, and signIn plays the sign-in screen's answer back into the activity. Helpers idle the main
 * looper before checking, so work the service posted there has run. status() reads a request's
 * status from the KRRequestsManager singleton, where these tests expect 0 once a request has
 * succeeded. The Games client classes expose per-player state through static getters, which the
 * tests read to see what reached them.
 */
package com.elrozo.android.kr.service.impl.gps;

import static com.elrozo.android.kingdomrush.alliance.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elrozo.android.kingdomrush.alliance.MainActivity;
import com.elrozo.android.kingdomrush.alliance.MainActivityTest;
import com.elrozo.android.kr.service.KRRequestsManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 11, 12 and 13: sign-in, saved games, achievements and leaderboards. */
@RunWith(RobolectricTestRunner.class)
public class KRGpsTest {
    private MainActivity mActivity;
    private KRGps mGps;

    /**
     * Signing out and idling after start puts every test at service status 0 and an empty cloud
     * identity, which the first assertions of the sign-in test rely on.
     */
    @Before
    public void startSignedOut() {
        mActivity = MainActivityTest.start().get();
        mGps = mActivity.getService(KRGps.class);
        mGps.doServiceSignOut();
        idle();
    }

    /**
     * Idling first lets the service start its screen; Robolectric then returns and removes the
     * next activity started for a result, or null when none was started, as the signed-out
     * achievements check expects.
     */
    private IntentForResult nextScreen() {
        idle();
        return shadowOf(mActivity).getNextStartedActivityForResult();
    }

    /** Sign-in as the player does it: the silent one fails, the screen answers with the account. */
    private void signIn(String accountId) {
        mGps.doServiceSignIn();
        IntentForResult screen = nextScreen();
        assertEquals(9000, screen.requestCode);
        // The account id put in EXTRA_ACCOUNT_ID becomes getCloudIdentity(), as the first test
        // checks with "player-1".
        shadowOf(mActivity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInClient.EXTRA_ACCOUNT_ID, accountId));
    }

    /**
     * Idling runs the request's queued work before its status is read; without it the read could
     * come before that work.
     */
    private static int status(int id) {
        idle();
        return KRRequestsManager.getInstance().getRequestStatus(id);
    }

    @Test
    public void signInThroughTheScreenThenSignOut() {
        assertEquals(0, mGps.getServiceStatus());
        assertEquals("", mGps.getCloudIdentity());

        signIn("player-1");
        assertEquals(1, mGps.getServiceStatus());
        assertEquals("player-1", mGps.getCloudIdentity());

        // Sign-out resets both the status and the identity with no idling in between.
        mGps.doServiceSignOut();
        assertEquals(0, mGps.getServiceStatus());
        assertEquals("", mGps.getCloudIdentity());
    }

    @Test
    public void screenWithoutAccountOrGamesScreenSignOutLeavesNobodySignedIn() {
        mGps.doServiceSignIn();
        // Cancelling the sign-in screen with no result intent leaves the service at status 0.
        shadowOf(mActivity).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, mGps.getServiceStatus());

        signIn("player-2");
        mGps.showAchievements(mActivity);
        // The achievements screen has request code 9002; answering it with result code 10001 signs
        // the player out, as the empty identity afterwards shows.
        shadowOf(mActivity).receiveResult(nextScreen().intent, 10001, null);
        assertEquals("", mGps.getCloudIdentity());
    }

    @Test
    public void pushSyncAndDeleteSlots() {
        signIn("player-slots");
        // The push arguments are slot index, file name, a progress number, the slot text and an
        // overwrite flag; a successful push also caches the text for getCachedSlot.
        assertEquals(0, status(mGps.createRequestPushSlot(0, "slot_1.lua", 5, "version_string=1 five", false)));
        assertEquals("version_string=1 five", mGps.getCachedSlot(0));

        // A plain sync keeps slot 0's pushed text and leaves never-pushed slot 1 at null.
        assertEquals(0, status(mGps.createRequestSyncSlots(new int[] {0, 0, 0})));
        assertEquals("version_string=1 five", mGps.getCachedSlot(0));
        assertNull(mGps.getCachedSlot(1));

        assertEquals(0, status(mGps.createRequestPushSlot(2, "slot_3.lua", 9, "version_string=1 nine", false)));
        // After slot 2 is pushed at progress 9, a sync through load given {5, 0, 0} leaves slot 0
        // with no cached text while slot 2 keeps its own.
        assertEquals(0, status(mGps.createRequestSyncSlotsUsingLoad(new int[] {5, 0, 0})));
        assertNull(mGps.getCachedSlot(0));
        assertEquals("version_string=1 nine", mGps.getCachedSlot(2));

        assertEquals(0, status(mGps.createRequestDeleteSlot(0)));
        status(mGps.createRequestSyncSlots(new int[] {0, 0, 0}));
        assertNull(mGps.getCachedSlot(0));
        assertEquals("version_string=1 nine", mGps.getCachedSlot(2));
        // No snapshot is left open for the player after the pushes, syncs and delete.
        assertTrue(SnapshotsClient.getOpen("player-slots").isEmpty());
    }

    @Test
    public void pushKeepsARemoteFurtherAlongUnlessOverwriteOrOldFormat() {
        signIn("player-progress");
        String v10 = "version_string=1 ten";
        status(mGps.createRequestPushSlot(0, "slot_1.lua", 10, v10, false));

        // The remote is at 10 and this push at 8, so it is skipped without error: status stays 0
        // and both the cache and the next sync still give the version-10 text.
        assertEquals(0, status(mGps.createRequestPushSlot(0, "slot_1.lua", 8, "version_string=1 eight", false)));
        assertEquals(v10, mGps.getCachedSlot(0));
        status(mGps.createRequestSyncSlots(new int[] {0, 0, 0}));
        assertEquals(v10, mGps.getCachedSlot(0));

        status(mGps.createRequestPushSlot(0, "slot_1.lua", 10, "version_string=1 equal", false));
        // With overwrite set, progress 4 replaces the remote at 10, as the sync after it reads
        // back.
        status(mGps.createRequestPushSlot(0, "slot_1.lua", 4, "version_string=1 forced", true));
        status(mGps.createRequestSyncSlots(new int[] {0, 0, 0}));
        assertEquals("version_string=1 forced", mGps.getCachedSlot(0));

        // A snapshot without "version_string" is overwritten when at most 3 ahead.
        status(mGps.createRequestPushSlot(1, "slot_2.lua", 13, "old", true));
        // Slot 1's old-format snapshot sits at 13 and this push at 10, 3 behind, so it is
        // replaced; slot 2's sits at 14, 4 ahead, so its "old" text survives the push at 10.
        status(mGps.createRequestPushSlot(1, "slot_2.lua", 10, "version_string=1 new", false));
        status(mGps.createRequestPushSlot(2, "slot_3.lua", 14, "old", true));
        status(mGps.createRequestPushSlot(2, "slot_3.lua", 10, "version_string=1 new", false));
        status(mGps.createRequestSyncSlots(new int[] {0, 0, 0}));
        assertEquals("version_string=1 new", mGps.getCachedSlot(1));
        assertEquals("old", mGps.getCachedSlot(2));
        assertTrue(SnapshotsClient.getOpen("player-progress").isEmpty());
    }

    @Test
    public void savedGameRequestsNeedASignedInPlayer() {
        // Signed out, each saved-game call returns -1 at once instead of a request id.
        assertEquals(-1, mGps.createRequestPushSlot(0, "slot_1.lua", 1, "x", false));
        assertEquals(-1, mGps.createRequestSyncSlots(new int[] {0, 0, 0}));
        assertEquals(-1, mGps.createRequestSyncSlotsUsingLoad(new int[] {0, 0, 0}));
        assertEquals(-1, mGps.createRequestDeleteSlot(0));
    }

    @Test
    public void savedGamesConsoleErrorFailsOnlyPendingRequests() {
        signIn("player-console");
        int done = mGps.createRequestPushSlot(0, "slot_1.lua", 1, "version_string=1", false);
        // This idle lets the first push finish before the error arrives, so only the sync is still
        // pending.
        idle();
        int pending = mGps.createRequestSyncSlots(new int[] {0, 0, 0});

        // Raising the Saved Game console error through the default uncaught-exception handler
        // fails the pending sync with status 19 and leaves the finished push at 0.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(
                "Cannot use snapshots without enabling the 'Saved Game' feature in the Play console"));
        assertEquals(19, status(pending));
        assertEquals(0, status(done));
    }

    @Test
    public void achievementsAndLeaderboardsReachTheGamesService() {
        mGps.unlockAchievement("ach-signed-out");
        // Signed out, showAchievements starts no screen.
        mGps.showAchievements(mActivity);
        assertNull(nextScreen());

        signIn("player-stats");
        mGps.unlockAchievement("ach-1");
        mGps.submitScore("board", 50);
        // The lower score 40 does not replace the best of 50 the leaderboard keeps.
        mGps.submitScore("board", 40);
        assertEquals(Collections.singleton("ach-1"), AchievementsClient.getUnlocked("player-stats"));
        assertEquals(Long.valueOf(50), LeaderboardsClient.getBestScore("player-stats", "board"));

        mGps.showAchievements(mActivity);
        // Achievements open with request code 9002 and a leaderboard with 9003, its id passed in
        // EXTRA_LEADERBOARD_ID.
        assertEquals(9002, nextScreen().requestCode);
        mGps.showLeaderboard(mActivity, "board");
        IntentForResult leaderboard = nextScreen();
        assertEquals(9003, leaderboard.requestCode);
        assertEquals("board", leaderboard.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
    }
}
