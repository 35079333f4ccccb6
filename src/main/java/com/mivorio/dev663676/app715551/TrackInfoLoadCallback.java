package com.mivorio.dev663676.app715551;

final class TrackInfoLoadCallback implements
		ItemCallback {
	final Audio233449 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio233449 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * Only codes -3 and -1 keep the stream uri in lastBad7Html; any other failure is silently ignored.
	 */
	@Override
	public final void onError(String uri, int code) {
		switch (code) {
			case -3:
			case -1:
				activity.lastBad7Html = uri;
				break;
			default:
				break;
		}
	}
}
