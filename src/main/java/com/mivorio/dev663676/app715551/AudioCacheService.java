/*
 * Keeps a per-file catalogue of cached audio items and drives the background work around it:
 * downloads, saving and loading the catalogue image, and deleting cached files. Other services do
 * that work and report back through local broadcasts, which the four inner receivers apply. A
 * static table keyed by name holds catalogues in memory; the instance field cacheMap is the one
 * for currentFileName, and switchFile and setCurrentFile move between them. Each started download
 * raises activeDownloads, and each finish lowers it; at zero the map is saved if changed and the
 * foreground notification goes away.
 */
package com.mivorio.dev663676.app715551;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it by binding, which returns a ServiceBinder from onBind, or by starting it with
 * one of the action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheListener {


    /**
     * Shared by every instance and created lazily by putCache, so it is null until the first
     * registration and readers must check it. It is a ConcurrentHashMap, which rejects null keys
     * and values; that is why putCache removes an entry rather than storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers cacheMap under fileName, or removes the entry when cacheMap is null; null or empty
     * names are ignored. Example: putCache("a", m) and then putCache("a", null) leaves
     * getCache("a") returning null.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }


    /**
     * Returns null for a null or empty name, for a name never registered, and before the table
     * exists.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
        }
        return null;
    }


    /**
     * Set in onCreate; the progress handler uses it to repost the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by download and not yet finished. It is floored at 0 wherever it
     * drops, and reaching 0 triggers the save and stopForeground.
     */
    private int activeDownloads;

    /**
     * Both stamps hold System.currentTimeMillis values; only a SAVED report for savingFileName
     * sets this one.
     */
    private long lastSaveTime;          /* Time of last save */
    private long lastChangeTime;        /* Time of last change since last save */


    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate, so no broadcast helper may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * An optional second recipient of status changes, called after the local broadcast whenever it
     * is non-null.
     */
    private CacheListener.StatusListener listener;


    /**
     * True when a status change or an applied load was stamped after the last confirmed save. On a
     * fresh service both stamps are 0, so this is false until the first change.
     */
    private boolean isChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs on the last download's finish and on destroy; with no change since the last SAVED
     * report it starts nothing.
     */
    private void saveCurrentCache()
    {
        if (isChanged())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves without checking isChanged, but startSaver still skips the request while a save of the
     * same name is in flight.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Name of the catalogue image that cacheMap belongs to. Empty means none is chosen yet, which
     * switchFile treats as a cue to keep the items gathered so far.
     */
    private String currentFileName = "";
    /**
     * Name of the plain load in flight; loadFile will not start a second load of it until a loader
     * broadcast clears it.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight; the saver receiver acts only on reports for this name and clears
     * it on any outcome.
     */
    private String savingFileName;
    /**
     * Name waiting to be loaded once a save ends. The saver receiver loads and clears it, and
     * loadFile or a LOADED broadcast for the same name clears it too.
     */
    private String pendingFileName = "";

    /**
     * Turns an AudioCacheMap deletion report into a DELETED broadcast, or into an ERROR broadcast
     * whose message names localPath. It is attached again to each map adopted by setCurrentFile or
     * by a merge.
     */
    private AudioCacheMap.DeleteCallback cacheMapListener = new AudioCacheMap.DeleteCallback() {

        @Override
        public void onDeleted(String sourceUri, String localPath, boolean ok) {
            if (ok)
                broadcastDeleted(sourceUri, localPath);
            else
                broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, localPath));
        }
    };

    /**
     * Exists before onCreate, which attaches statusListener to it. onDestroy sets it to null, and
     * from then on every accessor below returns its empty default.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Source URIs with a download in flight, each held once. It goes back to null whenever it
     * empties, and isPending treats null as nothing pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Records in private preferences that the catalogue image filename is not to be merged again;
     * load reads the same key and skips such names. Example: filename "list1" stores true under
     * NOTFOUND_KEY + "list1", which is "notfound_list1".
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String key = AudioCacheService.NOTFOUND_KEY + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the name, so the map is put into the static table first for the
     * saver to find it there. Starting a save of a different name replaces savingFileName, after
     * which only the newest save's reports are acted on.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {

        if (fileName != null && fileName.length() > 0 && cacheMap != null)
        {
            if (!fileName.equals(savingFileName))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCache(fileName, cacheMap);
                saveIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                // On API 26 and later a service started this way has to enter the foreground
                // promptly.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Makes fileName the current cache. If no map is registered for it, an empty map (with
     * saveExisting, the current one) is registered and its image is loaded in the background. The
     * loader's LOADED broadcast then calls back here. If a map exists, it is adopted. With
     * saveExisting, the outgoing map's items are merged into it first.
     */
    private void setCurrentFile(String fileName, boolean saveExisting)
    {
        // Switch to this file...

        AudioCacheMap addTo = getCache(fileName);
        // A null here means no map is registered for the name, so this branch must start a load of
        // the image.
        if (addTo == null)
        {
            // Currently not loaded. With saveExisting, the outgoing map's items stay in the map
            // that waits for the image.
            cacheMap = saveExisting && cacheMap != null ? cacheMap : new AudioCacheMap(cacheMapListener);
            // A map built here by the constructor lacks the status listener, and a carried-over
            // map may have lost it, so it is set in both cases.
            cacheMap.statusListener = statusListener;
            // Registered before loadFile, so the plain LOADED handler's setCurrentFile finds this
            // same map; addTo then equals cacheMap, no merge runs, and the map is simply adopted.
            putCache(fileName, cacheMap);
            loadFile(fileName);
        }
        else
        {
            // A map from the table may have had its callbacks cleared by an earlier onDestroy,
            // since the static table outlives the instance, so both are set again.
            addTo.deleteCallback = cacheMapListener;
            addTo.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (saveExisting && cacheMap != null && addTo != cacheMap)
            {
                // Transfer relevant data from current cache to this one
                addTo.mergeFrom(cacheMap);
            }
            cacheMap = addTo;
        }
        // Set in both branches, so the loader's LOADED broadcast for this name will match
        // currentFileName and be applied.
        currentFileName = fileName;
    }

    /**
     * Builds the download notification once. download and the progress handler only change its
     * text and progress bar on this shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            Context appContext = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(appContext, AUDIO_CACHE_SERVICE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }


    /**
     * Sends ERROR with an empty file extra and no message, for failures not tied to a single item.
     */
    final void broadcastError()
    {
        Intent bcast = new Intent();
        bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sends ERROR carrying both the message and the source URI or file name it concerns.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent bcast = new Intent();
        bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_ERROR_MESSAGE, message);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sends DOWNLOADED both for downloads into the current map and for downloads that
     * AudioCacheUpdater has applied to another catalogue.
     */
    final void broadcastDownloaded(String sourceUri, String localPath)
    {
        Intent bcast = new Intent();
        bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, sourceUri);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastDeleted(String sourceUri, String localPath)
    {
        Intent bcast = new Intent();
        bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_DELETED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, sourceUri);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sent after a plain load has been adopted or after a merge load has been folded into the
     * current map.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent bcast = new Intent();
        bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_LOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sent when the saver or the loader reports that it cancelled the tracked name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent bcast = new Intent();
        bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_CANCELLED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that name is already loading; null or empty
     * names are ignored. It uses startService, unlike the saver, so it is not a foreground start.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (!fileName.equals(loadingFileName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(loadIntent);
                // Loading the waiting name now clears it, so the saver receiver does not start the
                // same load again.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Attached to the current map. Each state change stamps lastChangeTime, which makes isChanged
     * true and lets the next saveCurrentCache save. The state travels as its enum name string.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String sourceUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent bcast = new Intent();
            bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_STATUS_CHANGE);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_STATUS, state.name());
            bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILE, sourceUri);
            broadcastManager.sendBroadcast(bcast);
            if (listener != null)
                listener.onStatusChanged(sourceUri, state);
        }
    };


    /**
     * Each of these setters does nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemProgress(String sourceUri, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(sourceUri, progress);
    }

    public final void setItemStatus(String sourceUri, CacheItem.CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setState(sourceUri, state);
    }


    public final void setItemDownloaded(String sourceUri, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(sourceUri, downloaded);
    }

    /**
     * Creates the set lazily, because the finishing handlers set it back to null once it empties.
     */
    private void addPendingDownload(String sourceUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(sourceUri);
    }

    final boolean isPending(String sourceUri)
    {
        return ((pendingDownloads != null) && (sourceUri != null) && pendingDownloads.contains(sourceUri));
    }


    /**
     * Returns true when the URI is already pending, when allowCached is false and a cached file
     * still exists on disk, or when a new download was started. It returns false after onDestroy,
     * for a null or empty URI, or when CachePolicy.canDownload is false. With allowCached true the
     * cache check is skipped, so a new download always starts.
     */
    public final boolean download(String sourceUri, boolean allowCached, boolean playAutomatically, PendingIntent onCompletion)
    {

        // A URI already in flight is not counted again in activeDownloads.
        if (isPending(sourceUri))
            return true;

        if (cacheMap != null && sourceUri != null && sourceUri.length() > 0)
        {

            // Don't download if there's a cached version
            if (!allowCached)
            {
                if (cacheMap.isCached(sourceUri))
                {
                    String localPath = cacheMap.getFilePath(sourceUri);
                    // The map can list an item whose file has since vanished from disk; in that
                    // case the code falls through and downloads it again.
                    if (new File(localPath).exists())
                    {
                        // READY goes through statusListener, so it is broadcast and stamps
                        // lastChangeTime before ALREADY_IN_CACHE is sent.
                        cacheMap.setState(sourceUri, CacheItem.CacheState.READY);

                        Intent bcast = new Intent();
                        bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_ALREADY_IN_CACHE);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, sourceUri);
                        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH, localPath);
                        broadcastManager.sendBroadcast(bcast);

                        return true;
                    }
                }
            }

            // When CachePolicy.canDownload is false nothing is started and the method returns
            // false.
            if (CachePolicy.canDownload())
            {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter rises before startForeground, and only a count back at 0 removes the
                // notification. Example: two downloads give 2; the first finish leaves 1 and the
                // notification stays.
                activeDownloads++;
                // Calling startForeground again with the same id replaces the notification rather
                // than adding a second one.
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED goes through statusListener, so it is broadcast and stamps
                // lastChangeTime.
                cacheMap.setState(sourceUri, CacheItem.CacheState.QUEUED);

                File cacheDir = new File(cacheMap.getDirectory());
                // Creates the cache directory and any missing parents; if it already exists this
                // does nothing.
                cacheDir.mkdirs();

                // The path is stored in the map first and handed to the downloader through
                // getFilePath, so the map and the downloader agree on the target file.
                String localPath = cacheMap.generatePath(sourceUri);
                cacheMap.setPath(sourceUri, localPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, sourceUri);
                downloadIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH, cacheMap.getFilePath(sourceUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY, playAutomatically);
                // Tags the download with the current catalogue name. The receivers compare it with
                // currentFileName to decide whether a result belongs to the current map or goes to
                // AudioCacheUpdater.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (onCompletion != null)
                    downloadIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT, onCompletion);
                // OVERWRITE is always sent as false here, even when allowCached is true.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                startService(downloadIntent);

                // Added only after the start request; the later DOWNLOADING broadcast adds the URI
                // again, and the set ignores the duplicate.
                addPendingDownload(sourceUri);

                return true;

            }
        }

        /* NOT DOWNLOADING */

        return false;
    }

    /**
     * Asks the loader to read filename's image so it can be merged into the current map. It skips
     * the current file and any name marked not found. The MERGE_AND_DELETE flag sends the result
     * to the merge branch of the loader receiver, and loadingFileName is left alone, so this load
     * does not block plain loads. filename must be non-null, since length is called on it.
     */
    public final void load(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    String key = AudioCacheService.NOTFOUND_KEY + filename;
                    notFound = prefs.getBoolean(key, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME, filename);
                loadIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }


    /**
     * Changes the current catalogue to filename. When one is already current, the outgoing map is
     * registered and saved under its own name, and setCurrentFile then adopts or loads the new one
     * without merging. When none is current, the items gathered so far carry into the new file.
     * Example: "" to "a" keeps earlier items in a's map; "a" to "b" saves a and starts b.
     */
    public final void switchFile(String filename)
    {
        if (filename.length() > 0)
        {
            // After onDestroy cacheMap is null, and the code goes straight to setCurrentFile
            // without saving anything.
            if (cacheMap != null)
            {
                if (filename.equals(currentFileName))
                {
                    // Already processing this file image
                    return;
                }
                else
                {
                    if (currentFileName != null && currentFileName.length() > 0)
                    {
                        // Save current map to memory map
                        putCache(currentFileName, cacheMap);
                        saveCache(currentFileName);
                    }
                    else
                    {
                        // No current file yet, keep what has been collected so far
                        setCurrentFile(filename, true);
                        return;
                    }
                }
            }

            setCurrentFile(filename, false);
        }
    }


    /**
     * Shorthand for a download that uses an existing cached copy when there is one, with no
     * autoplay and no completion intent.
     */
    public final boolean startDownload(String sourceUri)
    {
        return download(sourceUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The item's state changes later, when
     * the downloader sends its CANCELLED broadcast.
     */
    public final void cancelDownload(String sourceUri)
    {

        if (cacheMap != null && sourceUri != null && sourceUri.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getState(sourceUri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
            {

                Intent cancelIntent = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, sourceUri);
                // Tags the cancel request with a timestamp and the current catalogue name, the
                // same extras the download request carries.
                cancelIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any item the map reports as cached, including one with an empty path, where
     * nothing further happens. It returns false after onDestroy, for a null or empty URI, when
     * CachePolicy.canDownload is false, or when the item is not cached. The file is deleted on
     * FileDeleteTask, and the map is updated from its callback.
     */
    public final boolean deleteCached(String sourceUri)
    {

        if (cacheMap != null && sourceUri != null && sourceUri.length() > 0 && CachePolicy.canDownload())
        {
            if (cacheMap.isCached(sourceUri))
            {
                String localPath = cacheMap.getFilePath(sourceUri);
                if (localPath != null && localPath.length() > 0)
                {
                    if (new File(localPath).exists())
                    {
                        // On success the callback marks the item not downloaded, sets it READY and
                        // broadcasts DELETED; on failure it broadcasts an ERROR that names
                        // localPath.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                            @Override
                            public void onResult(boolean ok) {
                                if (ok)
                                {
                                    cacheMap.setDownloaded(sourceUri, false);
                                    cacheMap.setState(sourceUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(sourceUri, localPath);
                                }
                                else
                                {
                                    broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                        deleteTask.execute(localPath);
                    }
                    else
                    {
                        // A file already gone from disk needs no deletion task; only the map is
                        // brought in line, and no DELETED broadcast is sent.
                        cacheMap.setDownloaded(sourceUri, false);
                        cacheMap.setState(sourceUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }



    /**
     * After onDestroy these accessors return their defaults: an empty item, false, or an empty
     * path.
     */
    public final CacheItem getCacheItem(String sourceUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(sourceUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String sourceUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(sourceUri);
        }
        return false;
    }

    public final boolean isInCache(String sourceUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(sourceUri);
        }
        return false;
    }

    public final String getFilePath(String sourceUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(sourceUri);
        }
        return "";
    }

    /**
     * Applies the downloader's broadcasts. A result goes into the current map when its catalogue
     * tag equals currentFileName or the map already holds its URI; a DOWNLOADED result for another
     * catalogue also goes to AudioCacheUpdater. Final results (DOWNLOADED, CANCELLED, ERROR) for
     * this service's own downloads lower activeDownloads, and the last one saves if changed and
     * leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String audioFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the download was tagged with another catalogue or none, for example after
            // switchFile changed currentFileName while it ran.
            boolean audioFileMatches = (audioFileName != null && audioFileName.equals(currentFileName));

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                String sourceUri = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0)
                {
                    // The contains check lets results still reach an item that a switch or a merge
                    // carried into the current map.
                    if (audioFileMatches || cacheMap.contains(sourceUri))
                    {
                        String localPath = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH);
                        cacheMap.setState(sourceUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URI pending here means its final broadcast will be counted
                        // against activeDownloads.
                        addPendingDownload(sourceUri);

                        Intent bcast = new Intent();
                        bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADING);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, sourceUri);
                        bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH, localPath);
                        broadcastManager.sendBroadcast(bcast);
                    }
                }
            }


            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                String sourceUri = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (audioFileMatches || cacheMap.contains(sourceUri))
                    {
                        String localPath = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH);

                        cacheMap.setDownloaded(sourceUri, true);
                        cacheMap.setState(sourceUri, CacheItem.CacheState.DOWNLOADED);

                        // The completion intent comes back in this broadcast and is sent only when
                        // autoplay was requested; a PendingIntent that was cancelled in the
                        // meantime is ignored.
                        if (intent.getBooleanExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY, false))
                        {
                            PendingIntent onCompletion = intent.getParcelableExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT);
                            if (onCompletion != null)
                            {
                                try {
                                    onCompletion.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }


                        /*
                            If the file was not from the current playlist, the updater is called
                            below so that it can update the cacheMap of that playlist.
                         */


                        boolean deferUpdates = false;
                        // This must be decided before the URI leaves pendingDownloads below,
                        // because isPending would return false after that.
                        if (audioFileMatches || isPending(sourceUri))
                        {
                            deferUpdates = true;
                        }

                        if (pendingDownloads != null)
                        {
                            // Get rid of this one even if it's from another file
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(sourceUri, localPath);

                        // Example: with activeDownloads at 1 this drops it to 0, saves the current
                        // map if isChanged, and stopForeground(true) removes the notification.
                        if (deferUpdates)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }

                    if (!audioFileMatches)
                    {
                        /*
                            Call the update task only if it's a different playlist cacheMap
                            that we're updating.
                         */

                        String localPath = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH);
                        // The updater needs all three: the other catalogue's name, the item's URI
                        // and the local path.
                        if (audioFileName != null && !audioFileName.isEmpty() && sourceUri != null && !sourceUri.isEmpty()
                                && localPath != null && !localPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent(AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // These are set after the extras are copied, so they take precedence
                            // over any keys of the same name from the downloader's broadcast.
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioFileName);
                            updaterIntent.putExtra(EXTRA_KEY, sourceUri);
                            updaterIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_PATH, localPath);

                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            }


            // Updates only the notification; item progress in the map is not changed here.
            if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                String sourceUri = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (audioFileMatches || cacheMap.contains(sourceUri))
                    {
                        long progress = intent.getLongExtra(AUDIO_CACHE_SERVICE_EXTRA_PROGRESS_BYTES, 0);
                        long max = intent.getLongExtra(AUDIO_CACHE_SERVICE_EXTRA_TOTAL_BYTES, 0);
                        String fileName = "";
                        String localPath = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_TO_PATH);
                        if (localPath != null && localPath.length() > 0)
                        {
                            // Takes the part after the last '/', or after the last '\\' when there
                            // is no '/'. Example: "/data/cache/a.mp3" gives "a.mp3", and "a.mp3"
                            // with no separator stays whole.
                            int separatorIndex = localPath.lastIndexOf('/');
                            if (separatorIndex < 0)
                                separatorIndex = localPath.lastIndexOf('\\');
                            if (separatorIndex < 0)
                                fileName = localPath;
                            else
                                fileName = localPath.substring(separatorIndex + 1);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)max, (int)progress, false)
                                .build();

                        // Reuses the foreground notification's id, so this updates the notice that
                        // download posted instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            }


            // The state always becomes CANCELLED, but the count drops only for this service's own
            // downloads, matched by catalogue tag or pending URI.
            if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                String sourceUri = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (audioFileMatches || cacheMap.contains(sourceUri))
                    {
                        cacheMap.setState(sourceUri, CacheItem.CacheState.CANCELLED);

                        if (audioFileMatches || isPending(sourceUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(sourceUri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }


            // A non-empty message from the downloader is forwarded with the URI; otherwise the
            // generic ERROR with an empty file is sent.
            if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String sourceUri = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (audioFileMatches || cacheMap.contains(sourceUri))
                    {
                        cacheMap.setState(sourceUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_ERROR);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_ERROR_MESSAGE, errorMessage);
                            bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILE, sourceUri);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        else
                        {
                            broadcastError();
                        }


                        // Same countdown as in the other final branches: the pending entry is
                        // removed, and the last download out saves and leaves the foreground.
                        if (audioFileMatches || isPending(sourceUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(sourceUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }


    /**
     * Acts only on reports for savingFileName, so reports from an older save whose name was
     * replaced are ignored. Each outcome clears savingFileName, allowing another save of that
     * name, and loads pendingFileName if one is waiting. Only SAVED stamps lastSaveTime, so after
     * a cancelled or failed save isChanged stays true and the next trigger tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AUDIO_CACHE_SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }


            if (AUDIO_CACHE_SAVER_BROADCAST_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }


            if (AUDIO_CACHE_SAVER_BROADCAST_SAVED.equals(action))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Stamped when the report arrives, so isChanged becomes true again only for
                    // changes after this moment.
                    lastSaveTime = System.currentTimeMillis();

                    Intent bcast = new Intent();
                    bcast.setAction(AUDIO_CACHE_SERVICE_BROADCAST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(bcast);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }

    }


    /**
     * Handles the updater's reports for downloads that belonged to another catalogue. CANCELLED
     * and ERROR only count down a pending URI and broadcast nothing; SAVED also sends the
     * completion intent when asked and always broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (AUDIO_CACHE_UPDATER_BROADCAST_SAVED.equals(action))
            {
                String cacheUri = intent.getStringExtra(EXTRA_KEY);
                if (cacheUri != null && cacheUri.length() > 0)
                {
                    String localPath = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_PATH);

                    // The autoplay flag and the PendingIntent are read from this report, and a
                    // cancelled PendingIntent is ignored, as in the downloader's DOWNLOADED
                    // branch.
                    if (intent.getBooleanExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent onCompletion = intent.getParcelableExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT);
                        if (onCompletion != null)
                        {
                            try {
                                onCompletion.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Still pending only when the downloader receiver skipped the URI because
                    // neither the catalogue tag nor the current map matched; those downloads are
                    // counted down here. isPending already proved pendingDownloads non-null, so
                    // remove needs no check.
                    if (isPending(cacheUri))
                    {
                        pendingDownloads.remove(cacheUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;

                        broadcastDownloaded(cacheUri, localPath);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }

                    }
                    else
                    {
                        // The URI was already counted down elsewhere, so only the broadcast is
                        // sent.
                        broadcastDownloaded(cacheUri, localPath);
                    }
                }
            }


            if (AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED.equals(action))
            {
                String cacheUri = intent.getStringExtra(EXTRA_KEY);
                if (cacheUri != null && cacheUri.length() > 0)
                {
                    if (isPending(cacheUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }


            if (AUDIO_CACHE_UPDATER_BROADCAST_ERROR.equals(action))
            {
                String cacheUri = intent.getStringExtra(EXTRA_KEY);
                if (cacheUri != null && cacheUri.length() > 0)
                {
                    if (isPending(cacheUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }

        }

    }


    /**
     * Two kinds of load report here, told apart by the MERGE_AND_DELETE flag: plain loads started
     * by loadFile when switching files, and merge loads started by load. Plain results are tied to
     * loadingFileName and currentFileName; merge results never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AUDIO_CACHE_LOADER_BROADCAST_LOADED.equals(action))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra(AUDIO_CACHE_SERVICE_EXTRA_MERGE_AND_DELETE, false))
                    {
                        boolean shouldBroadcast = false;

                        // A merge of the current file into itself is skipped.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            AudioCacheMap addTo = getCache(fileName);   // Is this cache already loaded?
                            // Only a map registered under fileName can be merged. Without one
                            // nothing happens here, the name is not marked, and no LOADED
                            // broadcast is sent.
                            if (addTo != null)
                            {
                                addTo.deleteCallback = cacheMapListener;
                                addTo.statusListener = statusListener;
                                if (addTo != cacheMap && cacheMap != null)
                                {
                                    // Transfer relevant data from current cache to this one
                                    addTo.mergeFrom(cacheMap);
                                }
                                // The merged map becomes current and is registered under
                                // currentFileName, so fileName's items now live under the current
                                // catalogue's name.
                                cacheMap = addTo;
                                putCache(currentFileName, cacheMap);

                                // The merged file image is no longer needed, delete it

                                File oldFile = new File(AudioCacheService.this.getFileStreamPath(fileName).getAbsolutePath());
                                String oldPath = oldFile.getAbsolutePath();
                                // The image is deleted on FileDeleteTask and its result is
                                // ignored; markNotFound below stops the name from being merged
                                // again either way.
                                if (oldFile.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                        @Override
                                        public void onResult(boolean ok) {
                                            // The result is not used
                                        }
                                    });
                                    deleteTask.execute(oldPath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                // Dropping fileName's entry leaves the merged map reachable only
                                // under currentFileName.
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                shouldBroadcast = true;
                            }
                        }

                        if (shouldBroadcast)
                        {
                            // Only broadcast if a loaded cache was merged
                            lastChangeTime = System.currentTimeMillis();

                            // LOADED carries the merged file's name, not currentFileName.
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A plain load is applied only if it is still for the current file. A load
                        // that finishes after a switch to another file is ignored, but no longer
                        // counts as loading.
                        if (fileName.equals(currentFileName))
                        {
                            // With saveExisting true, setCurrentFile adopts the registered map and
                            // merges the outgoing one only if they differ.
                            setCurrentFile(fileName, true);

                            // No need to load this file again later
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only after the load is applied, so loadFile can load this
                            // name again later.
                            loadingFileName = "";
                        }
                        else if (fileName.equals(loadingFileName))
                            loadingFileName = "";
                    }
                }
            }


            if (AUDIO_CACHE_LOADER_BROADCAST_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                // A cancel report for a name other than the tracked load is ignored.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if (AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                // A missing image during a merge load marks the name so that later load calls skip
                // it; during a plain load it is reported only if it is still the tracked load.
                if (intent.getBooleanExtra(AUDIO_CACHE_SERVICE_EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if (AUDIO_CACHE_LOADER_BROADCAST_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast; a plain load error
                // clears loadingFileName so the name can be tried again.
                if (!intent.getBooleanExtra(AUDIO_CACHE_SERVICE_EXTRA_MERGE_AND_DELETE, false))
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }


    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);

    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Order matters: broadcastManager must exist before any receiver is registered or
     * statusListener broadcasts. The channel must exist before download calls startForeground,
     * which on API 26 and later needs it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and later. Low importance, no lights, vibration or badge,
        // and a secret lockscreen setting keep download notices quiet.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_SERVICE_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the AudioCacheMap.EMPTY instance, with a fresh one before the
        // listener below is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheMapListener);
        cacheMap.statusListener = statusListener;

        // The null checks make each registration happen at most once per instance.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_CACHE_SAVER_BROADCAST_SAVED);
            filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save tracked; startSaver compares names with equals, and an empty
                // string never equals the non-empty names it accepts.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_CACHE_UPDATER_BROADCAST_SAVED);
            filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    /**
     * Receivers are unregistered first, so no broadcast can change state during teardown. The
     * map's callbacks are detached afterwards, because the map can stay reachable from the static
     * table after this instance is gone.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just cleared, so this final save is not skipped as a duplicate; its
        // SAVED report finds no registered receiver.
        saveCurrentCache();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Dispatches on the action; START does nothing beyond keeping the service started. The intent
     * must carry an action, since equals is called on it. The method always returns
     * START_NOT_STICKY, so the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (!action.equals(AUDIO_CACHE_SERVICE_START))
        {

            /*
                Without a file name, the current file is saved/loaded.
             */

            if (action.equals(AUDIO_CACHE_SERVICE_SAVE_CACHE))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                // Example: SAVE_CACHE with no FILENAME extra while currentFileName is "a" saves
                // "a"; with both empty, saveCache gets an empty name and startSaver ignores it.
                if (fileName == null || fileName.length() == 0)
                    if (currentFileName != null && currentFileName.length() > 0)
                        fileName = currentFileName;
                // With ONLY_IF_CHANGED set, the save runs only when a status change or an applied
                // load came after the last SAVED report.
                boolean onlyIfChanged = intent.getBooleanExtra(AUDIO_CACHE_SERVICE_EXTRA_ONLY_IF_CHANGED, false);

                if (onlyIfChanged)
                {
                    if (isChanged())
                        saveCache(fileName);
                }
                else
                {
                    saveCache(fileName);
                }
            }

            if (action.equals(AUDIO_CACHE_SERVICE_LOAD_CACHE))
            {
                String fileName = intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0)
                    if (currentFileName != null && currentFileName.length() > 0)
                        fileName = currentFileName;

                // An empty resolved name makes loadFile do nothing.
                loadFile(fileName);
            }

            if (action.equals(AUDIO_CACHE_SERVICE_SET_ITEM))
            {
                // Nothing to do for this action
            }


            if (action.equals(AUDIO_CACHE_SERVICE_DOWNLOAD))
            {
                // The OVERWRITE extra is passed as download's allowCached, so true forces a new
                // download even when a cached file exists.
                download(intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI),intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                        intent.getBooleanExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY,false), intent.getParcelableExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT));
            }

            if (action.equals(AUDIO_CACHE_SERVICE_DELETE))
            {
                // The boolean result is not returned to the sender; outcomes reach clients only as
                // DELETED or ERROR broadcasts.
                deleteCached(intent.getStringExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI));
            }

        }

        return START_NOT_STICKY;

    }


    /**
     * Also the name of the preferences file used by markNotFound and load.
     */
    public static final String AUDIO_CACHE_SERVICE = "AudioCacheService";
    /**
     * Actions accepted by onStartCommand; an action that matches none of them is ignored.
     */
    public static final String AUDIO_CACHE_SERVICE_START = "com.mivorio.dev663676.app715551.AudioCache.action.START";
    public static final String AUDIO_CACHE_SERVICE_CHANNEL_ID = "audio_cache";

    public static final String AUDIO_CACHE_SERVICE_SAVE_CACHE = "com.mivorio.dev663676.app715551.AudioCache.action.SAVE_CACHE";
    public static final String AUDIO_CACHE_SERVICE_LOAD_CACHE = "com.mivorio.dev663676.app715551.AudioCache.action.LOAD_CACHE";
    public static final String AUDIO_CACHE_SERVICE_SET_ITEM = "com.mivorio.dev663676.app715551.AudioCache.action.SET_ITEM";
    public static final String AUDIO_CACHE_SERVICE_DOWNLOAD = "com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD";
    public static final String AUDIO_CACHE_SERVICE_DELETE = "com.mivorio.dev663676.app715551.AudioCache.action.DELETE";

    /**
     * Prefix of the preference keys that mark catalogue names as not found.
     */
    public static final String NOTFOUND_KEY = "notfound_";

    /**
     * Extra keys shared with the helper services and with clients; each string must match on the
     * sending and receiving sides.
     */
    public static final String AUDIO_CACHE_SERVICE_EXTRA_FILENAME = "com.mivorio.dev663676.app715551.extra.FILENAME";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_FROM_URI = "com.mivorio.dev663676.app715551.extra.FROM_URI";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_TO_PATH = "com.mivorio.dev663676.app715551.extra.TO_PATH";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_PROGRESS_BYTES = "com.mivorio.dev663676.app715551.extra.PROGRESS_BYTES";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_TOTAL_BYTES = "com.mivorio.dev663676.app715551.extra.TOTAL_BYTES";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_TIMESTAMP = "com.mivorio.dev663676.app715551.extra.TIMESTAMP";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_PATH = "com.mivorio.dev663676.app715551.extra.PATH";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY = "com.mivorio.dev663676.app715551.extra.AUTOPLAY";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev663676.app715551.extra.AUTOPLAY_INTENT";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_ERROR_MESSAGE = "com.mivorio.dev663676.app715551.extra.ERROR_MESSAGE";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev663676.app715551.extra.ONLY_IF_CHANGED";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_MERGE_AND_DELETE = "com.mivorio.dev663676.app715551.extra.MERGE_AND_DELETE";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_FILE = "com.mivorio.dev663676.app715551.extra.FILE";
    public static final String AUDIO_CACHE_SERVICE_EXTRA_STATUS = "com.mivorio.dev663676.app715551.extra.STATUS";


    /**
     * Actions this service sends through the local broadcast manager for its clients.
     */
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_STATUS_CHANGE = "com.mivorio.dev663676.app715551.AudioCache.broadcast.STATUS_CHANGE";
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_LOADED = "com.mivorio.dev663676.app715551.AudioCache.broadcast.LOADED";
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_SAVED = "com.mivorio.dev663676.app715551.AudioCache.broadcast.SAVED";
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADING = "com.mivorio.dev663676.app715551.AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_DOWNLOADED = "com.mivorio.dev663676.app715551.AudioCache.broadcast.DOWNLOADED";
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_CANCELLED = "com.mivorio.dev663676.app715551.AudioCache.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_ERROR = "com.mivorio.dev663676.app715551.AudioCache.broadcast.ERROR";
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev663676.app715551.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_DELETED = "com.mivorio.dev663676.app715551.AudioCache.broadcast.DELETED";


    /**
     * Keys used only to talk to the helper services, so FileDownloader and AudioCacheUpdater must
     * use equal string values.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev663676.app715551.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev663676.app715551.extra.KEY";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev663676.app715551.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev663676.app715551.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev663676.app715551.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Actions of requests this service sends to FileDownloader and AudioCacheUpdater.
     */
    private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev663676.app715551.FileDownloader.action.CANCEL";
    private static final String AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev663676.app715551.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Broadcasts from FileDownloader that FileDownloaderReceiver subscribes to in onCreate.
     */
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev663676.app715551.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev663676.app715551.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev663676.app715551.FileDownloader.broadcast.PROGRESS";
    private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev663676.app715551.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev663676.app715551.FileDownloader.broadcast.ERROR";

    /**
     * Broadcasts from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String AUDIO_CACHE_SAVER_BROADCAST_SAVED = "com.mivorio.dev663676.app715551.AudioCacheSaver.broadcast.SAVED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_CANCELLED = "com.mivorio.dev663676.app715551.AudioCacheSaver.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_ERROR = "com.mivorio.dev663676.app715551.AudioCacheSaver.broadcast.ERROR";

    /**
     * Broadcasts from AudioCacheLoader, handled by AudioCacheLoaderReceiver for both plain and
     * merge loads.
     */
    private static final String AUDIO_CACHE_LOADER_BROADCAST_LOADED = "com.mivorio.dev663676.app715551.AudioCacheLoader.broadcast.LOADED";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev663676.app715551.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_CANCELLED = "com.mivorio.dev663676.app715551.AudioCacheLoader.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_ERROR = "com.mivorio.dev663676.app715551.AudioCacheLoader.broadcast.ERROR";

    /**
     * Broadcasts from AudioCacheUpdater, handled by AudioCacheUpdaterReceiver.
     */
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_SAVED = "com.mivorio.dev663676.app715551.AudioCacheUpdater.broadcast.SAVED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED = "com.mivorio.dev663676.app715551.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_ERROR = "com.mivorio.dev663676.app715551.AudioCacheUpdater.broadcast.ERROR";

}
