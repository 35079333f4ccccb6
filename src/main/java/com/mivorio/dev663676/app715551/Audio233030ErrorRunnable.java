/*
 * Runnable that removes dialog 3 from the Audio233030 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev663676.app715551;

import android.widget.Toast;

	final class Audio233030ErrorRunnable implements Runnable {
		final Audio233030 activity;

		Audio233030ErrorRunnable(Audio233030 activity) {
			this.activity = activity;
			}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		}
