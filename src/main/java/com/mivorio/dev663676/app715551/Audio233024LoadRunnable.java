/*
 * Runnable that fills the Audio233024 activity's track-info fields from the AudioItem alone,
 * leaving artist, album, year and shoutcast empty. It then refreshes the playlist view, marks
 * track info as showing, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev663676.app715551;

	final class Audio233024LoadRunnable implements Runnable {
		final Audio233024 activity;
		final AudioItem item;

		Audio233024LoadRunnable(Audio233024 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
			}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.stopTitleBlink();
			// The playback position is saved before any track-info field changes.
			this.activity.savePlaybackPosition();
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.refreshPlaylistView();
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
			}
		}
