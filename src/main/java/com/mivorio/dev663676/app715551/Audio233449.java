/*
 * Shows one audio playlist with playback, seek, shuffle and repeat controls, playing through a
 * bound AudioService while a bound AudioCacheService tracks downloaded copies. The playlist is
 * built from resource arrays in onCreate, or delivered by Audio233449_PlaylistManager, which
 * loads, expands and saves it in a service and answers by local broadcast. onStart binds both
 * services and registers four receivers, and onStop undoes each, so most methods check the service
 * references that these bindings fill. A row context menu sets sounds after a two-step permission
 * flow kept in two pending fields, and opens a track info dialog filled by background tasks.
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

import com.mivorio.dev663676.app715551.AudioService.PlaybackState;
import com.mivorio.dev663676.app715551.Playlist.AdvanceReason;
import com.mivorio.dev663676.app715551.Playlist.PlaylistExpander;
import com.mivorio.dev663676.app715551.Playlist.PlaylistFillMode;
import com.mivorio.dev663676.app715551.Playlist.RepeatMode;
import com.mivorio.dev663676.app715551.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles the control buttons itself and receives row clicks and row context menus from
 * PlaylistAdapter. The group and item ids built in onPlaylistItemMenu are decoded again in
 * onContextItemSelected.
 */
public class Audio233449 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentLookup parentHelper = new MivorioActivity.ParentLookup();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getThemeColor. The share texts pass it to
     * AppInfo.getAppName.
     */
    int themeColor;
    private boolean retaining;
    /**
     * Sound choice waiting on a permission step. The code is 1 for ringtone, 2 for notification
     * and 3 for alarm, and the index is the track's playlist position. Both are -1 when nothing is
     * pending and go back to -1 when a step is declined or the sound is set.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private BindingTask bindingTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, track 0 is played once both a playlist and a bound service exist. The service
     * connection and refreshAdapter each clear it after acting.
     */
    private boolean autoPlayFirst;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state. refreshPlaybackUi and the receivers compare it with the no_track string
     * to decide whether the service's now-playing text may replace it.
     */
    private String statusText;
    /**
     * One Toast reused by showMessage, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * The list the adapter shows. It can be swapped for the service's own Playlist object when the
     * two match, or for the one the playlist manager delivers, so no method should hold an older
     * reference to it across calls.
     */
    private Playlist playlist;
    /**
     * Worked out with Playlist.isExpandable from the track type and file arrays. When true, the
     * list goes through the playlist manager: loaded in onCreate, saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Tint for enabled controls and for shuffle or repeat when they are on. inactiveColor is its
     * dimmed form, used for modes that are off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Set when the refresh animation is wanted before the refresh menu item exists.
     * onCreateOptionsMenu then starts the animation, which clears the flag. Saved in the instance
     * state.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null before the menu exists or when the
     * item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True between onServiceConnected and the unbind in onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding;
    private int toolbarColor;
    /**
     * Taken from the binder's serviceRef when the connection is made and set to null in onDestroy.
     * Many methods test it for null before sending a command.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService from onStart and is set true again when the connection
     * arrives. True therefore means there is a binding for onStop to release.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gates for the context menu entries and their handlers; all four start true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Keeps share as an always-visible toolbar action instead of removing it from the menu.
     */
    private boolean shareInToolbar;
    /**
     * Root view of the track info dialog. It is inflated when dialog 2 is first created and filled
     * in by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be showing. It is cleared by the dialog's OK
     * button or by cancelling, and it is saved so that a recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text. It is captured in onSaveInstanceState and reapplied
     * after the dialog is prepared; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections. A null or empty value hides that section. All of them
     * are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before dialog 3 is shown and read in
     * onPrepareDialog to start the fetch. It is saved as a parcelable and restored in onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * Fetch in progress for the info dialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live stream's URI with this value. When the two are equal, the stream
     * fetch is skipped and the dialog shows empty metadata. It is restored from the instance
     * state.
     */
    volatile String lastBad7Html;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    private TextView currentTime;
    /**
     * Next visibility the blinker applies to the current time label.
     */
    private boolean blinkVisible;
    /**
     * Bound to the looper of the thread that constructs the activity, which for an activity is the
     * main thread. showTrackInfo and the info fetch post their dialog work here.
     */
    private final Handler handler;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * refreshAdapter or the service connection first finds both a playlist and a service plays it
     * and then resets it.
     */
    private int autoPlayTrack;
    /**
     * Controls looked up lazily on first use. onStop drops trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTime;
    /**
     * Display rotation, recorded in onCreate.
     */
    private int rotation;
    /**
     * Connection to AudioService. On connect it settles which Playlist object the activity and the
     * service share, runs any pending auto-play, and redraws the playback controls and mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the binder is a ServiceBinder whose serviceRef holds an AudioService; any
            // other binder fails the cast.
            Audio233449.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio233449.this.serviceBound = true;
            // Redrawn before the playlist hand-over below, so the controls first reflect whatever
            // the service was already playing.
            Audio233449.this.refreshPlaybackUi();
            // Restarts blinking when the service is paused on this playlist, so a paused track
            // keeps its blinking time after the screen binds again.
            if(Audio233449.this.audioService!= null && Audio233449.this.isPlayingThisPlaylist() && Audio233449.this.audioService.getState() == PlaybackState.Paused && Audio233449.this.blinker != null) {
                Audio233449.this.blinker.start();
            }

            Playlist servicePlaylist;
            // Nothing is handed over until this screen has a playlist. If the playlist arrives
            // later, PlaylistManagerReceiver does the hand-over.
            if(Audio233449.this.playlist!= null && Audio233449.this.audioService != null) {
                servicePlaylist = Audio233449.this.audioService.getPlaylist();
                // An empty service gets this screen's playlist. A service that holds a matching
                // playlist keeps its own object and this screen adopts it, so both see one current
                // index. A service holding any other playlist is left alone.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    // resumePosition is reset and auto-play turned off every time a playlist is handed
                    // over. Every hand-over in this class repeats that pair.
                    Audio233449.this.audioService.setPlaylist(Audio233449.this.playlist);
                    Audio233449.this.audioService.resumePosition = 0;
                    Audio233449.this.audioService.setResumePlayback(false);
                } else if(Audio233449.this.playlist.matches(servicePlaylist)) {
                    Audio233449.this.playlist = servicePlaylist;
                    Audio233449.this.audioService.resumePosition = 0;
                    Audio233449.this.audioService.setResumePlayback(false);
                    // The adapter is pointed at the adopted object; without this the rows would
                    // keep showing the replaced one.
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio233449.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific track from the launching intent wins over playing the first track.
                // Both flags are cleared so neither fires again on a later connection.
                if(Audio233449.this.autoPlayTrack >= 0) {
                    Audio233449.this.playTrack(Audio233449.this.autoPlayTrack);
                    Audio233449.this.autoPlayTrack = -1;
                    Audio233449.this.autoPlayFirst = false;
                } else if(Audio233449.this.autoPlayFirst) {
                    Audio233449.this.playTrack(0);
                    Audio233449.this.autoPlayFirst=false;
                }
            }

            // The indicators are drawn from the stored preferences through getShuffleMode and
            // getRepeatMode, not from the service.
            Audio233449.this.updateShuffleIndicator(Audio233449.this.getShuffleMode());
            Audio233449.this.updateRepeatIndicator(Audio233449.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears only serviceBound, so the next onStart binds again once serviceBinding is
            // also clear.
            Audio233449.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Each connect points the service at its files and starts one
     * CacheUpdateTask, which brings the cache records in line with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio233449.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio233449.this.cacheBound = true;
            // Both file calls finish before the task starts, because the task reads records
            // through containsItem and getCacheItem.
            Audio233449.this.audioCacheService.switchFile("audio_cache.dat");
            Audio233449.this.audioCacheService.load("Audio233449_cache.dat");
            Audio233449.this.cacheUpdateTask = Audio233449.this.new CacheUpdateTask();
            // doInBackground reads the activity through this field, so it must be set before
            // execute.
            Audio233449.this.cacheUpdateTask.activity = Audio233449.this;
            Audio233449.this.cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio233449.this.cacheBound = false;
            Audio233449.this.bindingTask = null;
        }
    };
    /**
     * Toggles the current time label while playback is paused. stopBlink stops it and leaves the
     * label visible.
     */
    private Blinker blinker;
    /**
     * Progress tick that copies the service position into the seek bar and the current time label.
     * It reschedules itself 1000 ms later only while the service is playing, so it dies out on
     * pause or stop.
     */
    private Runnable progressRunnable;

    /**
     * -1 marks "none" for themeColor, the pending permission request, autoPlayTrack and rotation.
     */
    public Audio233449() {
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both tints start at the same value; applyColorTheme in onCreate replaces them.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareInToolbar = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.autoPlayTrack = -1;
        this.rotation = -1;
        // Visibility alternates between VISIBLE and INVISIBLE, so the time blinks without changing
        // the layout.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if(Audio233449.this.currentTime != null) {
                    Audio233449.this.currentTime.setVisibility(Audio233449.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    Audio233449.this.blinkVisible=!Audio233449.this.blinkVisible;
                }

            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Audio233449.this.audioService != null) {
                    if(Audio233449.this.seekBar == null) {
                        return;
                    }

                    int position = Audio233449.this.audioService.getCurrentPosition();
                    // A position of -1 means none is known. The label shows 0:00, and setProgress
                    // clamps the value at the bar's minimum.
                    if(position == -1) {
                        Audio233449.this.seekBar.setProgress(position);
                        Audio233449.this.setCurrentTime("0:00");
                    } else {
                        Audio233449.this.seekBar.setProgress(position);
                        Audio233449.this.setCurrentTime(TimeFormat.format(position));
                    }

                    if(Audio233449.this.audioService.isPlaying()) {
                        // Because only the playing case reschedules, a single post from
                        // refreshPlaybackUi starts a chain of ticks that runs until playback
                        // stops.
                        Audio233449.this.seekBar.postDelayed(this, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Builds the share line for an item: the title, then whichever of album, artist and year are
     * non-empty in brackets, then the URI for remote items. Example: title Song, no album, artist
     * Band and year 1999 give "Song (Band, 1999)". Without a title the URI alone is used, and a
     * null item gives empty text. In every case the result is the listening_to string with that
     * text inserted.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String subtitle = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
            // With no non-empty title, the URI becomes the whole text and no bracket part is
            // built.
            if(title != null && title.length() > 0) {
                if(hasAlbum || hasArtist || hasSubtitle) {
                    String tag = title + " (";
                    if(hasAlbum) {
                        tag += album;
                        if(hasArtist) {
                            tag += ", " + artist;
                        }

                        if(hasSubtitle) {
                            tag += ", " + subtitle;
                        }
                    } else if(hasArtist) {
                        tag += artist;
                        if(hasSubtitle) {
                            tag += ", " + subtitle;
                        }
                    } else if(hasSubtitle) {
                        tag += subtitle;
                    }

                    title = tag + ")";
                }

                // Remote items get their URI appended after a space, so the shared text names the
                // stream's address.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlayingText = title;
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. The pending code and
     * index are stored first because the permission result arrives later in
     * onRequestPermissionsResult. When the permission is already held, setRingtone runs at once
     * and the pending pair is cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        boolean shoudShowRequestPermissionRationale;
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the user sees an explanation
            // first, and the system request is made only after OK.
            shoudShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if(shoudShowRequestPermissionRationale) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any outcome other than the positive button clears the pending request, as
                        // cancelling does.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio233449.this.pendingRequestCode = -1;
                            Audio233449.this.pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending code doubles as the permission request code, so cases 1
                            // to 3 in onRequestPermissionsResult know which sound type to set.
                            ActivityCompat.requestPermissions(Audio233449.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio233449.this.pendingRequestCode);
                            break;
                        default:
                            Audio233449.this.pendingRequestCode = -1;
                            Audio233449.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio233449.this.pendingRequestCode = -1;
                        Audio233449.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Code 1 maps to ringtone, 2 to notification and 3 to alarm. Any other code sets
            // nothing but still clears the pending pair.
            switch(requestCode) {
            case 1:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMilliseconds is passed on
     * unchanged. Callers pass either 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.action.LOAD", null, this, Audio233449_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233449_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Fills the info dialog fields for one item. Shoutcast metadata is used only when it is
     * non-null and is not the very ShoutcastMetadata.empty() instance, since the test compares
     * references. Artist, album and year are always cleared, so those dialog sections stay hidden.
     */
    private void updateTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        boolean showShoutcastMetadata = false;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            showShoutcastMetadata = true;
        }
        if(showShoutcastMetadata) {
            String endl = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song title. An empty song title leaves the item title alone.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + endl + endl + metadata.getSongTitle() : item.title;
            // Builds five lines from string resources. The first reads online for any non-zero
            // status and offline for zero. The others give current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            this.trackInfoShoutcast =  this.getString(metadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + endl + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + endl + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + endl + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + endl + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends an info fetch: the task and the pending item are cleared at once, and the dialog work
     * is posted to the handler. Inside, the progress dialog is removed before the info dialog is
     * shown. The fields are filled before showDialog because showDialog calls onPrepareDialog,
     * which reads them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.infoTask = null;
        this.gettingTrackInfo=null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio233449.this.removeDialog(3);
                    Audio233449.this.updateTrackInfo(item, metadata);
                    Audio233449.this.trackInfoScrollY = 0;
                    Audio233449.this.showingTrackInfo=true;
                    Audio233449.this.showDialog(2);
                    Audio233449.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Turning shuffle on only recolours the current drawable. Every other mode resets the drawable
     * and uses the dimmed colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on both the local and the service list, shuffling each one when shuffle is
     * turned on. The service's list is left as it is when hasSameOrder reports it in the local
     * order. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it back, and a
     * non-empty message is shown as a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist serviceList = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrder(this.playlist))) {
                serviceList.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showMessage(message);
        }

    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint; ONE_TRACK swaps in
     * the repeat-one icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(mode) {
            case OFF:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The mode goes to the service first and then to the local playlist, so a service playing a
     * different list still takes the user's choice. It is stored under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showMessage(message);
        }

    }

    /**
     * One listener serves both buttons, so callers tell OK from cancel by the which value. Back or
     * a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(confirmText).setPositiveButton(android.R.string.ok,listener).setNegativeButton(android.R.string.cancel,listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible, the other GONE. Pause shows only while the service
     * is streaming this playlist.
     */
    private void updatePlayPauseButtons(boolean isStreaming) {
        // A stream on another playlist counts as not playing here, so this screen keeps showing
        // the play button.
        boolean isPlaying = isStreaming && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton= (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(isPlaying?View.GONE:View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton= (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying?View.VISIBLE:View.GONE);
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file the service
     * maps it to exists on disk.
     */
    private boolean hasCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && (new File(this.audioCacheService.getFilePath(path))).exists();
    }

    /**
     * Null counts as not new. Any other value is new unless it equals lastBad7Html.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBad7Html);
    }

    /**
     * First step of setting a sound when the app cannot write system settings. After OK, the
     * system write-settings screen for this package opens with request code 50, and
     * onActivityResult picks the flow up again. Cancel, back or any other button clears the
     * pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio233449.this.pendingRequestCode = -1;
                        Audio233449.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent();
                        intent.setAction("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev663676.app715551"));
                        Audio233449.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio233449.this.pendingRequestCode = -1;
                        Audio233449.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio233449.this.pendingRequestCode = -1;
                Audio233449.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the bound service without losing the track it
     * is on. If the service holds a different playlist that is not the same list (matches false),
     * the service is left alone and nothing is handed over. If the service has no playlist yet,
     * the new one is handed over as is.
     */
    private void applyPlaylist(Playlist playlist) {
        // Nothing happens without a bound service or a playlist.
        if(this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Called before the identity and match checks below.
                Playlist.prepareMerge();
                // Callers assign the new list to this.playlist before calling, so this compares
                // the service's list with the new one. When isIdentical holds, the index lookup is
                // skipped and only the player state is copied.
                if(!servicePlaylist.isIdentical(this.playlist)) {
                    if(!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // The service's current index is trusted only if its item is the one the
                    // service is actually on. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URI. Example: the service is on item
                    // X and the new list holds X at position 5, so the new list's current index
                    // becomes 5.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if(activeIndex == -1 || !AudioItem.same(servicePlaylist.getItem(activeIndex), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            activeIndex = playlist.indexOf(current);
                            if(activeIndex == -1) {
                                activeIndex = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }

                    // A failed lookup leaves -1, which is not a valid index, so the new list keeps
                    // its own current index.
                    if(playlist.isValidIndex(activeIndex)) {
                        playlist.setCurrentIndex(activeIndex);
                    }
                }

                // The new list carries the service's state, so the state that savePreferences
                // stores matches the service.
                playlist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no playlist, so a fresh service gets the new list
            // as it is.
            this.audioService.setPlaylist(playlist);
            this.audioService.resumePosition = 0;
        }

    }

    /**
     * Null or empty messages are ignored.
     */
    private void showMessage(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A colour of -1 means use the foreground colour of the toolbar theme; if the theme attribute
     * is missing, activeColor keeps its previous value. inactiveColor is the theme's dimmed form
     * of activeColor, or the same colour when there is no theme. Every control gets one of the two
     * colours. The shuffle and repeat indicators start dimmed, and updateShuffleIndicator and
     * updateRepeatIndicator light them later.
     */
    private void applyColorTheme(int color) {
        if(color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, theme), this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid item, not a live
     * stream, and for the ringtone type a phone. Each failure shows its own long toast. On success
     * the item, folder and type are handed to SetRingtoneService to carry out.
     */
    private void setRingtone(int itemIndex, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // getSoundName turns the type into the word shown in the message. It
                        // throws for any value other than the three RingtoneManager types, and
                        // only those three reach this point.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String timeText) {
        if(this.totalTime == null) {
            this.totalTime= (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTime != null) {
            this.totalTime.setText(timeText);
        }

    }

    /**
     * The index is marked current on the local list even without a service. Playback starts only
     * when the adapter has an item at that index and the service is bound. The whole playlist is
     * handed over before the play intent, so TRACK_INDEX refers to this list.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter, so an index past its rows plays nothing.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            // The intent that starts playback is also used to bind when no binding exists. With a
            // binding in place, the controls are redrawn at once instead.
            Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding=true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private void setCurrentTime(String timeText) {
        if(this.currentTime == null) {
            this.currentTime= (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTime != null) {
            this.currentTime.setText(timeText);
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundName(int soundType) {
        switch(soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            return this.getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return this.getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return this.getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is set first, so it is saved even before the title view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView= (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Rebuilds the playlist from the asset folder and resource arrays using the current shuffle
     * and repeat modes. The built list is handed to the manager through setCurrentPlaylist before
     * the service starts, and the manager is asked to save it after expanding. It answers with
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio233449_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.assetPath = "Audio233449/playlist_715551_663676_233449";
        expander.fillMode = PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio233449_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233449_track_files);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233449_track_titles);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233449_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233449_track_types);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233449_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePreferences. Pending auto-play needs both a playlist and a service; without
     * either, the flags stay for the service connection to handle.
     */
    void refreshAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio233449));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int lastActivePosition = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastActivePosition);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean sameAsService;
                if(this.autoPlayTrack >= 0) {
                    // A service that is stopped, or paused on a different playlist, is taken over.
                    // One that is playing, or paused on a matching list, is left alone. Example:
                    // with the service paused on this list and autoPlayTrack 3, nothing plays, and
                    // autoPlayTrack still becomes -1.
                    sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayFirst) {
                    sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrack(0);
                    }
                } else{
                    // With nothing pending, autoPlayFirst is left untouched; after either branch
                    // above it is cleared.
                    return;
                }

                this.autoPlayFirst=false;
            }
        }

    }

    private SharedPreferences getPrefs() {
        // Shared file name, as opposed to getPreferences, which is private to this activity and
        // holds the list position.
        return this.getSharedPreferences("com.mivorio.dev663676.app715551.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When preferences exist, the stored name, or OFF if there is none, is parsed with valueOf,
     * which throws for an unknown name. The playlist and service fallbacks run only when there are
     * no preferences.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            } else {
                return this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF;
            }
        } else {
            return mode;
        }
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            } else {
                return this.audioService != null ? this.audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
            }
        } else {
            return mode;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, into this activity's
     * own preferences; refreshAdapter scrolls back to it. The playlist's player state name and
     * current index go into the same commit.
     */
    void savePreferences() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * Decided by Playlist.matches against the service's list. It is false without a service or a
     * local list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no write-settings grant, so the method treats it as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // True unless the phone type is PHONE_TYPE_NONE. A missing TelephonyManager also counts as
        // having a phone.
        return telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE?false:true;
    }

    /**
     * Expands the refresh item's action view. If the menu item does not exist yet, the request is
     * parked in startRefreshWhenReady.
     */
    private void startRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startRefreshWhenReady=false;
        } else {
            this.startRefreshWhenReady=true;
        }

    }

    /**
     * Looks up the seek bar if needed, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar= (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action and drops any parked request.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startRefreshWhenReady=false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. The seek bar is
     * looked up afresh each time because onStop drops it. When the service is not on this
     * playlist, everything is reset to no_track and 0:00 and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar= (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the service reports the track prepared;
                // before that the bar stays at 0.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached,
                    // nothing is set, or no_track is shown. A blank or error title set by a
                    // receiver is therefore kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String nowPlayingText = this.audioService.getNowPlayingText();
                        this.setTrackTitle(nowPlayingText);
                    }

                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    // -1 means no position, so both the bar and the label show zero.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        positionText = "0:00";
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1?TimeFormat.format(duration):"0:00");
                    // Starts the one-second progress tick while playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on every redraw. A user drag seeks the service only
                // when it is playing this playlist; the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio233449.this.audioService != null) {
                            if(Audio233449.this.isPlayingThisPlaylist()) {
                                Audio233449.this.audioService.seekTo(progress);
                            }

                            Audio233449.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The manager reads the playlist set through setCurrentPlaylist, so it is set before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.action.SAVE", null, this, Audio233449_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233449_playlist.json");
        Audio233449_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Acts only once the time label is known. The label is forced visible because the blinker may
     * have left it hidden.
     */
    void stopBlink() {
        if(this.blinker != null && this.currentTime != null) {
            this.blinker.stop();
            this.currentTime.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative row indexes are ignored.
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        Audio233449.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. Its item id carries the track index, which onContextItemSelected reads back. An
     * invalid index gets no menu entries at all.
     */
    @Override
    public final void onPlaylistItemMenu(ContextMenu menu, int index) {
        if(this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone; the notification and alarm entries do not.
        if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if(this.notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if(this.alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(this.shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio233449_activity_title);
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

    /**
     * Asks the shared ParentLookup whether the "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen opened by requestWriteSettings. If the grant was
        // given and a choice is pending, the flow continues with the storage permission; if the
        // grant is missing, the pending pair is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // The superclass runs after the handling here, so every other request code still reaches
        // it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            // Next and previous go to the service only when it is playing this playlist. Otherwise
            // they just move the local current index and redraw the rows, without starting
            // playback.
            switch(view.getId()) {
            case R.id.next:
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.pause:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.play:
                if(this.audioService != null) {
                    // Play always hands this playlist to the service and plays its current index,
                    // or index 0 when there is no playlist, replacing whatever the service held.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent playIntent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio233449.getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.prev:
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getActionPrevious(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle flips between its two modes and shows the new state as a toast.
                if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the track indexes set in onPlaylistItemMenu. -1 is not one of them, so such
        // items go to the superclass.
        final int selected = item.getItemId();
        if(selected == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // For info, the item is stored and the progress dialog is shown; its onPrepareDialog
        // starts the fetch.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(selected);
                if(trackItem != null) {
                    trackItem.type.isLiveStream();
                    this.gettingTrackInfo = trackItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        Intent share = null;
        switch(groupId) {
        // Groups 1 to 3 check the write-settings grant first and then the storage permission. The
        // code passed along equals the group, so 1 is ringtone, 2 notification and 3 alarm.
        case 1:
            if(this.ringtoneMenuEnabled) {
                if(this.canWriteSettings()) {
                    this.setSoundWithPermission(1, selected);
                } else {
                    this.requestWriteSettings(1, selected);
                }

                return true;
            }
            break;
        case 2:
            if(this.notificationMenuEnabled) {
                if(this.canWriteSettings()) {
                    this.setSoundWithPermission(2, selected);
                } else {
                    this.requestWriteSettings(2, selected);
                }

                return true;
            }
            break;
        case 3:
            if(this.alarmMenuEnabled) {
                if(this.canWriteSettings()) {
                    this.setSoundWithPermission(3, selected);
                } else {
                    this.requestWriteSettings(3, selected);
                }

                return true;
            }
            break;
        // Share builds its text from the chosen row, not from what is playing.
        case 4:
            if(this.shareMenuEnabled) {
                if(this.playlist != null) {
                    AudioItem sharedItem = this.playlist.getItem(selected);
                    if(sharedItem != null) {
                        String nowPlaying = this.getNowPlayingText(sharedItem);
                        // Falls back to the app name when the built text is empty.
                        String text = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)}) : nowPlaying;
                        share = new Intent("android.intent.action.SEND");
                        share.setType("text/plain");
                        share.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Only a built share intent is started; the error paths above have already shown
                // their toast.
                if(share != null) {
                    this.startActivity(share);
                    return true;
                }
            }
            break;
        default:
            switch(groupId) {
            // Downloads the track and plays it when the download is done. The play request is
            // wrapped in a PendingIntent with a fresh IdGenerator request code, so it is not
            // merged with an earlier one. It goes to the cache service directly when bound, or
            // inside a DOWNLOAD intent otherwise. Live streams and uncacheable items are skipped.
            case 11:
                if(this.playlist != null) {
                    AudioItem track = this.playlist.getItem(selected);
                    if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev663676.app715551.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", selected);
                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            // The playlist id and the manager's action prefix travel with the play
                            // request.
                            playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_MANAGER_PREFIX", Audio233449_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio233449_PlaylistManager.createLoadIntent(this, "Audio233449_playlist.json");
                        // A second PendingIntent carries the playlist load request, built from the
                        // same JSON file name.
                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(cacheIntent);
                            }
                            // Only this path and groups 14 and 15 reach the analytics calls after
                            // the switch.
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Downloads without playing, directly through the bound cache service or through a
            // DOWNLOAD intent.
            case 12:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(selected);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }

                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(selected);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Both groups play the chosen track through playTrack.
            case 15:
                this.playTrack(selected);
                break;
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selected)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                return true;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selected)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                return true;
            // Restarts from the beginning. For the current track the service seeks to 0 and the
            // saved progress is cleared. For any other track only the saved progress is reset,
            // which needs the cache service. The rows are redrawn when something changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selected)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(selected), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(selected), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy, through the bound service or through a DELETE intent.
            case 19:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(selected);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }

                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }

            Audio233449.getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }

        return true;
    }

    /**
     * Builds the screen in this order: controls from the view stub, click listeners, the list,
     * saved state, the launch extra, then the playlist, volume stream, ad and colours. The
     * playlist is either loaded or built here. When the manager is already busy, the playlist is
     * left to arrive by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean restoringDialog = false;
        this.setToolbarTitle(R.string.Audio233449_activity_title);
        // The music controls are inflated from a ViewStub. With NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton= (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton== null) {
            this.pauseButton= (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton!= null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells the list that its size does not depend on the adapter's contents, so data changes
        // skip a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeColor(this);
        }

        // restoringDialog records that the info dialog was showing or a fetch was pending; it only
        // changes the load age below. The title text comes back through setTrackTitle.
        if(savedInstanceState != null) {
            restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringDialog;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.gettingTrackInfo != null) {
                restoringDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            // A track index passed in "AutoPlayTrack" is played once the service is bound. It is
            // read on a fresh start only, so a recreated screen does not play it again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // With the manager idle, an expandable playlist is loaded from its saved JSON. Any other
        // playlist is built directly from resources and shown at once.
        if(!Audio233449_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio233449_track_types, R.array.Audio233449_track_files);
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                // A max age of 0 is passed when a track info dialog is being restored; otherwise
                // 86400000, which is 24 hours, is passed.
                if(!this.showingTrackInfo && !restoringDialog) {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.assetPath = "Audio233449/playlist_715551_663676_233449";
                PlaylistExpander builder = expander.fromResources(this, R.array.Audio233449_track_files, R.array.Audio233449_track_titles, R.array.Audio233449_track_descriptions, R.array.Audio233449_track_types);
                builder.fillMode = PlaylistFillMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // With the manager busy, the playlist comes later by broadcast. On a fresh start
            // expandability is worked out here; on a recreate it was restored above.
            if(savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio233449_track_types, R.array.Audio233449_track_files);
                this.playlistIsExpandable = this.needRefreshAction;
            }

            if(Audio233449_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id once through this method and calls
        // onPrepareDialog before every show. removeDialog discards the instance, so the next show
        // creates it again.
        switch(id) {
            case 2: // track info dialog
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a recreated screen does not bring
                // the dialog back.
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio233449.this.showingTrackInfo=false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio233449.this.showingTrackInfo=false;
                    }
                }).create();
            case 3: // progress while the track info is fetched
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one. With no task running, cancelling changes
                // nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio233449.this.infoTask != null) {
                            Audio233449.this.infoTask.cancel(true);
                            Audio233449.this.infoTask = null;
                            Audio233449.this.gettingTrackInfo=null;
                            Audio233449.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either kept as an always-visible toolbar icon or removed from the menu.
        if(this.shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and any animation parked before
        // the menu existed starts now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startRefreshWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and drops the service reference before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // The list position is saved before the rebuild so the rows can scroll back to it.
            case R.id.refresh:
                this.savePreferences();
                this.expandPlaylist();
                Audio233449.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The share text uses the service's now-playing text when the service is prepared,
            // plus the URI for remote items. Otherwise it uses the local current item through
            // getNowPlayingText. With neither, it falls back to the app name in the listening_to
            // string.
            case R.id.share:
                String nowPlaying = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(currentItem.isRemote()) {
                            if(nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }

                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)});
                }

                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(share);
                handled = true;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retaining=false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section is shown only when its text
     * is non-empty. Dialog 3 chooses how to fetch info for gettingTrackInfo: from an asset file,
     * from a remote non-live item, or from a live stream whose URI is new.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted because the text has not been laid out yet, and
                        // scrolling before layout has no content height to move through.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio233449.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.gettingTrackInfo;
            if(item != null) {
                // Non-live items start a task on the track itself. Live streams go to
                // StreamInfoTask unless their URI equals lastBad7Html, in which case the dialog
                // shows at once with empty metadata.
                if(!item.type.isLiveStream()) {
                    this.gettingTrackInfo = item;
                    TrackInfoCallback callback = new TrackInfoReadyListener(this, item);
                    if(item.isAsset()) {
                        AssetItemTask assetTask = new AssetItemTask(callback);
                        this.infoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            String fileName;
                            // Assets live under the playlist's asset folder when one is set. A recreated
                            // screen may still be reloading its playlist; its tracks' folder is known.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio233449/playlist_715551_663676_233449";
                            // A playlist folder F and an asset name N give F/N. An empty folder
                            // uses N alone.
                            if(folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + assetName;
                            } else {
                                fileName = assetName;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.gettingTrackInfo=null;
                            if(this.handler != null) {
                                this.handler.post(new TrackInfoRefreshRunnable(this, item));
                            }
                        }
                    } else {
                        ArtworkTask httpTask = new ArtworkTask(callback);
                        this.infoTask = httpTask;
                        httpTask.execute(new String[] {item.uri});
                    }
                } else if(this.isNewHtml(item.uri)) {
                    this.gettingTrackInfo = item;
                    StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadCallback(this, item));
                    this.infoTask = task;
                    task.execute(new String[] {item.uri});
                } else {
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                }
            } else if(this.handler != null) {
                this.handler.post(new TrackInfoErrorToast(this));
            }
        }

    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes, so the menu shows
     * the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode mode;
        MenuItem checkedItem;
        int checkedId;
        SubMenu subMenu = null;
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if(subMenu != null) {
                checkedItem = subMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if(subMenu != null) {
                mode = this.getRepeatMode();
                checkedId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A granted request finishes the pending sound choice using pendingTrackIndex. The pending
        // pair is cleared afterwards whatever the request code.
        switch(requestCode) {
            case 1:
                if(granted) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(granted) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(granted) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's stored status decides what happens. An expanded
        // playlist is expanded again, and a saved one is reloaded with the 24-hour limit; any
        // other status leaves the list as it is.
        if(this.playlistIsExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus playlistStatus = Audio233449_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is recreated for a configuration change; onPause clears the
        // flag again.
        this.retaining=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to redraw the title and reopen the info dialog. The scroll offset is
     * read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent only when no binding exists or is pending; the connection
        // callback finishes the setup.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding=true;
            Intent service = new Intent("com.mivorio.dev663676.app715551.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
            this.bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding is tried again on every start until one succeeds.
        if(!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when it is null. onStop unregisters and
        // nulls all four, so each start registers each receiver exactly once.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED");
            // This receiver covers the state, now-playing text, position, track change and error
            // broadcasts.
            filter.addAction("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev663676.app715551.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev663676.app715551.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev663676.app715551.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev663676.app715551.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference is already held; the connection
        // callback redraws them when the bind completes.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, releases both bindings and all four receivers, drops the cached
     * views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistIsExpandable && !Audio233449_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask=null;
        }

        if(this.cacheBound) {
            // Unbinding happens only when a bind was made, since unbindService throws for a
            // connection that is not bound.
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // A bind still pending is released too. serviceBinding is cleared together with
        // serviceBound, so onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver=null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver =null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver=null;
        }

        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView=null;
        this.seekBar=null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch colour. In that case the controls keep their background but are still
        // re-tinted with the text colour.
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist off the UI thread to bring each cache record in line with the files on
     * disk and with the service's playback. It returns whether the rows need redrawing. Without a
     * bound service, only the file checks run.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio233449 activity;

        @Override
        protected final Boolean doInBackground(Void ... params) {
            boolean needView = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isQueueEnabled();
                int count;
                if(this.activity.audioService != null) {
                    // A placeholder item stands in when the service is playing another list.
                    boolean playing = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean sameAsPlaying = track.matches(playingItem);
                            CacheItem.CacheState newState;
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                boolean hasCache;
                                // A kept item whose file is gone is marked not downloaded. A
                                // downloaded item that is not kept is marked downloaded again when
                                // its file exists and reset to NONE when it does not; in either
                                // case the rows are redrawn.
                                if(cacheItem.keepCached) {
                                    hasCache = storageAvailable && this.activity.hasCachedFile(cacheItem.fileName);
                                    if(!hasCache) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        needView = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    hasCache = storageAvailable && this.activity.hasCachedFile(cacheItem.fileName);
                                    if(hasCache) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needView = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when queueing is allowed and the
                                // track is cacheable and not live. A PLAYING or STREAMING record
                                // for a track the service is not on becomes STOPPED.
                                if(downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if(track.isCacheable()) {
                                        if(!track.type.isLiveStream()) {
                                            this.activity.audioCacheService.startDownload(track.uri);
                                        }
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if(!playing || !sameAsPlaying) {
                                        newState = CacheItem.CacheState.STOPPED;
                                        this.activity.audioCacheService.setItemStatus(uri, newState);
                                        needView = true;
                                    }
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused. Example: with track 2
                            // streaming, its record becomes STREAMING, and a leftover PLAYING
                            // record on track 0 becomes STOPPED.
                            if(playing && sameAsPlaying) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    this.activity.audioCacheService.setItemStatus(uri, newState);
                                    needView = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    this.activity.audioCacheService.setItemStatus(uri, newState);
                                    needView = true;
                                }
                            }
                        }
                    }
                } else {
                    // The same file checks as above, with no playback states to set.
                    count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                boolean hasCache;
                                if(cacheItem.keepCached) {
                                    hasCache = storageAvailable && this.activity.hasCachedFile(cacheItem.fileName);
                                    if(!hasCache) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        needView = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    hasCache = storageAvailable && this.activity.hasCachedFile(cacheItem.fileName);
                                    if(hasCache) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needView = true;
                                }
                            }
                        }
                    }
                }
            }

            return needView;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needsView) {
            // A cancelled task redraws nothing, even if it finished its loop.
            if(!this.isCancelled() && needsView && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev663676.app715551.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the local
     * one, a missing saved playlist triggers an expand, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService must be worked out before this.playlist is replaced, because
                // matches compares against the old playlist. The service is only re-pointed when
                // it had no playlist or was already playing this one.
                boolean updateService = Audio233449.this.audioService != null && (Audio233449.this.audioService.getPlaylist() == null || Audio233449.this.audioService.getPlaylist().matches(Audio233449.this.playlist));
                // The modes come from the stored preferences and override whatever the loaded file
                // carried.
                RepeatMode repeatMode = Audio233449.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio233449.this.getShuffleMode();
                Playlist loadedPlaylist = Audio233449_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio233449.this.playlist = loadedPlaylist;
                    Audio233449.this.playlist.repeatMode = repeatMode;
                    Audio233449.this.playlist.shuffleMode = shuffleMode;
                    Audio233449.this.applyPlaylist(Audio233449.this.playlist);
                    Audio233449.this.refreshAdapter();
                    Audio233449.this.updateShuffleIndicator(Audio233449.this.getShuffleMode());
                    Audio233449.this.updateRepeatIndicator(Audio233449.this.getRepeatMode());
                    // The loaded list is saved back; only the load path does this.
                    Audio233449.this.savePlaylist();
                    if(updateService) {
                        Audio233449.this.audioService.setPlaylist(Audio233449.this.playlist);
                        // Points the service at the new object when it had no list or was on the
                        // old one.
                        Audio233449.this.audioService.resumePosition = 0;
                    }

                    Audio233449.this.refreshPlaybackUi();
                    // Restarts blinking for a paused track, as the service connection does.
                    if(Audio233449.this.audioService != null && Audio233449.this.isPlayingThisPlaylist() && Audio233449.this.audioService.getState() == PlaybackState.Paused && Audio233449.this.blinker != null) {
                        Audio233449.this.blinker.start();
                    }
                }
            } else if("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist, so it is rebuilt from resources.
                Audio233449.this.expandPlaylist();
            } else if("com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio233449.this.audioService != null && (Audio233449.this.audioService.getPlaylist() == null || Audio233449.this.audioService.getPlaylist().matches(Audio233449.this.playlist));
                RepeatMode repeatMode = Audio233449.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio233449.this.getShuffleMode();
                Playlist expandedPlaylist = Audio233449_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Audio233449.this.playlist = expandedPlaylist;
                    Audio233449.this.playlist.repeatMode = repeatMode;
                    Audio233449.this.playlist.shuffleMode = shuffleMode;
                    Audio233449.this.applyPlaylist(Audio233449.this.playlist);
                    Audio233449.this.refreshAdapter();
                    Audio233449.this.updateShuffleIndicator(Audio233449.this.getShuffleMode());
                    Audio233449.this.updateRepeatIndicator(Audio233449.this.getRepeatMode());
                    if(updateService) {
                        Audio233449.this.audioService.setPlaylist(Audio233449.this.playlist);
                        Audio233449.this.audioService.resumePosition = 0;
                    }
                }

                // Stops the animation even when the manager handed back no playlist.
                Audio233449.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev663676.app715551.Audio233449.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio233449.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }

    /**
     * Redraws every row on any cache broadcast this receiver is registered for.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache loaded or a record changed, so the rows show their cache states again.
            RecyclerView.Adapter adapter = Audio233449.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service is playing this
     * screen's playlist; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio233449.this.isPlayingThisPlaylist()) {
                RecyclerView.Adapter adapter;
                if("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or unknown.
                    switch(PlaybackState.valueOf(state)) {
                    // Preparing shows the service's text and the pause button, and zeroes the time
                    // before the track starts.
                    case Preparing:
                        if(Audio233449.this.audioService != null) {
                            String nowPlayingText = Audio233449.this.audioService.getNowPlayingText();
                            Audio233449.this.setTrackTitle(nowPlayingText);
                        }

                        Audio233449.this.updatePlayPauseButtons(true);
                        Audio233449.this.stopBlink();
                        if(Audio233449.this.seekBar != null) {
                            Audio233449.this.seekBar.setProgress(0);
                        }

                        Audio233449.this.setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless no_track is showing.
                    case Stopped:
                        Audio233449.this.resetSeekBar();
                        Audio233449.this.updatePlayPauseButtons(false);
                        Audio233449.this.stopBlink();
                        if(Audio233449.this.statusText != null && !Audio233449.this.statusText.equals(Audio233449.this.getString(R.string.no_track))) {
                            Audio233449.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything from the service and stops any blinking.
                    case Playing:
                        Audio233449.this.refreshPlaybackUi();
                        Audio233449.this.updatePlayPauseButtons(true);
                        Audio233449.this.stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        Audio233449.this.updatePlayPauseButtons(false);
                        if(Audio233449.this.blinker != null) {
                            Audio233449.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // The rows are redrawn after every state change so each row shows its new
                    // state.
                    adapter = Audio233449.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio233449.this.seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev663676.app715551.extra.SEEK_POSITION", 0);
                        Audio233449.this.seekBar.setProgress(seekPosition);
                        Audio233449.this.setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked when the service is
                    // stopped and something other than no_track is showing, so a stopped player
                    // keeps an empty title. Example: stopped, with Song showing, a new text Song
                    // leaves the title blank.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audio233449.this.audioService != null && Audio233449.this.audioService.getState() == PlaybackState.Stopped && Audio233449.this.statusText != null && !Audio233449.this.statusText.equals(Audio233449.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio233449.this.getString(R.string.no_track);
                    }

                    Audio233449.this.setTrackTitle(nowPlayingText);
                } else if(!"com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev663676.app715551.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio233449.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }
}
