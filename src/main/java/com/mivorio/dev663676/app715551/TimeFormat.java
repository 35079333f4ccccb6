package com.mivorio.dev663676.app715551;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, such as 0:00, 1:05 or 75:00. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
