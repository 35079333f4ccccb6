package com.mivorio.dev663676.app715551;

/** Tells whether the user agreed to personalized ads. */
public final class AdConsentChecker {
    private AdConsentChecker() {
    }

    /**
     * The app asks for no ad consent, so none is given and ads are requested non-personalized.
     */
    public static boolean isPersonalizedAdsConsented() {
        return false;
    }
}
