package com.mivorio.dev663676.app715551;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio233449 col;
	final AudioItem playItem;

	TrackInfoReadyListener(Audio233449 activity, AudioItem i) {
		col = activity;
		playItem = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		col.removeDialog(3);
		col.hideTrackButton();
		col.trackTitle = playItem.title;
		// A null trackInfo blanks artist, album and year rather than keeping the previous track's
		// values; title and description always come from playItem.
		if (trackInfo != null) {
			col.trackArtist = trackInfo.artist;
			col.trackAlbum = trackInfo.album;
			col.trackYear = trackInfo.year;
		} else {
			col.trackArtist = "";
			col.trackAlbum = "";
			col.trackYear = "";
		}
		col.trackShoutcast = "";
		col.trackDescription = playItem.description;
		col.updateTrackInfoView();
		col.showingTrackInfo = true;
		col.bringToFront();
		col.showDialog(2);
	}
}
