package com.elrozo.android.kr.service;

/**
 * HTTPS calls. createRequestHttps returns a request id; the response is read back by that id
 * until deleteHttpsResponse removes it.
 */
public interface IKRServiceHttps {
	int createRequestHttps(String method, String url, String strHeaders, String body);
	void deleteHttpsResponse(int requestId);
	int getHttpsResponseCode(int requestId);
	byte[] getHttpsResponseData(int requestId);
	String getHttpsResponseHeaders(int requestId);
}
