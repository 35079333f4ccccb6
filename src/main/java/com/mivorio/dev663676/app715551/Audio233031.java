/*
 * Shows one audio playlist as a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, while a bound AudioService plays the tracks and a bound AudioCacheService caches them.
 * onStart binds both services and registers local receivers for playback, cache, playlist manager
 * and ringtone broadcasts, and onStop undoes all of it, so the screen follows the player only
 * while started. An expandable playlist is loaded, expanded and saved by
 * Audio233031_PlaylistManager, which answers by broadcast and hands the playlist over through a
 * static accessor; a fixed one is built from resource arrays in onCreate. The screen's playlist,
 * the service's playlist and the stored shuffle and repeat preferences are kept in step, and most
 * control updates first check that the service plays a playlist matching this one. Row context
 * menus lead to setting a sound after permission steps, to sharing, to cache downloads and to a
 * track info dialog filled by background lookups.
 */
package com.mivorio.dev663676.app715551;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class answers taps on the control buttons through onClick, and row taps and row context
 * menus through the PlaylistAdapter callbacks; refreshAdapter passes this activity in all three
 * listener roles when it creates the adapter. Its fields hold the screen's copy of the playlist,
 * the bound services, the cached control views and the state of the track info dialogs, and the
 * nested receivers and task reach these fields through Audio233031.this.
 */
