package com.mivorio.dev663676.app715551;

/**
 * Receives a live stream's status from a StreamInfoTask, on the main thread.
 */
public interface ItemCallback {
    /** The stream's status; ShoutcastMetadata.empty() when it could not be had. */
    void onMetadata(ShoutcastMetadata metadata);

    /**
     * The stream's address and why its status page gave nothing: -1 when the page could not be
     * read, -3 when it held no status. onMetadata follows.
     */
    void onError(String uri, int code);
}
