// Stand-in for Firebase Installations: the installation id is made once (random) and answered after.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations sInstance;

    private String mId;

    private FirebaseInstallations() {
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstallations();
        }
        return sInstance;
    }

    public synchronized Task<String> getId() {
        if (mId == null) {
            // Kept only in memory, unlike Firebase, which stores the installation id across app
            // launches.
            mId = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(mId);
    }
}
