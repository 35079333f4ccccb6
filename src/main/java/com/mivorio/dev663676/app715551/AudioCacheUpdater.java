package com.mivorio.dev663676.app715551;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download in another cache file than the service's current one: marks the key
 * downloaded at the path in that file's map (registered or read from its image) and writes the
 * image, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null)
            map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
        boolean saved = false;
        if (map != null) {
            map.setPath(key, intent.getStringExtra(AudioCacheService.AUDIO_CACHE_SERVICE_EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.write(this, fileName, map);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev663676.app715551.AudioCacheUpdater.broadcast."
                + (saved ? "SAVED" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
