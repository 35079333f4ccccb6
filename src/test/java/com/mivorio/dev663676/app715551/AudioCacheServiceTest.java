/*
 * Tests the offline cache service as the screens drive it. A bound AudioCacheService starts helper
 * intent services for downloading, saving, loading and updating, and runStartedServices runs those
 * synchronously, one intent at a time. A receiver collects every local broadcast so tests can read
 * them afterwards. Each test starts from the bind() in setUp, and tearDown destroys the service
 * and clears the static cache held under both file names so no map leaks into the next test.
 * restart() binds a fresh service with no map in memory, so later assertions see only what reached
 * disk.
 */
package com.mivorio.dev663676.app715551;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev663676.app715551.CacheItem.CacheState;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import standin.StandInServer;

/** The offline cache as the screens use it: bound through its ServiceBinder, or started with AudioCache.action intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix from which the tests build every action, extra and class name they send or
     * listen for.
     */
    private static final String APP = "com.mivorio.dev663676.app715551.";
    private static final String EXTRA = APP + "extra.";
    private static final String TONE = "http://localhost:8765/files/tone_220hz.wav";
    private static final String OTHER_TONE = "http://localhost:8765/files/tone_330hz.wav";
    /**
     * CACHE_FILE is the shared file a bound screen switches to. SCREEN_FILE is one screen's own
     * image, which a test either writes directly or has merged into the shared file.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String SCREEN_FILE = "Audio233024_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the recorder received, in arrival order. last() scans it for the latest of
     * one action, and the invalid-request check reads its final entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started-service intents that runStartedServices does not run itself, such as the autoplay
     * target, kept so a test can count and inspect them.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        // Downloads need mounted external storage;
        // aFailedDownloadIsReportedAndNotRecordedAsDownloaded later removes it to see
        // startDownload refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work inline on the calling thread, so it has finished by the next line of
        // the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Only AudioCache broadcasts whose names are listed here are recorded, plus the
        // downloader's own error action.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(APP + "AudioCache.broadcast." + action);
        }
        filter.addAction(APP + "FileDownloader.broadcast.ERROR");
        // LocalBroadcastManager matches an intent only if each of its categories is in the filter,
        // so broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        bind();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // putCache with null drops the static in-memory map stored under that file name, so the
        // next test reads only from disk.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService.putCache(SCREEN_FILE, null);
    }

    @SuppressWarnings("unchecked")
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind with the START action returns the binder a screen receives, and serviceRef yields
        // the service object the tests call directly.
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(APP + "AudioCache.action.START"))).serviceRef.get();
    }

    /** What a screen does once bound: the shared cache file becomes current and is loaded. */
    private void useCacheFile() throws Exception {
        cache.switchFile(CACHE_FILE);
        // Loading happens in a started helper service, so the map is only filled once
        // runStartedServices has run it.
        runStartedServices();
    }

    /** The app stops and starts again: the service saves on destroy, and the maps in memory are gone. */
    private void restart() throws Exception {
        controller.destroy();
        // Runs the saver that destroy started, so the records are on disk before the in-memory map
        // is dropped and a new service binds.
        runStartedServices();
        AudioCacheService.putCache(CACHE_FILE, null);
        bind();
        useCacheFile();
    }

    /** Runs each service the app started, one intent at a time as an IntentService would, delivering broadcasts in between. */
    private void runStartedServices() throws Exception {
        // Delivers anything already posted to the main looper before taking the first started
        // intent.
        shadowOf(getMainLooper()).idle();
        // The main looper idles after each service, so its broadcasts arrive and any services it
        // started join the queue and are run in the same loop.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            String name = next.getComponent().getClassName();
            // Only the four helper services are run here; any other start, such as AudioService
            // from an autoplay intent, is just recorded.
            if (!name.matches(".*\\.(FileDownloader|AudioCache(Saver|Loader|Updater))")) {
                otherStarts.add(next);
                continue;
            }
            Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(type, next).create();
            // onHandleIntent is protected, so it is called by reflection; this runs it on the test
            // thread instead of the IntentService worker thread.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.invoke(service.get(), next);
            service.destroy();
        }
    }

    /**
     * Returns the latest AudioCache broadcast with that action name, or null if none arrived;
     * FileDownloader broadcasts never match.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(APP + "AudioCache.broadcast." + broadcast)) found = intent;
        }
        return found;
    }

    @Test
    public void downloadKeepsTheFileAndItsRecord() throws Exception {
        useCacheFile();
        assertTrue(cache.startDownload(TONE));
        // A pending download keeps the foreground notification on until the downloader has
        // finished.
        assertFalse(shadowOf(cache).isForegroundStopped());
        runStartedServices();

        CacheItem item = cache.getCacheItem(TONE);
        assertTrue(item.keepCached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        File file = new File(cache.getFilePath(item.fileName));
        assertEquals(new File("stubs/server/media/files/tone_220hz.wav").length(), file.length());
        assertEquals(TONE, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheState.DOWNLOADED.name(), last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // Asked again, it answers from the cache: no download, and no notification left on.
        assertTrue(cache.startDownload(TONE));
        // Only the main looper is idled: a cached answer needs no helper service, and the next
        // line checks that none was started.
        shadowOf(getMainLooper()).idle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFiresTheAutoplayIntentOnceDownloaded() throws Exception {
        Intent play = new Intent(APP + "audio.action.PLAY").setClassName(app, APP + "AudioService");
        PendingIntent onCompletion = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        // Starting the service with a DOWNLOAD intent instead of calling the binder; the
        // PendingIntent is only fired once the download is done, so nothing else has started yet.
        controller.withIntent(new Intent(APP + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", TONE)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", onCompletion)).startCommand(0, 1);
        assertTrue(otherStarts.isEmpty());
        runStartedServices();

        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(TONE).state);
        // Exactly one non-helper start: the PLAY intent fired through the PendingIntent.
        assertEquals(1, otherStarts.size());
        assertEquals(play.getAction(), otherStarts.get(0).getAction());
    }

    /** Answers a request that the test held back, with a short body. */
    private static void answer(Socket request) throws Exception {
        BufferedReader headers = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII));
        // Reads header lines up to the blank line that ends them; the request has no body.
        for (String line = headers.readLine(); line != null && !line.isEmpty(); line = headers.readLine()) {
            // The request is read to its end before the answer.
        }
        OutputStream out = request.getOutputStream();
        // Content-Length 4 covers exactly the four body bytes written after the blank line.
        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 4\r\n\r\nRIFF".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Test
    public void cancelStopsTheRunningDownloadAndKeepsTheQueuedOne() throws Exception {
        useCacheFile();
        // A bare socket that accepts but answers only when told, so a download stays in progress.
        // The ten-second timeout makes accept fail instead of hanging if no request comes.
        try (ServerSocket slowHost = new ServerSocket(0)) {
            slowHost.setSoTimeout(10000);
            String first = "http://localhost:" + slowHost.getLocalPort() + "/first.wav";
            String second = "http://localhost:" + slowHost.getLocalPort() + "/second.wav";
            cache.startDownload(first);
            cache.startDownload(second);
            // The downloader is built by hand so both queued intents go to one instance;
            // onStartCommand queues them on its own looper, so the first request really reaches
            // slowHost while the test waits at accept.
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
            FileDownloader service = downloader.get();
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            try (Socket firstRequest = slowHost.accept()) {
                shadowOf(getMainLooper()).idle();
                assertEquals(CacheState.DOWNLOADING, cache.getCacheItem(first).state);
                cache.cancelDownload(first);
                // Cancelling starts another downloader intent; the service must not stop itself
                // while the second download is still queued.
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
                assertFalse(shadowOf(service).isStoppedBySelf());
                // The first body is sent only after the cancel, so the download completes on the
                // wire but must still end as CANCELLED.
                answer(firstRequest);
            }
            try (Socket secondRequest = slowHost.accept()) {
                shadowOf(getMainLooper()).idle();
                assertEquals(CacheState.CANCELLED, cache.getCacheItem(first).state);
                // The queued second download keeps the notification on after the first is
                // cancelled.
                assertFalse(shadowOf(cache).isForegroundStopped());
                answer(secondRequest);
            }
            // Waits for the downloader's looper to handle everything queued, reaching it through
            // IntentService's private mServiceLooper field.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            runStartedServices();
            downloader.destroy();
            assertEquals(CacheState.CANCELLED, cache.getCacheItem(first).state);
            assertFalse(cache.getCacheItem(first).keepCached);
            assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(second).state);
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        useCacheFile();
        // The download is requested while CACHE_FILE is current, then the file switches before the
        // downloader runs.
        cache.startDownload(TONE);
        cache.switchFile(SCREEN_FILE);
        runStartedServices();
        // The record goes to the file that was current when the download was requested, not the
        // one current now; restart() shows it in CACHE_FILE.
        assertFalse(cache.containsItem(TONE));
        assertEquals(TONE, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        restart();
        assertTrue(cache.getCacheItem(TONE).keepCached);
        assertTrue(new File(cache.getFilePath(cache.getCacheItem(TONE).fileName)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        useCacheFile();
        cache.startDownload(TONE);
        runStartedServices();
        File file = new File(cache.getFilePath(cache.getCacheItem(TONE).fileName));
        assertTrue(file.exists());

        // Delete is sent as a started intent, unlike the binder calls above.
        controller.withIntent(new Intent(APP + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", TONE)).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(TONE).keepCached);
        // The item's record survives deletion, reset to READY with keepCached cleared.
        assertEquals(CacheState.READY, cache.getCacheItem(TONE).state);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void recordsOutliveARestartAndAScreensOwnImageIsMergedOnce() throws Exception {
        // A screen's own image, as one written before the screens shared the cache. What was
        // recorded before any file was chosen joins it.
        cache.setItemProgress(OTHER_TONE, 3000);
        cache.switchFile(SCREEN_FILE);
        runStartedServices();
        // Progress recorded before any file was chosen, 3000, is still there after switching to
        // SCREEN_FILE.
        assertEquals(3000, cache.getCacheItem(OTHER_TONE).progress);
        cache.setItemProgress(OTHER_TONE, 7000);
        controller.withIntent(new Intent(APP + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        runStartedServices();
        assertTrue(app.getFileStreamPath(SCREEN_FILE).exists());
        // Drops the screen file's map from memory and rebinds, so only the saved image with 7000
        // remains.
        AudioCacheService.putCache(SCREEN_FILE, null);
        controller.destroy();
        bind();

        useCacheFile();
        cache.load(SCREEN_FILE);
        runStartedServices();
        // Loading the screen image into the shared cache deletes its file, and LOADED names the
        // file that was merged.
        assertFalse(app.getFileStreamPath(SCREEN_FILE).exists());
        assertEquals(SCREEN_FILE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        cache.startDownload(TONE);
        runStartedServices();

        restart();
        // The merged 7000 and the download made afterwards both come back from the shared file
        // after a restart.
        assertEquals(7000, cache.getCacheItem(OTHER_TONE).progress);
        assertTrue(cache.getCacheItem(TONE).keepCached);
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(TONE).state);
        cache.load(SCREEN_FILE);
        // A second load of the screen image starts no service, because its file is gone; this is
        // what keeps the merge to once.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aResetProgressIsKeptAcrossARestart() throws Exception {
        useCacheFile();
        cache.setItemProgress(TONE, 5000);
        controller.withIntent(new Intent(APP + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        runStartedServices();
        Thread.sleep(5); // the reset comes after the save, on the service's clock
        // A progress of zero must still win over the saved 5000 once the cache is loaded again.
        cache.setItemProgress(TONE, 0);
        restart();
        assertTrue(cache.containsItem(TONE));
        assertEquals(0, cache.getCacheItem(TONE).progress);
    }

    @Test
    public void aFailedDownloadIsReportedAndNotRecordedAsDownloaded() throws Exception {
        useCacheFile();
        String missing = "http://localhost:8765/files/missing.wav";
        // startDownload accepts any address; a missing file only fails once the downloader runs.
        assertTrue(cache.startDownload(missing));
        runStartedServices();

        Intent error = last("ERROR");
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        // The downloader's error carries the server's 404 status in its message.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheState.ERROR, cache.getCacheItem(missing).state);
        assertFalse(cache.getCacheItem(missing).keepCached);
        assertFalse(new File(cache.getFilePath(missing)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Without writable storage nothing starts, and no notification is left on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed startDownload returns false, and no downloader is started.
        assertFalse(cache.startDownload(TONE));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A downloader request without its parameters is reported as such.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        Intent invalid = broadcasts.get(broadcasts.size() - 1);
        assertEquals(APP + "FileDownloader.broadcast.ERROR", invalid.getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters), invalid.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
