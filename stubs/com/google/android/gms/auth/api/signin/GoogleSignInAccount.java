// Stand-in for Google Sign-In's account: its id.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;

    GoogleSignInAccount(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
