// Stand-in for the licensing service helper. The licence server always refuses: checkLicense calls
// dontAllow, on the main looper, with a PendingIntent for the app's store page as the paywall.
package com.google.licensingservicehelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicensingServiceHelper {
    private final Context mContext;

    public LicensingServiceHelper(Context context, String publicKey) {
        mContext = context;
    }

    public void checkLicense(final LicensingServiceCallback callback) {
        Intent storePage = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + mContext.getPackageName()));
        final PendingIntent paywall = PendingIntent.getActivity(mContext, 0, storePage, PendingIntent.FLAG_IMMUTABLE);
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(paywall));
    }

    public void showPaywall(PendingIntent paywallIntent) throws IntentSender.SendIntentException {
        try {
            paywallIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    public void onDestroy() {
    }
}
