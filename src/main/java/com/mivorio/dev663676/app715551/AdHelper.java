package com.mivorio.dev663676.app715551;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' ads: the content ad slot, filled by the first banner helper that shows a banner,
 * and the interstitial that MivorioActivity loads after a screen starts and shows when the user
 * leaves the screen.
 */
public final class AdHelper {
    /** The banner networks in the order they are tried. None is enabled in this build. */
    private static final BannerHelperBase[] bannerHelpers = {new DisabledBannerHelper(),
            new NoOpBannerHelper(), new NoOpBannerHelperTwo(), new NoOpBannerHelperThree()};
    /** The build's placeholder for the AdMob interstitial pool id, as AdMobInterstitialHelper compares it. */
    private static final InterstitialHelperBase interstitialHelper =
            new AdMobInterstitialHelper("${mivorio.ads.interstitial.mivorio.admob.pool.id}");

    private AdHelper() {
    }

    /** The slot is hidden when no banner helper shows a banner in it. */
    public static void showContentAd(Activity activity, LinearLayout container) {
        if (container == null) {
            return;
        }
        for (int i = 0; i < bannerHelpers.length; i++) {
            BannerHelperBase helper = bannerHelpers[i];
            if (helper.isEnabled() && helper.initializeBanner(activity, container)
                    && helper.showBanner(activity, container, i)) {
                container.setVisibility(View.VISIBLE);
                return;
            }
        }
        container.setVisibility(View.GONE);
    }

    /** Drops the loaded interstitial; the next delayed ad load fetches a fresh one. */
    public static void resetAdState() {
        interstitialHelper.reset();
    }

    static void loadInterstitial(Activity activity) {
        if (interstitialHelper.isEnabled() && !interstitialHelper.isLoaded()) {
            interstitialHelper.initializeInterstitial(activity);
        }
    }

    static void showInterstitial(Activity activity) {
        interstitialHelper.showInterstitial(activity);
    }
}
