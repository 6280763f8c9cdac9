// Stand-in for AppsFlyer's purchase connector: keeps its settings and whether it observes.
package com.appsflyer.api;

import android.content.Context;

public class PurchaseClient {
    private final Store mStore;
    private final boolean mSandbox;
    private final boolean mLogSubscriptions;
    private final boolean mAutoLogInApps;
    private boolean mObserving = false;

    private PurchaseClient(Builder builder) {
        mStore = builder.mStore;
        mSandbox = builder.mSandbox;
        mLogSubscriptions = builder.mLogSubscriptions;
        mAutoLogInApps = builder.mAutoLogInApps;
    }

    /**
     * Only sets a flag here; AppsFlyer's connector starts listening for Play Billing purchases to
     * report them.
     */
    public void startObservingTransactions() {
        mObserving = true;
    }

    public static class Builder {
        private final Store mStore;
        private boolean mSandbox;
        private boolean mLogSubscriptions;
        private boolean mAutoLogInApps;

        public Builder(Context context, Store store) {
            mStore = store;
        }

        public Builder setSandbox(boolean sandbox) {
            mSandbox = sandbox;
            return this;
        }

        public Builder logSubscriptions(boolean logSubscriptions) {
            mLogSubscriptions = logSubscriptions;
            return this;
        }

        public Builder autoLogInApps(boolean autoLogInApps) {
            mAutoLogInApps = autoLogInApps;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}
