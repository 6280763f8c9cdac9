package com.elrozo.android.kr.service;

import android.app.Activity;

/**
 * Achievements and leaderboards, with the screens that show them.
 */
public interface IKRServiceStats {
	void unlockAchievement(String achievementId);
	void submitScore(String leaderboardId, int score);
	void showLeaderboard(Activity activity, String leaderboardId);
	void showAchievements(Activity activity);
}
