// Stand-in for Firebase Analytics: keeps each logged event, name and params, while collection is on.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private final ArrayList<Pair<String, Bundle>> mEvents = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            mEvents.add(new Pair<>(name, params));
        }
    }

    // Test-only: the events logged so far.
    public List<Pair<String, Bundle>> getLoggedEvents() {
        return mEvents;
    }
}
