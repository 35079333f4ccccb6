package com.mivorio.dev663676.app715551;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;

/**
 * The playback service the screens bind and command. It plays the current track of a screen's
 * playlist with a MediaPlayer (an asset from the playlist's folder, a remote file from the offline
 * cache's copy when there is one, else by its uri, as a live stream), steps through the list by the
 * playlist's shuffle and repeat rules, shows a notification with controls while playing, and tells
 * the screens what happens through local broadcasts. The playlist managers' hooks hand it the copies
 * of playlists they load.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The screens parse and save these by name. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev663676.app715551.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The answer to PAUSE_IF_PLAYING, with the item it paused (null when nothing was playing). */
    static final String BROADCAST_PAUSED = PREFIX + "audio.broadcast.PAUSED";
    static final String EXTRA_PAUSED_ITEM = PREFIX + "audio.extra.AUDIO_ITEM";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a manager loaded last, for the service to adopt when it runs. */
    static volatile Playlist loadedPlaylist;
    /** The service while it runs; read and written on the main thread only. */
    private static AudioService running;

    /** Where a track starts when resumed playback is asked for; the screens reset it to 0. */
    public int resumePosition;
    private boolean resumePlayback;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** A download-then-play request waiting for its playlist to be loaded. */
    private String pendingPlaylistId, pendingTitle;
    private int pendingIndex;
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastManager.unregisterReceiver(this);
            pendingPlaylistId = null;
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.error_playlist_not_loaded)));
        }
    };

    /** A manager loaded this playlist from its saved file (on its worker thread). */
    static void playlistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.adopt(playlist);
                }
            }
        });
    }

    /**
     * A manager expanded a new playlist from this template, so a loaded playlist with the
     * template's id is out of date.
     */
    static void playlistExpanded(Playlist template) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.matches(template)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (id == null || (playlist != null && id.equals(playlist.id))) {
                play(index, intent.getStringExtra(EXTRA_TITLE));
            } else {
                requestPlaylist(id, index, intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action)) {
            next(Playlist.AdvanceReason.MANUAL);
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            AudioItem paused = state == PlaybackState.Playing || state == PlaybackState.Preparing ? currentItem : null;
            pause();
            broadcast(new Intent(BROADCAST_PAUSED).putExtra(EXTRA_PAUSED_ITEM, paused));
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)
                && AudioItem.same(currentItem, (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM))) {
            resume();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at the index (its current one for an invalid index; with a title,
     * the track of that title if the index holds another). The paused track itself resumes.
     */
    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                }
            }
        }
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && AudioItem.same(item, currentItem)) {
            resume();
        } else {
            start(item);
        }
    }

    private void start(AudioItem item) {
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                String copy = cacheService != null && cacheService.isInCache(item.uri) ? cacheService.getFilePath(item.uri) : null;
                streaming = copy == null || !new File(copy).exists();
                player.setDataSource(streaming ? item.uri : copy);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumePlayback) {
            resumePlayback = false;
            mp.seekTo(resumePosition);
        }
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        next(Playlist.AdvanceReason.END_OF_TRACK);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void next(Playlist.AdvanceReason reason) {
        if (playlist != null) {
            playlist.next(reason);
            playCurrent();
        }
    }

    /** Starts the playlist's current track from its beginning; with none current, stops. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
        } else {
            start(item);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** A paused track plays on; one paused while it was being prepared starts once ready. */
    private void resume() {
        if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
            }
            setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** The track can't be played: playback stops, then the screens get the error. */
    private void fail() {
        String message = getString(R.string.error_playing_track, nowPlayingText);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /**
     * A download-then-play request for a playlist the service doesn't hold: it takes the copy a
     * manager loaded last, else has the manager load it and waits for the load hook, or for the
     * manager's broadcast that it could not.
     */
    private void requestPlaylist(String id, int index, Intent intent) {
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        Playlist loaded = loadedPlaylist;
        if (loaded != null && id.equals(loaded.id)) {
            adopt(loaded);
            return;
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadFailedReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            loadFailedReceiver.onReceive(this, intent);
        }
    }

    /**
     * Takes a loaded playlist that a download-then-play request waits for, or a newer copy of the
     * playing playlist, where the playing track stays current.
     */
    private void adopt(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex, pendingTitle);
        } else if (loaded.matches(playlist) && loaded != playlist) {
            AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
            int index = loaded.indexOf(item);
            if (index == -1 && item != null) {
                index = loaded.indexOfUri(item.uri);
            }
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The track's text, the playlist's screen to open, and previous, play or pause, and next. */
    private Notification buildNotification() {
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(!paused)
                .setDeleteIntent(command(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.control_prev), command(ACTION_PREVIOUS))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.control_play : R.string.control_pause),
                        command(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.control_next), command(ACTION_NEXT));
        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent command(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** The track plays from the network (a remote file or a live stream). */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** In ms, -1 while unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In ms, -1 while unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** True: the next track that gets ready starts at resumePosition. */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }
}
