/*
 * TrackInfoCallback that replaces dialog 3 with dialog 2 showing track details for a single
 * AudioItem. The title and description come from the item, while artist, album and year come from
 * the returned TrackInfo.
 */
package com.mivorio.dev663676.app715551;

final class Audio233450TrackInfoCallback implements com.mivorio.dev663676.app715551.TrackInfoCallback {

    final com.mivorio.dev663676.app715551.Audio233450 activity;

    final com.mivorio.dev663676.app715551.AudioItem item;

    Audio233450TrackInfoCallback(Audio233450 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopTimeBlink();
        activity.trackTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from a
        // previously shown track never carry over.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        // Unlike the load runnable, playback state is saved after the track fields are set and the
        // list is refreshed.
        activity.savePlaybackState();
        activity.showDialog(2);
    }

}
