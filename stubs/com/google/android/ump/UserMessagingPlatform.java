// Stand-in for the User Messaging Platform. The consent form, when consent is required, is shown
// and gives OBTAINED; the privacy options form fails with a FormError unless consent was required.
// Listeners are called on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final int ERROR_INVALID_OPERATION = 3;

    private static final ConsentInformation sConsentInformation = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return sConsentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sConsentInformation.mConsentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                sConsentInformation.mConsentStatus = ConsentInformation.ConsentStatus.OBTAINED;
            }
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int status = sConsentInformation.mConsentStatus;
            if (status == ConsentInformation.ConsentStatus.REQUIRED || status == ConsentInformation.ConsentStatus.OBTAINED) {
                listener.onConsentFormDismissed(null);
            } else {
                listener.onConsentFormDismissed(new FormError(ERROR_INVALID_OPERATION, "Privacy options form is not required"));
            }
        });
    }
}
