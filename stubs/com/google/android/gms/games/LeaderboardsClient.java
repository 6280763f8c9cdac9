// Stand-in for Play Games' leaderboards: the best score of each account on each leaderboard, in
// memory. The leaderboard screen is the host's.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    private static final HashMap<String, Long> sBestScores = new HashMap<>();

    private final String mAccountId;

    LeaderboardsClient(String accountId) {
        mAccountId = accountId;
    }

    // Test-only: this account's best score on the leaderboard, or null.
    public static Long getBestScore(String accountId, String leaderboardId) {
        return sBestScores.get(accountId + "/" + leaderboardId);
    }

    public void submitScore(String leaderboardId, long score) {
        String key = mAccountId + "/" + leaderboardId;
        Long best = sBestScores.get(key);
        if (best == null || score > best) {
            sBestScores.put(key, score);
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }
}
