/*
 * Runs playlist jobs for the app one at a time on the IntentService worker thread: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving a playlist
 * to a file. Each job reports its result as a local broadcast. Each job also records its progress
 * as a status name in private SharedPreferences, which other components read through readStatus
 * and the isXxx helpers without a service instance. A successful load or expansion replaces the
 * static currentPlaylist, which later expand and save requests start from. A cancel request skips
 * the queue: onStartCommand handles it on the main thread by flagging and interrupting the active
 * loader or expander, then stopping the service.
 */
package com.mivorio.dev663676.app715551;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233449_PlaylistManager extends IntentService {

    /**
     * Used for both request actions and broadcast actions; getActionPrefix returns the same text
     * as a literal so receivers can build the broadcast names.
     */
    private static final String ACTIONPREFIX = "com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.";

    /**
     * Extras use their own prefix, distinct from ACTIONPREFIX, so these keys are not built from
     * it.
     */
    private static final String EXTRAPREFIX = "com.mivorio.dev663676.app715551.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRAPREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRAPREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last value written to preferences by setStatus; broadcastError sends whatever
     * this holds at call time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request and checked by the worker after loading and
     * before expanding; nothing here clears it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate, which runs before any onHandleIntent call, so every broadcast method
     * can use it; broadcasts stay inside the app.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio233449_PlaylistManager() {
        super("Audio233449_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist file of any age
     * loads; without this extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio233449_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure path. Status becomes STALE, NOT_FOUND or ERROR_LOADING for
     * those cases. If the loader ends cancelled or failed, status is left as the caller set it.
     * The loader is stored in the field first so a cancel arriving during load can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before loading, so the age is measured from the time of the request
                // rather than from when reading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return null;
                }
                long age = now - playlistLoader.timestamp;
                // Example: with maxAge 86,400,000 (one day) and a timestamp 25 hours old, age is
                // 90,000,000, which is greater than maxAge, so the result is STALE. A timestamp in
                // the future gives a negative age and is also stale. A maxAge of 0 or less skips
                // this check.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the loaded playlist before the caller broadcasts it.
                AudioService.playlistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only after one of the exceptions above, so playlist is still null here.
        return playlist;            
    }

    /**
     * Reads the same preferences file and key that setStatus writes. A missing key gives UNKNOWN.
     * Enum.valueOf throws if the stored text is not a PlaylistStatus name, but setStatus always
     * stores name() values.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE requests act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast carrying the filename. Success ends in SAVED plus a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedPlaylist = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it; onDestroy leaves the loader
            // alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                savedPlaylist = true;
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value. The field and the stored value are updated together.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", playlistStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Callers set the failure status before calling, because the status sent is the field's
     * current value; null filename or playlistId extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTIONPREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any context. A
     * status left by a stopped service instance still counts.
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED only when it is pending or running and status is not
        // SAVING, so a loader that is writing a file is not marked.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                // Interrupt loading
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Interrupt expanding
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time on the worker thread. A cancel request has already been
     * acted on in onStartCommand, so its branch here does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String playlistId = null;
        String filename;
        int filesResId, titlesResId, descriptionsResId,
            trackTypesResId;
        boolean savePlaylist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours, written as 1000*60*60*24 = 86,400,000 ms, applies only
                // when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns because a cancel can arrive from the main
                    // thread while loading. A cancelled loader yields CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                        ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        }
                        else {
                            Intent i = new Intent();
                            i.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader ended cancelled or
                            // failed.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local variable so that a concurrent setCurrentPlaylist cannot
                // change the source partway through expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;                    
                    // Each of the four resource IDs defaults to 0. Resources.getStringArray throws
                    // for an ID that does not exist, so a request must supply all four.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check when the flag is true; savePlaylist then
                    // reports ERROR_SAVING for it.
                    savePlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final android.content.res.Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before any work starts, so a
                            // cancel can reach it while expand is running.
                            playlistExpander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] originalTitles = resources.getStringArray(titlesResId);
                                String[] originalDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expanded playlist inherits the source's URI, title, cache
                                // key and author through these fields.
                                expander.sourceUri = sourcePlaylist.sourceUri;
                                expander.title = sourcePlaylist.title;
                                expander.cacheKey = sourcePlaylist.cacheKey;
                                expander.author = sourcePlaylist.author;
                                playlist = expander.expand(files, originalTitles, originalDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion gives CANCELLED_EXPANDING with the source
                    // playlist's id, whether or not a playlist was built.
                    if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                        if (playlist != null) {                            
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist; the expanded one replaces
                            // currentPlaylist below.
                            AudioService.playlistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                            // The save runs after the EXPANDED broadcast, so status moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this point, which may be null and then
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still running. The cancel intent is still passed to super and queued,
     * where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Interrupt loading
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Interrupt expanding
                    playlistExpander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the interruption for
                // any pending or running loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
