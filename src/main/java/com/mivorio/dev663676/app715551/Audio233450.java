/*
 * Runs a playlist screen with playback controls that drives a bound AudioService and an
 * AudioCacheService. The playlist comes from one of two routes. It is either built directly from
 * the track resource arrays in onCreate, or requested from the Audio233450_PlaylistManager service
 * through load, expand and save intents, whose local broadcasts PlaylistManagerReceiver turns into
 * an adopted playlist that is then synced to the player. onStart binds both services and registers
 * four local receivers, and onStop unbinds and unregisters them, so live player and cache
 * broadcasts update the seek bar, times, buttons and rows only in between. Row context menus set
 * tracks as sounds after the write-settings and storage permission steps, share them, show track
 * info dialogs or drive cache downloads, while shuffle and repeat modes live in shared preferences
 * and are mirrored into both playlists.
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
 * Acts as the click listener for the player control buttons and as both listener interfaces of
 * PlaylistAdapter; refreshList passes this instance to the adapter three times, so row taps arrive
 * in onPlaylistItemClick and row context menus in onPlaylistItemMenu.
 */
public class Audio233450 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one lookup object is shared by every instance of this screen; isParentReachable
     * asks it with this activity and the key "material".
     */
    private static MivorioActivity.ParentLookup parentHelper = new MivorioActivity.ParentLookup();

    // Context menu item groups
    private static final int kRingtoneMenuGroup = 1;
    /**
     * Groups 1, 2 and 3 double as the pending type in the permission flow:
     * requestStoragePermission maps them to the ringtone, notification and alarm sound types, and
     * they are reused as the permission request codes.
     */
    private static final int kNotificationSoundMenuGroup = 2;
    private static final int kAlarmSoundMenuGroup = 3;
    private static final int kShareMenuGroup = 4;
    /**
     * Every context menu entry carries the row position as its item id, so onContextItemSelected
     * takes the action from the group and the track from the id; group 6 opens the progress dialog
     * that fetches track info.
     */
    private static final int kTrackInfoMenuGroup = 6;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request once Settings.System.canWrite reports access.
     */
    private static final int kChangeWriteSettingsPermission = 50;

    /**
     * Actions sent to Audio233450_PlaylistManager through startService. Its answers arrive as
     * local broadcasts handled by PlaylistManagerReceiver: a load yields PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, an expansion PLAYLIST_EXPANDED, and a failure ERROR carrying a
     * PlaylistStatus name.
     */
    private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.action.SAVE";
    private static final String EXPAND_PLAYLIST_ACTION = "com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.action.EXPAND";

    /**
     * Named preferences file for the PLAYLIST_MODE and REPEAT_MODE keys. Scroll position, player
     * state and current track go instead to getPreferences, the activity's own private file, in
     * savePlaybackState.
     */
    private static final String PREFS_NAME = "com.mivorio.dev663676.app715551.AudioActivity";

    /**
     * Last swatch color other than -1 from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and comparing it with the no_track string tells the code whether the
     * placeholder is showing.
     */
    private String statusText;
    /**
     * Replaced on each player connection and nulled in onDestroy, not on disconnect or in onStop,
     * so between onStop and the next connection it still points at the earlier service. Every use
     * checks it for null.
     */
    private AudioService audioService;
    /**
     * The receiver fields are non-null only between onStart, which creates and registers each when
     * its field is null, and onStop, which unregisters it and clears the field, so each start
     * cycle registers one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in the cache connection callback and false on disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass started after the cache service connects; onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, read from the scroll view in onSaveInstanceState and
     * reapplied by a posted scrollTo when the dialog is prepared; showStreamInfo resets it to 0
     * for new content.
     */
    int trackInfoScrollY;
    /**
     * Fields shown in the track info dialog. An empty or null field hides its heading, divider and
     * text there; fillStreamInfo fills them for streams, and all six survive recreation through
     * the saved bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved in the bundle,
     * and a non-null value on restore counts as track info being restored; cancelling the dialog,
     * onDestroy and showStreamInfo clear it.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch for gettingTrackItem; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which isNewHtml returns false, making onPrepareDialog skip the network fetch and
     * show empty stream info. Volatile so a write from another thread is seen by the main thread;
     * it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. The
     * playlist is then loaded or expanded through that service, saved in onStop and reloaded in
     * onRestart; otherwise onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once the player is available, by onServiceConnected or
     * refreshList, and the flag is cleared; autoPlayTrack takes precedence when both are set.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null before the menu is built and when the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the refresh item existed; onCreateOptionsMenu then
     * starts it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is set together with the expandable
     * flag.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and a saved true value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. After a service connection or a sync it may be the same object
     * the player service holds, so changes to its shuffle, repeat or current index can reach the
     * service directly.
     */
    private Playlist playlist;
    private BindingTask bindingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it from AppInfo; the share fallbacks pass it when asking for the
     * app name.
     */
    int themeColor = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and row position of a sound request waiting
     * on a dialog, the settings screen or the permission result; both are -1 when nothing is
     * waiting.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast and created on its first use.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors replaces them: accentColor colors the transport buttons,
     * title and times, iconTintColor the shuffle and repeat indicators in their off state.
     */
    private int accentColor = -536870913;
    private int iconTintColor = -536870913;
    /**
     * serviceBound follows the player connection; serviceBindRequested marks a bind already
     * issued, so onStart and playTrack do not bind twice. onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches checked when the row context menu is built and again when one of its
     * entries is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item of the options menu is shown as an action or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the current time view, flipped by the blinker on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; track
     * info results are handed back to the UI through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track position asked for by the launching intent's "AutoPlayTrack" extra, or -1. It is
     * played once, by refreshList or by the player connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the player service binding: on connection it takes the service instance, refreshes
     * the controls, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is this app's ServiceBinder; the checks below allow for serviceRef.get()
            // giving null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first
            // reflect whatever playlist the service already holds.
            updatePlayerUi();
            // Check if paused
            if (audioService != null &&
                isPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                // Reattaching to a paused session of this playlist resumes the blinking time
                // display.
                startTimeBlink();
            }
            // Check for updated playlist
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases. A non-empty service playlist that matches the local one replaces
                // it, so both share one object with its current index and state. A null or empty
                // one receives the local list. A non-empty one for another playlist is left alone
                // and keeps playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Playlist is compatible with the one sent to the service
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }
                // The requested track wins over a pending start of the first track; clearing both
                // here keeps a later reconnection from starting playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs on every connection, with or without a playlist, so the shuffle and repeat
            // icons show the stored preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding, made on every onStart and released in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is chosen and this screen's cache data loaded before the sync task is
            // created, so the task starts only after both calls return.
            cacheService.switchFile("audio_cache.dat");
            cacheService.load("Audio233450_cache.dat");
            // owner must be assigned before execute, because doInBackground reads the screen's
            // playlist and services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio233450.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            bindingTask = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio233450.this.currentTimeView != null) {
                // Each tick shows the view when the flag is set and hides it otherwise, then flips
                // the flag, so ticks alternate; starting from false, the first tick hides the
                // time.
                if (Audio233450.this.titleBlinkOn) {
                    Audio233450.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio233450.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio233450.this.titleBlinkOn = !Audio233450.this.titleBlinkOn;
            }
        }
    });

    /**
     * Polls the player position once a second. It re-posts itself only while the service reports
     * playing, so a pause or stop ends the chain; updatePlayerUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio233450.this.audioService != null) {
                if (Audio233450.this.seekBar != null) {
                    int position = Audio233450.this.audioService.getCurrentPosition();
                    // A position of -1 is written to the bar as is, while the text shows 0:00.
                    if (position != -1) {
                        Audio233450.this.seekBar.setProgress(position);
                        Audio233450.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio233450.this.seekBar.setProgress(position);
                        Audio233450.this.setCurrentTimeText("0:00");
                    }
                    if (Audio233450.this.audioService.isPlaying()) {
                        Audio233450.this.seekBar.postDelayed(Audio233450.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. A titled item gives "title (artist, album, year)" with blank
     * parts dropped; for example title "Song", no artist, album "LP" and year "1999" give "Song
     * (LP, 1999)". A remote item then gets its uri after a space. An untitled item uses its uri
     * alone. The result is wrapped in the listening_to string, also for a null item.
     */
    private String describeItem(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts go into the parentheses, separated by ", "; with none of
                // the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlaying = title;
            } else {
                String uri = audioItem.uri;
                // An untitled item with a null or empty uri leaves nowPlaying empty.
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * type is the menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex the row
     * position. Both are stored as pending first, because the permission paths finish in callbacks
     * that read them back. With permission already granted the sound is set at once and the
     * pending values cleared.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the confirmation dialog comes first
            // and only its OK button issues the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system permission request;
                        // anything else drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio233450.this.pendingRingtoneType = -1;
                                Audio233450.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can map 1, 2 and 3 to the sound
                                // types.
                                ActivityCompat.requestPermissions(Audio233450.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio233450.this.pendingRingtoneType);
                                return;
                            default:
                                Audio233450.this.pendingRingtoneType = -1;
                                Audio233450.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio233450.this.pendingRingtoneType = -1;
                        Audio233450.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending values stay set here; onRequestPermissionsResult reads the track from
            // them and then clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu types map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
        // to TYPE_ALARM; any other type sets nothing.
        switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file. maxAgeMillis goes into the
     * MAX_AGE_MILLISECS extra; callers pass 86400000 or 0. The outcome comes back as
     * PLAYLIST_LOADED, which adopts the manager's playlist, or PLAYLIST_NOT_LOADED, which starts
     * an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio233450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233450_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. metadata is compared by identity with
     * ShoutcastMetadata.empty(), so only an object other than that instance counts as having data.
     * Artist, album and year are cleared so their sections are hidden in the dialog.
     */
    private void fillStreamInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after two line separators, for
            // example "Radio X", a blank line, then "Song A"; an empty one leaves the item title
            // alone.
            this.trackTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            // Each status line ends with a line separator except the last, bitrate line. A
            // status of 0 reads as offline and any other value as online.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackShoutcast = shoutcast;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    /**
     * Ends a stream info fetch: the task references are cleared at once, and the dialog work is
     * posted to the handler so callers on other threads may use it. The posted step removes
     * progress dialog 3 so a later showDialog(3) recreates it, fills the fields, resets the scroll
     * and shows dialog 2.
     */
    void showStreamInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio233450.this.removeDialog(3);
                    Audio233450.this.fillStreamInfo(audioItem, metadata);
                    Audio233450.this.trackInfoScrollY = 0;
                    Audio233450.this.showingTrackInfo = true;
                    Audio233450.this.showDialog(2);
                    Audio233450.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the dimmed tint and shuffle mode keeps the icon
     * but colors it with the accent; the default branch restores the icon with the dimmed tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconTintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both this screen's playlist and the service's, persists it, and shows text
     * when given. The two may be one object after the service connection adopted it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to shuffle reorders the local list at once; switching to sequential only
            // changes the mode field here.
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
            // The service list is shuffled only when there is no local playlist or hasSameOrder
            // says its order differs from the local one just shuffled above, so two lists that
            // already agree are not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously; getShuffleMode reads the mode back from these
                // preferences on every call, so the icons and menu checks follow the new value.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Off shows the plain repeat icon dimmed, one-track the repeat-one icon in the accent color,
     * all-tracks the plain icon in the accent color; the default branch restores the plain icon
     * with the dimmed tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconTintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setter instead of through
     * its playlist; the local playlist, the icon and the stored preference follow, and non-empty
     * text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; a cancel,
     * such as the back key, goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this screen's
     * playlist; otherwise the play button is. Both views are looked up once and cached in their
     * fields.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause;
        if (playing && isPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service supplies the file's path and the result is whether that file exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml, true for any other.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request as pending, then asks for confirmation. OK opens the system screen for
     * this app's write-settings permission, and onActivityResult continues with the storage
     * permission step if access was granted; cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio233450.this.pendingRingtoneType = -1;
                        Audio233450.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev663676.app715551"));
                        Audio233450.this.startActivityForResult(intent, kChangeWriteSettingsPermission);
                        return;
                    default:
                        Audio233450.this.pendingRingtoneType = -1;
                        Audio233450.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio233450.this.pendingRingtoneType = -1;
                Audio233450.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the player service while keeping its place. With no service playlist
     * the new one is handed over as is. When isIdentical holds against the local list, only the
     * player state is copied. A service list that does not match newPlaylist stops the method with
     * nothing changed. Otherwise the current index is carried over before the hand-off and the
     * resume position reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the service's current
                    // item. Otherwise the current item is looked up in newPlaylist, first as an
                    // item and then by uri; for example, if the service plays an item no longer at
                    // its index 3, the index becomes wherever that item or uri sits in
                    // newPlaylist, or -1 when absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including the
                // identical case.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means no color given: the accent becomes the foreground color of the toolbar theme,
     * and keeps its old value if the theme attribute is missing. iconTintColor is then the theme's
     * dimmed variant of the accent, or the accent itself without a theme. Transport buttons, title
     * and times take the accent; shuffle and repeat indicators take the tint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.iconTintColor = this.accentColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.iconTintColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, themeRes), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        imageView2 = (ImageView) findViewById(R.id.prev);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.next);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * ringtoneType is 1 for ringtone, 2 for notification and 4 for alarm. The call refuses when
     * external storage is not "mounted", for live streams, and for ringtones on devices without
     * telephony. Otherwise the item and asset folder go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                // An out-of-range position gives a null item and the could-not-get-item message.
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type depends on telephony; notification and alarm sounds
                    // are allowed on any device.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist's asset folder and the type; its
                    // answer comes back as a local broadcast, for which SetRingtoneReceiver is
                    // registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total time view once and caches it; onStop does not clear this field, unlike
     * the title view and the seek bar.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index through the player service. The local current index is set first,
     * even when nothing is played. Playback needs an adapter row at index and a service reference;
     * the service then receives this playlist and a PLAY intent with TRACK_INDEX via startService.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi take the now-playing text from
            // the service again.
            this.trackTitleView = null;
            // serviceBindRequested is set before binding so onStart does not issue a second bind
            // for the same connection.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // After binding, updatePlayerUi runs from the connection callback instead of
                // here.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the fixed word, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * placeholder checks follow the last requested text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through the manager service. A fresh playlist with the asset folder,
     * stored modes and owner class is placed in the manager first; the intent then carries the
     * resource ids of the four track arrays and asks for a save after expanding. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Audio233450_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio233450/playlist_715551_663676_233450";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio233450_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233450_track_files);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233450_track_titles);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233450_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233450_track_types);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233450_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and handles a pending auto-play. The adapter is
     * created once and later only given the new playlist; the scroll position stored by
     * savePlaybackState is restored.
     */
    void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio233450));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only if the player is stopped, or paused on a different playlist, so a
        // paused session of this playlist is not restarted; for example, paused on this same
        // playlist, an autoPlayTrack of 2 is dropped without playing. The requested track is
        // consumed either way.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a requested track or a pending start nothing more is done and the flags
                // stay as they are.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF; valueOf throws IllegalArgumentException for a name that is
     * not a RepeatMode. The playlist and service fallbacks apply only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settingsPrefs = getSettingsPrefs();
        Playlist.RepeatMode repeatMode;
        if (settingsPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settingsPrefs = getSettingsPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (settingsPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settingsPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves where the list is scrolled, plus the local playlist's player state and current index.
     * A list with no fully visible row saves position 0, and refreshList scrolls back to the saved
     * position.
     */
    void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service's playlist matches this screen's, whatever the playback state; control
     * updates from service broadcasts, and prev, next and seeking through the service, all depend
     * on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise refreshSpinning is
     * set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean spinWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            spinWhenReady = false;
        } else {
            spinWhenReady = true;
        }
        this.refreshSpinning = spinWhenReady;
    }

    /**
     * Looks up the seek bar if needed, zeroes it and resets the current time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view if there is one and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Brings the controls in line with the player service, looking the seek bar up again on each
     * call. When the service holds this screen's playlist, a prepared player supplies duration,
     * position, times and possibly the title, and position polling starts while playing. Otherwise
     * the controls are disabled and reset to the no-track state and the rows redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service when the view was not yet looked up, no
                    // text was set, or the placeholder is showing, so other text already shown is
                    // not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second position polling; progressRunnable keeps it
                        // going only while playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only user drags act: they seek the service
                // while it holds this playlist and update the time text in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio233450.this.audioService != null) {
                            if (Audio233450.this.isPlaylistPlaying()) {
                                Audio233450.this.audioService.seekTo(progress);
                            }
                            Audio233450.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            // Without a matching playlist the seek bar is disabled, the times and title are reset
            // to the placeholder and the blinking stopped.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so that is set before the
     * service is started; the PLAYLIST_SAVED answer is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio233450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio233450_playlist.json");
        Audio233450_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Acts only once the time view has been looked up; the view is made visible again so a pause
     * that ended while the text was hidden does not leave it hidden.
     */
    void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preferences rather than the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu for a valid position, with the row position as the item id of every
     * entry. Track info is offered only for an existing item, the ringtone entry only with
     * telephony, and each sound or share entry only while its switch is on.
     */
    @Override
    public final void onPlaylistItemMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(kTrackInfoMenuGroup, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(kRingtoneMenuGroup, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(kNotificationSoundMenuGroup, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(kAlarmSoundMenuGroup, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(kShareMenuGroup, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static lookup with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a pending request with both a type and a track
     * continues to the storage permission step when writing is now allowed; without access the
     * request is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == kChangeWriteSettingsPermission) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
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
     * Dispatches the transport and mode buttons by view id. Play, pause and stop need a service
     * reference; prev and next go to the service only while it holds this playlist, and otherwise
     * move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this playlist before the PLAY intent, whose TRACK_INDEX is
                    // the local current index, which may be -1 when none is selected, or 0 without
                    // a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getActionPrevious(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles: sequential becomes shuffle, and any other mode
                // becomes sequential.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position, so -1 marks an entry not built by onPlaylistItemMenu and
     * goes to the superclass. Groups handled here report true even when their checks fail; only
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info starts by storing the item and showing progress dialog 3; onPrepareDialog
        // then starts the fetch matching the item's kind.
        if (groupId == kTrackInfoMenuGroup) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.gettingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case kRingtoneMenuGroup:
                if (this.ringtoneEnabled) {
                    // Sound entries need write-settings access first. With it the storage
                    // permission step runs; without it the user is first sent to the settings
                    // screen, and onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case kNotificationSoundMenuGroup:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case kAlarmSoundMenuGroup:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case kShareMenuGroup:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // describeItem supplies the share text; the app-name fallback is used
                            // when that text is empty.
                            String songDescription = describeItem(audioItem);
                            if (songDescription.length() == 0) {
                                songDescription = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", songDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and play it once cached
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download then play: a pending PLAY intent for the track, with its
                        // playlist id, manager prefix, title and a pending playlist load intent,
                        // is handed to the cache service to fire after the download. Each
                        // PendingIntent gets a fresh request code from IdGenerator, since intents
                        // differing only in extras would otherwise match the same PendingIntent.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev663676.app715551.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_MANAGER_PREFIX", Audio233450_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio233450_PlaylistManager.createLoadIntent(this, "Audio233450_playlist.json");
                        playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows the unable-to-start message, and the entry
                        // still counts as handled.
                        if (playIntentPending != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // reaches it as a DOWNLOAD intent with autoplay on.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, playIntentPending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same two routes as the download-then-play entry, without a play intent
                        // and with autoplay off.
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel a download
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both groups start the track at the row position.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the current track
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds; the resume state is cleared before the service is told.
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop the current track
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Reset the track position to the start
                if (this.audioService != null && this.playlist != null) {
                    // For the current track of the service's playlist the player seeks to 0 and
                    // the stored progress is reset; for any other row only the stored progress is
                    // reset, which needs the cache service. Rows are redrawn when something
                    // changed.
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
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
                break;
            case 19:
                // Delete the cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the music controls, wires buttons and list, restores saved
     * fields, reads the auto-play request and obtains the playlist, either through the manager
     * service when the tracks need expanding or built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio233450_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // A stub whose inflate returns null is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so item updates do
        // not relayout the list view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Track info counts as restoring when the dialog was showing or a fetch was pending;
            // either case makes the playlist load below use a zero max age.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // These restore the spinner request, the refresh item switch and the expandable flag,
            // which the loading branch below relies on when it does not recompute them.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            // -1 means no track was requested. Any other value is played once, either in
            // refreshList or on service connection. It is read on a fresh start only, so a
            // recreated screen does not play it again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is busy loading, no new request is made: on a fresh start the
        // expandable flag is recomputed, a running expansion shows the spinner, and the playlist
        // arrives later through the manager's broadcast.
        if (!Audio233450_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233450_track_types, R.array.Audio233450_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; a screen showing or restoring track info passes 0
                // instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Without expansion the playlist is built here from the four track arrays and the
                // asset folder, using the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio233450/playlist_715551_663676_233450";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio233450_track_files,
                        R.array.Audio233450_track_titles, R.array.Audio233450_track_descriptions, R.array.Audio233450_track_types);
                resourceExpander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233450_track_types, R.array.Audio233450_track_files);
            }
            if (Audio233450_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 lets applyThemeColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info box and 3 the indeterminate progress shown while info
     * is fetched. Each is created once per id until removeDialog, and onPrepareDialog runs before
     * every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent; the view is kept so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so saved state no longer
                        // reports the dialog.
                        Audio233450.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio233450.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // When a fetch is running, cancelling stops it and removes the dialog, so
                        // the next showDialog(3) builds a new one and onPrepareDialog starts a new
                        // fetch.
                        if (Audio233450.this.trackInfoTask != null) {
                            Audio233450.this.trackInfoTask.cancel(true);
                            Audio233450.this.trackInfoTask = null;
                            Audio233450.this.gettingTrackItem = null;
                            Audio233450.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an action or removes it, and keeps the refresh item only when refreshNeeded;
     * a spinner requested before the item existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A fetch still running is cancelled and the pending item dropped before the activity goes
     * away; the service reference is released.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh stores the scroll position and rebuilds the playlist through the manager. Share
     * prefers the service's now-playing text while prepared, plus the uri of a remote current
     * item; otherwise the local current item is described, and the app name is the fallback. The
     * shuffle items return not handled, so after setting the mode they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String songDescription = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        songDescription = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (songDescription.length() > 0) {
                            songDescription = songDescription + " ";
                        }
                        songDescription = songDescription + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    songDescription = describeItem(this.playlist.getCurrentItem());
                }
                if (songDescription.length() == 0) {
                    songDescription = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", songDescription);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position is stored on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track info fields. Dialog 3 starts the fetch for
     * gettingTrackItem: stream metadata for a live stream not equal to lastBadHtml, asset data for
     * an asset, and an artwork task otherwise. A missing item posts the error runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        titleText.setText(R.string.track_has_no_title);
                    } else {
                        titleText.setText(this.trackTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // An empty section hides its heading, divider and text together, and a filled one
                // shows all three; album, year, stream info and description follow the same
                // pattern.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio233450.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                // A uri equal to lastBadHtml skips the network and shows empty stream info at
                // once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio233450ResultListener(this, audioItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showStreamInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                if (audioItem.isAsset()) {
                    AssetItemTask assetTask = new AssetItemTask(new Audio233450TrackInfoCallback(this, audioItem));
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        // A recreated screen may still be reloading its playlist; its tracks' folder is known.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio233450/playlist_715551_663676_233450";
                        // Joins folder and file, for example "a/b" and "x.mp3" give "a/b/x.mp3"; a
                        // null or empty folder leaves the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the catch clears the fetch state and posts the fallback runnable for the
                        // item.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio233450LoadRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                ArtworkTask artworkTask = new ArtworkTask(new Audio233450TrackInfoCallback(this, audioItem));
                this.trackInfoTask = artworkTask;
                artworkTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio233450ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences each time
     * the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are menu types 1, 2 and 3, mapped to sound types 1, 2 and 4. Pending values
        // are cleared for every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                // An empty grantResults, as after an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist: an EXPANDED status expands again, a SAVED status
     * loads the file with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio233450_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so "LastBad7Html" and the other names must stay in step
     * with it. The scroll offset is taken live from the dialog only while it is showing; otherwise
     * the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service once per start cycle, guarded by the two flags, and the cache
     * service on every start. Each receiver is created and registered only when its field is null.
     * updatePlayerUi may at first reflect a service reference kept from an earlier cycle, until
     * the connection callback runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev663676.app715551.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // This bind is unconditional and is matched by the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev663676.app715551.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev663676.app715551.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev663676.app715551.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev663676.app715551.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.playlistReceiver == null) {
            // Playlist manager broadcasts; PLAYLIST_SAVED is registered but the receiver takes no
            // action on it.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds the cache service, releases the player binding and unregisters every
     * receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio233450_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        unbindService(this.cacheConnection);
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // A bind still pending is released too. Unbinding resets both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached view references are dropped so they are looked up again after a restart, and the
        // spinner is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background untouched; textColor may also be -1, in which
     * case applyThemeColors falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev663676.app715551.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored repeat and shuffle modes, sync it to the player service and redraw the list
     * and icons. NOT_LOADED starts an expansion, and an ERROR with the ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the new playlist is adopted: the service is updated unless there
                // is no service or it holds a non-null playlist that does not match the old local
                // one, so a service playing another list keeps it while a service with no playlist
                // is updated.
                if (Audio233450.this.audioService == null
                        || Audio233450.this.audioService.getPlaylist() != null && !Audio233450.this.audioService.getPlaylist().matches(Audio233450.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio233450.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio233450.this.getShuffleMode();
                Playlist currentPlaylist = Audio233450_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio233450.this.playlist = currentPlaylist;
                    // The stored modes override whatever modes the loaded playlist carried.
                    Audio233450.this.playlist.repeatMode = repeatMode;
                    Audio233450.this.playlist.shuffleMode = shuffleMode;
                    Audio233450.this.syncServicePlaylist(Audio233450.this.playlist);
                    Audio233450.this.refreshList();
                    Audio233450.this.updateModeIcons();
                    // A loaded playlist is saved back at once.
                    Audio233450.this.savePlaylist();
                    if (updateService) {
                        Audio233450.this.audioService.setPlaylist(Audio233450.this.playlist);
                        Audio233450.this.audioService.resumePosition = 0;
                    }
                    Audio233450.this.updatePlayerUi();
                    // Paused on this playlist after a load, the time resumes blinking.
                    if (Audio233450.this.audioService != null && Audio233450.this.isPlaylistPlaying()
                            && Audio233450.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio233450.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio233450.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio233450.this.audioService == null
                        || Audio233450.this.audioService.getPlaylist() != null && !Audio233450.this.audioService.getPlaylist().matches(Audio233450.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio233450.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio233450.this.getShuffleMode();
                Playlist currentPlaylist = Audio233450_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio233450.this.playlist = currentPlaylist;
                    Audio233450.this.playlist.repeatMode = repeatMode;
                    Audio233450.this.playlist.shuffleMode = shuffleMode;
                    Audio233450.this.syncServicePlaylist(Audio233450.this.playlist);
                    Audio233450.this.refreshList();
                    Audio233450.this.updateModeIcons();
                    if (updateService) {
                        Audio233450.this.audioService.setPlaylist(Audio233450.this.playlist);
                        Audio233450.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner stops on every EXPANDED broadcast, even when the manager has no
                // playlist.
                Audio233450.this.stopRefreshSpinner();
                return;
            }
            // Reached only for the ERROR action; the STATUS extra must be a PlaylistStatus name,
            // or valueOf throws.
            if (!"com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev663676.app715551.Audio233450.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio233450.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache loaded or a record changed: the rows show their cache states again.
            RecyclerView.Adapter adapter = Audio233450.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns player broadcasts into control updates; every broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio233450.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws on a missing or
                // unknown one.
                String strState = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with the pause button and zeroes the time; Stopped
                // resets the bar, shows play and clears the title unless it is the placeholder;
                // Playing refreshes everything; Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(strState)) {
                    case Preparing:
                        if (Audio233450.this.audioService != null) {
                            Audio233450.this.setTrackTitle(Audio233450.this.audioService.getNowPlayingText());
                        }
                        Audio233450.this.updatePlayPauseVisibility(true);
                        Audio233450.this.stopTimeBlink();
                        if (Audio233450.this.seekBar != null) {
                            Audio233450.this.seekBar.setProgress(0);
                        }
                        Audio233450.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio233450.this.resetSeekBar();
                        Audio233450.this.updatePlayPauseVisibility(false);
                        Audio233450.this.stopTimeBlink();
                        if (Audio233450.this.statusText != null && !Audio233450.this.statusText.equals(Audio233450.this.getString(R.string.no_track))) {
                            Audio233450.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio233450.this.updatePlayerUi();
                        Audio233450.this.updatePlayPauseVisibility(true);
                        Audio233450.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio233450.this.updatePlayPauseVisibility(false);
                        Audio233450.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio233450.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio233450.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev663676.app715551.extra.SEEK_POSITION", 0);
                    Audio233450.this.seekBar.setProgress(position);
                    Audio233450.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.NOW_PLAYING_TEXT");
                // While the player is stopped and the title is not the placeholder, incoming text
                // is replaced by an empty title; null or empty text shows the placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio233450.this.audioService != null && Audio233450.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio233450.this.statusText != null
                            && !Audio233450.this.statusText.equals(Audio233450.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio233450.this.getString(R.string.no_track);
                }
                Audio233450.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only the ERROR action acts, showing its message as the title when one is given.
            if (!"com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev663676.app715551.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio233450.this.setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the screen's playlist and both services
         * through it from a background thread.
         */
        Audio233450 owner;

        /**
         * Does nothing without a playlist or a cache service. With a player service it also
         * reconciles playing states; without one only file presence is checked. The result says
         * whether any cache entry was updated.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.cacheService != null) {
                // Two policy switches: storageReadable gates every file-presence check, and
                // downloadAllowed lets queued entries start downloading.
                boolean storageReadable = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isQueueEnabled();
                if (this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty();
                    // isCurrent is only used together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // Entries marked keepCached lose their downloaded mark when
                                // storage is off or the file is gone. Other entries recorded as
                                // DOWNLOADED are confirmed when the file is there and set to NONE
                                // otherwise.
                                if (cacheItem.keepCached) {
                                    if (!(storageReadable && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only when allowed and the item
                                // is cacheable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.owner.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; with the player neither playing nor paused
                            // it is left as is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState status;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        service = this.owner.cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.owner.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.keepCached) {
                                    if (storageReadable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        // A kept file that is present needs no update and does not
                                        // set changed.
                                        continue;
                                    }
                                    this.owner.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread; the rows are redrawn only when the pass changed something
            // and was not cancelled.
            if (!isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
