/*
 * Fills the owner's track-info fields when a lookup finishes. Title and description come from the
 * bound item; artist, album and year come from the info, or are blank when it is null. It then
 * refreshes the playlist view, marks the info as showing, saves the playback position and opens
 * dialog 2.
 */
package com.mivorio.dev663676.app715551;

final class Audio233022TrackInfoCallback implements TrackInfoCallback
{
	
	final Audio233022 owner;
	final AudioItem item;
	
	Audio233022TrackInfoCallback(Audio233022 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This is cleared before refreshPlaylistView runs, so the previous track's value is not carried
		// over.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.savePlaybackPosition();
		owner.showDialog(2);
	}

}
