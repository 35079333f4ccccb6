package com.mivorio.dev663676.app715551;

	/**
	 * Routes stream metadata for this item into the activity's track-info display.
	 */
	final class Audio233024ResultListener implements ItemCallback {
		final Audio233024 activity;
		final AudioItem item;

		Audio233024ResultListener(Audio233024 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
			}

		@Override
		public final void onMetadata(ShoutcastMetadata metadata) {
			this.activity.showTrackInfo(this.item, metadata);
			}

		@Override
		public final void onError(String uri, int code) {
			// Only error codes -3 and -1 store uri in lastBadHtml; any other code is
			// ignored.
			switch (code) {
				case -3:
				case -1:
					this.activity.lastBadHtml = uri;
					break;
				}
			}
		}
