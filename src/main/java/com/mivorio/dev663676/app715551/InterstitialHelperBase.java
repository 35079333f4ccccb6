package com.mivorio.dev663676.app715551;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One ad network's full-screen ad. While an ad shows, the app's audio is paused: the helper asks
 * AudioService to PAUSE_IF_PLAYING, and the pause receiver keeps the item the service reports in
 * its PAUSED broadcast, so that the helper can resume exactly that item when the ad closes.
 */
public abstract class InterstitialHelperBase {
    /** The activity the ad covers, kept until the ad closes. */
    static Context showingContext;
    /** Whether AudioService answered the pause request, so that there is something to resume. */
    static boolean audioServiceExists;
    /** True from the pause request until the service reports what it paused. */
    static boolean pausingAudio;
    /** The item AudioService paused for the ad, to be resumed when it closes. */
    static AudioItem pausedAudioItem;
    static LocalBroadcastManager broadcastManager;

    private static final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev663676.app715551.audio.extra.AUDIO_ITEM");
            pausingAudio = false;
        }
    };

    /** Listens on broadcastManager for AudioService's PAUSED broadcast. */
    static void registerPauseReceiver() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app715551.audio.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pauseReceiver, filter);
    }

    static void unregisterPauseReceiver() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
        }
    }

    protected abstract boolean isEnabled();

    /** Starts loading an ad; false when none was started. */
    protected abstract boolean initializeInterstitial(Activity activity);

    /** One of the AdType constants. */
    protected abstract int getAdNetwork();

    /** Shows the loaded ad over the activity; false when there is none. */
    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void destroy();

    /** Drops a loaded ad, so that the next load fetches a fresh one. Nothing is held here. */
    protected void reset() {
    }

    /** Called when the ad closes. The next screen's delayed ad load fetches the next ad. */
    protected void onInterstitialClosed() {
    }

    /** Called when a load fails. There is no other network to fall back to. */
    protected void onInterstitialFailedToLoad() {
    }
}
