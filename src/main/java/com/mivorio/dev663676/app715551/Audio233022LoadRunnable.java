/*
 * When run, it closes dialog 3, stops the title blink and saves the playback position. It then
 * fills track info from the item alone, blanks the other fields, refreshes the playlist and opens
 * dialog 2.
 */
package com.mivorio.dev663676.app715551;

final class Audio233022LoadRunnable implements Runnable
{

	final Audio233022 owner;
	final AudioItem item;
	
	Audio233022LoadRunnable(Audio233022 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.savePlaybackPosition();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
