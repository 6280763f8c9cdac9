/*
 * Wraps the UMP consent SDK behind the service interfaces, turning each asynchronous consent
 * operation into a KRRequest whose id is returned at once and whose state is set later by the SDK
 * callback. initService stores the activity and sets the inited flag, which several methods check
 * before doing anything. The test device and test geography are only kept in fields and take
 * effect on the next createRequestSyncConsentStatus. That sync must succeed before
 * createRequestShowConsentForm, which refuses while the status is still UNKNOWN.
 */
package com.elrozo.android.kr.service.impl.gump;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceCMP;
import com.elrozo.android.kr.service.KRRequest;
import com.elrozo.android.kr.service.KRRequestsManager;

import java.util.Hashtable;

public class KRGump implements IKRService, IKRServiceCMP {
    private final static String TAG = "services.KRGump";

    /**
     * Set only by initService; addConsentTestDevice, getConsentStatus and resetConsentStatus do
     * nothing or return -1 while it is false.
     */
    private boolean inited = false;
    private Activity mActivity;
    private Hashtable<String, String> mServiceParams;

    /**
     * An empty string means no test device, and the sync method compares against "" to decide
     * whether to add one.
     */
    private String mTestDevice = "";
    /**
     * While this stays DISABLED, no debug geography is applied on sync.
     */
    private int mTestGeography = ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    @Override
    public void addConsentTestDevice(String deviceId) {
        // Before initService, the device id is dropped without any log.
        if (!inited) return;
        Log.d(TAG, "adding consent test device " + deviceId);
        mTestDevice = deviceId;
        Log.w(TAG, "addConsentTestDevice : you must call createRequestSyncConsentStatus() for test info to be applied");

    }

    @Override
    public void addConsentTestGeography(String geography) {
        // Only "disabled", "eea" and "not_eea" are recognised; any other value, null included,
        // leaves the previous geography in place.
        if ("disabled".equals(geography)) {
            mTestGeography = ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        } else if ("eea".equals(geography)) {
            mTestGeography = ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        } else if ("not_eea".equals(geography)) {
            mTestGeography = ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
        }
    }

    @Override
    public int createRequestShowConsentForm() {
        ConsentInformation consentInformation =UserMessagingPlatform.getConsentInformation(mActivity);
        // The status is UNKNOWN until a consent info update has succeeded, so -1 is returned and
        // no request is created.
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) {
            Log.d(TAG, "showConsentForm - must call createRequestSyncConsentStatus before calling this method");
            return -1;
        }

        // The SDK form call is posted to the activity's main looper so it runs on the UI thread
        // whatever thread calls this method.
        Handler handler = new Handler(mActivity.getMainLooper());

        // The request is created before posting so its id can be returned immediately while the
        // form loads later.
        final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GUMP, KRRequest.REQ_TYPE_CMP_SHOW_FORM);
        handler.post(new Runnable() {
            @Override
            public void run() {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        mActivity,
                        loadAndShowError -> {
                            // A null error means the form was completed or was not needed; either
                            // way the request is marked done.
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                String errMsg = String.format("createRequestShowConsentForm failed %s: %s",
                                        loadAndShowError.getErrorCode(),
                                        loadAndShowError.getMessage());
                                Log.w(TAG, errMsg);
                                req.setError(KRRequest.REQ_ERR_CMP_SHOW_FORM, errMsg);
                                return;
                            }
                            // Consent has been gathered.
                            Log.d(TAG, "createRequestShowConsentForm finished");
                            req.setDone();
                        });
            }
        });
        return req.mId;
    }

    @Override
    public int createRequestShowConsentOptions() {
        // Same posting pattern as the consent form, but with no status check first.
        Handler handler = new Handler(mActivity.getMainLooper());

        final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GUMP, KRRequest.REQ_TYPE_CMP_SHOW_OPTIONS);
        handler.post(new Runnable() {
            @Override
            public void run() {
                UserMessagingPlatform.showPrivacyOptionsForm(
                        mActivity,
                        formError -> {
                            if (formError != null) {
                                // String.valueOf uses the error's toString, unlike the
                                // code-and-message format used by the other two methods.
                                String errMsg = "createRequestShowConsentOptions failed: " + String.valueOf(formError);
                                Log.w(TAG, errMsg);
                                req.setError(KRRequest.REQ_ERR_CMP_SHOW_OPTIONS, errMsg);
                                return;
                            }
                            // Consent has been updated.
                            Log.d(TAG, "createRequestShowConsentOptions success");
                            req.setDone();
                        });
            }
        });
        return req.mId;
    }

    @Override
    public int createRequestSyncConsentStatus() {
        final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GUMP, KRRequest.REQ_TYPE_CMP_SYNC);

        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        // Debug settings are built only when a test device or a geography is set; otherwise the
        // parameters carry none.
        if (!"".equals(mTestDevice) || mTestGeography != ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED) {
            ConsentDebugSettings.Builder debugSettingsBuilder = new ConsentDebugSettings.Builder(mActivity);
            if (!"".equals(mTestDevice))
                debugSettingsBuilder.addTestDeviceHashedId(mTestDevice);
            if (mTestGeography != ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED)
                debugSettingsBuilder.setDebugGeography(mTestGeography);
            builder.setConsentDebugSettings(debugSettingsBuilder.build());
        }
        ConsentRequestParameters params = builder.build();

        // This call is not posted to the main looper. The success listener marks the request done,
        // and the failure listener marks it with REQ_ERR_CMP_SYNC.
        UserMessagingPlatform.getConsentInformation(mActivity).requestConsentInfoUpdate(
                mActivity,
                params,
                () -> {
                    Log.d(TAG, "OnConsentInfoUpdateSuccessListener");
                    req.setDone();
                },
                formError -> {
                    Log.w(TAG, String.format("OnConsentInfoUpdateFailureListener - %s: %s", formError.getErrorCode(), formError.getMessage()));
                    req.setError(KRRequest.REQ_ERR_CMP_SYNC, String.format("createRequestSyncConsentStatus: error getting consent status %s: %s", formError.getErrorCode(), formError.getMessage()));
                }
        );
        return req.mId;
    }

    @Override
    public int getConsentStatus() {
        if (!inited) return -1;
        ConsentInformation consentInformation =UserMessagingPlatform.getConsentInformation(mActivity);
        int consentStatus = consentInformation.getConsentStatus();
        // Maps NOT_REQUIRED to 1, REQUIRED to 2 and OBTAINED to 3. Any other status, such as
        // UNKNOWN, falls through to 0.
        if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) return 1;
        else if (consentStatus == ConsentInformation.ConsentStatus.REQUIRED) return 2;
        else if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) return 3;

        return 0;
    }

    @Override
    public int getServiceStatus() {
        // Reports 1 once initService has run, 0 before.
        return (inited) ? 1 : 0;
    }

    @Override
    public boolean initService(Hashtable<String, String> params, Activity activity) {
        mServiceParams = params;
        mActivity = activity;
        inited = true;
        return true;
    }

    @Override
    public void resetConsentStatus() {
        if (!inited) return;
        Log.d(TAG, "resetting consent information");
        // Clears the SDK's stored consent state, so the status goes back to UNKNOWN and a sync is
        // needed before showing the form again.
        UserMessagingPlatform.getConsentInformation(mActivity).reset();
    }
}
