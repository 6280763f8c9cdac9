// Stand-in for the User Messaging Platform's debug settings: test devices and debug geography.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    final int mDebugGeography;
    /**
     * Never checked here, so the debug geography applies on any device; the UMP SDK applies it
     * only on test devices.
     */
    final List<String> mTestDeviceHashedIds;

    private ConsentDebugSettings(int debugGeography, List<String> testDeviceHashedIds) {
        mDebugGeography = debugGeography;
        mTestDeviceHashedIds = testDeviceHashedIds;
    }

    public static class Builder {
        private int mDebugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        private final ArrayList<String> mTestDeviceHashedIds = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            mTestDeviceHashedIds.add(hashedId);
            return this;
        }

        public Builder setDebugGeography(int debugGeography) {
            mDebugGeography = debugGeography;
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(mDebugGeography, mTestDeviceHashedIds);
        }
    }
}
