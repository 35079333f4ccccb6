package com.mivorio.dev663676.app715551;

final class TrackInfoRefreshRunnable implements Runnable {
	private final Audio233449 col;
	private final AudioItem playItem;
	
	TrackInfoRefreshRunnable(Audio233449 activity, AudioItem i) {
		col = activity;
		playItem = i;
	}

	@Override
	public final void run() {
		col.removeDialog(3);
		col.stopBlink();
		col.savePreferences();
		col.trackInfoTitle = playItem.title;
		col.trackInfoArtist = "";
		col.trackInfoAlbum = "";
		col.trackInfoYear = "";
		col.trackInfoShoutcast = "";
		col.trackInfoDescription = playItem.description;
		col.refreshAdapter();
		col.showingTrackInfo = true;
		col.showDialog(2);
	}
}
