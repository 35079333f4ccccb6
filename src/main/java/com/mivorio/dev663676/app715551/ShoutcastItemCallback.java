package com.mivorio.dev663676.app715551;

/**
 * Forwards Shoutcast metadata for one item to its Audio233033 owner.
 */
final class ShoutcastItemCallback implements ItemCallback {

    final Audio233033 owner;
    final AudioItem item;

    ShoutcastItemCallback(Audio233033 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // Only codes -3 and -1 keep the returned HTML. Any other code is ignored.
        switch (httpResponseCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
