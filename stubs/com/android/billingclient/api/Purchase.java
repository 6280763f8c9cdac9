// Stand-in for Google Play Billing: a purchase read from its JSON (productId, purchaseToken, orderId,
// purchaseState, acknowledged) with the signature the test that made it signed it with.
package com.android.billingclient.api;

import org.json.JSONException;

public class Purchase extends PurchaseHistoryRecord {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    boolean mAcknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo, signature);
        mAcknowledged = mJson.optBoolean("acknowledged");
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getOrderId() {
        return mJson.optString("orderId", null);
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }
}
