// Stand-in for the AdMob SDK's ad request (no ad service is reached from this app's build). The
// stand-in InterstitialAd loads any request at once, so nothing put into it is kept.
package com.google.android.gms.ads;

import android.os.Bundle;

/** An ad request, built with the test devices and network extras the app adds. */
public class AdRequest {
    /** Builds an AdRequest. */
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
