// Stand-in for AppsFlyer's consent record: what the user consented to.
package com.appsflyer;

public final class AppsFlyerConsent {
    private final boolean mIsUserSubjectToGDPR;
    private final boolean mHasConsentForDataUsage;
    /**
     * No getter reads this here, while AppsFlyer's consent has hasConsentForAdsPersonalization.
     */
    private final boolean mHasConsentForAdsPersonalization;

    private AppsFlyerConsent(boolean subjectToGDPR, boolean dataUsage, boolean adsPersonalization) {
        mIsUserSubjectToGDPR = subjectToGDPR;
        mHasConsentForDataUsage = dataUsage;
        mHasConsentForAdsPersonalization = adsPersonalization;
    }

    public static AppsFlyerConsent forGDPRUser(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }

    public boolean isUserSubjectToGDPR() {
        return mIsUserSubjectToGDPR;
    }

    public boolean hasConsentForDataUsage() {
        return mHasConsentForDataUsage;
    }
}
