/*
 * setUp builds a ScreenDriver for Audio233033 and tearDown closes it. The first test saves a
 * playlist as Audio233033_playlist.json, then opens the screen against a local HTTP server and
 * reads the track-info dialog for an asset row and a stream row. The second test stores EXPANDING
 * as the manager's status, then starts the screen and checks which services it starts and whether
 * the refresh action shows progress.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio233033's own paths that the shared screen job tests do not reach: track info when the
 * track's source fails (its helper classes), and opening while its manager is still expanding.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio233033Test {
    private ScreenDriver d;

    @Before
    public void setUp() throws Exception {
        d = new ScreenDriver(Audio233033.class);
    }

    @After
    public void tearDown() {
        d.close();
    }



    @Test
    public void trackInfoFallsBackToTheItemWhenItsSourceFails() throws Exception {
        // A status server with no status page, and a saved list whose asset folder holds no file.
        AtomicInteger statusRequests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back to build the stream's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path answers 404 with no body, so the status page is never readable. Each request
        // is counted.
        server.createContext("/", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // The first three track files come from the screen's resource arrays. The third
            // becomes a stream on the local server, and its /7.html resolves against that server's
            // root.
            String[] files = Arrays.copyOf(d.array("_track_files"), 3);
            files[2] = "http://localhost:" + server.getAddress().getPort() + "/stream";
            // The asset folder "Audio233033/gone" holds no files, so the asset row's tags cannot
            // be read.
            Playlist saved = new Playlist.PlaylistExpander(Audio233033.class.getName(), "Audio233033/gone")
                    .expand(files, d.array("_track_titles"), d.array("_track_descriptions"), d.array("_track_types")).build();
            new Playlist.PlaylistLoader(saved).save(d.app, "Audio233033_playlist.json");
            d.open();

            // Entry 6 of a row's context menu opens track info. Row 0 falls back to the item's
            // title and description, with no artist.
            d.pickRowEntry(0, 6);
            assertEquals(saved.getItem(0).title, d.dialogText(R.id.title_text));
            assertEquals(saved.getItem(0).description, d.dialogText(R.id.description_text));
            assertEquals(null, d.dialogText(R.id.artist_text));
            d.closeTrackInfo();

            // The stream row is asked about twice but the server sees one request. After the
            // failed read, the screen keeps the address and does not ask again.
            for (int ask = 0; ask < 2; ask++) {
                d.pickRowEntry(2, 6);
                assertEquals(saved.getItem(2).title, d.dialogText(R.id.title_text));
                assertEquals(null, d.dialogText(R.id.shoutcast_text));
                d.closeTrackInfo();
            }
            assertEquals(1, statusRequests.get());
        } finally {
            server.stop(0);
        }

        // With no item to look up, the screen says it could not get the track info.
        d.screen.showDialog(3);
        d.idleFor(20);
        assertEquals(d.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whileItsManagerIsStillExpandingItAsksForNoListAndShowsProgress() {
        // The status is written by name under the manager's preferences, the same form
        // PlaylistStatus uses when stored.
        d.app.getSharedPreferences("com.mivorio.dev663676.app715551.Audio233033.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        d.holdServices = true;
        d.start(new Bundle());
        d.idleFor(20);
        // Drains every started service intent and checks that none of them starts the playlist
        // manager.
        for (Intent next; (next = shadowOf(d.app).getNextStartedService()) != null; ) {
            assertNotEquals(Audio233033_PlaylistManager.class.getName(), next.getComponent().getClassName());
        }
        // An expanded refresh action view is how the screen shows that work is in progress.
        assertTrue(d.option(R.id.refresh).isActionViewExpanded());
    }
}
