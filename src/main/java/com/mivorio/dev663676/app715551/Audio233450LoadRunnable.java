/*
 * Runnable that fills the activity's track fields from a single AudioItem's title and description.
 * It blanks artist, album, year and shoutcast, then opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev663676.app715551;

final class Audio233450LoadRunnable implements Runnable {

    final com.mivorio.dev663676.app715551.Audio233450 activity;

    final com.mivorio.dev663676.app715551.AudioItem item;

    Audio233450LoadRunnable(Audio233450 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTimeBlink();
        activity.savePlaybackState();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The list is refreshed and showingTrackInfo is set before dialog 2 opens, so the dialog
        // is built with the updated fields.
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
