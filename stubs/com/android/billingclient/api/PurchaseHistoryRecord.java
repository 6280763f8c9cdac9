// Stand-in for Google Play Billing: a past purchase, as its JSON and signature; a Purchase
// reads the same JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {
    private final String mOriginalJson;
    private final String mSignature;
    final JSONObject mJson;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        // Reads only productId; the library also reads a productIds array.
        return Collections.singletonList(mJson.optString("productId"));
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ". Json: " + mOriginalJson;
    }
}
