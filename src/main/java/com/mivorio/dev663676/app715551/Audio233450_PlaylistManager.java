/*
 * Loads, expands and saves playlists on a single worker thread, one queued intent at a time.
 * Progress is recorded as a status name in private SharedPreferences, and results are reported
 * through local broadcasts. The static currentPlaylist links the actions: LOAD fills it, EXPAND
 * reads it and replaces it with the expanded copy, and SAVE writes it to a file. EXPAND and SAVE
 * therefore need a prior successful LOAD or a setCurrentPlaylist call; otherwise they end in
 * ERROR_EXPANDING or ERROR_SAVING. CANCEL is handled on the main thread in onStartCommand, which
 * sets volatile flags that the worker checks after each long step.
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

public class Audio233450_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is read by the static getter from other
     * components as well as by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Doubles as the prefix of every broadcast and action string below, which is what
     * getActionPrefix returns with a trailing dot.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev663676.app715551.Audio233450.PlaylistManager";
    private static final String EXTRA_STATUS = "com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.PLAYLIST_ID";
    
    // Load extras
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Expand extras
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Broadcast actions
    private static final String BROADCAST_ERROR = SHARED_PREFS_NAME + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = SHARED_PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = SHARED_PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = SHARED_PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = SHARED_PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";    
    
    private static final String ACTION_LOAD = SHARED_PREFS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = SHARED_PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = SHARED_PREFS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = SHARED_PREFS_NAME + ".action.CANCEL";

    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read this field, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastMgr;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives it stays set until this service instance is
     * destroyed and a new one starts with false.
     */
    private volatile boolean cancelled;
     
    public Audio233450_PlaylistManager()
    {
        super("Audio233450_PlaylistManager");
    }

    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is positive; an intent without this extra would instead get the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
    	Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio233450_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
    }

    public static String getActionPrefix()
    {
        return SHARED_PREFS_NAME + ".";
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    
        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as both saving and loading, so during an expansion isSaving, isLoading and
     * isExpanding all report true.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context); 
        return  (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context); 
        return  (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context); 
        return  (status == PlaylistStatus.EXPANDING);
    }
    

    
    
    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * and an error broadcast, as does an IOException from the loader.
     */
    private void savePlaylist(Playlist playlist, String savedFilename)
    {
        if (playlist != null && savedFilename != null && !"".equals(savedFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
        
            if (loader == null)
            {
                return;
            }
            try
            {
                // The loader is stored in the field, so a cancel or onDestroy can reach it;
                // onDestroy leaves it alone while status is SAVING.
                loader.save(this, savedFilename);
                setStatus(PlaylistStatus.SAVED);
                
                // Send broadcast of success
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, savedFilename);
                localBroadcastMgr.sendBroadcast(savedIntent); 
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // was an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savedFilename, null);
        return;
    }
    
    /**
     * Returns null on every failure path: STALE, NOT_FOUND and ERROR_LOADING set their own status,
     * but a loader that reports cancelled or failed without throwing leaves the caller's LOADING
     * status in place.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
    {
        long playlistAge;
        Playlist playlist = null;
            
    	loader = new Playlist.PlaylistLoader();
            
        if (loader != null)
        {
        	try
        	{
                // The time is taken before the load, so the time spent reading the file is not
                // counted in the playlist age.
                long currentTimeMillisecs = System.currentTimeMillis();
        		loader.load(this, playlistFilename);
        		
        		if (!loader.isCancelled() && !loader.isFailed())
        		{
		            // check age
		            playlistAge = currentTimeMillisecs - loader.timestamp;
		            // Example: with maxAge 86400000 and a timestamp 90000000 ms in the past, the
		            // age of 90000000 exceeds the limit and the result is STALE; a timestamp in
		            // the future gives a negative age and is also treated as stale.
		            if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs)))
		            {
		                setStatus(PlaylistStatus.STALE);
		                return null;
		            }

		            playlist = loader.toPlaylist(this);    
		            setStatus(PlaylistStatus.FRESH);
		            
		            // AudioService is notified here, before onHandleIntent checks for cancellation
		            // and sends the loaded broadcast.
		            AudioService.playlistLoaded(playlist);
        		}

                
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * commit() writes synchronously, so readStatus called from another component right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    // Sends a broadcast error message with the previously-set status
    private void broadcastError(String filename, String playlistId)
    {
        // Send broadcast of error
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and id extras are added only when non-null, so receivers must allow for
        // either to be absent.
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastMgr.sendBroadcast(errorIntent);
        return;
    }
    
    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from the worker thread relies on this being set before the first
        // intent is handled.
        localBroadcastMgr = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as soon as the intent arrives, not when the worker reaches
    	// it in the queue, so a load or expansion already in progress can be interrupted.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
            if (loader != null)
            {
                loader.state = com.mivorio.dev663676.app715551.Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
    	}
    	
    	// The CANCEL intent is still queued through super, so it also reaches onHandleIntent,
    	// where its branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
	}
    
	
	@Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled here, so a save in progress can finish while
        // the service shuts down.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = com.mivorio.dev663676.app715551.Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time,
     * but the processing happens on a worker thread that runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day in milliseconds; createLoadIntent
                // always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                
                // Checked after loadPlaylist returns, so a cancel reports CANCELLED_LOADING even
                // if a playlist was built; the expander test can also match one left over from an
                // earlier EXPAND in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // A null result is reported with the status loadPlaylist left behind: STALE,
                // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without throwing.
                if (playlist != null)
                {
                    // Send broadcast of successful load
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save copy of loaded playlist
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastMgr.sendBroadcast(loadedIntent);                       
                    }
                }
                else
                {
                    // Playlist not loaded
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    localBroadcastMgr.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through the expansion.
                Playlist playlist = currentPlaylist;
                
                if (playlist != null)
                {
                    String playlistId = playlist.id; // copy of value
                    // A missing extra yields 0, which is not a valid resource id, so the matching
                    // getStringArray call throws Resources.NotFoundException.
                    int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null filename passes this test, so saveAfter can be true; savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(savedFilename))
                    {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // Catches a cancel that arrived before the expansion started, so no resource
                    // arrays are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (expander != null)
                            {
                                String [] localFiles = res.getStringArray(filesArray);
                                String [] localTitles = res.getStringArray(titlesArray);
                                String [] localDescriptions = res.getStringArray(descriptionsArray);
                                String [] localTrackTypes = res.getStringArray(typesArray);
                                
                                // Copies the playback state onto the expander so the built
                                // playlist keeps the current track, position and modes.
                                expander.repeatMode = playlist.repeatMode;
                                expander.currentTrack = playlist.currentTrack;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.trackPosition = playlist.trackPosition;
                                
                                expandedPlaylist = expander.expand(localFiles, localTitles, localDescriptions, localTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during the expansion overrides any result, and the playlist id
                    // copied earlier is reported.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);                    
                        AudioService.playlistExpanded(playlist);
                        
                        // Send broadcast of success
                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save copy of expanded playlist
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastMgr.sendBroadcast(expandedIntent);                       
                        }
                        
                        // The save runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter)
                        {
                            savePlaylist(expandedPlaylist, savedFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;                    
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; setting it here first makes it visible in
                // the preferences before the playlist and filename are read.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, savedFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing else needed
            }
        }
    }

}
