/*
 * Failure path for an Audio233031 track-info lookup, which leaves the screen's track-info fields
 * and showingTrackInfo exactly as they were.
 */
package com.mivorio.dev663676.app715551;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio233031ErrorRunnable implements Runnable {
    final Audio233031 outer;

    Audio233031ErrorRunnable(Audio233031 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
