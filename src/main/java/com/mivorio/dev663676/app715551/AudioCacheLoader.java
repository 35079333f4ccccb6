package com.mivorio.dev663676.app715551;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads a cache file image written by AudioCacheSaver, registers the map with AudioCacheService
 * under the file's name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map stored in the file, or null when it cannot be read. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
        String outcome = "FILE_NOT_FOUND";
        if (getFileStreamPath(fileName).exists()) {
            AudioCacheMap map = read(this, fileName);
            if (map != null) AudioCacheService.putCache(fileName, map);
            outcome = map != null ? "LOADED" : "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev663676.app715551.AudioCacheLoader.broadcast."
                + outcome).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
