// Stand-in for the licensing service helper's callback: the licence check's answer.
package com.google.licensingservicehelper;

import android.app.PendingIntent;

public interface LicensingServiceCallback {
    void allow(String licensedPayload);
    void dontAllow(PendingIntent paywallIntent);
    void applicationError(String reason);
}
