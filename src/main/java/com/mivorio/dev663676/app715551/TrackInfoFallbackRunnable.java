/*
 * Fills owner's track info from the item alone: it removes dialog 3, stops blinking, copies the
 * item's title and description, clears the other fields, redraws the list and opens dialog 2.
 */
package com.mivorio.dev663676.app715551;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio233033 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio233033 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        // The list position is saved before the fields are set; the list is redrawn after.
        owner.savePlaylistPosition();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
