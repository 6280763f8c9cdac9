// Stand-in for Google Sign-In's result: its status.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Holds no account, unlike Google's result.
 */
public class GoogleSignInResult {
    private final Status mStatus;

    GoogleSignInResult(Status status) {
        mStatus = status;
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public Status getStatus() {
        return mStatus;
    }
}
