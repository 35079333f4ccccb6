/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Load reads a stored playlist and checks its age.
 * Expand builds a larger playlist from string-array resources. Save writes a playlist to a file.
 * Every step records a status both in a field and in a private preferences file, so other
 * components can poll it through readStatus without a service instance. A cancel intent is caught
 * in onStartCommand, on the main thread, and stops the loader or expander that the worker is
 * running.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio233033_PlaylistManager extends IntentService {
	public static final String LOAD_ACTION = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.action.LOAD";
	public static final String LOAD_BROADCAST = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String NOT_LOADED_BROADCAST = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.ERROR";
	public static final String EXPAND_ACTION = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.action.EXPAND";
	public static final String EXPAND_BROADCAST = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String SAVE_ACTION = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.action.SAVE";
	public static final String SAVE_BROADCAST = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String CANCEL_ACTION = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.action.CANCEL";
	
	public static final String FILENAME_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXPAND_FILES_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXPAND_TITLES_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXPAND_DESCS_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXPAND_TYPES_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXPAND_SAVE_EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast copy it into their extras, and onDestroy reads it.
	 */
	private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives any single service instance. Expand and save operate on it,
	 * successful load and expand replace it, and other classes reach it through setCurrentPlaylist
	 * and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by onStartCommand when a cancel intent arrives, and read by the worker before and
	 * after it loads or expands.
	 */
	private volatile boolean cancelRequested = false;

	public Audio233033_PlaylistManager() {
		super("Audio233033_PlaylistManager");
	}
	
	/**
	 * Creates an intent that asks this service to load the given playlist file,
	 * without a maximum age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is. An
		// intent without this extra would fall back to one day instead.
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio233033_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0l);
		return intent;
	}
	
	
	/**
	 * Stores a new loader in the field so a cancel can reach it. Returns null when the loader
	 * reports cancelled or failed (status left as set), when the playlist is stale (STALE), or
	 * when an IO error occurs (NOT_FOUND or ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = playlistLoader;
		Playlist playlist = null; 
		if (loader != null) {
			PlaylistStatus status;
			try {
				// Taken before load(), so time spent reading the file is not counted. For
				// example, with timestamp 1000 and now 5000 the age is 4000, which is stale
				// when the max age is 3000. A negative age (a stored time in the future) is also
				// stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMillis = now - playlistLoader.timestamp;
					// a max age of zero or less means the stored playlist never gets stale
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Only a fresh result is turned into a Playlist and announced to AudioService.
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
					return playlist;
				}
				return playlist;
			} catch (FileNotFoundException ffe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Lets activities query progress without
	 * binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This is the same preferences file setStatus writes to.
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev663676.app715551.Audio233033.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * The preferences file name followed by a dot.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// no not cancel loading if we are saving
		if (playlistStatus != PlaylistStatus.SAVING) {
			// A loader also exists after a save, because savePlaylist wraps the playlist in one.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING before the filename is checked, so pollers see activity at
			// once.
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load Playlist
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// 86400000 ms is one day, used only when the extra is absent.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins even if a playlist came back.
					// The caller then gets an error broadcast with CANCELLED_LOADING instead of
					// the playlist.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent info = new Intent();
							info.setAction(LOAD_BROADCAST);
							info.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							info.putExtra(FILENAME_EXTRA, filename);
							info.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							localBroadcastManager.sendBroadcast(info);
						}
					} else {
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						final Intent info = new Intent();
						info.setAction(NOT_LOADED_BROADCAST);
						info.addCategory(Intent.CATEGORY_DEFAULT);
						info.putExtra(STATUS_EXTRA, playlistStatus.name());
						info.putExtra(FILENAME_EXTRA, filename);
						localBroadcastManager.sendBroadcast(info);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand Playlist
				Playlist expandablePlaylist = currentPlaylist;
				if (expandablePlaylist != null) {
					int filesId = 0;
					int titlesId = 0;
					int descsId = 0;
					int typesId = 0;
					String file = null;
					boolean savePlaylist = false;
					Playlist playlist = null;
					// Resource ids of string arrays. A missing extra leaves 0.
					filesId = intent.getIntExtra(EXPAND_FILES_EXTRA, 0);
					titlesId = intent.getIntExtra(EXPAND_TITLES_EXTRA, 0);
					descsId = intent.getIntExtra(EXPAND_DESCS_EXTRA, 0);
					typesId = intent.getIntExtra(EXPAND_TYPES_EXTRA, 0);
					file = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename also passes this check. If the save flag is set,
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(file)) {
						savePlaylist = intent.getBooleanExtra(EXPAND_SAVE_EXTRA, false);
					}
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
						return;
					} else if (expandablePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel can reach it. It receives the current
							// playlist's expandable lists, and build() yields the new playlist
							// from the four resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.folder);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descsId);
								final String[] types = resources.getStringArray(typesId);
								playlistExpander.expandableFiles = expandablePlaylist.expandableFiles;
								playlistExpander.expandableTitles = expandablePlaylist.expandableTitles;
								playlistExpander.expandableDescriptions = expandablePlaylist.expandableDescriptions;
								playlistExpander.expandableTypes = expandablePlaylist.expandableTypes;
								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during expansion takes precedence over any built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expanding, while
						// currentPlaylist and the broadcast switch to the built one.
						AudioService.playlistExpanded(expandablePlaylist);
						if (playlist != null) {
							final Intent info = new Intent();
							info.setAction(EXPAND_BROADCAST);
							info.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							info.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							localBroadcastManager.sendBroadcast(info);
						}
						// Saving happens after the expand broadcast, so the final stored status is
						// SAVED or ERROR_SAVING rather than EXPANDED.
						if (savePlaylist) {
							savePlaylist(playlist, file);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Save current playlist
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String file = intent.getStringExtra(FILENAME_EXTRA);
				// A null current playlist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, file);
			} else if (CANCEL_ACTION.equals(action)) {
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
		// reach work the worker is busy with instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued for the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a loader to use its save method, and stores that loader in the field,
	 * which onDestroy checks against the SAVING status.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					// Save broadcast
					final Intent info = new Intent();
					info.setAction(SAVE_BROADCAST);
					info.addCategory(Intent.CATEGORY_DEFAULT);
					info.putExtra(FILENAME_EXTRA, file);
					localBroadcastManager.sendBroadcast(info);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}

	/**
	 * Reports the current playlistStatus, so callers set the status before calling this. Filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String file, String playlistId) {
		final Intent info = new Intent();
		info.setAction(ERROR_BROADCAST);
		info.addCategory(Intent.CATEGORY_DEFAULT);
		info.putExtra(STATUS_EXTRA, playlistStatus.name());
		if (file != null) {
			info.putExtra(FILENAME_EXTRA, file);
		}
		if (playlistId != null) {
			info.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcastManager.sendBroadcast(info);
	}
	
	/**
	 * commit writes synchronously, so readStatus called from other components sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		playlistStatus = status;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev663676.app715551.Audio233033.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}
}
