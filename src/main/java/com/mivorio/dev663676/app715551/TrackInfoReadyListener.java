package com.mivorio.dev663676.app715551;

final class TrackInfoReadyListener implements TrackInfoCallback {
	final Audio233449 col;
	final AudioItem playItem;

	TrackInfoReadyListener(Audio233449 activity, AudioItem i) {
		col = activity;
		playItem = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		col.removeDialog(3);
		col.stopBlink();
		col.trackInfoTitle = playItem.title;
		// A null trackInfo blanks artist, album and year rather than keeping the previous track's
		// values; title and description always come from playItem.
		if (trackInfo != null) {
			col.trackInfoArtist = trackInfo.artist;
			col.trackInfoAlbum = trackInfo.album;
			col.trackInfoYear = trackInfo.year;
		} else {
			col.trackInfoArtist = "";
			col.trackInfoAlbum = "";
			col.trackInfoYear = "";
		}
		col.trackInfoShoutcast = "";
		col.trackInfoDescription = playItem.description;
		col.refreshAdapter();
		col.showingTrackInfo = true;
		col.savePreferences();
		col.showDialog(2);
	}
}
