package com.elrozo.android.kr.service;

/**
 * Remote config. The sync starts with createRequestSyncRemoteConfig; keys and values are read back
 * as strings.
 */
public interface IKRServiceRemoteConfig {
	int createRequestSyncRemoteConfig();
	String getRemoteConfigKeys();
	String getRemoteConfigString(String key);
}
