/*
 * ItemCallback bound to one activity and one AudioItem. Metadata is passed to showStreamInfo
 * together with that item, and errors are reduced to recording a URI on the activity.
 */
package com.mivorio.dev663676.app715551;

final class Audio233450ResultListener implements com.mivorio.dev663676.app715551.ItemCallback {

    final com.mivorio.dev663676.app715551.Audio233450 activity;

    final com.mivorio.dev663676.app715551.AudioItem item;

    Audio233450ResultListener(Audio233450 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String uri, int resultCode) {
        // Only result codes -3 and -1 keep the stream's URI on the activity.
        if ((resultCode == -3) ||
            (resultCode == -1)) {
            activity.lastBadHtml = uri;
        }
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // The stored item is passed along because the metadata call itself does not say which item
        // it belongs to.
        activity.showStreamInfo(item, metadata);
    }

}
