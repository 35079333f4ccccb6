package com.mivorio.dev663676.app715551;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's files directory (a serialized map of source URI to CacheItem), then broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it shows a notification on the service's channel. */
    static void runInForeground(Service service) {
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, AudioCacheService.AUDIO_CACHE_SERVICE_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    static boolean write(Context context, String fileName, AudioCacheMap map) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(new HashMap<>(map.items));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        boolean saved = map != null && write(this, fileName, map);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev663676.app715551.AudioCacheSaver.broadcast."
                + (saved ? "SAVED" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
