// Stand-in for Google Play Billing: a product the in-memory store sells.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class ProductDetails {
    private final String mProductId;
    private final String mTitle;
    private final String mDescription;
    private final OneTimePurchaseOfferDetails mOffer;

    ProductDetails(String productId, String title, String description, long priceMicros, String currency) {
        mProductId = productId;
        mTitle = title;
        mDescription = description;
        mOffer = new OneTimePurchaseOfferDetails(priceMicros, currency);
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOffer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long mPriceMicros;
        private final String mCurrency;

        OneTimePurchaseOfferDetails(long priceMicros, String currency) {
            mPriceMicros = priceMicros;
            mCurrency = currency;
        }

        /**
         * Formats the micros in US style here; the library returns the price text Google Play
         * supplies.
         */
        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(mCurrency));
            return format.format(mPriceMicros / 1000000.0);
        }

        public long getPriceAmountMicros() {
            return mPriceMicros;
        }

        public String getPriceCurrencyCode() {
            return mCurrency;
        }
    }
}
