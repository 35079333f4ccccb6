/*
 * Receives Shoutcast results for one audio item on behalf of owner. Metadata is passed, together
 * with that item, to showTrackInfo, and some error codes store the failing URI in
 * owner.lastBadHtml.
 */
package com.mivorio.dev663676.app715551;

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
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the stream's address. Any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }
}
