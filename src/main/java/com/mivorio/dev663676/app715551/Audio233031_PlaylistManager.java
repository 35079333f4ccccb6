/*
 * Runs playlist loading, expanding and saving as queued background jobs, with the intent's action
 * choosing the job. onHandleIntent handles one intent at a time on the worker thread. It records
 * each step as a PlaylistStatus, both in the status field and in private SharedPreferences, and
 * reports each outcome through local broadcasts that carry the filename, playlist id or status.
 * The static currentPlaylist links the jobs: a successful load or expand stores it, and expand and
 * save read it, so those two need a playlist stored first. CANCEL is caught in onStartCommand,
 * outside the queue, so it can flag a loader or expander that is already working.
 */
package com.mivorio.dev663676.app715551;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233031_PlaylistManager extends IntentService {

    /**
     * Written by jobs on the worker thread and read by onDestroy on the main thread; volatile so
     * each side sees the other's latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recent loader, shared by load and save jobs; onStartCommand and onDestroy reach it from
     * the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so every later load or expand job in this service
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance in the process and is reachable through the
     * static getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audio233031_PlaylistManager() {
        super("Audio233031_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.LOAD", null,
            context, Audio233031_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is young
     * enough. Otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, or it
     * leaves the caller's LOADING status in place when the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the moment loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check how old the loaded playlist is
                    final long age = now - loader.timestamp;
                    // A limit of 0 or less skips the check. With the one-day limit of 86400000 and
                    // a timestamp 90000000 ms old, the age exceeds the limit and the status
                    // becomes STALE. A timestamp in the future gives a negative age and is also
                    // rejected.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.playlistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the file and key that setStatus writes. Returns UNKNOWN until the first status is
     * stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.mivorio.dev663676.app715551.Audio233031.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            if (prefs.contains("STATUS")) {
                final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it answers from any context without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(final Playlist playlistIn, final String filenameIn) {
        // A missing playlist or a null or empty filename fails at once, and the error broadcast
        // carries whatever filename was given.
        if ((playlistIn == null) || (filenameIn == null) || ("".equals(filenameIn))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameIn, null);
            return;
        }

        // Save the playlist
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistIn);
        if (loader != null) {
            try {
                loader.save(this, filenameIn);

                // Tell anybody who's listening that we finished saving
                setStatus(PlaylistStatus.SAVED);
                // SAVED is committed before this broadcast, so receivers that call getStatus
                // already see it.
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", filenameIn);
                broadcaster.sendBroadcast(intent);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameIn, null);
            }
        }
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * commit() writes synchronously, so the static readers see the new value as soon as this
     * returns.
     */
    private void setStatus(final PlaylistStatus statusIn) {
        status = statusIn;
        final SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev663676.app715551.Audio233031.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusIn.name());
                editor.commit();
            }
        }
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sends the status field as it stands, so each caller sets the failure status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filenameIn, final String playlistIdIn) {
        final Intent intentError = new Intent();
        intentError.setAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS", status.name());
        if (filenameIn != null) {
            intentError.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", filenameIn);
        }
        if (playlistIdIn != null) {
            intentError.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.PLAYLIST_ID", playlistIdIn);
        }
        broadcaster.sendBroadcast(intentError);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any job runs, since every outcome is broadcast through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading and/or expanding that is still going on
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an empty or missing
                // filename moves straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filenameIn = intent.getStringExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day, used only when the intent carries no max-age extra.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                if ((filenameIn != null) && (!"".equals(filenameIn))) {
                    final Playlist playlist = loadPlaylist(filenameIn, maxAgeMillis);

                    // Cancelled while loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameIn, null);
                        return;
                    }

                    if (playlist != null) {
                        final Intent intentLoaded = new Intent();
                        intentLoaded.setAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Remember the playlist
                        setCurrentPlaylist(playlist);

                        intentLoaded.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", filenameIn);
                        intentLoaded.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(intentLoaded);
                    } else {
                        final Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing came back: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader reported failure.
                        intentNotLoaded.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS", status.name());
                        intentNotLoaded.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", filenameIn);
                        broadcaster.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameIn, null);
                }
            } else if ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.EXPAND".equals(action)) {

                // Expand the current playlist into a new Playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Read once, so the whole job works on one playlist even if currentPlaylist
                // changes meanwhile.
                final Playlist playlistCurrent = currentPlaylist;
                if (playlistCurrent == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistIdIn  = playlistCurrent.id;
                // Each id defaults to 0 when the extra is absent, and getStringArray(0) throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filenameExpandOut = intent.getStringExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, and savePlaylist then fails with
                // ERROR_SAVING. Saving also needs SAVE_AFTER_EXPANDING to be true.
                final boolean savePlaylistOut = (!"".equals(filenameExpandOut))
                    && intent.getBooleanExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistCurrent.id);
                    return;
                } else if (playlistCurrent != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistCurrent.id, playlistCurrent.folder);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlistCurrent.author;
                            expander.artwork = playlistCurrent.artwork;
                            expander.description = playlistCurrent.description;
                            expander.link = playlistCurrent.link;

                            playlist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }

                // Checked after expand returns, because a CANCEL can flag the expander while it
                // works; a flagged expansion is dropped even if build returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdIn);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(playlistCurrent);

                    // Tell everyone who's listening what just happened
                    if (playlist != null) {
                        final Intent intentExpanded = new Intent();
                        intentExpanded.setAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Remember the new playlist
                        setCurrentPlaylist(playlist);

                        intentExpanded.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(intentExpanded);
                    }

                    // Runs after the EXPANDED broadcast, so listeners learn of the new playlist
                    // before the status moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (savePlaylistOut) {
                        savePlaylist(playlist, filenameExpandOut);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdIn);
                }
            } else if ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whichever playlist is current; with none stored, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filenameIn = intent.getStringExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filenameIn);
            } else if ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String intentAction = intent.getAction();
            if ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.CANCEL".equals(intentAction)) {
                // This code runs when the intent arrives, before it is queued, so it reaches a job
                // already in progress.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats the cancel checks on the
                // loader and expander.
                stopSelf();
            }
        }
        return (super.onStartCommand(intent, flags, startId));
    }
}
