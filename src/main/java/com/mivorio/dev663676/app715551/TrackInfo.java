package com.mivorio.dev663676.app715551;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track-info dialog shows; a tag the file lacks is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
