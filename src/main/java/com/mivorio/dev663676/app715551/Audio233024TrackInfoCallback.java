/*
 * Handles a TrackInfo result for an AudioItem on the Audio233024 activity. It removes dialog 3 and
 * stops the title blink, then sets the track-info fields from the item and, when present, from the
 * result. Last, it refreshes the playlist view and shows dialog 2.
 */
package com.mivorio.dev663676.app715551;

	final class Audio233024TrackInfoCallback implements TrackInfoCallback {
		final Audio233024 activity;
		final AudioItem item;

		Audio233024TrackInfoCallback(Audio233024 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
			}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			this.activity.stopTitleBlink();
			this.activity.trackInfoTitle = this.item.title;
			// A null TrackInfo blanks artist, album and year rather than copying them, so values
			// from an earlier track are not kept.
			if (trackInfo != null) {
				this.activity.trackInfoArtist = trackInfo.artist;
				this.activity.trackInfoAlbum = trackInfo.album;
				this.activity.trackInfoYear = trackInfo.year;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.refreshPlaylistView();
			this.activity.showingTrackInfo = true;
			// Unlike the load runnable, the playback position is saved only after the fields are
			// set.
			this.activity.savePlaybackPosition();
			this.activity.showDialog(2);
			}
		}
