/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast. Callers start it with an action built from
 * PREF_FILE plus an ACTION_ suffix, with extras keyed by EXTRA_PREFIX plus an EXTRA_ suffix;
 * createLoadIntent builds the load request this way. Each step records a PlaylistStatus both in
 * the status field and in SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress without a service instance. A loaded or expanded playlist becomes the
 * static currentPlaylist, which later expand and save requests use as their input. Cancel requests
 * arrive through onStartCommand on the main thread and flag the running loader or expander.
 */
package com.mivorio.dev663676.app715551;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev663676.app715551.Playlist.PlaylistExpander;
import com.mivorio.dev663676.app715551.Playlist.PlaylistLoader;
import com.mivorio.dev663676.app715551.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233024_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL_PREFIX = ".action.CANCEL";
	private static final String ACTION_EXPAND_PREFIX = ".action.EXPAND";
	private static final String ACTION_LOAD_PREFIX = ".action.LOAD";
	private static final String ACTION_SAVE_PREFIX = ".action.SAVE";
	public static final String BROADCAST_ERROR_PREFIX = ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED_PREFIX = ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED_PREFIX = ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_PREFIX = ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED_PREFIX = ".broadcast.PLAYLIST_SAVED";
	/**
	 * Added to every broadcast this service sends, so receivers filter on it.
	 */
	public static final String CATEGORY = "android.intent.category.DEFAULT";
	private static final String CLASS_NAME = "Audio233024_PlaylistManager";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = ".extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = ".extra.PLAYLIST_ID";
	/**
	 * Prepended to each EXTRA_ suffix to form extra keys, e.g. EXTRA_PREFIX + EXTRA_FILENAME for
	 * the file name.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev663676.app715551.PlaylistManager";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = ".extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = ".extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Name of the SharedPreferences file holding the status, and also the prefix of every action
	 * and broadcast string used here.
	 */
	private static final String PREF_FILE = "com.mivorio.dev663676.app715551.Audio233024.PlaylistManager";
	private static final String PREF_FILE_KEY_STATUS = "STATUS";
	public static final String PREF_PREFIX = "com.mivorio.dev663676.app715551.Audio233024.PlaylistManager.";
	/**
	 * Shared across requests: set after a successful load or expand, read as the source for expand
	 * and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status;

	public Audio233024_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super(CLASS_NAME);
		this.status = PlaylistStatus.UNKNOWN;
		}

	static {
		currentPlaylist = null;
		}

	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(PREF_FILE + ACTION_LOAD_PREFIX, null, context, Audio233024_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, playlistFile);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a saved copy of any age
		// is accepted.
		intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		}

	/**
	 * Reads fileName through a new PlaylistLoader and returns the playlist only if it loaded and
	 * is fresh enough. Otherwise it returns null with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				long systemTime = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled()) {
					if (!this.loader.isFailed()) {
						// delta is the age of the stored copy: with maxAgeMillisecs 86,400,000 and
						// a timestamp 3,600,000 ms ago, delta is 3,600,000 and passes; a timestamp
						// in the future gives a negative delta and counts as stale.
						long delta = systemTime - this.loader.timestamp;
						if (maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
							playlist = this.loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent sends the loaded
							// broadcast.
							AudioService.playlistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
							}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return playlist;
		}

	/**
	 * Returns UNKNOWN when the status key was never written; otherwise maps the stored name back
	 * with valueOf, which throws IllegalArgumentException if the text is not a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return (settings == null || !settings.contains(PREF_FILE_KEY_STATUS)) ? status : PlaylistStatus.valueOf(settings.getString(PREF_FILE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

	public static String getActionPrefix() {
		return PREF_PREFIX;
		}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		}

	/**
	 * Writes the playlist to fileName through a PlaylistLoader and broadcasts PLAYLIST_SAVED with
	 * the file name on success. A null playlist, a null or empty name, or an IOException ends in
	 * status ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
			}
		setStatus(PlaylistStatus.SAVING);
		// The save loader replaces this.loader; onDestroy skips cancelling it while status is
		// SAVING.
		this.loader = new PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PREF_FILE + BROADCAST_PLAYLIST_SAVED_PREFIX);
				broadcastIntent.addCategory(CATEGORY);
				broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				}
			}
		}

	/**
	 * Updates the in-memory status and persists its name with commit, which writes synchronously,
	 * so a static isLoading or isSaving call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_FILE_KEY_STATUS, status.name());
				editor.commit();
				}
			}
		}

	/**
	 * Sends the ERROR broadcast carrying the current status name, so receivers tell failure kinds
	 * apart by that extra; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PREF_FILE + BROADCAST_ERROR_PREFIX);
		broadcastIntent.addCategory(CATEGORY);
		broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
			}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
			}
		this.broadcastManager.sendBroadcast(broadcastIntent);
		}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
		}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
		}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		// EXPANDING is reported as saving too, as well as loading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every handler below sends its results through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy() {
		// Marks the loader cancelled only while it is pending or running and no save is in
		// progress, so a save is left alone; the expander is cancelled under the same
		// pending-or-running rule.
		if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
			this.loader.state = LoadState.CANCELLED;
			}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
			}
		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, choosing a branch by comparing the
		// action with PREF_FILE plus each ACTION_ suffix; an action matching none does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ((PREF_FILE + ACTION_LOAD_PREFIX).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86,400,000 ms (24 hours);
				// createLoadIntent passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
					}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// A cancel from onStartCommand may arrive while loadPlaylist runs, so cancellation
				// is checked after it returns and overrides any result with CANCELLED_LOADING.
				if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
					}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PREF_FILE + BROADCAST_PLAYLIST_LOADED_PREFIX);
						broadcastIntent.addCategory(CATEGORY);
						// The loaded playlist becomes the input for later expand and save
						// requests.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
					// A null playlist that was not cancelled is reported as NOT_LOADED with
					// whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the loader failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PREF_FILE + BROADCAST_PLAYLIST_NOT_LOADED_PREFIX);
					broadcastIntent.addCategory(CATEGORY);
					broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, fileName);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					}
			} else if ((PREF_FILE + ACTION_EXPAND_PREFIX).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist; with none loaded it ends at the
				// ERROR_EXPANDING broadcast with no ids.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist playlist;
					String sourcePlaylistId = sourcePlaylist.id;
					// Callers must supply all four array resource ids, since getStringArray is
					// called with each one and 0 names no resource.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
					// Saving after expansion needs the flag and a non-empty filename; a null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source id and folder, and the fields copied
							// below carry description, artwork, author and category into the built
							// playlist.
							this.expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								this.expander.description = sourcePlaylist.description;
								this.expander.artwork = sourcePlaylist.artwork;
								this.expander.author = sourcePlaylist.author;
								this.expander.category = sourcePlaylist.category;
								playlist = this.expander.expand(files, titles, descriptions, types).build();
								} else {
								playlist = null;
								}
							} else {
							playlist = null;
							}
						} else {
						playlist = null;
						}
					// Cancellation during expansion outranks any result and gives
					// CANCELLED_EXPANDING; otherwise a null playlist gives ERROR_EXPANDING.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, while currentPlaylist is
							// then replaced by the expanded one.
							AudioService.playlistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PREF_FILE + BROADCAST_PLAYLIST_EXPANDED_PREFIX);
								broadcastIntent.addCategory(CATEGORY);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
								}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
								return;
								}
							return;
							}
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
						}
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
					}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if ((PREF_FILE + ACTION_SAVE_PREFIX).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist; with none loaded or no filename, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME));
				}
			// Cancel requests are handled in onStartCommand.
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel can
		// reach a load or expand already running on the worker thread. It sets the shared flag,
		// cancels the active loader and expander, then stops the service.
		if (intent != null && (PREF_FILE + ACTION_CANCEL_PREFIX).equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = LoadState.CANCELLED;
				}
			if (this.expander != null) {
				this.expander.cancel();
				}
			stopSelf();
			}
		// The cancel intent is still handed on and queued, but onHandleIntent matches no branch
		// for it.
		return super.onStartCommand(intent, flags, startId);
		}
	}
