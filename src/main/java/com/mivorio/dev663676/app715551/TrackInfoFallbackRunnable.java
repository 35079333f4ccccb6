package com.mivorio.dev663676.app715551;

/**
 * Shows the item's own title and description with the other fields blank.
 */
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
        owner.clearTrackInfo();
        // The dialog is refreshed before the fields are set. Only updateTrackInfoViews sees the
        // new values.
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
