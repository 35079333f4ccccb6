package com.mivorio.dev663676.app715551;

import android.Manifest;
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
import android.content.res.Resources;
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
 * Acts as its own click listener for the control buttons wired in onCreate. refreshList also
 * passes this activity three times to PlaylistAdapter, so row clicks and row context menus call
 * back into onPlaylistItemClick and onPlaylistItemMenu.
 */
public class Audio233033 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the shared-preferences file that holds only the repeat and shuffle modes, read
     * through getPrefs. The scroll position and player state go elsewhere:
     * getPreferences(MODE_PRIVATE) writes them to the activity's own preferences file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev663676.app715551.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored key string is "PLAYLIST_MODE" even though it holds the shuffle mode. Changing the
     * key would make getShuffleMode fall back to SEQUENTIAL for anyone with a saved value.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * File name the playlist manager uses for load, expand, save and the resume intent built in
     * the download-and-play case. All of these must share it so that a saved list is found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio233033_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Asset subfolder holding the bundled tracks. It is given to both playlist builders, and
     * onPrepareDialog falls back to it as the asset root when no playlist has been loaded yet.
     */
    private static final String SUBFOLDER_NAME = "Audio233033/playlist_715551_663676_233033";
    private static final String PLAYLIST_REFRESH_INTENT = "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.action.EXPAND";

    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
     * once, and onPrepareDialog fills or starts its content every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes have two jobs. They are request codes for the storage permission and
     * switch keys in setSetTypeWithPermission and onRequestPermissionsResult. They must stay
     * distinct from 50, the activity-result code for the system write-settings screen.
     */
    private static final int HANDLE_RINGTONE_REQUEST = 1;
    private static final int HANDLE_NOTIFICATION_REQUEST = 2;
    private static final int HANDLE_ALARM_REQUEST = 3;
    private static final int ACTION_CHANGE_SETTINGS_REQUEST = 50;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances because it is static. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog restores it by posting a scrollTo, so a rotation keeps the reader's place in
     * a long description.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text of the track info dialog. setTrackInfoFields writes them,
     * onPrepareDialog reads them, and the instance-state bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it. It is saved as a parcelable so that a recreated screen
     * knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata query failed, compared by isNewBadHtml. Being
     * volatile, a write from any thread is seen by the next read on another.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    private Playlist playlist;

    /**
     * -1 marks the theme color as not yet resolved; onCreate replaces it from AppInfo. The share
     * actions pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    private int displayRotation = -1;
    private int toolbarBackgroundColor;
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private BindingTask cacheBinding;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
     * then starts the progress once the item is found. It is saved in the instance state, so an
     * expansion still in progress keeps its indicator after rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists, and a recreated screen takes it from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * -1 in either field means no request is pending. The pair carries a set-as-sound request
     * across the permission dialog or the system settings screen. The type is the track index (the
     * menu item id), not a RingtoneManager type; the request code picks that type later.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfig;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index to play once the player service is bound, or -1 for none. refreshList or
     * onServiceConnected consumes it and resets it to -1, so the request is carried out once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Whether the track resources describe an expandable playlist. It decides whether onRestart
     * reloads through the manager and whether onStop saves, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;

    /**
     * Starting colors used until applyThemeColors runs. When it is called with -1 and the theme
     * has no toolbar_theme attribute, primaryColor keeps this initial value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect. serviceBinding
     * marks a bind that has been requested but may not have connected yet. Together they keep
     * onStart from binding twice, and they let onStop unbind a connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context-menu entry in onPlaylistItemMenu, and gates the matching action
     * again in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Blinks the current-time label while paused. startBlinking and stopBlinking drive it, and
     * stopBlinking also forces the label visible again.
     */
    private Blinker blinker;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, which happens on the main thread, so every
     * Runnable posted to it touches views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Reconciliation task started on each cache-service connection and cancelled in onStop before
     * the cache service is unbound.
     */
    private CacheSyncTask cacheTask;

    public Audio233033() {
        super();
        // Toggles the current time display while playback is paused.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // The label can still be null if no time has been set yet, because
                // setCurrentTimeText looks it up lazily. A tick before that does nothing.
                if (currentTimeView != null) {
                    int visibility;
                    // The flag starts false, so the first tick hides the label, the second shows
                    // it, and so on. Each tick flips the flag after applying it.
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        });
    }

    /**
     * Receives the player service. It reconciles the two playlists: if the service holds a
     * non-empty list matching ours, the activity adopts the service's object; if the service holds
     * none, ours is handed over. A non-matching service list is left alone, so another playlist
     * keeps playing.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The service object comes from the binder's serviceRef through get(), so
                    // audioService can still be null here. Each later step tests it before use.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

                    serviceBound = true;

                    // Runs before the playlist reconciliation, so seek bar, times and title
                    // reflect whatever the service is doing right now.
                    updatePlaybackUi();

                    hasPendingUpdate();

                    // Restores the blinking time after a rebind when the service is paused on this
                    // playlist, since no Paused broadcast arrives for a state that already exists.
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                            boolean equals = playlist.matches(servicePlaylist);
                            if (equals) {
                                // After this assignment the activity and the service share one
                                // Playlist object. Index changes from the prev and next buttons,
                                // and mode changes, then apply to the list the service plays.
                                playlist = servicePlaylist;
                                audioService.resumePosition = 0;
                                audioService.setResumePlayback(requiresRefresh());
                                requiresRefresh();

                                PlaylistAdapter playlistAdapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (playlistAdapter != null) {
                                    playlistAdapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(requiresRefresh());
                        }

                        requiresRefresh();

                        // An explicit track wins over autoPlayFirst. Both requests are cleared
                        // after use, so a later reconnection does not start playback again.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayFirst = false;
                        } else if (autoPlayFirst) {
                            playTrackAt(0);
                            autoPlayFirst = false;
                        }
                    }

                    // Refreshes the shuffle and repeat icons from the stored modes now that the
                    // service exists.
                    updateModeIndicators();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared. audioService keeps its last value until
                    // onDestroy drops it.
                    serviceBound = false;
                }
            };

    /**
     * Receives the cache service, points it at this screen's cache file, and starts a
     * CacheSyncTask that reconciles each track's cache state with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile(CACHE_FILENAME);
            audioCacheService.load("Audio233033_cache.dat");

            requiresRefresh();

            // The task reads its owner through a plain field, so activity must be assigned before
            // execute starts doInBackground on a worker thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio233033.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound and cacheBinding marks the cache service as gone. Calls through
            // audioCacheService elsewhere still test it for null.
            cacheBound = false;
            cacheBinding = null;
            requiresRefresh();
        }
    };

    /**
     * Polls the player once a second. It reposts itself only while the service reports isPlaying,
     * so pausing or stopping ends the loop. Once onStop sets seekBar to null, the next run reaches
     * the seekBar-null branch and does not repost.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report. The bar still
                    // receives it, and the label shows 0:00 instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }

                hasPendingUpdate();
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, present parts of album, artist and year
     * follow in parentheses, and a remote track's URI is appended. Without a title, the URI alone
     * is used. A null track gives an empty label. The result is then wrapped in the listening_to
     * format.
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";
        if ((track != null)) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                label = title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Separators go only between parts that are present. Title "Song", album "A", no
                // artist and year "1999" give "Song (A, 1999)". With only artist "B" and year
                // "2001" the result is "Song (B, 2001)", and with no parts there are no
                // parentheses at all.
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            label += artist;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                label += year;
                            }
                        }
                    }

                    label += ")";
                }

                // Only remote tracks get their URI appended, after a space, because a bundled
                // track's URI means nothing to the person receiving the share.
                if (track.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += track.uri;
                }
            } else {
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    label = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * type is the track index and requestCode selects the sound kind. If storage write permission
     * is missing, this either explains and then asks, or asks at once; the answer arrives in
     * onRequestPermissionsResult with requestCode. If the permission is already granted, the sound
     * is set immediately and the pending pair is cleared.
     */
    private void setSetTypeWithPermission(int requestCode, int type) {
        boolean validRequest = false;

        pendingRequestCode = requestCode;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog gives this one listener to both the OK and Cancel buttons, so
                // the button id decides between requesting and abandoning.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio233033.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair, so a later onActivityResult
                                // or permission result cannot act on a stale request.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            validRequest = true;
        }

        if (validRequest) {
            // Only the three known codes map to RingtoneManager types. Any other code sets
            // nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case HANDLE_RINGTONE_REQUEST:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case HANDLE_NOTIFICATION_REQUEST:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case HANDLE_ALARM_REQUEST:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private static String broadcastAudioEvent() {
        // Produces "audio_event" from the lower-cased literal plus a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions are ignored, so a click on a row that is no longer bound to a
        // position (RecyclerView.NO_POSITION is -1) cannot play anything.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        broadcastAudioEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the track index: 6 is track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes both. The
     * ringtone entry also requires a phone radio, so Wi-Fi-only devices do not offer it.
     */
    @Override
    public void onPlaylistItemMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem track = playlist.getItem(trackIndex);
            // A null track still gets the sound and share entries under a generic header. It gets
            // no track-info entry, since that needs a track to query.
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * From API 23 (M) changing system settings needs a permission granted on a system screen, so
     * the app must ask. On older releases it is granted at install and this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager therefore also yields true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }

        return result;
    }

    /**
     * Stores the request, asks for confirmation, and on OK opens the system write-settings page
     * for this package with request code 50. onActivityResult picks the pending pair up again and
     * continues through setSetTypeWithPermission, which may still need the storage permission.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int type) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = type;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS expects a "package:" URI naming the app
                        // whose setting page should open.
                        intent.setData(Uri.parse("package:com.mivorio.dev663676.app715551"));
                        startActivityForResult(intent, ACTION_CHANGE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.action.LOAD",
                null,
                this,
                Audio233033_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a full rebuild of the playlist from the four resource arrays and shows refresh
     * progress. The manager is told to save the list after expanding. A PLAYLIST_EXPANDED
     * broadcast, or an ERROR broadcast with ERROR_EXPANDING, hides the progress again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_REFRESH_INTENT,
                null,
                this.getApplicationContext(),
                Audio233033_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = SUBFOLDER_NAME;
        builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // An empty playlist carrying the stored shuffle and repeat modes and this class name
        // becomes the manager's current playlist before the expand intent is sent. After
        // PLAYLIST_EXPANDED the receiver reads getCurrentPlaylist.
        Audio233033_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233033_track_files);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233033_track_titles);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233033_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233033_track_types);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * index is a track index and ringtoneType a RingtoneManager constant. Checks run in order:
     * external storage mounted, playlist present, valid index, not a live stream, and for
     * ringtones a phone radio. Each failure shows its own toast. Only when all pass does
     * SetRingtoneService receive the track, its folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String ringtoneName = getSetTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String ringtoneName = getSetTypeLabel(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for anything else. Its
     * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
     * manager), so refreshList can scroll back to it. The current track index and player state
     * name go into the same per-activity preferences. commit writes synchronously, which matters
     * because onPause calls this.
     */
    void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = 0;
            int completePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completePosition != -1) {
                position = completePosition;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Finishes a track-info fetch. The task and pending item are cleared at once, so a cancel
     * arriving now finds nothing to cancel. The dialog work is then posted to the main thread: the
     * progress dialog is removed, the text fields are filled, and the info dialog is shown from
     * the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFields(item, metadata);

                    // A new info dialog starts at the top. onPrepareDialog restores
                    // trackInfoScrollY, so a stale offset from an earlier track would otherwise
                    // carry over.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            requiresRefresh();

            // The cache loaded or a record changed: the rows show their cache states again.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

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
     * Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR. TRACK_CHANGED
     * is registered but has no branch. Broadcasts are dropped unless the service is playing this
     * screen's playlist, so another list's player cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // We're showing a different playlist so ignore these.
                return;
            }

            if ("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateId = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. A missing extra makes
                // valueOf throw a NullPointerException and an unknown name an
                // IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(playbackStateId)) {
                    // While preparing, the pause button shows and the time starts at 0:00, so the
                    // controls respond before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // A title other than the no_track text is cleared on stop, while no_track
                    // itself stays. For example "Song A" becomes blank, but "No track" is kept.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        isPlaybackActive();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused is the only state that starts the blink. Every other handled state
                    // stops it, so a resumed or stopped track always shows a steady time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // refresh currently playing icon
                }

            } else if ("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, which onStop sets to null. After that the
                // updates change nothing until updatePlaybackUi finds the bar again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev663676.app715551.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    hasPendingUpdate();
                }
            } else if ("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateTitle();

                String message = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // player is stopped and the screen shows something other than no_track. For
                // example, text "Song A" arriving while stopped, with the title "Song B", sets the
                // title to "".
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null)) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            } else if (!"com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev663676.app715551.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.ERROR_MESSAGE");
                if ((errorMessage != null)) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state and
     * the no_track comparisons elsewhere still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Time labels are looked up lazily and cached. Callers can run from broadcasts before any
     * lookup happened.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, NOT_LOADED falls back to expanding, and ERROR hides the
     * refresh progress when expanding failed. SAVED is registered but needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before the field is replaced. It is true
                // when the service has no playlist or its playlist matches ours, and false when
                // there is no service or it plays another list.
                boolean serviceUsingLastPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    serviceUsingLastPlaylist = false;
                }

                // Apply the locally stored repeat and shuffle modes to the loaded playlist.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();

                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio233033_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's current playlist becomes this screen's playlist, and the
                    // stored repeat and shuffle modes override whatever the loaded file carried.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Saves the adopted playlist back through the manager, so the modes just
                    // applied are written to the playlist file.
                    savePlaylist();

                    // Only a service that was already on this screen's list, or on none, gets the
                    // new copy. A service playing another list keeps it.
                    if (serviceUsingLastPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    isPlaybackActive();
                    updatePlaybackUi();

                    hasPendingUpdate();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    requiresRefresh();
                }

            } else if ("com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from resources. That
                // expansion answers with PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same adoption as for a loaded list, except that no save is sent, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceUsingOldPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    serviceUsingOldPlaylist = false;
                }

                // Apply the locally stored repeat and shuffle modes to the expanded playlist.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();

                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio233033_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (serviceUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    requiresRefresh();
                }

                // Hidden even when the manager returned no playlist, so the progress indicator
                // cannot get stuck.
                hideRefreshProgress();

            } else if (!"com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistError = intent.getStringExtra(
                        "com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS");
                if (playlistError != null) {
                    // The STATUS extra must name a PlaylistStatus constant; an unknown name makes
                    // valueOf throw. Only ERROR_EXPANDING has visible handling, because only
                    // expansion shows progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistError);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean isPlaybackActive() {
        return true;
    }

    /**
     * True only when both the service and a local playlist exist and the local one matches the
     * service's. This gate decides whether broadcasts, seeking, prev/next and the pause button act
     * on this screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {
            result = playlist.matches(audioService.getPlaylist());
        }

        return result;
    }

    private static boolean hasPendingUpdate() {
        return false;
    }

    /**
     * Returns true for a non-null URL that differs from the last failed one. With lastBadHtml null
     * and url "a", it is true; with both "a", it is false; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    private static boolean requiresRefresh() {
        return false;
    }

    private static boolean shouldUpdateTitle() {
        return true;
    }

    /**
     * Makes this screen's playlist the manager's current playlist before sending SAVE, so the save
     * works on the current list. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.action.SAVE",
                null,
                this,
                Audio233033_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio233033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233033_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Only the write-settings request (code 50) is handled here. The result code is ignored and
     * canWriteSettings is checked directly. A grant resumes the pending request through the
     * storage-permission step, and a refusal drops it. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_CHANGE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    setSetTypeWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop are sent as service intents
     * through startService, which keeps the service running as a started service even after the
     * activity unbinds.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the service this playlist and starts at its current index, or at 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    broadcastAudioEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, it moves to the previous track. Otherwise
                // only the local index moves and the list redraws to show the new highlight,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Local advance marked MANUAL, the same fallback as for prev when another
                        // playlist is playing.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast says which one is
                // now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
                // is saved and announced by setRepeatMode.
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
     * Decodes the group and item ids set in onPlaylistItemMenu and PlaylistAdapter; itemId is the
     * track index. Cases that return true skip the shared lines at the end, and only cases that
     * break reach them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // -1 cannot be a track index, so the item did not come from the playlist menus and goes to
        // the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        if (group == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    // The track is stored before showDialog. onPrepareDialog for the progress
                    // dialog reads pendingTrackItem to pick and start the right fetch task.
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (group) {
            // Each sound type first needs the write-settings permission, through the system
            // screen, and then storage write permission. Both steps keep the track index in
            // pendingRequestType.
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSetTypeWithPermission(HANDLE_RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettingsThenSet(HANDLE_RINGTONE_REQUEST, itemId);
                    }
                }
                return true;

            case 2: // Notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSetTypeWithPermission(HANDLE_NOTIFICATION_REQUEST, itemId);
                    } else {
                        requestWriteSettingsThenSet(HANDLE_NOTIFICATION_REQUEST, itemId);
                    }
                }
                return true;

            case 3: // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSetTypeWithPermission(HANDLE_ALARM_REQUEST, itemId);
                    } else {
                        requestWriteSettingsThenSet(HANDLE_ALARM_REQUEST, itemId);
                    }
                }
                return true;

            // Shares a plain-text label built from the track. If the label comes out empty, a
            // generic message naming the app is sent instead.
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String trackLabel = buildTrackLabel(track);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11:
                // Download & play
                if (playlist != null) {
                    // Only cacheable tracks that are not live streams can be downloaded. Others
                    // fall through to return true and do nothing.
                    final AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // Both PendingIntents get their own code from IdGenerator.nextId(). Extras
                        // do not make PendingIntents differ, so reusing a code with flags 0 would
                        // return an earlier one carrying an old track index.
                        int requestCode = IdGenerator.nextId();
                        Playlist saveCurrent = playlist;
                        String title = track.title;

                        // The play intent names AudioService by class with a fixed action, so it
                        // can be fired later through the PendingIntent whether or not this screen
                        // is still bound.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev663676.app715551.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);

                        if (saveCurrent != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_ID",
                                    saveCurrent.id);
                        }

                        autoPlayIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio233033_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            autoPlayIntent.putExtra("com.mivorio.dev663676.app715551.extra.TITLE", title);
                        }

                        // A second PendingIntent reloads this playlist file through the manager,
                        // so playback can find the list even if this screen is gone when the
                        // download finishes.
                        Intent resumeIntent = Audio233033_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), resumeIntent, 0));

                        PendingIntent autoPlay = PendingIntent.getService(this,
                                requestCode,
                                autoPlayIntent,
                                0);
                        if (autoPlay == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise the same download is
                        // requested by intent, carrying the URI, the autoplay flag and the
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri,
                                    false,
                                    true,
                                    autoPlay);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI",
                                    track.uri);
                            cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY_INTENT",
                                    autoPlay);
                            startService(cacheIntent);
                        }
                        // break, unlike the early returns, goes on to the shared lines after the
                        // switch.
                        break;
                    }
                }
                return true;

            // Same eligibility test as download-and-play. A bound cache service is called
            // directly, and otherwise an intent asks for the download with autoplay false.
            case 12:
                // Download in the background
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI",
                                    track.uri);
                            cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Cancelling works only through a bound cache service; there is no intent for it.
            case 13:
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            // Both ids play the row's track. They then break to reach the shared lines after the
            // switch.
            case 14:
            case 15:
                playTrackAt(itemId);
                break;

            // Pausing acts only when the row is the service's current track on this playlist.
            // Resume playback is cleared first.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)) {
                    boolean match = (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemId));
                    if (match) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getActionPause(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)) {
                    boolean match = (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemId));
                    if (match) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getActionStop(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // For the current track of this playlist, the player seeks to 0 and the stored
            // progress is reset. For any other row, only the stored progress in the cache service
            // is reset. The list redraws only when one of these happened.
            case 18:
                // Clear playback position
                if ((audioService != null) && (playlist != null)) {
                    boolean cleared = false;
                    boolean match = (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemId));
                    if (match) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId),
                                    0);
                        }

                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId),
                                0);
                        cleared = true;
                    }

                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Uses the bound cache service when available, otherwise a DELETE intent carrying the
            // track URI.
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI",
                                    track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        broadcastAudioEvent();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio233033_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the inflated root's own
        // layout id, which onToolbarSwatchReady later finds by findViewById.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();

            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list and layout manager must exist before the playlist is built, since refreshList
        // below and savePlaylistPosition use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // Retrieve any saved instance state.
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling "LastBad7Html" must match onSaveInstanceState exactly, or the
            // remembered bad URL would be lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled track means a fetch was under way when the screen was torn down.
            // wasGettingTrackInfo then stops the reload below from refreshing an expired list.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh-menu state and expandability come back from the bundle here; the branch
            // below decides whether to recompute them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If started via intent then do something based on that.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. refreshList or onServiceConnected plays a requested
            // track once the service is bound. It is read on a fresh start only, so a recreated
            // screen does not play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is not already loading or expanding, an expandable list is requested
        // from it and a fixed list is built here at once.
        boolean managerBusy = Audio233033_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            boolean expandable = Playlist.isExpandable(this,
                    R.array.Audio233033_track_types,
                    R.array.Audio233033_track_files);

            playlistExpandable = expandable;

            // Expandable playlists are loaded by the playlist manager, which reports back
            // through a broadcast.
            if (expandable) {
                // Keeps the refresh item in the options menu for expandable lists.
                needRefreshAction = true;

                long maxAge = 86400000; // one day in millis
                if ((showingTrackInfo) || (wasGettingTrackInfo)) {
                    // Don't refresh an expired playlist while track info is being shown.
                    maxAge = 0;
                }

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A fixed list is built synchronously from the four resource arrays. refreshList
                // then sets the adapter at once. audioService is still null in a new instance, so
                // a requested autoplay waits for onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = SUBFOLDER_NAME;
                Playlist.PlaylistExpander filledBuilder = builder.fromResources(this,
                        R.array.Audio233033_track_files,
                        R.array.Audio233033_track_titles,
                        R.array.Audio233033_track_descriptions,
                        R.array.Audio233033_track_types);
                filledBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = this.getClass().getName();
                playlist = filledBuilder.build();

                refreshList();
            }

        } else {
            // Only check expandability on a fresh start; otherwise the saved state holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233033_track_types,
                        R.array.Audio233033_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Picks up an expansion an earlier instance started. The PLAYLIST_EXPANDED or ERROR
            // broadcast will hide the progress.
            if (Audio233033_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, layout);

        // Records the display rotation current at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme, until
        // onToolbarSwatchReady supplies a text color.
        applyThemeColors(-1);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time label to exist. It stops the blinker and forces the label visible, so a stop
     * during the hidden phase does not leave the time invisible.
     */
    void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset. OK and cancel both clear
            // showingTrackInfo, so the dialog is not treated as open on recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            // Cancelling the progress dialog cancels the running fetch, clears the pending track
            // and removes the dialog, so the next request builds a fresh one. Nothing happens if
            // no task is stored.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };

                progress.setOnCancelListener(cancelListener);

                dialog = progress;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch so its result does not arrive for a destroyed screen, and
        // drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Hands newPlaylist to the service. When the service already holds the same playlist, the
     * service's current track and player state are carried over first. If the service holds a
     * different playlist (one neither identical to the current list nor matching the new one), it
     * returns without touching the service, so that other playlist keeps playing. With no service
     * playlist, the new one is handed over as it is. Both callers assign the playlist field to
     * newPlaylist before calling, so the isIdentical check compares the service's copy against the
     * new list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist lastServicePlaylist = audioService.getPlaylist();
            if (lastServicePlaylist != null) {
                Playlist.prepareMerge();

                // Carry the currently playing track over to the new copy of the playlist.
                if (!lastServicePlaylist.isIdentical(playlist)) {
                    if (!lastServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Index 2 in the service's list is kept if item 2 is still the service's
                    // current item. If not, or if the index is -1, the current item is searched
                    // for in the new list, first by item and then by URI.
                    int oldTrackIndex = lastServicePlaylist.getCurrentIndex();
                    if ((oldTrackIndex == -1) ||
                            !AudioItem.same(lastServicePlaylist.getItem(oldTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            oldTrackIndex = newPlaylist.indexOf(currentTrack);

                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }

                    // An index that stays -1 or falls outside the new list leaves the new
                    // playlist's own current index as it was.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }

                // The player state is copied whenever the service had a playlist, including when
                // that playlist is identical to the current one.
                newPlaylist.playerState = audioService.getState();
            }

            // resumePosition is reset whenever the service is given a playlist, as every other
            // setPlaylist call in this class does.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Inflates the options menu. The share item is always shown as a toolbar action when sharing
     * is enabled and removed otherwise. The refresh item is kept, and its reference stored for
     * progress display, only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // The expansion was started before the menu existed.
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request, so onCreateOptionsMenu can start it once the menu is built.
     */
    private void showRefreshProgress() {
        boolean showWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showWhenReady = false;
        }

        startProgressWhenReady = showWhenReady;
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so a rebuilt menu does not
     * show progress for a finished or abandoned expansion.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Fills the content ad container again once the superclass reports the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result;

        switch (itemId) {
            // Shows only a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position is saved before the rebuild, so refreshList can scroll back to
            // it when the expanded list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                broadcastAudioEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // The repeat entries need a playlist. Without one they return false and the item goes
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            // Prefers the service's now-playing text when the player is prepared, skipping the
            // no_track string, and appends a remote item's URI. Otherwise the local current
            // track's label is used. If nothing results, a generic message with the app name is
            // sent.
            case R.id.share:
                // Get a message to show in the share intent.
                String commandText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        commandText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (commandText.length() > 0) {
                            commandText += " ";
                        }
                        commandText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    commandText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (commandText.length() == 0) {
                    commandText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, commandText);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        // Items this switch did not claim go to the superclass, and its answer becomes the result.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground, and
     * clears retainedForConfig.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistPosition();

        retainedForConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog gets a title, falling back to
     * track_has_no_title, and five sections: artist, album, year, Shoutcast and description. Each
     * section's heading, divider line and text are hidden when its value is empty. The progress
     * dialog starts the fetch suited to the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        text.setText(trackInfoTitle);

                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }


                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistBar = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistBar != null) {
                        artistBar.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistBar != null) {
                        artistBar.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumBar = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumBar != null) {
                        albumBar.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumBar != null) {
                        albumBar.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearBar = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearBar != null) {
                        yearBar.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearBar != null) {
                        yearBar.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastBar != null) {
                        shoutcastBar.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastBar != null) {
                        shoutcastBar.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View infoTitle = trackInfoView.findViewById(R.id.description_heading);
                View infoBar = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (infoTitle != null) {
                        infoTitle.setVisibility(View.VISIBLE);
                    }
                    if (infoBar != null) {
                        infoBar.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position kept across orientation changes
                        final ScrollView scrollview =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so that it runs after the dialog has been laid
                            // out. Before layout the scroll view has no content height, and the
                            // offset would be lost.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (infoTitle != null) {
                        infoTitle.setVisibility(View.GONE);
                    }
                    if (infoBar != null) {
                        infoBar.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // Live streams are queried for Shoutcast metadata. A failed query stores the URI in
                // lastBadHtml, so that stream is skipped while it remains the latest failure.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackItem = track;

                        // The task is stored in trackInfoTask so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        StreamInfoTask task = new StreamInfoTask(new ShoutcastItemCallback(this, track));
                        trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                        return;
                    }

                    // Skip trying to get Shoutcast metadata if we have seen this bad url before.
                    showTrackInfo(track, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrackItem = track;

                // Bundled tracks are opened from the app's assets. With folder "F" and uri "a.mp3"
                // the path is "F/a.mp3"; with a null or empty folder it is just "a.mp3".
                if (track.isAsset()) {
                    AssetItemTask task = new AssetItemTask(new TrackInfoLoadedCallback(this, track));
                    trackInfoTask = task;

                    try {
                        String fileUrl = track.uri;
                        // A recreated screen may still be reloading its playlist; its tracks' folder is known.
                        String rootFolder = playlist != null ? playlist.folder : SUBFOLDER_NAME;
                        String assetPath = ((rootFolder != null) && (!"".equals(rootFolder)))
                                ? rootFolder + "/" + fileUrl : fileUrl;

                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException exception) {
                        // On failure, the request is dropped and, after showDialog completes, the
                        // progress dialog gives way to the item's own title and description.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoFallbackRunnable(this, track));
                        }
                        return;
                    }
                }

                // Any track that is neither a live stream nor an asset is handed to ArtworkTask by
                // URI.
                ArtworkTask task = new ArtworkTask(new TrackInfoLoadedCallback(this, track));
                trackInfoTask = task;
                task.execute(new String[] { track.uri });
                return;
            }

            // With no pending track, the progress dialog is removed once showDialog returns, with a
            // toast saying no track info could be had.
            if (uiHandler != null) {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Check marks are set from the stored modes each time the menu opens. Repeat defaults to the
     * off entry unless ALL_TRACKS or ONE_TRACK is stored.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkItem = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkItem = R.id.shuffle_mode_off;
                }

                menuItem = subMenu.findItem(checkItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkItem = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(checkItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code picks the sound type, and pendingRequestType supplies the track index. An
     * empty grant array, as from an interrupted request, counts as a refusal. The pending pair is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case HANDLE_RINGTONE_REQUEST: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case HANDLE_NOTIFICATION_REQUEST: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case HANDLE_ALARM_REQUEST: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Brings back an expandable list when the screen returns. EXPANDED status expands again and
     * SAVED reloads the file with a one-day maximum age. Any other status starts nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus currentStatus = Audio233033_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // one day in millis
                loadPlaylistWithMaxAge(maxAge);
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

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here mirror those read in onCreate. The scroll offset is written only while the
     * info dialog is open and its view exists. Otherwise the key is absent and onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the four local receivers, each only
     * when not already registered. serviceBinding blocks a second bind while one is pending.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev663676.app715551.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later on
            // the main thread, not during this call.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev663676.app715551.broadcast.ERROR");
            // LocalBroadcastManager requires each category of an intent to be in the filter.
            // Adding DEFAULT does not exclude broadcasts that carry no category.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev663676.app715551.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev663676.app715551.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev663676.app715551.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev663676.app715551.Audio233033.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Binding completes later, so on a first start audioService is usually still null here and
        // the controls show the no-track state until onServiceConnected updates them.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: it unbinds and unregisters, nulling each receiver so onStart registers new
     * ones. An expandable list is saved first unless the manager is already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, since an expansion already
        // saves when it finishes.
        if (playlistExpandable && (!Audio233033_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, so it stops using the cache service at its
        // next cancellation check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        unbindService(cacheConnection);
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // A bind that is still pending is unbound as well. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces fresh view lookups later. Clearing seekBar also makes a running
        // progressRunnable stop reposting itself.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The text color is always
     * passed on, and -1 there makes applyThemeColors derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            toolbarBackgroundColor = toolbarColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * A color of -1 means derive the primary color from the toolbar theme. Without a toolbar_theme
     * attribute, -1 leaves primaryColor unchanged and secondaryColor equals it. Primary goes to
     * play, pause, prev, next, the title and both times. secondaryColor, from getDimmedColor,
     * goes to shuffle and repeat, which the indicator updates switch to primary when active.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, toolbarThemeResId);
                primaryColor = ThemeUtils.getForegroundColor(toolbarTheme);
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts as primaryColor and is dimmed only when the toolbar theme exists.
        // It is computed after primaryColor is final, so the dimming uses the new primary.
        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, toolbarThemeResId);
            secondaryColor = ThemeUtils.getDimmedColor(toolbarTheme, primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Callers replace -1 (unknown position or duration) with 0:00 before formatting, so only real
     * times reach TimeFormat.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks up the bar if onStop cleared it, then resets both the bar and the current-time label
     * to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both icons are redrawn from the stored modes, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());

        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by button id. Back or
     * tapping outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to OFF. valueOf throws on an unknown name rather than
     * returning null, so the fallback to playlist, service or OFF runs only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, and stores it with
     * a synchronous commit. A non-empty label is then shown as a toast; menu choices pass null and
     * show none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((label != null) && (label.length() > 0)) {
            showToast(label);
        }
    }

    /**
     * OFF uses the dimmed secondary color, and ONE_TRACK swaps in the repeat-one icon in the
     * primary color. ALL_TRACKS keeps the plain repeat icon and ends with the primary color filter
     * applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same read pattern as getRepeatMode, with SEQUENTIAL as the default and fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Choosing SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled only if
     * its order differs from the local one, or if there is no local playlist, so a list shared
     * with the service is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                boolean needNewOrder =
                        (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needNewOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if ((label != null) && (label.length() > 0)) {
            showToast(label);
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it. SHUFFLE keeps the current drawable and colors it
     * with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Only show pause while this playlist is the one being played.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible. Pause shows only while this playlist is
        // playing.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast object is reused, so quick repeated mode changes update the text shown instead of
     * queueing a toast for each change.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the saved row. With a bound service it carries out a pending autoplay request.
     * For example, with autoPlayTrack 3 it plays track 3 if the service is stopped, or paused on
     * another list, and clears the request either way. Without a service the request stays for
     * onServiceConnected.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        boolean needToSetAdapter = (recyclerView.getAdapter() == null);
        if (needToSetAdapter) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio233033));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.matches(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Moves the local playlist to index, then plays it through the service if the adapter has an
     * item there. If the service is not bound yet, the same play intent is also used to bind, and
     * onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks that the file
     * exists. It returns false when the service is missing or the name is null or empty.
     * CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        boolean result = false;
        if ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0)) {
            File file = new File(audioCacheService.getFilePath(fileName));
            if (file.exists()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * With real Shoutcast metadata the title gains the current song after a blank line. For
     * example "Radio" and song "Tune" give "Radio", an empty line, then "Tune". A status block
     * with listener counts and bitrate follows. The empty-metadata instance is recognised by
     * identity and gives the plain title. Artist, album and year are cleared here.
     */
    private void setTrackInfoFields(AudioItem item, ShoutcastMetadata metadata) {
        String infoShoutCast = "";
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String cr = System.getProperty("line.separator");
            String infoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                infoTitle += cr + cr + metadata.getSongTitle();
            }
            trackInfoTitle = infoTitle;

            // Any nonzero status counts as online.
            infoShoutCast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            infoShoutCast += cr;
            infoShoutCast += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            infoShoutCast += cr;
            infoShoutCast += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            infoShoutCast += cr;
            infoShoutCast += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            infoShoutCast += cr;
            infoShoutCast += getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = infoShoutCast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the seek bar up again on every call. For this playlist it enables seeking and, once
     * the player is prepared, sets the bar's maximum to the duration, shows position and total
     * time, fills in a missing or no_track title and starts polling while playing. Any other case
     * disables the bar and resets everything to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is shown
                    // yet or the no_track text is shown, so an error message or other text already
                    // on screen stays.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String displayTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        displayTime = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(displayTime);

                    int totalDuration = audioService.getDuration();
                    displayTime = "0:00";
                    if (totalDuration != -1) {
                        displayTime = formatTime(totalDuration);
                    }
                    setTotalTimeText(displayTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Drags move the player only for this playlist, but the time label follows the
                // drag either way. Programmatic setProgress calls arrive with fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // refresh currently playing icon
                }
            }
        }
    }

    // Reconciles the cache state of every playlist track with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, set before execute. The task reads the playlist and both services
         * through it.
         */
        Audio233033 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Two global policy flags. One decides whether cached files count at all; the
                // other whether queued downloads are restarted.
                boolean enableCache = CachePolicy.isCacheEnabled();
                boolean enableQueue = CachePolicy.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean serviceActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceTrack;
                    // When the service plays another list, serviceTrack is the empty item, so no
                    // playlist track counts as current and stale playing states get cleared.
                    if (serviceActive) {
                        serviceTrack = activity.audioService.getCurrentItem();
                    } else {
                        serviceTrack = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistTrack = activity.playlist.getItem(index);
                        if (playlistTrack != null) {
                            String uri = playlistTrack.uri;
                            boolean currentTrack = playlistTrack.matches(serviceTrack);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cachedTrack = activity.audioCacheService.getCacheItem(uri);
                                // A kept item whose file is missing, or whose caching is disabled,
                                // is marked not downloaded.
                                if (cachedTrack.keepCached) {
                                    if (!enableCache || !activity.isCachedFileOnDisk(cachedTrack.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED item that is not kept is confirmed if its file
                                    // exists and caching is on, and reset to NONE otherwise. Both
                                    // outcomes count as a change.
                                    if (cachedTrack.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enableCache && activity.isCachedFileOnDisk(cachedTrack.fileName)) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cachedTrack.state;
                                // Queued downloads are restarted only when queuing is enabled and
                                // the track is cacheable and not a live stream.
                                if (enableQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistTrack.isCacheable()) {
                                        if (!playlistTrack.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(playlistTrack.uri);
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not currently playing becomes STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!(serviceActive && currentTrack)) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, or PAUSED.
                            if (serviceActive && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the on-disk checks run. Play states cannot be
                    // judged without the service.
                    int size = activity.playlist.size();

                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistTrack = activity.playlist.getItem(index);
                        if (playlistTrack != null) {
                            String uri = playlistTrack.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cachedTrack = activity.audioCacheService.getCacheItem(uri);
                                if (cachedTrack.keepCached) {
                                    if (!enableCache || !activity.isCachedFileOnDisk(cachedTrack.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cachedTrack.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enableCache && activity.isCachedFileOnDisk(cachedTrack.fileName)) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    } else {
                                        continue;
                                    }
                                }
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

        /**
         * The list redraws only if the task ran to completion and changed at least one cache
         * state.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
