// Stand-in for Play Games' achievements: the unlocked ids of each account, in memory. The
// achievements screen is the host's.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final HashMap<String, Set<String>> sUnlocked = new HashMap<>();

    private final String mAccountId;

    AchievementsClient(String accountId) {
        mAccountId = accountId;
    }

    // Test-only: the achievements this account has unlocked.
    public static Set<String> getUnlocked(String accountId) {
        Set<String> unlocked = sUnlocked.get(accountId);
        return unlocked == null ? new HashSet<String>() : unlocked;
    }

    public void unlock(String achievementId) {
        if (!sUnlocked.containsKey(mAccountId)) {
            sUnlocked.put(mAccountId, new HashSet<String>());
        }
        sUnlocked.get(mAccountId).add(achievementId);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
