/*
 * Shows the track info dialog with only the item's title and description. It dismisses dialog 3,
 * stops blinking, saves preferences, clears artist, album, year and shoutcast, refreshes the list,
 * marks track info as showing, and opens dialog 2.
 */
package com.mivorio.dev663676.app715551;

final class TrackInfoRefreshRunnable implements Runnable {
	private final Audio233449 activity;
	private final AudioItem item;
	
	TrackInfoRefreshRunnable(Audio233449 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlink();
		activity.savePreferences();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshAdapter();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
