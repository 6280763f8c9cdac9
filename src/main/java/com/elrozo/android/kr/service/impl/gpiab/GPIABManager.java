package com.elrozo.android.kr.service.impl.gpiab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps one BillingClient for one activity. Each request waits for a connection, and a request
 * made while disconnected starts a new connection first.
 */
public class GPIABManager {
	// Debug tag, for logging
    private static final String TAG = "GPIABManager";

    // The client. Set in the constructor once we start to connect, and nulled out by destroy().
    private BillingClient mClient = null;

    // Our application's activity
    private final Activity mActivity;

    // True if we have finished setup successfully and are ready to function. False if we don't have
    // a valid connection.
    private boolean mIsServiceConnected = false;

    // Last seen response code of the client setup
    private int mLastClientResponseCode = -1;

    // The purchase listener handed to the billing client.
    private PurchasesUpdatedListener mListener;

    // The Base64-encoded RSA public key.
    private String mPubkey;
    
    // Contains the tokens of consumable purchases that have already been requested for consuming
    // and initiated a consume request.
    private Set<String> mTokensToBeConsumed;
    // Contains the tokens of purchases that have already been requested for acknowledging
    // and initiated a acknowledge request.
    private Set<String> mTokensToBeAcknowledged;

    // Listener for the initiatePurchaseFlow method.
    public interface InitiatePurchaseFlowListener {
        // Called with the response code of launching the billing flow.
        void onInitiatePurchaseFlowResponse(int responseCode);
    }

    // Builds the billing client and starts connecting to it.
    public GPIABManager(final Activity activity, PurchasesUpdatedListener listener) {
        this.mActivity = activity;
        this.mListener = listener;

        // Pending purchases are enabled, so the listener can receive purchases in the PENDING
        // state as well as completed ones.
        this.mClient = BillingClient.newBuilder(activity).setListener(mListener).enablePendingPurchases().build();
        Log.d(TAG, "Starting service connection");
        // The first connection has no follow-up request; later requests run at once only if it has
        // reached OK by then.
        startServiceConnection(null);
    }

    // Runs a request right away if connected, otherwise starts a connection and runs it once the connection succeeds.
    private void executeServiceRequest(Runnable runnable) {
        // Every request made while disconnected starts its own connection attempt. The request
        // runs only if that attempt finishes with OK; on any other setup result it is dropped and
        // its listener is never called.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    // Asynchronous acknowledging of a product, by its purchase token.
    public void acknowledgeAsync(final String purchaseToken,
                                 final AcknowledgePurchaseResponseListener listener) {
        // Tokens are never removed, so a repeated token gets an immediate OK without a new
        // request, whatever the first request returned.
        if (mTokensToBeAcknowledged == null) {
            mTokensToBeAcknowledged = new HashSet<>();
        }
        else if (!purchaseToken.contains("android.test.") && mTokensToBeAcknowledged.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be acknowledged - skipping...");
            // The listener is called synchronously on the caller's thread, not from the billing
            // client.
            listener.onAcknowledgePurchaseResponse(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
            return;
        }

        // The token is recorded before the request runs, so a second call made while the first is
        // still in flight is also skipped.
        mTokensToBeAcknowledged.add(purchaseToken);
        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().
                setPurchaseToken(purchaseToken).
                build();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mClient.acknowledgePurchase(params, listener);
            }
        });
    }

    // Asynchronous consuming of a product.
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        else if (!purchaseToken.contains("android.test.") && mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            // The same token is handed back, as the billing client would do.
            listener.onConsumeResponse(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    purchaseToken);
            return;
        }

        mTokensToBeConsumed.add(purchaseToken);
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mClient.consumeAsync(consumeParams, listener);
            }
        });
    }

    // Ends the client connection if it is ready.
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // A client that is not ready is neither ended nor cleared.
        if (mClient != null && mClient.isReady()) {
            mClient.endConnection();
            mClient = null;
        }
    }

    // Start a purchase flow async
    public void initiatePurchaseFlow(final ProductDetails productDetails, final InitiatePurchaseFlowListener listener) {
        executeServiceRequest(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow");

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                );

                BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // This code only reports whether the flow was launched. The purchase result
                // arrives later through the PurchasesUpdatedListener given to the constructor.
                int responseCode = mClient.launchBillingFlow(mActivity, billingFlowParams).getResponseCode();
                listener.onInitiatePurchaseFlowResponse(responseCode);
            }
        });
    }

    // Whether the service is connected and the client exists and is ready.
    public boolean isReady() {
        // The flag alone can lag behind the client after a disconnect, and after destroy() the
        // client is null, so all three are checked.
        return mIsServiceConnected && mClient != null && mClient.isReady();
    }

    // Async querying of an inventory with a particular set of SKUs
    public void queryProductDetailsAsync(final QueryProductDetailsParams productDetailParams, final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mClient.queryProductDetailsAsync(productDetailParams, listener);
            }
        });
    }

    // Async querying of a purchase history
    public void queryPurchaseHistoryAsync(final String productType, final PurchaseHistoryResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mClient.queryPurchaseHistoryAsync(
                        QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build(),
                        listener
                );
            }
        });
    }

    // Async querying of all purchases of a given type
    public void queryPurchasesAsync(final String productType, final PurchasesResponseListener listener) {
        executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    mClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                            listener
                    );
                }
            });
    }

    // Sets the public key for validating a signature.
    public boolean setPubkey(String base64PublicKey) {
        this.mPubkey = base64PublicKey;
        return true;
    }

    // Connect to the play store. The runnable, if any, is run once the connection succeeds.
    public void startServiceConnection(final Runnable executeOnSuccess) {

        // The callbacks arrive from the billing client, so a queued request runs on that
        // callback's thread.
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // The next request reconnects through executeServiceRequest.
                Log.d(TAG, "Client disconnected");
                mIsServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Client connected. Response code: " + responseCode);
                // Any code other than OK leaves the flag false and drops the runnable.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Recorded for every result, after any queued request has already run.
                mLastClientResponseCode = responseCode;
            }
        });
    }
}
