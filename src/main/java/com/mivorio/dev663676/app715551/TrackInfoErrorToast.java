/*
 * Dismisses the activity's dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev663676.app715551;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	private final Audio233449 activity;
	
	TrackInfoErrorToast(Audio233449 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
