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
		col.hideTrackButton();
		col.bringToFront();
		col.trackTitle = playItem.title;
		col.trackArtist = "";
		col.trackAlbum = "";
		col.trackYear = "";
		col.trackShoutcast = "";
		col.trackDescription = playItem.description;
		col.updateTrackInfoView();
		col.showingTrackInfo = true;
		col.showDialog(2);
	}
}
