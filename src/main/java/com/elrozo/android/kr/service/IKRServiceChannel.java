/*
 * Declares channel URL lookup and opening, a more-games screen, and a quit-game flow whose start
 * returns an int and whose status is read back as a string.
 */
package com.elrozo.android.kr.service;

public interface IKRServiceChannel {
	String getChannelUrl(String urlName);
	void openChannelUrl(String channelName);

	boolean hasMoreGames();
	void showMoreGames();

	int createRequestQuitGame();
	String checkQuitGameStatus();
	boolean shouldHideQuitPrompt();

	void debugSetQuitGameStatus(String value);
}
