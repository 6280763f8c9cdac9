/*
 * Declares license enforcement, a check started through an int-returning call, and an int status
 * read back later.
 */
package com.elrozo.android.kr.service;

public interface IKRServiceLicense {
	public void enforceLicense();
	public int createRequestCheckLicense();

	int getLicenseStatus();
}
