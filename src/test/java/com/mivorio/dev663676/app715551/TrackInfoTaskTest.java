package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Port 8765 is StandInServer.DEFAULT_PORT, so the tests that call ensureStarted reach that
     * server's /stream path.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    /** Every callback in the order it came, each as a ShoutcastMetadata, a TrackInfo or "uri code". */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Errors are stored as "uri code" strings rather than thrown, so one assertEquals can check
     * the whole sequence of callbacks, errors and metadata alike.
     */
    private final ItemCallback streamCallback = new ItemCallback() {
        @Override
        public void onMetadata(ShoutcastMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(uri + " " + code);
        }
    };
    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    };

    /** Runs the task to its end and returns the last callback it made. */
    @SafeVarargs
    private final <P> Object run(TrackInfoTask<P, ?> task, P... params) throws InterruptedException {
        // Clearing first leaves only this task's callbacks in the list. JUnit makes a new test
        // instance for each test method, so the list never carries over between tests.
        calls.clear();
        task.execute(params);
        finish(task);
        // When a task calls back twice, the last callback is returned, for example the empty
        // status that follows an error. If a task made no callback at all, get(-1) would throw
        // IndexOutOfBoundsException.
        return calls.get(calls.size() - 1);
    }

    /** Lets the background work end and the main thread take its result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms, about 10 s. Each round idles the main looper, which
        // runs the results the task posted there.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
        // The server binds port 8765. If another test or the README command already serves there,
        // the BindException is ignored and that server is used.
        StandInServer.ensureStarted();
        // Taking a baseline first keeps the test independent of listeners that other tests may
        // have left connected.
        ShoutcastMetadata before = (ShoutcastMetadata) run(new StreamInfoTask(streamCallback), STREAM);
        InputStream listener = new URL(STREAM).openStream();
        try {
            // The server counts a listener before it sends the stream's headers. Once one byte has
            // arrived, the count therefore already includes this connection.
            listener.read();
            ShoutcastMetadata now = (ShoutcastMetadata) run(new StreamInfoTask(streamCallback), STREAM);
            assertEquals(before.currentListeners + 1, now.currentListeners);
            assertTrue(now.peakListeners >= now.currentListeners && now.uniqueListeners >= 1);
            // Status 1 means the server's stream folder has tracks. 32 and 64 are its
            // MAX_LISTENERS and BITRATE_KBPS.
            assertEquals(1, now.status);
            assertEquals(32, now.maxListeners);
            assertEquals(64, now.bitrate);
            // The title comes from whichever stream file the server's clock has reached, so either
            // one is accepted.
            assertTrue(Arrays.asList("Morning Tone", "Evening Tone").contains(now.getSongTitle()));
        } finally {
            listener.close();
        }
    }

    @Test
    public void anUnusablePageIsReportedWithTheStreamsAddressThenTheEmptyStatus() throws Exception {
        // Port 0 takes a free port. Closing the socket leaves nothing listening on that port, so
        // the task's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        String nobody = "http://localhost:" + closed.getLocalPort() + "/stream";
        closed.close();
        run(new StreamInfoTask(streamCallback), nobody);
        // The task should report the stream's own address with code -1, then deliver the empty
        // status.
        assertEquals(Arrays.<Object>asList(nobody + " -1", ShoutcastMetadata.empty()), calls);

        // A plain web server answers 200 with an HTML page that is not the comma-separated status,
        // which the task should report as code -3.
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a stream server</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        try {
            String other = "http://localhost:" + web.getAddress().getPort() + "/live";
            run(new StreamInfoTask(streamCallback), other);
            assertEquals(Arrays.<Object>asList(other + " -3", ShoutcastMetadata.empty()), calls);
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void tagsAreReadFromTheAssetOrRemoteFileTheTaskIsGiven() throws Exception {
        // A 64-byte temporary file stands in for an asset. The descriptor covers 32 of its bytes,
        // starting at offset 16.
        File file = File.createTempFile("asset", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow retriever finds metadata by data source. This key is built from the same
        // descriptor, offset and length, so it matches only if the task passes the asset's
        // descriptor with its start offset and length.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        TrackInfo tags = (TrackInfo) run(new AssetItemTask(tagCallback), asset);
        assertEquals("Asset Artist", tags.artist);
        // No album was registered for the asset, so the field is expected to be null.
        assertNull(tags.album);
        assertEquals("2019", tags.year);

        String remote = "http://localhost:8765/files/tone_440hz.wav";
        // Here the metadata is keyed by the URL string itself, so ArtworkTask is expected to pass
        // the address unchanged.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        tags = (TrackInfo) run(new ArtworkTask(tagCallback), remote);
        assertEquals("Remote Album", tags.album);

        String broken = "http://localhost:8765/files/missing.wav";
        // Setting this source on the shadow retriever now throws IllegalArgumentException. The
        // test expects the task to catch it and call back with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // A null result here means the task made a callback with a null TrackInfo. With no
        // callback at all, run would throw instead.
        assertNull(run(new ArtworkTask(tagCallback), broken));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        StandInServer.ensureStarted();
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute(STREAM);
        // cancel(true) also interrupts the background thread. A cancelled AsyncTask gets
        // onCancelled on the main thread in place of onPostExecute.
        task.cancel(true);
        finish(task);
        // Neither onMetadata nor onError may have run, not even with an error from the interrupted
        // read.
        assertTrue(calls.isEmpty());
    }
}