public class Audio233031
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and LOADED broadcasts and
     * unregistered in onStop. It changes no data itself; the rows read their cache states through
     * the adapter when they are redrawn.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache loaded or a record changed: the rows show their cache states again.
            RecyclerView.Adapter adapter = Audio233031.this.recyclerView.getAdapter();
            // The adapter exists only after refreshAdapter has run, which for an expandable
            // playlist waits for the manager's LOADED or EXPANDED broadcast, so a cache broadcast
            // can arrive while the list has no adapter yet.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the audio service's playback broadcasts while the screen is started and mirrors
     * them into the seek bar, time labels, title and play/pause buttons. The action strings tested
     * here must equal those added to the filter in onStart, or a broadcast never arrives.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action, errors included, is dropped unless the service is playing this
            // screen's playlist; for another playlist the controls keep the stopped look that
            // refreshPlaybackUi gives them.
            if (!Audio233031.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the name of a PlaybackState constant, because valueOf
                // throws for any other string. States not listed below leave the controls as they
                // are but still redraw the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button shows because the track is about to play, any blinking of a paused
                    // track ends, and the position goes back to 0:00.
                    case Preparing: {
                        if (Audio233031.this.audioService != null) {
                            Audio233031.this.setTrackTitle(Audio233031.this.audioService.getNowPlayingText());
                        }
                        Audio233031.this.updatePlayPauseButtons(true);
                        Audio233031.this.stopBlinking();
                        if (Audio233031.this.seekBar != null) {
                            Audio233031.this.seekBar.setProgress(0);
                        }
                        Audio233031.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so a Stopped broadcast after a restart may find
                        // it null and looks it up again before resetting it.
                        if (Audio233031.this.seekBar == null) {
                            Audio233031.this.seekBar = (SeekBar)Audio233031.this.findViewById(R.id.seekbar);
                        }
                        if (Audio233031.this.seekBar != null) {
                            Audio233031.this.seekBar.setProgress(0);
                        }
                        Audio233031.this.setCurrentTimeText("0:00");
                        Audio233031.this.updatePlayPauseButtons(false);
                        Audio233031.this.stopBlinking();
                        // A stopped player blanks the title instead of leaving the last track's
                        // name, unless the title already shows the no_track text; the
                        // NOW_PLAYING_TEXT_CHANGED branch below keeps the same rule, so a late
                        // text broadcast does not bring the name back.
                        if (Audio233031.this.statusText != null && !Audio233031.this.statusText.equals(Audio233031.this.getString(R.string.no_track))) {
                            Audio233031.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi sets the seek bar's max and total time from the
                        // service's duration and starts the once-a-second progressRunnable, so
                        // playing needs more than a button change.
                        Audio233031.this.refreshPlaybackUi();
                        Audio233031.this.updatePlayPauseButtons(true);
                        Audio233031.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        // In pause the play button shows and the current-time label starts
                        // flashing; it keeps flashing until a Preparing, Stopped or Playing
                        // broadcast calls stopBlinking.
                        Audio233031.this.updatePlayPauseButtons(false);
                        if (Audio233031.this.blinker != null) {
                            Audio233031.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so each row's playing or paused
                // mark follows the service.
                RecyclerView.Adapter adapter = Audio233031.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio233031.this.seekBar != null) {
                    // The position is in the same unit as the seek bar's max, which
                    // refreshPlaybackUi takes from getDuration, and TimeFormat turns it into the
                    // label text. When onStop has cleared seekBar the broadcast is ignored.
                    int position = intent.getIntExtra("com.mivorio.dev663676.app715551.extra.SEEK_POSITION", 0);
                    Audio233031.this.seekBar.setProgress(position);
                    Audio233031.this.setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                return;
            }
            if ("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A non-empty text is replaced
                // by an empty title while the service is stopped and the title is not already
                // no_track. For example, text "Song" while stopped with a title of "Song" gives
                // "", while text "Song" during playback is shown as it is.
                if (text != null && text.length() != 0) {
                    if (Audio233031.this.audioService != null && Audio233031.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio233031.this.statusText != null && !Audio233031.this.statusText.equals(Audio233031.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio233031.this.getString(R.string.no_track);
                }
                Audio233031.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is in the filter but needs no work here; the Preparing state and the
            // now-playing text broadcast update the title for a new track.
            if ("com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.mivorio.dev663676.app715551.broadcast.ERROR".equals(action)) return;
            // The error text replaces the track title; an ERROR broadcast without a message leaves
            // the title unchanged.
            String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Audio233031.this.setTrackTitle(errorMessage);
        }
    }

    /**
     * Brings the cache service's records for each track of the playlist in line with the files on
     * disk and with what the player is doing, off the UI thread, then redraws the rows on the UI
     * thread when any record changed. owner must be set before execute, as the cache connection
     * does, because every step reads the activity through it.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio233031 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            // onStop cancels the task; a cancelled or unchanged run skips the redraw, and the
            // recycler or its adapter may be missing while the screen is not yet filled.
            if (this.isCancelled()) return;
            if (!result) return;
            if (this.owner.recyclerView == null) return;
            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && this.owner.audioCacheService != null) {
                // When storageAvailable is false every file check below counts the file as
                // missing, so downloaded records are reset; downloadAllowed decides whether queued
                // downloads are started.
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isQueueEnabled();
                if (this.owner.audioService != null) {
                    // currentItem is the service's current track only when the service plays this
                    // playlist; otherwise it is the empty item, and every isCurrent test below is
                    // also guarded by playingThisPlaylist.
                    boolean playingThisPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each track so onStop can end a long pass
                    // early; changed keeps whatever was set before the stop.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track == null) continue;
                        String uri = track.uri;
                        boolean isCurrent = track.matches(currentItem);
                        if (this.owner.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                            // A record marked keepCached must have its file: when the file is
                            // missing it is marked not downloaded and counted as a change, and
                            // when it is present nothing is written.
                            if (cacheItem.keepCached) {
                                // The file counts as present only when storage is available, the
                                // record names a non-empty file, and a file exists at the path the
                                // cache service builds from that name.
                                boolean filePresent = storageAvailable && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!filePresent) {
                                    this.owner.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean filePresent = storageAvailable && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (filePresent) {
                                    this.owner.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // A QUEUED record is started only when downloads are allowed and the
                            // track is cacheable and not a live stream. A record left as PLAYING
                            // or STREAMING for a track that is not the service's current track of
                            // this playlist is set to STOPPED.
                            if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    this.owner.audioCacheService.startDownload(track.uri);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the service's current track of this playlist reaches the lines
                        // below, which copy the player's state into its record: STREAMING or
                        // PLAYING while playing, PAUSED while paused. Any other player state
                        // writes nothing and leaves changed as it was.
                        if (!playingThisPlaylist || !isCurrent) continue;
                        if (this.owner.audioService.isPlaying()) {
                            if (this.owner.audioService.isStreaming()) {
                                this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else {
                            if (!this.owner.audioService.isPaused()) continue;
                            this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                } else {
                    // With no audio service bound only the file checks run: no downloads are
                    // started and no playback states are written, since no current track is known.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track == null) continue;
                        String uri = track.uri;
                        if (this.owner.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.keepCached) {
                                boolean filePresent = storageAvailable && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                // A kept record whose file exists needs no change, so the loop
                                // moves on without setting changed.
                                if (filePresent) continue;
                                this.owner.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                // When not kept, records in any state other than DOWNLOADED are
                                // left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                boolean filePresent = storageAvailable && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (filePresent) {
                                    this.owner.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The boxed result is handed to onPostExecute, which casts it back to Boolean and
            // unboxes it.
            return new Boolean(changed);
        }
    }

    /**
     * Handles the replies of Audio233031_PlaylistManager to the LOAD, EXPAND and SAVE requests
     * that loadPlaylist, expandPlaylist and savePlaylist send. The playlist itself does not travel
     * in the broadcast; it is read through the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when a service is bound and
                // either holds no playlist or holds one that matches the screen's old playlist.
                // For example, a service playing another screen's playlist gives false, so a load
                // here does not take the player away from it.
                boolean updateService = !(Audio233031.this.audioService == null || Audio233031.this.audioService.getPlaylist() != null && !Audio233031.this.audioService.getPlaylist().matches(Audio233031.this.playlist));
                // The modes are read before the swap so the new playlist carries the user's stored
                // shuffle and repeat choice; getRepeatMode and getShuffleMode fall back to
                // this.playlist only when the preferences are unavailable.
                Playlist.RepeatMode repeatMode = Audio233031.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio233031.this.getShuffleMode();
                Playlist playlist = Audio233031_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio233031.this.playlist = playlist;
                    Audio233031.this.playlist.repeatMode = repeatMode;
                    Audio233031.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the service's current track and state into the new
                    // playlist and hands it to the service, so it runs before the adapter shows
                    // the rows and before the indicators read the modes.
                    Audio233031.this.syncPlaylist(Audio233031.this.playlist);
                    Audio233031.this.refreshAdapter();
                    Audio233031.this.updateShuffleIndicator(Audio233031.this.getShuffleMode());
                    Audio233031.this.updateRepeatIndicator(Audio233031.this.getRepeatMode());
                    // The loaded playlist is written back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    Audio233031.this.savePlaylist();
                    if (updateService) {
                        Audio233031.this.audioService.setPlaylist(Audio233031.this.playlist);
                        Audio233031.this.audioService.resumePosition = 0;
                    }
                    Audio233031.this.refreshPlaybackUi();
                    // A service paused on this playlist makes the time label flash again, as after
                    // a fresh bind.
                    if (Audio233031.this.audioService != null && Audio233031.this.isPlayingPlaylist() && Audio233031.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio233031.this.blinker != null) {
                        Audio233031.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded, so it is built again from the resource arrays; that
                // request answers with PLAYLIST_EXPANDED or ERROR.
                Audio233031.this.expandPlaylist();
            } else if ("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asked for with SAVE_AFTER_EXPANDING. The refresh animation is stopped even when
                // no playlist came back.
                boolean updateService = !(Audio233031.this.audioService == null || Audio233031.this.audioService.getPlaylist() != null && !Audio233031.this.audioService.getPlaylist().matches(Audio233031.this.playlist));
                Playlist.RepeatMode repeatMode = Audio233031.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio233031.this.getShuffleMode();
                Playlist playlist = Audio233031_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio233031.this.playlist = playlist;
                    Audio233031.this.playlist.repeatMode = repeatMode;
                    Audio233031.this.playlist.shuffleMode = shuffleMode;
                    Audio233031.this.syncPlaylist(Audio233031.this.playlist);
                    Audio233031.this.refreshAdapter();
                    Audio233031.this.updateShuffleIndicator(Audio233031.this.getShuffleMode());
                    Audio233031.this.updateRepeatIndicator(Audio233031.this.getRepeatMode());
                    if (updateService) {
                        Audio233031.this.audioService.setPlaylist(Audio233031.this.playlist);
                        Audio233031.this.audioService.resumePosition = 0;
                    }
                }
                Audio233031.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio233031.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the result broadcasts of SetRingtoneService, which
     * setRingtoneFromTrack starts, and unregistered in onStop.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET".equals(action)) return;
            if (!"com.mivorio.dev663676.app715551.SetRingtoneService.ERROR".equals(action)) return;
        }
    }

    private static boolean enabled;
    /**
     * Shared by all instances and asked in isParentReachable.
     */
    private static MivorioActivity.ParentLookup parentChecker;
    /**
     * Background color given to the music controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Mirror of the title text, written by setTrackTitle even when the view is missing. It is kept
     * in the instance state, and whether it equals the no_track string decides whether incoming
     * text may replace the title.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy; it is null until the first
     * bind finishes, so most methods check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this process; every receiver of this screen is registered and
     * unregistered through this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running CacheSyncTask, started on each cache bind and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2, read by onPrepareDialog to fill it and by
     * onSaveInstanceState to keep its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows: showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and the instance state keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched for dialog 3. It is saved as GettingTrackInfo so a
     * recreated screen starts the lookup again, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream URL equal to this value is not looked up again (see hasChangedHtml). volatile
     * makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list can be expanded by the playlist manager; such playlists are loaded,
     * expanded and saved through the manager instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once the playlist and service are both ready; cleared
     * after use in refreshAdapter or on service connect.
     */
    private boolean autoPlayPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null before the menu is created or when the refresh action is
     * removed; the animation methods test it before use.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * then starts it.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and kept in
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open or is to be reopened after recreation; its OK button and
     * cancelling clear it.
     */
    boolean showingTrackInfo;
    int themeColor;
    private Playlist playlist;
    private BindingTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The settings and storage steps keep the requested action code and track index here, with -1
     * for none, so a dialog, the settings screen or a system request can finish the action later.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Colors chosen by applyThemeColors: primary for the active controls and for indicators that
     * are on, secondary, a dimmed primary, for indicators that are off.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * These switches all start true; they decide which entries the row context menu offers and
     * which context actions run, and shareMenuEnabled decides the share action of the options
     * menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * serviceBound is true between connect and unbind; serviceBinding is true from bindService
     * until onStop, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Which visibility the next blinker tick gives the time label.
     */
    private boolean blinkVisible;
    /**
     * A Handler made with no arguments uses the looper of the constructing thread, the main thread
     * for an activity, so its posts run on the UI thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index to play on a fresh start, taken from the AutoPlayTrack extra.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private Blinker blinker;
    /**
     * Seek bar updater that refreshPlaybackUi posts on the seek bar and that reposts itself while
     * the service plays.
     */
    private Runnable progressRunnable;

    static {
        enabled = true;
        parentChecker = new MivorioActivity.ParentLookup();
    }

    public Audio233031() {
        // -1 here means unset: no theme color, no pending permission request or track, unknown
        // rotation, and no autoplay track.
        this.themeColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        // Replaced in onStart from the podcast preferences.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colors start at a fixed value and get their real values from applyThemeColors at
        // the end of onCreate.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder must be a ServiceBinder whose serviceRef holds the AudioService.
                Audio233031.this.audioService = (AudioService)((ServiceBinder<?>)binder).serviceRef.get();
                Audio233031.this.serviceBound = true;
                // The controls are refreshed at once so they show whatever the service is already
                // doing; a service paused on this playlist also starts the blinking.
                Audio233031.this.refreshPlaybackUi();
                if (Audio233031.this.audioService != null && Audio233031.this.isPlayingPlaylist() && Audio233031.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio233031.this.blinker != null) {
                    Audio233031.this.blinker.start();
                }
                if (Audio233031.this.playlist != null && Audio233031.this.audioService != null) {
                    Playlist servicePlaylist = Audio233031.this.audioService.getPlaylist();
                    // A service that already holds a non-empty playlist keeps it: when it matches,
                    // the screen takes the service's instance so both share one current index and
                    // order; when it belongs elsewhere, nothing is changed. A service with no
                    // playlist or an empty one is given this screen's playlist.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio233031.this.playlist.matches(servicePlaylist)) {
                            Audio233031.this.playlist = servicePlaylist;
                            Audio233031.this.audioService.resumePosition = 0;
                            Audio233031.this.audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio233031.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio233031.this.audioService.setPlaylist(Audio233031.this.playlist);
                        Audio233031.this.audioService.resumePosition = 0;
                        Audio233031.this.audioService.setResumePlayback(false);
                    }
                    // An explicit autoplay index wins over autoPlayPending, which plays track 0;
                    // both are cleared so the play happens once. Unlike refreshAdapter, this path
                    // plays without checking whether the service is busy.
                    if (Audio233031.this.autoPlayTrack >= 0) {
                        Audio233031.this.playTrack(Audio233031.this.autoPlayTrack);
                        Audio233031.this.autoPlayTrack = -1;
                        Audio233031.this.autoPlayPending = false;
                    } else if (Audio233031.this.autoPlayPending) {
                        Audio233031.this.playTrack(0);
                        Audio233031.this.autoPlayPending = false;
                    }
                }
                // The indicators are repainted after connecting because the mode getters can fall
                // back to the service's modes.
                Audio233031.this.updateShuffleIndicator(Audio233031.this.getShuffleMode());
                Audio233031.this.updateRepeatIndicator(Audio233031.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag changes; audioService keeps pointing at the old service until
                // onDestroy.
                Audio233031.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio233031.this.audioCacheService = (AudioCacheService)((ServiceBinder<?>)iBinder).serviceRef.get();
                Audio233031.this.cacheBound = true;
                // The cache service is pointed at its files before the sync task reads its
                // records.
                Audio233031.this.audioCacheService.switchFile("audio_cache.dat");
                Audio233031.this.audioCacheService.load("Audio233031_cache.dat");
                // Once bound, the cache records are brought in line with the files and the player.
                Audio233031.this.cacheTask = Audio233031.this.new CacheSyncTask();
                Audio233031.this.cacheTask.owner = Audio233031.this;
                Audio233031.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio233031.this.cacheBound = false;
                Audio233031.this.pendingTask = null;
            }
        };
        // Each tick flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps
        // the label's space, so the controls do not shift while it blinks.
        this.blinker = new Blinker(new Runnable(){

            @Override
            public final void run() {
                if (Audio233031.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio233031.this.blinkVisible) {
                        textView = Audio233031.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        textView = Audio233031.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio233031.this.blinkVisible = !Audio233031.this.blinkVisible;
                }
            }
        });
        // Each run sets the seek bar and time label from the service and, while the service plays,
        // posts itself again on the seek bar 1000 ms later, so the chain ends once playback stops.
        // A position of -1 means none is known: the label shows 0:00 and ProgressBar clamps the -1
        // progress to its minimum.
        this.progressRunnable = new Runnable(){

            @Override
            public final void run() {
                if (Audio233031.this.audioService != null && Audio233031.this.seekBar != null) {
                    int position = Audio233031.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio233031.this.seekBar.setProgress(position);
                        Audio233031.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio233031.this.seekBar.setProgress(position);
                        Audio233031.this.setCurrentTimeText("0:00");
                    }
                    if (Audio233031.this.audioService.isPlaying()) {
                        Audio233031.this.seekBar.postDelayed(Audio233031.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds share text for a track inside the listening_to string: the title followed by any of
     * artist, album and year in parentheses, then the URI for a remote track. Without a title the
     * URI alone is used, and a null item gives the string with empty text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts are skipped together with their commas. For example, title "Song"
                // with no artist, album "LP" and year "1999" gives "Song (LP, 1999)"; with none of
                // the three the title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote track the URI follows the title after one space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Storage step before a sound is set. Request 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM, which getTypeName reads as ringtone, notification sound and
     * alarm sound. The pending request and track are kept while a rationale dialog or system
     * request is open, and cleared on every other exit.
     */
    private void requestPermissionForAction(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means the permission is not held yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog shows only when the system says a reason should be given;
            // otherwise the system request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is the dialog button. The positive button asks the system with
                        // the stored request code, so the answer arrives in
                        // onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio233031.this.pendingPermissionRequest = -1;
                                Audio233031.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio233031.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio233031.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio233031.this.pendingPermissionRequest = -1;
                                Audio233031.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio233031.this.pendingPermissionRequest = -1;
                        Audio233031.this.pendingTrackIndex = -1;
                    }
                };
                // The dialog's positive button goes on to the system request; the negative button
                // and cancelling clear the pending pair.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            }
            // The action code doubles as the request code, so onRequestPermissionsResult knows
            // which sound type to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Permission already held: the action runs now. Codes outside 1 to 3 do nothing.
        switch (request) {
            case 1: {
                this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxAgeMillis as its
     * MAX_AGE_MILLISECS extra: 86400000, one day, from onCreate and onRestart, or 0 when onCreate
     * restores a track info dialog. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.LOAD", null, this, Audio233031_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233031_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a lookup: the task and pending item are cleared at once, and on the handler's UI thread
     * the wait dialog 3 is closed and dialog 2 is filled and shown, so the method can be called
     * from any thread. metadata equal to ShoutcastMetadata.empty() counts as no metadata.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio233031.this.removeDialog(3);
                    String shoutcastText;
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title gets it after a blank line: title
                        // "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
                        // The second block lists the online state (a non-zero status reads as
                        // online), listener counts and bitrate, one per line.
                        Audio233031.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
                        shoutcastText = Audio233031.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + Audio233031.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
                                + Audio233031.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
                                + Audio233031.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
                                + Audio233031.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        Audio233031.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio233031.this.trackInfoShoutcast = shoutcastText;
                    // This path has no artist, album or year, so those sections of dialog 2 are
                    // hidden.
                    Audio233031.this.trackInfoArtist = "";
                    Audio233031.this.trackInfoAlbum = "";
                    Audio233031.this.trackInfoYear = "";
                    Audio233031.this.trackInfoDescription = audioItem.description;
                    // The dialog opens at the top of its description.
                    Audio233031.this.trackInfoScrollY = 0;
                    Audio233031.this.showingTrackInfo = true;
                    Audio233031.this.showDialog(2);
                    Audio233031.this.hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and paints it primary; SEQUENTIAL and any other mode put back
     * the shuffle icon in the secondary color. Nothing happens when the indicator is not in the
     * layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, the service's playlist, the indicator and
     * the stored preference, then shows message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when the screen has no playlist or the two
            // orders differ, so an order the two already share is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in primary,
     * ALL_TRACKS the repeat icon in primary. Any other value looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the screen's playlist, the indicator and the
     * REPEAT_MODE preference that getRepeatMode reads; message is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; the back
     * key or a touch outside reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        // The buttons are looked up once and kept; a missing button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. For example, with lastBadHtml "a",
     * url "b" gives true, while "a" and null both give false.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Where writing system settings needs the user's consent on a system screen, this dialog leads
     * there. The pending pair is kept across that screen; onActivityResult with request 50 checks
     * again and continues to the storage step.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio233031.this.pendingPermissionRequest = -1;
                        Audio233031.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev663676.app715551"));
                        Audio233031.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio233031.this.pendingPermissionRequest = -1;
                        Audio233031.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio233031.this.pendingPermissionRequest = -1;
                Audio233031.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the control colors and paints the controls. -1 means no color given: the toolbar
     * theme's foreground is used when the theme attribute exists, and otherwise primaryColor keeps
     * its value. onCreate calls it with -1 and onToolbarSwatchReady with the swatch's text color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // secondaryColor equals primaryColor unless a toolbar theme exists, in which case it is
        // the theme's dimmed form of primaryColor.
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator repaint them in primary when on.
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in order, each failing with its own long toast: external storage mounted, a
     * playlist, a valid index, a non-null track, not a live stream, and telephony for a ringtone.
     * Passing them starts SetRingtoneService with the track, the playlist folder and the sound
     * type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; notification and alarm sounds do not.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's cursor to index and, when the adapter has a row there and the service
     * is bound, hands the playlist to the service from its start and sends the play action with
     * the index. Without a service only the cursor moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The row check goes through the adapter, so a playlist not yet shown in the list plays
        // nothing.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            // The action string comes from the service and the intent names the service's class,
            // so the request reaches the same service that is bound.
            Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            this.trackTitleView = null;
            // A start before the service connected binds now, and onServiceConnected refreshes the
            // controls; otherwise they are refreshed here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Builds the event name "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other type
     * throws IllegalArgumentException. Callers map request codes 1 to 3 onto these values first.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is set even when the view is missing, so the text survives into the saved state
     * and is shown again on recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays: a skeleton playlist with the asset folder
     * and current modes is published through the manager's static setCurrentPlaylist before the
     * EXPAND request is sent, and the request asks the manager to save the result to the JSON
     * file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio233031_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = "Audio233031/playlist_715551_663676_233031";
        playlistExpander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio233031_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233031_track_files);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233031_track_titles);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233031_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233031_track_types);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233031_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use, then scrolls to the row
     * saved as listIndex. It then serves any autoplay request, but only when the service is
     * stopped, or paused on another playlist, so a service that is playing is not interrupted.
     */
    void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter gets the row layout and this activity as its click and menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio233031));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is the activity's own file, apart from the shared file getPrefs opens for
        // the modes.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not it played. For example, index 2 while
                // the service plays this playlist plays nothing and is dropped.
                this.autoPlayTrack = -1;
            } else {
                // With no autoplay request there is nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared file of the shuffle and repeat modes, separate from the activity-private preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev663676.app715551.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE is used, defaulting to OFF; valueOf throws on a stored name that is
     * not a RepeatMode. Only when the preferences are unavailable does it fall back to the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order for shuffle: the stored PLAYLIST_MODE defaulting to SEQUENTIAL, then the
     * playlist, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the player state and the current index into the
     * activity's own preferences; refreshAdapter reads listIndex back. Called from onPause and
     * before a manual refresh.
     */
    void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The test that gates most control updates: a bound service whose playlist matches this
     * screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime grant for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item's action view is expanded when the item exists; otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressStartPending = pending;
    }

    /**
     * Collapses the action view and drops any remembered start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressStartPending = false;
    }

    /**
     * Sets the seek bar, times, title and buttons from the service. seekBar is looked up afresh
     * because onStop clears it, and without it in the layout nothing is updated. When the service
     * does not play this playlist the controls show a stopped state with no_track and the rows are
     * redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            // Position and duration are read only from a prepared service; otherwise the bar is
            // reset to 0.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's text replaces the title only when the title view is unknown or the
                // title is null or no_track, so a title set by a broadcast, such as an error
                // message, stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTimeText(positionText);
                int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and shows 0:00.
                this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // The progress loop starts only while playing; progressRunnable keeps itself going
                // from there.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only the user's drags seek, and only while the service plays this playlist;
                    // the time label follows the drag either way. Changes made through setProgress
                    // arrive with fromUser false and are ignored.
                    if (fromUser && Audio233031.this.audioService != null) {
                        if (Audio233031.this.isPlayingPlaylist()) {
                            Audio233031.this.audioService.seekTo(progress);
                        }
                        Audio233031.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE request, which
     * names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.action.SAVE", null, this, Audio233031_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233031_playlist.json");
        Audio233031_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Ends with the label VISIBLE, so a stop during the hidden half of a blink does not leave it
     * hidden. Does nothing while currentTimeView has not been looked up.
     */
    void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets a newly loaded playlist take over from the service's copy without losing the current
     * track. When the service's playlist differs from this.playlist, a match with the loaded one
     * carries the current index over, and a mismatch leaves the service untouched and returns
     * early. Otherwise the loaded playlist gets the player state and is handed to the service.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it points at the service's current
                    // item; otherwise the item is searched in the loaded playlist by item, then by
                    // URI. For example, current item at 3 in the service's list gives the loaded
                    // playlist index 3; an item not found gives -1, which fails isValidIndex, so
                    // the loaded index is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows show the playing track's state at
                // once.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            // The service gets the loaded playlist with its resume position set back to the start.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Row taps arrive with the row's index; a negative index is ignored.
     */
    @Override
    public final void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Audio233031.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the track index, and
     * onContextItemSelected reads both back. Group 6 opens track info and is offered only for a
     * real track; groups 1 to 4 are ringtone, notification sound, alarm sound and share, each
     * behind its switch, with the ringtone also needing telephony.
     */
    @Override
    public final void onPlaylistItemMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio233031_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; canWriteSettings is asked
     * again, and when it passes with both pending values set the action goes on to the storage
     * step. Otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestPermissionForAction(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop need a bound service and do
     * nothing before it connects.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play makes this screen's playlist the service's playlist, taking over from any
                // other, and starts at its current index, or 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio233031.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next move the service when it plays this playlist; otherwise only the
            // playlist's cursor moves and the rows are redrawn, with an error toast when there is
            // no playlist.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getActionPrevious(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Decodes the context entries: the group id selects the action and the item id is the track
     * index. Item id -1 and any unknown group are left to the superclass. Group 6 goes to the
     * track info branch at the end; groups 1 to 4 and 11 to 19 are handled here, and a disabled or
     * failing action still reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                menuGroups:
                switch (groupId) {
                    // The sound types first need the right to write settings where the device
                    // requires it, then the storage permission; both steps keep the action code
                    // and track index.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestPermissionForAction(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestPermissionForAction(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestPermissionForAction(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    // Share sends plain text built by describeTrack, or the listening_to text with
                    // the app name when that text is empty. With no playlist or no track an error
                    // toast shows and nothing is sent.
                    case 4: {
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = this.describeTrack(selected);
                                    String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Group 11 downloads the track and plays it afterwards: the play
                            // request is wrapped in a PendingIntent and handed to the cache
                            // service, directly when bound or through a DOWNLOAD intent. Only
                            // cacheable tracks that are not live streams qualify.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        // PendingIntents with equal intents and request codes are
                                        // the same object, and extras do not count toward that
                                        // equality, so a new id keeps one request's extras from
                                        // being swapped for another's.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist current = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.mivorio.dev663676.app715551.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_MANAGER_PREFIX", Audio233031_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TITLE", title);
                                        }
                                        // The play intent also carries a PendingIntent asking the
                                        // playlist manager to load this screen's saved playlist
                                        // file.
                                        Intent loadIntent = Audio233031_PlaylistManager.createLoadIntent(this, "Audio233031_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 12 downloads without playing, directly when the cache service
                            // is bound or through a DOWNLOAD intent.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.startDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 13 cancels a download and needs the cache service bound.
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Groups 14 and 15 both play the track.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Pause (16) and stop (17) act only when the row is the current track
                            // of the playlist the service plays; for other rows they do nothing.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setResumePlayback(false);
                                    this.startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setResumePlayback(false);
                                    this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Group 18 starts the track over: the current track of the playing
                            // playlist seeks to 0 and its stored progress is reset, while any
                            // other track only has its stored progress reset in the cache. The
                            // rows are redrawn when something changed.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.resumePosition = 0;
                                        this.audioService.setResumePlayback(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 19 deletes the cached file, directly when bound or through a
                            // DELETE intent.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default: {
                                return super.onContextItemSelected(item);
                            }
                        }
                        Audio233031.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores the dialog and title state saved by
     * onSaveInstanceState, reads the autoplay extra on a fresh start, and gets the playlist either
     * from the playlist manager or straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio233031_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub's space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeColor(this);
        }
        boolean trackInfoPending;
        // The bundle keys must match those written in onSaveInstanceState. A saved pendingItem
        // counts as a pending track info dialog even when ShowingTrackInfo was false.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no autoplay. A track index is played once both the playlist and the service
            // are ready. It is read on a fresh start only, so a recreated screen does not play it
            // again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not busy, an expandable playlist is requested from its saved JSON,
        // with a max age of one day or 0 while a track info dialog is being restored, and a fixed
        // one is built from the resource arrays at once. When the manager is still working, its
        // broadcast brings the playlist later and only the flags and animation are set here.
        if (!Audio233031_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233031_track_types, R.array.Audio233031_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = "Audio233031/playlist_715551_663676_233031";
                Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio233031_track_files, R.array.Audio233031_track_titles, R.array.Audio233031_track_descriptions, R.array.Audio233031_track_types);
                withTracks.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshAdapter();
            }
        } else {
            // On recreation the flags come from the saved state, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233031_track_types, R.array.Audio233031_track_files);
            }
            if (Audio233031_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Until the toolbar swatch arrives the controls use the toolbar theme's foreground color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog, and its OK
     * button and cancelling both clear showingTrackInfo so it is not reopened after recreation.
     * Dialog 3 is the wait dialog of a lookup; cancelling it cancels the task and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio233031.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio233031.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio233031.this.currentTask != null) {
                            Audio233031.this.currentTask.cancel(true);
                            Audio233031.this.currentTask = null;
                            Audio233031.this.pendingItem = null;
                            Audio233031.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    /**
     * The share item always shows as an action when enabled and is removed otherwise; the refresh
     * item stays only for expandable playlists, and a refresh animation asked for before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled so it does not report into a destroyed screen, and the service
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass sees the item. The shuffle choices change the mode
     * but still report false, so the superclass also gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only tells the user there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // A manual refresh saves the list position first, then rebuilds the playlist from the
            // resources.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio233031.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat choices need a playlist; without one they are left to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share prefers the service's now-playing text when it is prepared, followed by the
            // URI of a remote track; with no prepared service it describes the playlist's current
            // track. An empty result falls back to the listening_to text with the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and player state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retained = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown. An empty field
        // hides its heading, rule and text.
        if (dialogId == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each
            // section, artist, album, year, stream info and description, shows with its heading
            // and rule only when its text is non-empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio233031.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream whose URL equals lastBadHtml is not fetched; track info opens at
                // once with empty stream metadata.
                if (item.type.isLiveStream()) {
                    if (this.hasChangedHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio233031ResultListener(this, item));
                        this.currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // Asset and other tracks share one callback made for this item.
                TrackInfoCallback listener = new Audio233031TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetItemTask assetTask = new AssetItemTask(listener);
                    this.currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A recreated screen may still be reloading its playlist; its tracks' folder is known.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio233031/playlist_715551_663676_233031";
                        // For example, folder "A/B" and URI "t.mp3" give "A/B/t.mp3"; a null or
                        // empty folder leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio233031LoadRunnable(this, item));
                        }
                        return;
                    }
                }
                // Other tracks are looked up by URI with ArtworkTask.
                ArtworkTask remoteTask = new ArtworkTask(listener);
                this.currentTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the wait dialog is closed with a message after this callback returns.
            if (this.handler != null) {
                this.handler.post(new Audio233031ErrorRunnable(this));
            }
        }
    }

    /**
     * The submenus are ticked on each showing so they follow the stored modes; a repeat mode other
     * than ONE_TRACK and ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty grantResults
     * counts as denied. The track index comes from pendingTrackIndex, and the pending pair is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: a manager whose last status was EXPANDED
     * rebuilds from the resources, one that last SAVED reloads the file with a one-day max age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus playlistStatus = Audio233031_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back under the same keys. The scroll position is taken from
     * the dialog only while it shows; otherwise TrackInfoScrollY is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless a bind is already up or under way, binds the cache service
     * each time, and registers each receiver once; onStop undoes all of it. Each cache connection
     * starts a new CacheSyncTask.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second onStart from binding again while a bind is under way.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev663676.app715551.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev663676.app715551.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev663676.app715551.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app715551.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev663676.app715551.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev663676.app715551.Audio233031.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // On a first start the service has not connected yet, so this shows the stopped controls
        // until onServiceConnected refreshes them.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the sync task,
     * unbinds both services and unregisters all receivers. The cached title view and seek bar are
     * dropped and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio233031_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache service is unbound without a flag check because onStart binds it every time.
        this.unbindService(this.cacheServiceConnection);
        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone, but the text color is still applied to
     * the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main holds the music_controls stub, the recycler and the ad layout that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

}
