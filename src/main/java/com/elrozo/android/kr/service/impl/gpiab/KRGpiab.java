/*
 * Bridges a request-id based in-app purchase service to Google Play Billing through GPIABManager.
 * Each createRequest* call checks that the manager exists and is ready, creates a KRRequest of a
 * given type, starts an asynchronous billing call and returns the request id, or -1 without
 * creating a request. The billing callback later marks that request done or failed and, for
 * queries, stores a semicolon-separated string that the getCached* methods return. initService
 * must run first; it builds the manager later on the main looper, so requests return -1 until that
 * runnable has run and the client is ready. A purchase needs product details cached by an earlier
 * createRequestSyncProducts, and its outcome arrives through the PurchasesUpdatedListener built in
 * initService.
 */
package com.elrozo.android.kr.service.impl.gpiab;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceActivityEvents;
import com.elrozo.android.kr.service.IKRServiceIAP;
import com.elrozo.android.kr.service.KRRequest;
import com.elrozo.android.kr.service.KRRequestsManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class KRGpiab implements IKRService,  IKRServiceIAP, IKRServiceActivityEvents {
	
	private static final String TAG = "services.KRGpiab";
	
	/**
	 * Set by initService; its "gpiab_pubkey" entry is the key that both signature checks pass to
	 * GPIABSecurity.
	 */
	private Hashtable<String, String> mServiceParams;
	private Activity mActivity;
	/**
	 * Stays null until the runnable posted by initService runs, so every request path checks it
	 * before isReady.
	 */
	private GPIABManager mIAPManager = null;
	
	// cached products
	private String cachedSkus = null;
	// cached purchase history
	private String cachedPurchaseHistory = null;
	// cached purchases 
	private String cachedPurchases = null;

	// all skus, cached for getting details of purchases
	private List<ProductDetails> cachedProductDetailsList = null;
	
	// get product details by sku
	private ProductDetails getProductDetails(String sku) {
		// Null until a product query has succeeded; the scan returns the first entry whose product
		// id equals the sku.
		if(cachedProductDetailsList == null) {
			return null;
		}
		
		for(ProductDetails productDetails: cachedProductDetailsList) {
			if(productDetails.getProductId().equals(sku)) {
				return productDetails;
			}
		}
		
		return null;
	}
	
	// Asynchronously acknowledge product
	private int gpiabAsyncAcknowledgeProduct(final String purchaseToken) {
		// When not ready no request is created and -1 is returned, so GPIABManager's
		// reconnect-and-retry path is never reached from here.
		if (mIAPManager != null && mIAPManager.isReady() ) {
			// The second argument is the request type. The purchase listener looks requests up by
			// type, as with REQ_TYPE_IAP_PURCHASE_SKU below.
			final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPIAB, KRRequest.REQ_TYPE_IAP_ACK_SKU);
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "onAcknowledgePurchaseResponse responseCode:" + responseCode);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        req.setDone();
                    } else {
                        req.setError(KRRequest.REQ_ERR_IAP_ACK_SKU, String.format("gpiabAsyncAcknowledgeSku: error acknowledging purchaseToken %s", purchaseToken));
                    }
                }
            };

            // If the token was already scheduled, GPIABManager calls the listener at once with OK,
            // so the request can be done before its id is returned.
            mIAPManager.acknowledgeAsync(purchaseToken, listener);

            return req.mId;
		}
		return -1;
	}
	
	// Asynchronous consume product
	private int gpiabAsyncConsumeProduct(final String purchaseToken) {
		if (mIAPManager != null && mIAPManager.isReady() ) {
			// Same pattern as acknowledging, under the consume request type and error code.
			final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPIAB, KRRequest.REQ_TYPE_IAP_CONSUME_SKU);
			ConsumeResponseListener listener = new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
					int responseCode = billingResult.getResponseCode();
					Log.d(TAG, "onConsumeResponse responseCode:" + responseCode);
					if (responseCode == BillingClient.BillingResponseCode.OK) {
						req.setDone();
					} else {
						// Reports the token handed back by the callback, which for a duplicate
						// skip is the same token that was passed in.
						req.setError(KRRequest.REQ_ERR_IAP_CONSUME_SKU, String.format("gpiabAsyncConsumeProduct: error consuming purchaseToken %s", consumedToken));
					}
				}
			};
			
			mIAPManager.consumeAsync(purchaseToken, listener );
			
			return req.mId;
		}
		return -1;
	}
	
	// Starts purchase flow based on product details 
	private int gpiabAsyncPurchaseProduct(final String sku) {
		if (mIAPManager != null && mIAPManager.isReady() ) {

            // Product details come only from the last successful createRequestSyncProducts, so an
            // sku not synced there cannot be bought.
            final ProductDetails productDetails = getProductDetails(sku);

            // A null sku already finds no details, since equals(null) is false, so either test
            // returns -1 without creating a request.
            if(sku == null || productDetails == null) {
				return -1;
			} else {
				// Cleared so getCachedPurchases returns null until onPurchasesUpdated or a
				// purchases query fills it again.
				cachedPurchases = null;
				final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPIAB, KRRequest.REQ_TYPE_IAP_PURCHASE_SKU);
				// The sku is kept on the request so onPurchasesUpdated can find it with
				// getRequestsByExtra when the purchase result arrives.
				req.mExtra = sku;
				GPIABManager.InitiatePurchaseFlowListener listener = new GPIABManager.InitiatePurchaseFlowListener() {
					@Override
					public void onInitiatePurchaseFlowResponse(int responseCode) {
                        // Only a failure to launch is reported here; on success the request stays
                        // open until onPurchasesUpdated sets it done or failed.
                        if(responseCode != BillingClient.BillingResponseCode.OK) {
                            req.setError(KRRequest.REQ_ERR_IAP_PURCHASE_LAUNCH, "responseCode: " + responseCode);
                        }
					}
				};

                mIAPManager.initiatePurchaseFlow(productDetails, listener);

				return req.mId;
			}
		}
		return -1;
	}
	
	// Gets product details
	private int gpiabAsyncQueryProducts(List<QueryProductDetailsParams.Product> products) {
		if (mIAPManager != null && mIAPManager.isReady() ) {
			final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPIAB, KRRequest.REQ_TYPE_IAP_QUERY_SKUS);
			// Cleared before the query so getCachedProducts returns null while it runs and stays
			// null if it fails; cachedProductDetailsList keeps its previous list.
			cachedSkus = null;

			ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {

				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
					int responseCode = billingResult.getResponseCode();
					Log.d(TAG, "gpiabAsyncQueryProducts responseCode: " + responseCode);
					// A null list counts as a failure even with an OK code, so the caches are
					// replaced only by a real result.
					if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
						
						// serialize product details
						cachedSkus = gpiabSerializeProductDetails(productDetailsList);
						
						// cache details
						cachedProductDetailsList = productDetailsList;
						
						req.setDone();
					} else {
						req.setError(KRRequest.REQ_ERR_IAP_QUERY_SKUS, "gpiabAsyncQueryProducts: error querying skus");
					}
				}
			};

			// Query the skus, now that the IAB is initialized.
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();
            // The serialized string and the detail list are stored together in the callback, so
            // purchases use exactly the products last reported.
            mIAPManager.queryProductDetailsAsync(params, listener);  
			
			return req.mId;
		}
		return -1;
	}
	
	// Gets purchase history
	private int gpiabAsyncQueryPurchaseHistory() {
		if (mIAPManager != null && mIAPManager.isReady() ) {
			final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPIAB, KRRequest.REQ_TYPE_IAP_QUERY_PURCHASE_HISTORY);
			// Cleared first, so a failed query leaves getCachedPurchaseHistory returning null
			// rather than older data.
			cachedPurchaseHistory = null;

            PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {

                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "gpiabAsyncQueryPurchaseHistory responseCode: " + responseCode);
                    if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                        cachedPurchaseHistory = gpiabSerializePurchaseHistoryRecords(list);
                        req.setDone();
                    } else {
                        req.setError(KRRequest.REQ_ERR_IAP_QUERY_PURCHASE_HISTORY, "gpiabAsyncQueryPurchaseHistory: error querying history");
                    }
                }
            };

			// Only one-time in-app products are queried; subscription history is not requested.
			mIAPManager.queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, listener);

			return req.mId;
		}
		return -1;
	}
	
	// Gets purchases
	private int gpiabAsyncQueryPurchases() {
		if (mIAPManager != null && mIAPManager.isReady() ) {
			final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPIAB, KRRequest.REQ_TYPE_IAP_QUERY_PURCHASES);
			// Cleared first, so a failed query leaves getCachedPurchases returning null.
			cachedPurchases = null;

            PurchasesResponseListener listener = new PurchasesResponseListener() {

                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "gpiabAsyncQueryPurchases responseCode: " + responseCode);
                    if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                        cachedPurchases = gpiabSerializePurchases(list);
                        req.setDone();
                    } else {
                        req.setError(KRRequest.REQ_ERR_IAP_QUERY_PURCHASES, "gpiabAsyncQueryPurchases: error querying purchases");
                    }
                }
            };

			// Like the history query, this asks only for in-app products, matching the INAPP type
			// used when syncing products.
			mIAPManager.queryPurchasesAsync(BillingClient.ProductType.INAPP, listener);
			
			return req.mId;
			
		}
		return -1;
	}
	
	// Serializes product details to one line per product, fields separated by ";"
	private String gpiabSerializeProductDetails(List<ProductDetails> productDetails) {
		if(productDetails == null) {
			return null;
		}

		// Each product becomes one line "id;title;description;formattedPrice;micros;currency", for
		// example a 0.99 price gives micros 990000.
		StringBuffer result = new StringBuffer();
	    for(ProductDetails pd: productDetails) {
	    	
	    	Log.d(TAG, pd.toString());
	    	
	        result.append(pd.getProductId());
	        result.append(";");
	        result.append(pd.getTitle());
	        result.append(";");
	        result.append(pd.getDescription());
	        result.append(";");
	        if(pd.getOneTimePurchaseOfferDetails() != null) {
			    result.append(pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
			    result.append(";");
			    result.append(pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
			    result.append(";");
			    result.append(pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());	            
	        } else {
	            // A product without one-time offer details still gets six fields, with zero prices
	            // and USD, so readers can split every line the same way.
	            result.append("0;0;USD");
	        }
	        
	        result.append("\n");
	    }
	   
	    return result.toString();
	}
	
	// Serializes valid purchase history records to one line per product, fields separated by ";"
	private String gpiabSerializePurchaseHistoryRecords(List<PurchaseHistoryRecord> purchases) {
		if(purchases == null) {
			return null;
		}
		
		// Each valid record yields one line per product it contains, as "sku;token;signature".
		StringBuffer result = new StringBuffer();
	    for(PurchaseHistoryRecord p: purchases) {
	    	
	    	Log.d(TAG, p.toString()); 
	    	
	    	// validate the token and signature				
			if (!gpiabValidatePurchaseHistoryRecord(p)) {
				Log.e(TAG, "error validating purchase signature " + p.toString());
				continue;
			}
			
			for(String sku:p.getProducts()) {
		        result.append(sku);
		        result.append(";");
	            result.append(p.getPurchaseToken());
	            result.append(";");
	            result.append(p.getSignature());
		        result.append("\n");
			}
	    }

	    return result.toString();
	}
	
	// Serializes completed, valid purchases to one line per product, fields separated by ";"
	private String gpiabSerializePurchases(List<Purchase> purchases) {
		if(purchases == null) {
			return null;
		}
		
		// Each kept purchase yields one line per product: sku, token, signature, acknowledged flag
		// as true or false, order id and the original JSON, joined by ";".
		StringBuffer result = new StringBuffer();
	    for(Purchase p: purchases) {
	    	Log.d(TAG, p.toString());
	    	
			// Pending and unspecified purchases are skipped, so only completed ones reach the
			// cache and the caller.
			if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				Log.e(TAG, "skip purchase still pending " + p.toString());
				continue;
			}
			
	    	// validate the token and signature				
			if (!gpiabValidatePurchase(p)) {
				Log.e(TAG, "error validating purchase signature " + p.toString());
				continue;
			}
			
			for(String skuString:p.getProducts()) {
		        result.append(skuString);
		        result.append(";");
	            result.append(p.getPurchaseToken());
	            result.append(";");
	            result.append(p.getSignature());
                result.append(";");
                result.append(p.isAcknowledged());
                result.append(";");
                result.append(p.getOrderId());
                result.append(";");
                result.append(p.getOriginalJson());
		        result.append("\n");
		        
			}
	    }

	    return result.toString();
	}

	// Whether the products are all test SKUs of the IAB test environment, in a debuggable build.
	private boolean isUnsignedTestPurchase(List<String> products) {
		// The unsigned test bypass applies only in debuggable builds; in a release build every
		// purchase goes through the signature check.
		if (mActivity == null || (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
			return false;
		}
		// A null or empty product list returns false, so a purchase with no products is never
		// waved through.
		if (products == null || products.isEmpty()) {
			return false;
		}
		for (String skuString: products) {
			// Every product must start with "android.test"; a single other product sends the whole
			// purchase to the signature check.
			if (skuString == null || !skuString.startsWith("android.test")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true for debuggable test purchases, otherwise the signature check result; any
	 * exception, including a missing params table, counts as invalid.
	 */
	private boolean gpiabValidatePurchase(Purchase p) {

	    // this handles the case of a test SKU purchase via the IAB test environment
		// Test purchases *will not have a signature*, but that's okay.
		if(isUnsignedTestPurchase(p.getProducts())) {
			Log.d(TAG, "Validating a test sku without signature. Valid!");
			return true;
		}

		final String purchaseData = p.getOriginalJson();
        final String signature = p.getSignature();
	    try {
	    	// The key is read from the service params on each call, not from GPIABManager's
	    	// setPubkey.
	    	return GPIABSecurity.verifyPurchase(mServiceParams.get("gpiab_pubkey"), purchaseData, signature);
	    } catch(Exception e) {
	    	Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
	    	return false;
	    }
	}
	
	/**
	 * Same check as gpiabValidatePurchase, applied to a history record's original JSON and
	 * signature.
	 */
	private boolean gpiabValidatePurchaseHistoryRecord(PurchaseHistoryRecord rec) {
	    // this handles the case of a test SKU purchase via the IAB test environment
		// Test purchases *will not have a signature*, but that's okay.
		if(isUnsignedTestPurchase(rec.getProducts())) {
			Log.d(TAG, "Validating a test sku without signature. Valid!");
			return true;
		}

		final String recordData = rec.getOriginalJson();
        final String signature = rec.getSignature();
	    try {
	    	return GPIABSecurity.verifyPurchase(mServiceParams.get("gpiab_pubkey"), recordData, signature);
	    } catch(Exception e) {
	    	Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
	    	return false;
	    }
	}

	@Override
	public int createRequestAcknowledgeProduct(String purchaseToken) {
		return gpiabAsyncAcknowledgeProduct(purchaseToken);
	}

	@Override
	public int createRequestCheckDRM() {
		// Always fails with -1, so callers get no request id for a DRM check.
		Log.e(TAG, "GPIAB " + "createRequestCheckDRM" + " is not implemented");
		return -1;
	}

	@Override
	public int createRequestConsumeProduct(String purchaseToken) {
		return gpiabAsyncConsumeProduct(purchaseToken);
	}
	
	@Override
	public int createRequestPurchaseProduct(String sku) {
		return gpiabAsyncPurchaseProduct(sku);
	}

	@Override
	public int createRequestQueryPurchaseHistory() {
		return gpiabAsyncQueryPurchaseHistory();
	}
	
	@Override
	public int createRequestQueryPurchases() {
		return gpiabAsyncQueryPurchases();
	}
	
	@Override
    public int createRequestSyncProducts(String productString) {
    	// The string is split on "," with no trimming, so "coins,gems" gives two INAPP products
    	// while "coins, gems" asks for " gems".
    	List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
    	String[] productStrings = productString.split(",");
        for (String s: productStrings) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(s)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            );
        }
    	
    	return gpiabAsyncQueryProducts(productList);
    }

	@Override
	public String getCachedProducts() {
		return cachedSkus;
	}
	
	@Override
	public String getCachedPurchaseHistory() {
		return cachedPurchaseHistory;
	}
	
	@Override
	public String getCachedPurchases() {
		return cachedPurchases;
	}

	@Override
	public String getDRMStatus() {
		// Always reports "pass", whatever the state of billing.
		return  "pass";
	}

	@Override
	public int getServiceStatus() {
		// 1 only when the manager exists and both its connection flag and client report ready,
		// otherwise 0.
		return ((mIAPManager != null) && (mIAPManager.isReady())) ? 1 : 0;
	}

	@Override
	public boolean initService(Hashtable<String, String> serviceParams, Activity activity) {
		mServiceParams = serviceParams;
		mActivity = activity;
                
		// The manager is built in a runnable posted to the main looper, so this method returns
		// true before any billing client exists.
		Handler mainHandler = new Handler(mActivity.getMainLooper());
		mainHandler.post(new Runnable() {
	        @Override
	        public void run() {
                PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "onPurchasesUpdated responseCode:" + responseCode);
                        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase: purchases) {
                                // Purchases in an unspecified state are skipped and leave their
                                // requests open.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                    Log.w(
                                        TAG,
                                        "onPurchasesUpdated - purchase has unknown state, skipping. state:" +
                                        purchase.getPurchaseState() +
                                        " productId:" + purchase.getProducts()
                                    );
                                    continue;
                                }

                                for(String sku:purchase.getProducts()) {
                                    // Requests are matched by sku, the value
                                    // gpiabAsyncPurchaseProduct stored in mExtra, so every open
                                    // request for that sku gets the same outcome.
                                    ArrayList<KRRequest> reqList = KRRequestsManager.getInstance().getRequestsByExtra(sku);

                                    if(reqList != null) {
                                        for (KRRequest req:reqList) {
                                            // A pending purchase fails the request with the
                                            // pending error code, and any other known state marks
                                            // it done.
                                            if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                                req.setError(KRRequest.REQ_ERR_IAP_PURCHASE_PENDING, "");
                                            } else {
                                                req.setDone();
                                            }
                                        }
                                    }
                                }
                            }

                            // cache purchases
                            cachedPurchases = gpiabSerializePurchases(purchases);

                        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // A cancel marks every purchase-type request done rather than failed,
                            // so callers cannot tell it from success by the request state alone.
                            ArrayList<KRRequest> reqList = KRRequestsManager.getInstance().getRequestsByType(KRRequest.REQ_TYPE_IAP_PURCHASE_SKU);
                            if(reqList != null) {
                                for (KRRequest req:reqList) {
                                    req.setDone();
                                }
                            }
                        } else {
                            // Any other result code fails every open purchase request and puts the
                            // code into the message.
                            ArrayList<KRRequest> reqList = KRRequestsManager.getInstance().getRequestsByType(KRRequest.REQ_TYPE_IAP_PURCHASE_SKU);
                            if(reqList != null) {
                                for (KRRequest req:reqList) {
                                    req.setError(KRRequest.REQ_ERR_IAP_PURCHASE_UNKNOWN, "responseCode:" + responseCode);
                                }
                            }
                        }
                    }
                };

				// From here on request methods can run, once the client connection started by the
				// GPIABManager constructor reports ready.
				mIAPManager = new GPIABManager(activity,listener);
	        }
	      });
                
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handled by BillingClient wrapper
	}

	@Override
	public boolean onBackPressed() {
		// Returns false so the back press is never consumed by this service.
		return false;
	}

	@Override
	public void onDestroy() {
		
		Log.d(TAG, "Destroying GSIAB helper.");
		
		// GPIABManager ends and drops its client only when it is ready; after that isReady is
		// false and every request method returns -1.
		if (mIAPManager != null) {
			mIAPManager.destroy();
		}		
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public String queryPurchases() {
		// Always returns an empty string; purchases are read through createRequestQueryPurchases
		// and getCachedPurchases.
		Log.e(TAG, "GPIAB " + "queryPurchase" + " was deprecated in GPIAB 4. Use createRequestQueryPurchases");
		return "";
	}
}
