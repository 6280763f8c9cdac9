// Stand-in for Google Play Billing's client: a store held in memory. It sells only the products a
// test registers with sellProduct. A purchase flow ends USER_CANCELED (unpaid) unless a test's own
// offerPurchase call has put a signed purchase for that product. Callbacks arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final HashMap<String, ProductDetails> sProducts = new HashMap<>();
    private static final HashMap<String, Purchase> sOffered = new HashMap<>();
    private static final LinkedHashMap<String, Purchase> sOwned = new LinkedHashMap<>();
    private static final ArrayList<Purchase> sHistory = new ArrayList<>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    // Test-only: the store sells this product from now on.
    public static void sellProduct(String productId, String title, String description, long priceMicros, String currency) {
        sProducts.put(productId, new ProductDetails(productId, title, description, priceMicros, currency));
    }

    // Test-only: the next purchase flow for the purchase's product hands it to the app.
    public static void offerPurchase(Purchase purchase) {
        sOffered.put(purchase.getProducts().get(0), purchase);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * The context is ignored here; the library needs it to reach Google Play.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Does nothing here, while the library's call turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * Always reports OK on the next main-looper turn without reaching any service; the library
     * binds to Google Play and can report failure.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * Starts no purchase screen and reads only the first product; the library opens Google Play's
     * purchase UI on the activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String productId = params.mProductDetailsParams.get(0).mProductDetails.getProductId();
        mMainHandler.post(() -> {
            Purchase purchase = sOffered.remove(productId);
            if (purchase == null) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            sOwned.put(purchase.getPurchaseToken(), purchase);
            sHistory.add(purchase);
            mListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final Purchase purchase = sOwned.get(params.mPurchaseToken);
        if (purchase != null) {
            purchase.mAcknowledged = true;
        }
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final Purchase purchase = sOwned.remove(params.mPurchaseToken);
        mMainHandler.post(() -> listener.onConsumeResponse(
                result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.mPurchaseToken));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.mProducts) {
            if (sProducts.containsKey(product.mProductId)) {
                found.add(sProducts.get(product.mProductId));
            }
        }
        mMainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> owned = new ArrayList<>(sOwned.values());
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : sHistory) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mMainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }
}
