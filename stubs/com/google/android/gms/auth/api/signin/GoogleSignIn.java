// Stand-in for Google Sign-In: remembers the last signed-in account, in memory. Nobody at first.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class GoogleSignIn {
    static GoogleSignInAccount sLastAccount = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    // Signs the account with this id in; no id gives a failed result.
    public static GoogleSignInResult signIn(String accountId) {
        if (accountId == null || accountId.isEmpty()) {
            return new GoogleSignInResult(new Status(CommonStatusCodes.CANCELED, "No account was chosen"));
        }
        sLastAccount = new GoogleSignInAccount(accountId);
        return new GoogleSignInResult(new Status(CommonStatusCodes.SUCCESS));
    }
}
