package com.mivorio.dev663676.app715551;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's podcast settings, kept in its default shared preferences. */
public class PodcastPreferences {
    /** The player type the screens start the audio service with, STREAM unless one was stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
