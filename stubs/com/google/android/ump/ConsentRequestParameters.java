// Stand-in for the User Messaging Platform's request parameters: the debug settings, if any.
package com.google.android.ump;

public class ConsentRequestParameters {
    final ConsentDebugSettings mDebugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        mDebugSettings = debugSettings;
    }

    /**
     * Only debug settings here; the UMP builder also sets under-age tagging.
     */
    public static class Builder {
        private ConsentDebugSettings mDebugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            mDebugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(mDebugSettings);
        }
    }
}
