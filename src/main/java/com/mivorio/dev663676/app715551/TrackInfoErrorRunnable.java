/*
 * Closes dialog 3 on owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev663676.app715551;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio233033 owner;

    TrackInfoErrorRunnable(Audio233033 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
