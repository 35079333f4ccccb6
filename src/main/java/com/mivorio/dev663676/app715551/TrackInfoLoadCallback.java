package com.mivorio.dev663676.app715551;

final class TrackInfoLoadCallback implements
		ItemCallback {
	final Audio233449 col;
	final AudioItem playItem;

	TrackInfoLoadCallback(Audio233449 activity, AudioItem aitem) {
		col = activity;
		playItem = aitem;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata l) {
		col.showTrackInfo(playItem, l);
	}

	/**
	 * Only codes -3 and -1 keep the message in lastBad7Html; any other failure is silently ignored.
	 */
	@Override
	public final void onError(String msg, int code) {
		switch (code) {
			case -3:
			case -1:
				col.lastBad7Html = msg;
				break;
			default:
				break;
		}
	}
}
