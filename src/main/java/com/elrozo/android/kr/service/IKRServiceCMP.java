package com.elrozo.android.kr.service;

/**
 * Consent management. Sync and the forms start through createRequest* calls that return an int;
 * the consent status is returned as an int.
 */
public interface IKRServiceCMP {
	void addConsentTestDevice(String deviceId);
	void addConsentTestGeography(String geography);
	int createRequestShowConsentForm();
	int createRequestShowConsentOptions();
	int createRequestSyncConsentStatus();
	int getConsentStatus();
	void resetConsentStatus();
}
