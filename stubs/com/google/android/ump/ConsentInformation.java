// Stand-in for the User Messaging Platform's consent information. An info update makes the status
// REQUIRED for the EEA debug geography and NOT_REQUIRED otherwise; OBTAINED stays OBTAINED.
// Listeners are called on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    int mConsentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {
    }

    public int getConsentStatus() {
        return mConsentStatus;
    }

    public void requestConsentInfoUpdate(Activity activity, final ConsentRequestParameters params,
            final OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mConsentStatus != ConsentStatus.OBTAINED) {
                boolean eea = params.mDebugSettings != null
                        && params.mDebugSettings.mDebugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
                mConsentStatus = eea ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
            }
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public void reset() {
        mConsentStatus = ConsentStatus.UNKNOWN;
    }
}
