package com.mivorio.dev663676.app715551;

/**
 * Forwards metadata for one item to Audio233031 and keeps the stream uri from some errors.
 */
final class Audio233031ResultListener implements ItemCallback {
    final Audio233031 outer;
    final AudioItem item;

    Audio233031ResultListener(Audio233031 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
        this.outer.showTrackInfo(item, shoutcastMetadata);
    }

    @Override
    public final void onError(String uri, int errorType) {
        // Only error types -3 and -1 keep the uri in lastBadHtml; other errors are ignored.
        if (errorType == -3 || errorType == -1) {
            this.outer.lastBadHtml = uri;
        }
    }
}
