/*
 * Loads and shows an AdMob interstitial for one ad unit, and pauses app audio while the ad is on
 * screen. initializeInterstitial builds a new ad, attaches a listener and starts a load.
 * showInterstitial displays the ad only after that load has finished, and first asks AudioService
 * to pause playback. When the ad closes or fails to load, the listener drops it, so
 * initializeInterstitial must run again before the next show. The pause state lives in static
 * fields of InterstitialHelperBase: showInterstitial sets them and onAdClosed reads them back.
 */
package com.mivorio.dev663676.app715551;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * Current ad, or null before initialization and after a close, a failed load, destroy or
     * reset. In each null case isLoaded and showInterstitial return false.
     */
    InterstitialAd interstitialAd;
    private String unitId;

    public AdMobInterstitialHelper(String unitId) {
        this.unitId = unitId;
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Each call replaces any earlier ad object with a new one for unitId.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.unitId);
        if (this.interstitialAd == null) {
            return false;
        }
        if (!this.interstitialAd.isLoaded()) {
            AdRequest adRequest = buildAdRequest();
            // The listener is set before loadAd, so the load result reaches it.
            this.interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    // The comparison result is not used.
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.unitId)) {
                    }
                }

                @Override
                public final void onAdOpened() {
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.unitId)) {
                    }
                }

                @Override
                public final void onAdClosed() {
                    // Clearing the ad makes isLoaded false until initializeInterstitial runs
                    // again.
                    AdMobInterstitialHelper.this.interstitialAd = null;
                    Context context = InterstitialHelperBase.showingContext;
                    // Audio is touched only when showInterstitial found an AudioService. Without
                    // one, showInterstitial had already cleared showingContext and unregistered
                    // the receiver.
                    if (context != null && InterstitialHelperBase.audioServiceExists) {
                        InterstitialHelperBase.unregisterPauseReceiver();
                        // Resume the audio that was paused for the interstitial.
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            Intent intent = new Intent("com.mivorio.dev663676.app715551.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                            intent.putExtra("com.mivorio.dev663676.app715551.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                            context.startService(intent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            // No paused item was recorded, so only the pausing flag is cleared.
                            InterstitialHelperBase.pausingAudio = false;
                        }
                    }
                    InterstitialHelperBase.showingContext = null;
                    AdMobInterstitialHelper.this.onInterstitialClosed();
                }

                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.unitId)) {
                    }
                    // A failed load also drops the ad, so a retry needs a new
                    // initializeInterstitial call.
                    AdMobInterstitialHelper.this.interstitialAd = null;
                    AdMobInterstitialHelper.this.onInterstitialFailedToLoad();
                }
            });
            // The load runs asynchronously. The true returned below means the request started, and
            // the outcome arrives at onAdLoaded or onAdFailedToLoad.
            this.interstitialAd.loadAd(adRequest);
        }
        return true;
    }

    /**
     * Registers each listed test device on the builder before the consent check adds any network
     * extras.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        List testDevices = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", "C36BA00A0052D0C4EDF886FC8141542A", "54D46A2B08061D4486934FC31E896104", "39C7FC77768E8EAC5A7EEA5B55A07532", "EEF6867FE394D633DB780E59C2429A18", "622F48D06F8BFEBB7BEDEDD1B0ECCF76", "224558B933632DBD595992A710B721E7", "40D73F25579F5053D1F0F1D3C31B3DE7", "E44A24B1CC1439DB9CBC887B5A74DD20", "C5716FE9E7BA33AED393E66DBC08F539");
        if (builder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice((String) testDevices.get(i));
            }
        }
        if (!"".isEmpty()) {
            if ("".isEmpty()) {
                testDevices = new ArrayList();
            } else {
                testDevices = Arrays.asList("".split("\\s*,\\s*"));
            }
            builder = addTestDevices(builder, testDevices);
        }
        // Without consent, request non-personalized ads.
        if (!AdConsentChecker.isPersonalizedAdsConsented()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder.build();
    }

    /**
     * Adds entries in list order and returns the same builder. A null builder or an empty list
     * comes back unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list) {
        if (builder == null || list.isEmpty()) {
            return builder;
        }
        for (int i = 0; i < list.size(); i++) {
            builder.addTestDevice(list.get(i));
        }
        return builder;
    }

    @Override
    protected final int getAdNetwork() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        // Returns false with no side effects unless a load has finished.
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        // The pause receiver is registered before the pause request is sent, so it is already
        // listening when the service answers.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        showingContext = activity;
        registerPauseReceiver();
        pausingAudio = true;
        // startService returns null when no matching service is found. onAdClosed reads this flag
        // to decide whether to resume audio.
        audioServiceExists = activity.startService(new Intent("com.mivorio.dev663676.app715551.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        // Without the service, the pause bookkeeping is undone at once, but the ad is still shown.
        if (!audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            showingContext = null;
            pausingAudio = false;
            unregisterPauseReceiver();
        }
        this.interstitialAd.show();
        return true;
    }

    @Override
    protected final boolean isLoaded() {
        // False both when no ad exists and while its load is still pending.
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    /**
     * Only releases the reference, as reset does, so the next show needs initializeInterstitial
     * again.
     */
    @Override
    protected final void destroy() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final void reset() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
}
