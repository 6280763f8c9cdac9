package com.elrozo.android.kr.service;

import android.content.Intent;

/**
 * Activity lifecycle events handed on by the host activity. onBackPressed returns true when the
 * service handled the key.
 */
public interface IKRServiceActivityEvents {
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
	boolean onBackPressed();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onNewIntent(Intent intent);
}
