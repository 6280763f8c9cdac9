/*
 * Declares the analytics calls: one event with a single parameter, or one event with several
 * parameters packed into one string.
 */
package com.elrozo.android.kr.service;

public interface IKRServiceAnalytics {
	void logAnalyticsEvent(String eventName, String paramName, String paramValue);
	void logAnalyticsEventMultiparam(String eventName, String paramNamesAndValues);
}
