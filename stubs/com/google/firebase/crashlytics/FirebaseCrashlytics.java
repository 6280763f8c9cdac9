// Stand-in for Firebase Crashlytics: keeps its log lines and the collection switch.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;

    private final ArrayList<String> mLogLines = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public void log(String message) {
        // Kept only in memory here, whereas Crashlytics attaches logged messages to the crash
        // reports it sends.
        mLogLines.add(message);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return mCollectionEnabled;
    }

    // Test-only: the lines logged so far.
    public List<String> getLogLines() {
        return mLogLines;
    }
}
