/*
 * Tests AudioService as a screen drives it, on Robolectric's MediaPlayer. setUp registers media
 * info so the asset, remote file and stream each prepare with a length of LENGTH ms. It hands the
 * service an AudioCacheService binder for its bind, binds the service, and records each broadcast
 * as a short event string. Tests send intents through the controller or call the service directly,
 * then compare the event list, player state and foreground notification. idleFor advances the main
 * looper's clock so tracks can end and scheduled errors can fire.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by the intents and binder calls the screens make, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * SCREEN is the playlist id and the screen the notification must open; FOLDER is the asset
     * folder its tracks are read from.
     */
    static final String SCREEN = "com.mivorio.dev663676.app715551.Audio233024";
    static final String FOLDER = "Audio233024/playlist_715551_663676_233024";
    private static final String FILE = "http://localhost:8765/files/tone_330hz.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    private static final String PLAYLIST_FILE = "Audio233024_playlist.json";
    /**
     * A cache file name used only by this test class, so its map cannot collide with other tests.
     */
    private static final String CACHE_FILE = "AudioServiceTest_cache.dat";
    /**
     * Every registered source lasts this many milliseconds, so idleFor(LENGTH) lets a track play
     * to its end.
     */
    private static final int LENGTH = 1000;
    private final Application context = RuntimeEnvironment.getApplication();
    /** Each broadcast as its action's last word and its extra, e.g. "STATE_CHANGED Playing". */
    private final List<String> events = new ArrayList<>();
    /**
     * Item carried by the latest PAUSED broadcast, null when nothing was playing; a test sends it
     * back to resume.
     */
    private AudioItem pausedItem;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Keeps only the action's last dotted word, so an action ending in STATE_CHANGED
            // becomes "STATE_CHANGED".
            String event = action.substring(action.lastIndexOf('.') + 1);
            if (AudioService.BROADCAST_PAUSED.equals(action)) {
                pausedItem = intent.getParcelableExtra(AudioService.EXTRA_PAUSED_ITEM);
                event += " " + (pausedItem == null ? null : pausedItem.title);
            }
            // Extras are appended in this fixed order, so "STATE_CHANGED Playing 0" is the state
            // followed by player type 0.
            for (String extra : new String[] {AudioService.EXTRA_STATE, AudioService.EXTRA_PLAYER_TYPE,
                    AudioService.EXTRA_NOW_PLAYING_TEXT, AudioService.EXTRA_SEEK_POSITION, AudioService.EXTRA_ERROR_MESSAGE}) {
                if (intent.hasExtra(extra)) {
                    event += " " + intent.getExtras().get(extra);
                }
            }
            events.add(event);
        }
    };
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindAsAScreenDoes() throws IOException {
        // Robolectric names an fd data source after the FileDescriptor object, a new one on each
        // openFd: the asset's offset in the app's package names it here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The fd is opened only to learn the asset's offset and length for the data source key,
        // and is closed once the media info is registered.
        AssetFileDescriptor asset = context.getAssets().openFd(FOLDER + "/chime.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), new MediaInfo(LENGTH, 0));
        asset.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(LENGTH, 0));

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // The service binds the cache service, as the screens do.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Any bindService call the player makes for AudioCacheService receives this cache
        // service's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
                cache.get().onBind(new Intent(context, AudioCacheService.class)));
        Intent start = new Intent("com.mivorio.dev663676.app715551.audio.action.START", null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The START intent with player type 0 is used both to create the service and to bind it,
        // and serviceRef gives the instance.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void destroy() {
        // The player is destroyed before the cache service it binds.
        controller.destroy();
        cache.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Asset, remote file and live stream tracks of the screen's asset folder. */
    private static Playlist playlist() {
        // Index 0 is the asset "Chime", 1 the remote file "Tone", 2 the stream "Radio"; all
        // descriptions are null.
        return new Playlist.PlaylistExpander(SCREEN, FOLDER).expand(new String[] {"chime.wav", FILE, STREAM},
                new String[] {"Chime", "Tone", "Radio"}, new String[3], new String[] {"asset", "file", "stream"}).build();
    }

    private void send(Intent intent) {
        // Every send uses start id 1, then idles the main looper so the broadcasts arrive before
        // assertions.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    /** What a screen's playTrack does. */
    private void play(Playlist playlist, int track) {
        service.setPlaylist(playlist);
        // Clearing the resume position and flag makes the chosen track start from zero.
        service.resumePosition = 0;
        service.setResumePlayback(false);
        send(new Intent(service.getActionPlay(), null, context, service.getClass())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, track));
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void anAssetTrackPlaysWithItsTextAndAControllingNotification() {
        Playlist list = playlist();
        play(list, 0);
        // A fresh play announces the track, then its text, then moves from Preparing to Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime", "STATE_CHANGED Preparing 0",
                "STATE_CHANGED Playing 0"), events);
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(LENGTH, service.getDuration());
        // The playback state is also stored on the playlist object itself.
        assertSame(AudioService.PlaybackState.Playing, list.playerState);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime", notification.extras.getString(Notification.EXTRA_TITLE));
        // While playing, the second notification action is Pause.
        assertEquals("Pause", notification.actions[1].title);
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseSeekResumeAndStop() {
        play(playlist(), 1);
        // The remote file counts as streaming, unlike the asset in the test above.
        assertTrue(service.isStreaming());
        events.clear();
        send(service.getActionPause());
        // Seeking while paused emits POSITION_CHANGED with the new position.
        service.seekTo(400);
        assertTrue(service.isPaused() && shadowOf(service).isForegroundStopped());
        // The play button sends the current track, which resumes where it was.
        send(new Intent(service.getActionPlay(), null, context, service.getClass())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        idleFor(100);
        // Resumed from the 400 ms seek and played for 100 ms: 400 + 100 = 500.
        assertEquals(500, service.getCurrentPosition());
        send(service.getActionStop());
        assertEquals(Arrays.asList("STATE_CHANGED Paused 0", "POSITION_CHANGED 400", "STATE_CHANGED Playing 0",
                "STATE_CHANGED Stopped 0"), events);
        // A stopped player reports position -1 and drops its foreground notification.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfAListFollowsTheRepeatMode() {
        Playlist list = playlist();
        play(list, 2);
        // Next on the last track with repeat off stops playback and leaves no current index.
        send(service.getActionNext());
        assertTrue(service.isStopped());
        assertEquals(-1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(list, 2);
        send(service.getActionNext());
        // ALL_TRACKS wraps from the last track, index 2, back to index 0.
        assertEquals("Chime", service.getCurrentItem().title);

        // ONE_TRACK plays a track again when it ends; a manual step still leaves it.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // Letting Chime reach its end under ONE_TRACK replays it, with the same four events as a
        // fresh play.
        idleFor(LENGTH);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime", "STATE_CHANGED Preparing 0",
                "STATE_CHANGED Playing 0"), events);
        assertEquals(0, list.getCurrentIndex());
        send(service.getActionNext());
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, Tone's end moves on to Radio, which keeps playing.
        idleFor(LENGTH);
        assertEquals("Radio", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledTracksPlayInTheShuffledOrder() {
        Playlist list = playlist();
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        play(list, 1);
        HashSet<String> played = new HashSet<>();
        // The loop ends because Next past the last track stops playback once repeat is off.
        while (service.isPlaying()) {
            played.add(service.getCurrentItem().title);
            send(service.getActionNext());
        }
        // In list order only the track after the second would have played.
        assertEquals(new HashSet<>(Arrays.asList("Chime", "Tone", "Radio")), played);
    }

    @Test
    public void aSourceThatFailsStopsWithAnError() {
        MediaInfo broken = new MediaInfo(LENGTH, 0);
        // The remote file now fails 100 ms in, with an IO error.
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), broken);
        play(playlist(), 1);
        idleFor(200);
        // Only the last two events are checked: the stop, then the error naming the track's title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped 0", "ERROR Unable to play Tone"),
                events.subList(events.size() - 2, events.size()));
        assertTrue(service.isStopped());
    }

    @Test
    public void anInterstitialPausesThePlayingTrackAndResumesIt() {
        send(AudioService.ACTION_PAUSE_IF_PLAYING);
        // Pausing when nothing plays still broadcasts PAUSED, with no item.
        assertEquals(Arrays.asList("PAUSED null"), events);

        Playlist list = playlist();
        play(list, 0);
        events.clear();
        send(AudioService.ACTION_PAUSE_IF_PLAYING);
        assertEquals(Arrays.asList("STATE_CHANGED Paused 0", "PAUSED Chime"), events);
        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_AUDIO_ITEM, list.getItem(1)));
        assertTrue(service.isPaused());
        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_AUDIO_ITEM, pausedItem));
        assertTrue(service.isPlaying());
    }

    /** Runs a playlist manager's intent as Android would, then lets its hook and broadcasts arrive. */
    private static void runManager(Intent intent) {
        // handleIntent runs the manager's work on the test thread, and the idle delivers what it
        // posted.
        Robolectric.buildIntentService(Audio233024_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadThenPlayLoadsItsPlaylistAndPlaysTheCopyAndALoadedCopyReplacesThePlayingOne() throws IOException {
        // Clears the static loaded playlist so it cannot carry over from an earlier test.
        AudioService.loadedPlaylist = null;
        Intent load = Audio233024_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        Intent downloaded = new Intent("com.mivorio.dev663676.app715551.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio233024_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Tone")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 2, load, 0));
        // Clearing started services makes the next one taken the playlist manager's start.
        shadowOf(context).clearStartedServices();
        send(downloaded);
        runManager(shadowOf(context).getNextStartedService());
        // Neither a saved playlist nor a cached copy exists yet, so the load fails and no playlist
        // is set.
        assertEquals(Arrays.asList("ERROR Unable to load the playlist"), events);
        assertNull(service.getPlaylist());

        // The cache service fires the request once it holds the downloaded copy.
        AudioCacheMap downloads = new AudioCacheMap(null);
        File copy = new File(downloads.generatePath(FILE));
        downloads.setPath(FILE, copy.getPath());
        downloads.setDownloaded(FILE, true);
        AudioCacheService.putCache(CACHE_FILE, downloads);
        cache.get().switchFile(CACHE_FILE);
        copy.getParentFile().mkdirs();
        // Writes a one-byte copy to that path so it exists on disk, and gives it media info so the
        // player can prepare it.
        Files.write(copy.toPath(), new byte[1]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(LENGTH, 0));
        new Playlist.PlaylistLoader(playlist()).save(context, PLAYLIST_FILE);
        shadowOf(context).clearStartedServices();
        send(downloaded);
        runManager(shadowOf(context).getNextStartedService());
        Playlist playing = service.getPlaylist();
        assertEquals(SCREEN, playing.id);
        assertEquals(1, playing.getCurrentIndex());
        // The track plays from the local copy, so the service no longer reports streaming.
        assertTrue(service.isPlaying() && !service.isStreaming());

        // Running the load again swaps in a new Playlist object while keeping index 1 and playback
        // going.
        runManager(load);
        assertNotSame(playing, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // Drops the static map this test installed so it cannot reach other tests.
        AudioCacheService.putCache(CACHE_FILE, null);
    }
}
