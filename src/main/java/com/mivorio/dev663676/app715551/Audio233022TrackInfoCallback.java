package com.mivorio.dev663676.app715551;

/**
 * Closes dialog 3 and opens dialog 2 with the track info for one item.
 */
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
		owner.stopLoading();
		owner.infoTitle = item.title;
		// A null info still opens the dialog, with artist, album and details blanked.
		if (info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoDetails = info.details;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoDetails = "";
		}
		// This is cleared before fetchArtwork runs, so the previous track's value is not carried
		// over.
		owner.infoArtworkUrl = "";
		owner.infoDescription = item.description;
		owner.fetchArtwork();
		owner.showTrackInfo = true;
		owner.updateControls();
		owner.showDialog(2);
	}

}
