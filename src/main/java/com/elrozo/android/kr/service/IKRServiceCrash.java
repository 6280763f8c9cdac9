/*
 * Declares crash-reporting hooks: a test crash, turning collection on or off, and a crash that
 * carries a log string.
 */
package com.elrozo.android.kr.service;

import android.app.Activity;

public interface IKRServiceCrash {
	void crashTest(Activity activity);
	void setCrashCollection(boolean collect);
	void crashWithLog(Activity activity, String log);
}
