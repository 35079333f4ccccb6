package com.mivorio.dev663676.app715551;

final class TrackInfoLoadCallback implements
		StreamInfoTask.ResultListener {
	final Audio233449 col;
	final AudioItem playItem;

	TrackInfoLoadCallback(Audio233449 activity, AudioItem aitem) {
		col = activity;
		playItem = aitem;
	}

	@Override
	public final void onLoaded(LoadedItem l) {
		col.showTrackInfo(playItem, l);
	}

	/**
	 * Only codes -3 and -1 keep the message in lastError; any other failure is silently ignored.
	 */
	@Override
	public final void onFailed(String msg, int code) {
		switch (code) {
			case -3:
			case -1:
				col.lastError = msg;
				break;
			default:
				break;
		}
	}
}
