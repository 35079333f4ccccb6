// Stand-in for the AdMob SDK's interstitial ad (no ad service is reached from this app's build).
// An ad loads at once; show() opens the stand-in AdActivity over the app, and the ad closes when
// the user leaves that activity, as a real interstitial does.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;

/** A full-screen ad for one ad unit. */
public class InterstitialAd {
    /** The ad on screen, which AdActivity closes when the user leaves it. */
    static InterstitialAd showing;

    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loads at once: the ad is ready and the listener hears onAdLoaded. */
    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    /** Opens a loaded ad in AdActivity; an ad is shown once. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = this;
        context.startActivity(new Intent(context, AdActivity.class)
                .putExtra(AdActivity.EXTRA_AD_UNIT_ID, adUnitId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    /** Called by AdActivity when the user leaves the ad. */
    static void closeShowing() {
        InterstitialAd ad = showing;
        showing = null;
        if (ad != null && ad.listener != null) {
            ad.listener.onAdClosed();
        }
    }
}
