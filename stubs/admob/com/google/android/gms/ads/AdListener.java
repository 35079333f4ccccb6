// Stand-in for the AdMob SDK's ad listener (no ad service is reached from this app's build).
package com.google.android.gms.ads;

/** Hears an ad's life: loaded or failed, opened, closed. Each callback does nothing by default. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    /** The stand-in's loads never fail, so it never calls this. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
