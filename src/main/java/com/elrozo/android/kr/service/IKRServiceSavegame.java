package com.elrozo.android.kr.service;

/**
 * Saved-game slots. Push, sync and delete start through createRequest* calls that return an int;
 * slot data is read back as a string from getCachedSlot.
 */
public interface IKRServiceSavegame {
	int createRequestPushSlot(int idx, String name, int progress, String data, boolean overwrite);
	int createRequestSyncSlots(int[] proglist);
	int createRequestDeleteSlot(int idx);
	String getCachedSlot(int idx);
}
