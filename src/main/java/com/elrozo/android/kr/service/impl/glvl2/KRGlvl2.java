/*
 * Checks the app's license through the licensing service helper, using a public key read from the
 * app's meta-data. Each check builds a new helper and callback, and the callback records the
 * outcome in mLicenseStatus for getLicenseStatus: -1 while unknown, 0 on allow, 2 on no access, 3
 * on application error. createRequestCheckLicense reports through a KRRequest and keeps the app
 * running on no access. enforceLicense has the callback show the paywall and end the app instead.
 * An application error ends the app in both cases, and onDestroy releases the current helper.
 */
package com.elrozo.android.kr.service.impl.glvl2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.google.licensingservicehelper.LicensingServiceCallback;
import com.google.licensingservicehelper.LicensingServiceHelper;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceActivityEvents;
import com.elrozo.android.kr.service.IKRServiceLicense;
import com.elrozo.android.kr.service.KRRequest;
import com.elrozo.android.kr.service.KRRequestsManager;

import java.util.Hashtable;

public class KRGlvl2 implements IKRService, IKRServiceLicense, IKRServiceActivityEvents {

    private static final String TAG = "services.KRGlvl2";
    private Activity mActivity;
    private Hashtable<String,String> mServiceParams;
    private LicensingServiceHelper licensingServiceHelper;

    /**
     * Reset to -1 on init and at the start of each check, so a value read during a check never
     * shows the previous result.
     */
    private int mLicenseStatus = -1;

    private String getPublicKey() {
        String result = null;
        try {
            // A missing meta-data bundle makes metaData null and raises the NullPointerException
            // caught below. Either failure returns null, which stops the check.
            result = mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("developer_public_key");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return result;
    }

    private void showPaywall( PendingIntent paywallIntent) {
        Log.d(TAG, "Showing paywall");
        try {
            licensingServiceHelper.showPaywall(paywallIntent);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Error launching payall", e);
        }

        // Runs whether or not the paywall launched. Finishing and exiting on the main looper
        // closes the app after the launch call returns.
        new Handler(mActivity.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                        System.exit(0);
                    }
                });
    }


    /**
     * Each check gets a new instance. The caller sets req and showPaywall after construction and
     * before checkLicense, and with a null req the callback only updates the status.
     */
    private class KRLicensingServiceCallback implements LicensingServiceCallback {
        private Activity mActivity;
        public KRRequest req= null;
        public boolean showPaywall = false;


        private KRLicensingServiceCallback(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void allow(String licensedPayload) {
            Log.d(TAG, "KRLicensingServiceCallback: Allow access!");
            mLicenseStatus = 0;
            if (req!=null) {
                // Allow and no access both count down the request in the same way, so the outcome
                // is read from getLicenseStatus, not from the request.
                req.decPending();
            }
        }

        @Override
        public void applicationError(String reason) {
            mLicenseStatus = 3;
            if (req!=null) {
                // Marks the request failed with the helper's reason, then ends the app even for a
                // request-only check.
                req.setError(70,reason);
            }
            Log.e(TAG,
                    String.format("KRLicensingServiceCallback: Application error: %s", reason));
            new Handler(mActivity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mActivity.finish();
                    System.exit(0);
                }
            });
        }

        @Override
        public void dontAllow(PendingIntent paywallIntent) {
            Log.d(TAG, "KRLicensingServiceCallback: No access!");
            mLicenseStatus = 2;
            if (req!=null) {
                req.decPending();
            }
            if( showPaywall ) {
                Log.d(TAG, "KRLicensingServiceCallback: Showing paywall...");
                KRGlvl2.this.showPaywall(paywallIntent);
            }
        }
    }

    @Override
    public int createRequestCheckLicense() {
        Log.d(TAG,"Creating license check request");
        mLicenseStatus = -1;
        KRRequest req = KRRequestsManager.getInstance().createRequest(3,700);
        String publicKey = getPublicKey();
        if (publicKey == null) {
            // Without a key, no check starts and the caller gets -1 instead of a request id.
            return -1; }

        // Overwrites the field, so onDestroy only releases the helper of the latest check.
        licensingServiceHelper = new LicensingServiceHelper(mActivity, publicKey);
        KRLicensingServiceCallback callback = new KRLicensingServiceCallback(mActivity);
        callback.req = req;
        callback.showPaywall = false;
        licensingServiceHelper.checkLicense(callback);
        return req.mId;
    }

    @Override
    public void enforceLicense() {
        Log.d(TAG, "Checking license asynchronously");
        mLicenseStatus = -1;
        String publicKey = getPublicKey();
        if (publicKey == null) {
            return; }
        licensingServiceHelper = new LicensingServiceHelper(mActivity, publicKey);
        KRLicensingServiceCallback callback = new KRLicensingServiceCallback(mActivity);
        // No request here: the only results are mLicenseStatus, the paywall and exit on no access,
        // or exit on an application error.
        callback.showPaywall = true;
        licensingServiceHelper.checkLicense(callback);
    }

    @Override
    public int getLicenseStatus() {
        return mLicenseStatus;
    }

    @Override
    public int getServiceStatus() {
        return 1;
    }

    @Override
    public boolean initService(Hashtable<String,String> serviceParams, Activity activity) {
        mServiceParams = serviceParams;
        mActivity = activity;
        mLicenseStatus = -1;
        return true;
    }

    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public boolean onBackPressed() {    return false;   }

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {
        if (licensingServiceHelper != null) {
            Log.d(TAG, "Destroying licensingHelper helper.");
            licensingServiceHelper.onDestroy();
        }
        // Cleared so that a second onDestroy does nothing and a later check builds a fresh helper.
        licensingServiceHelper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
