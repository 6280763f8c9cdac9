package com.elrozo.android.kr.service;

import android.app.Activity;

import java.util.Hashtable;

/**
 * A service the game holds. initService gets the manifest params and the activity; the status is
 * returned as an int.
 */
public interface IKRService {
	int getServiceStatus();
	boolean initService(Hashtable<String, String> serviceParams, Activity activity);
}
