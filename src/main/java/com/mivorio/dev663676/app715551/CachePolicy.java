package com.mivorio.dev663676.app715551;

import android.os.Environment;

/**
 * Whether the external storage that holds the cached files can be read (the cache is usable) and
 * written (downloads and deletions may run) now.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isQueueEnabled() {
        return canDownload();
    }

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
