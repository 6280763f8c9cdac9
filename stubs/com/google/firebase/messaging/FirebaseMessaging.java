// Stand-in for Firebase Cloud Messaging: the registration token is made once (random) and answered
// after.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private String mToken;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /**
     * Ignored here; the real one stores the flag controlling automatic token creation.
     */
    public void setAutoInitEnabled(boolean enabled) {
    }

    public synchronized Task<String> getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return Tasks.forResult(mToken);
    }
}
