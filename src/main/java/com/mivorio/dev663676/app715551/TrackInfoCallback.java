package com.mivorio.dev663676.app715551;

/**
 * Receives the tags of a file from an AssetItemTask or an ArtworkTask, on the main thread.
 */
public interface TrackInfoCallback {
    /** The file's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
