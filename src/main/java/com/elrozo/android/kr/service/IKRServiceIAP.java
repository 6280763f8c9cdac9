/*
 * Declares in-app purchase operations: the createRequest methods start purchase, consume,
 * acknowledge, sync, query and DRM work and return an int, while the getters return cached results
 * as strings.
 */
package com.elrozo.android.kr.service;

public interface IKRServiceIAP {
	String queryPurchases();
	int createRequestPurchaseProduct(String sku);
	int createRequestConsumeProduct(String sku);
	int createRequestSyncProducts(String extra1);
	int createRequestQueryPurchaseHistory();
	int createRequestQueryPurchases();
	String getCachedProducts();
	String getCachedPurchases();
	String getCachedPurchaseHistory();
	int createRequestAcknowledgeProduct(String sku);
	int createRequestCheckDRM();
	String getDRMStatus();
}
