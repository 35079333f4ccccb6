/*
 * Interstitial helper that never shows an ad. It reports AdType.NONE and is disabled,
 * initialization, showing and isLoaded all return false, and destroy does nothing.
 */
package com.mivorio.dev663676.app715551;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdNetwork() {
        return AdType.NONE;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void destroy() {
    }
}
