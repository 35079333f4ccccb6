/*
 * Runnable that closes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev663676.app715551;

import android.widget.Toast;

final class Audio233450ErrorRunnable implements Runnable {

    final com.mivorio.dev663676.app715551.Audio233450 activity;

    Audio233450ErrorRunnable(Audio233450 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
