/*
 * When run, it removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev663676.app715551;

import android.widget.Toast;

final class Audio233022ErrorRunnable implements Runnable
{
	
	final Audio233022 owner;
	
	Audio233022ErrorRunnable(Audio233022 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
