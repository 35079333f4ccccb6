package com.mivorio.dev663676.app715551;

final class TrackInfoReadyListener implements TrackInfoCallback {
	final Audio233449 activity;
	final AudioItem item;

	TrackInfoReadyListener(Audio233449 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopBlink();
		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year rather than keeping the previous track's
		// values; title and description always come from item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshAdapter();
		activity.showingTrackInfo = true;
		activity.savePreferences();
		activity.showDialog(2);
	}
}
