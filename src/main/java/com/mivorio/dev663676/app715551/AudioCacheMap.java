package com.mivorio.dev663676.app715551;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file image, keyed by source URI. It is used from the main thread,
 * the screens' sync tasks and the saver's thread at once, so the records sit in a concurrent map.
 * Every change of a record's state, kept flag or progress is reported to statusListener.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String sourceUri, String localPath, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheListener.StatusListener statusListener;
    DeleteCallback deleteCallback;
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The record for the URI, made when there is none yet. */
    private CacheItem record(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        if (item == null) {
            item = new CacheItem();
            CacheItem other = items.putIfAbsent(sourceUri, item);
            if (other != null) item = other;
        }
        return item;
    }

    private void changed(String sourceUri, CacheItem item) {
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(sourceUri, item.state);
    }

    /** Takes over the other map's records; they replace this map's records for the same URIs. */
    void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    void setProgress(String sourceUri, int progress) {
        CacheItem item = record(sourceUri);
        item.progress = progress;
        changed(sourceUri, item);
    }

    void setState(String sourceUri, CacheItem.CacheState state) {
        CacheItem item = record(sourceUri);
        item.state = state;
        changed(sourceUri, item);
    }

    void setDownloaded(String sourceUri, boolean downloaded) {
        CacheItem item = record(sourceUri);
        item.keepCached = downloaded;
        changed(sourceUri, item);
    }

    boolean isCached(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        return item != null && item.keepCached;
    }

    /** The local path of a source URI's file, or of a file name in the cache directory. */
    String getFilePath(String sourceUriOrFileName) {
        CacheItem item = items.get(sourceUriOrFileName);
        return new File(getDirectory(), item != null ? item.fileName : sourceUriOrFileName).getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A path in the cache directory that stays the same for a URI and differs between URIs. */
    String generatePath(String sourceUri) {
        String name = Integer.toHexString(sourceUri.hashCode()) + "_" + URLUtil.guessFileName(sourceUri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Records the file at the path, which lies in the cache directory. */
    void setPath(String sourceUri, String path) {
        record(sourceUri).fileName = new File(path).getName();
    }

    CacheItem.CacheState getState(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    CacheItem getItem(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        return item != null ? item : CacheItem.empty();
    }

    boolean contains(String sourceUri) {
        return items.containsKey(sourceUri);
    }
}
