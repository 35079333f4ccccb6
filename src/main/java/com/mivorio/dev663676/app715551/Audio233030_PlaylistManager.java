/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, saves it, or cancels whatever is running. Each
 * step sets a status that is kept in a volatile field and also written to private
 * SharedPreferences, so the static helpers such as getStatus can read progress from any context.
 * Results go out as local broadcasts. The Playlist object itself is passed through the static
 * currentPlaylist, not through the intent. Cancel intents are acted on in onStartCommand on the
 * main thread, because onHandleIntent handles queued intents one at a time and would only reach
 * the cancel after the running job.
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

public class Audio233030_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The action prefix without its trailing dot, so the preferences file is named
     * "com.mivorio.dev663676.app715551.Audio233030.PlaylistManager".
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String PREF_STATUS = "STATUS";

	
	public static String getActionPrefix() {
		return "com.mivorio.dev663676.app715551.Audio233030.PlaylistManager.";
	}

	/**
	 * Builds an explicit load intent for this service. The max age of 0 makes loadPlaylist accept
	 * a stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String strTrackFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio233030_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, strTrackFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * The loader and expander fields are volatile because onStartCommand and onDestroy run on the
     * main thread and flag them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value stored under PREF_STATUS. It changes only through setStatus, which keeps
     * the two in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand. The load and expand branches of
     * onHandleIntent read it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance. Receivers of the loaded and expanded
     * broadcasts fetch it through getCurrentPlaylist.
     */
    static private Playlist currentPlaylist; // intra-application store of playlist object

    public Audio233030_PlaylistManager() {
		super("Audio233030_PlaylistManager");
	}

    /**
     * Returns null if the load is cancelled, fails, is too old or throws. For example, a timestamp
     * two days old against a one-day limit gives an age of 172,800,000, which is over 86,400,000,
     * so the status becomes STALE. A timestamp in the future gives a negative age, which is also
     * treated as stale unless the max age is 0 or less. After a cancelled or failed load without
     * an exception, the status stays as the caller left it (LOADING).
     */
    private Playlist loadPlaylist(String strTrackFileName, long nMaxAgeMillisecs) {
    	Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the time spent reading the file does not
                // count toward the playlist's age.
                long nCurrentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, strTrackFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long nPlaylistAgeMillisecs = nCurrentTimeMillisecs - loader.timestamp;
                	if (nMaxAgeMillisecs <= 0L || (nPlaylistAgeMillisecs >= 0L && nPlaylistAgeMillisecs <= nMaxAgeMillisecs)) {
		                playlist = loader.toPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
                		// AudioService is told about the playlist here, before onHandleIntent
                		// checks for cancellation and sends the loaded broadcast.
                		AudioService.playlistLoaded(playlist);
                	}
                	else {
                        setStatus(PlaylistStatus.STALE);
                	}
                }
            } 
            catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) { 
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return playlist;
    }

    /**
     * Reads the persisted status and falls back to UNKNOWN when the key is missing. valueOf needs
     * the stored text to be an enum name, which holds as long as only setStatus writes the key.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
         PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
         SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
         if (prefs != null && prefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		}
		return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the preference again, so they reflect the latest committed
     * status, not the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);          
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;          
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;          
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the playlist being written (see savePlaylist), so
		// it is not cancelled. In other states, a pending or running load is marked CANCELLED by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING) { // don't cancel loader if saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast.
     * Otherwise a new loader is wrapped around the playlist to write it. This replaces the loader
     * field, which is why onDestroy looks at SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);        
            loader = new Playlist.PlaylistLoader(playlist);  // save with loader
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(intent);                    
                }
                catch (IOException e) {
                    // saving of file has failed
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String strTrackFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default. A value of 0 or less accepts any age.
                long nMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (strTrackFileName == null || "".equals(strTrackFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strTrackFileName, null);
                }
                else {
                	Playlist playlist = loadPlaylist(strTrackFileName, nMaxAgeMillisecs);
                	// Cancellation is checked only after loadPlaylist returns. A cancel flag from
                	// the service, the loader or a leftover expander all give CANCELLED_LOADING
                	// and an error broadcast, even if a playlist was read and AudioService was
                	// already told about it.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(strTrackFileName, null);
            		}
                	else if (playlist != null) {
                        if (playlist != null) { 
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new object.
                            setCurrentPlaylist(playlist);
                            bintent.putExtra(EXTRA_FILENAME, strTrackFileName);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bintent); // playlist itself is provided through getCurrentPlaylist()
                        }
                	}
                	else {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND, or LOADING after a failed load that threw no
                        // exception.
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, strTrackFileName);
                        broadcastManager.sendBroadcast(bintent);
                	}
                }
	        } 
	        else if (ACTION_EXPAND.equals(action)) {
	            // Expanding needs a current playlist from an earlier load. Without one, the outer
	            // else reports ERROR_EXPANDING with no id.
	            setStatus(PlaylistStatus.EXPANDING);
	            String playlistId = "";
	        	Playlist playlist = null;
	        	Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                	playlistId = currentPlaylist.id;
                	// Resource ids default to 0 when the extra is missing, and getStringArray is
                	// then called with that id.
                	int nFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int nTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int nDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int nTrackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String strTrackFileName = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving after expanding happens only when the flag is set and the name is not
                	// empty. A null name passes this test, and savePlaylist then reports
                	// ERROR_SAVING.
                	boolean bSaveAfterExpanding = !("".equals(strTrackFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, currentPlaylist.id);
        				return;
        			}
                	else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and folder of the current playlist. The
                            // metadata fields below are copied so the built playlist keeps them.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
	                            String[] strFiles = resources.getStringArray(nFilesResourceId); // TODO: catch NotFoundException
	                            String[] strTitles = resources.getStringArray(nTitlesResourceId); // TODO: catch NotFoundException
	                            String[] strDescriptions = resources.getStringArray(nDescriptionsResourceId); // TODO: catch NotFoundException
	                            String[] strTrackTypes = resources.getStringArray(nTrackTypesResourceId); // TODO: catch NotFoundException
	                            expander.description = currentPlaylist.description;
	                            expander.link = currentPlaylist.link;
	                            expander.author = currentPlaylist.author;
	                            expander.artwork = currentPlaylist.artwork;
	                			playlist = expander.expand(strFiles, strTitles, strDescriptions, strTrackTypes).build();
                            }
                        }
                	}
                	// A cancel that arrives while expand runs reaches the expander through
                	// onStartCommand or onDestroy, and it is reported with the playlist id.
                	if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
                	}
                	else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // notify AudioService about expanded playlist
                		AudioService.playlistExpanded(currentPlaylist);
                		if (playlist != null) {
	                        Intent bintent = new Intent();
	                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist(playlist);
	                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(bintent); // playlist itself is provided through getCurrentPlaylist()
						}
                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first. The status then moves through SAVING to SAVED or ERROR_SAVING.
                        if (bSaveAfterExpanding) {
                        	savePlaylist(playlist, strTrackFileName);
                        }
                	}
                	else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                	
                }
            } 
            else if (ACTION_SAVE.equals(action)) {
                // This saves whatever playlist is currently stored statically. savePlaylist sets
                // SAVING again itself, or ERROR_SAVING if the playlist or name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } 
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
	}
	
    /**
     * commit writes synchronously on this worker thread, so a getStatus call from another
     * component right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();	
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();	
            }
        }
    }

    /**
     * Every error broadcast carries the current status name. The file name and playlist id are
     * added only when they are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
        	intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued, so a running load or expand is
	    // flagged at once. stopSelf then ends the service, and onDestroy cancels again. The cancel
	    // intent is still passed to super and queued, but its branch in onHandleIntent does
	    // nothing.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	        stopSelf();	    	
	    }
		return super.onStartCommand(intent, flags, startId);
	}

}
