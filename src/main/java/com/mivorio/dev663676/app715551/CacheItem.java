package com.mivorio.dev663676.app715551;

import java.io.Serializable;

/**
 * One record of the offline cache: whether the source's file is kept on disk, the file's name in
 * the cache directory, the record's state and the saved playback position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What is happening to a source, in the cache or in the player. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean keepCached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
