package com.elrozo.android.kr.service;

/**
 * Player sign-in. The signed-in identity comes back as a string, "" when signed out.
 */
public interface IKRServiceSignin {
	void doServiceSignIn();
	void doServiceSignOut();
	int createRequestDoSignIn();
	String getCloudIdentity();
}
