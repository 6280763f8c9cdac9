// Stand-in for Firebase Remote Config: fetchAndActivate activates the values its backend holds.
// Only a test sets those, with setBackendValue; there are none by default.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;
    private static final HashMap<String, String> sBackend = new HashMap<>();

    private final TreeMap<String, String> mActive = new TreeMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    // Test-only: the backend holds this value from now on.
    public static synchronized void setBackendValue(String key, String value) {
        sBackend.put(key, value);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    // Answers true when the activated values changed.
    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            boolean changed = !mActive.equals(sBackend);
            mActive.clear();
            mActive.putAll(sBackend);
            return Tasks.forResult(changed);
        }
    }

    public String getString(String key) {
        String value = mActive.get(key);
        return value == null ? "" : value;
    }

    // All keys for a null prefix.
    public Set<String> getKeysByPrefix(String prefix) {
        TreeSet<String> keys = new TreeSet<>();
        for (String key : mActive.keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
