package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import java.io.File;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

/**
 * Audio233450's own paths that the shared screen jobs do not take: its track-info fallbacks
 * (its ResultListener, LoadRunnable and ErrorRunnable helpers) and its cache sync keeping a copy that is still on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio233450Test {
    private ScreenDriver d;

    @Before
    public void setUp() throws Exception {
        d = new ScreenDriver(Audio233450.class);
    }

    @After
    public void tearDown() {
        d.close();
    }



    @Test
    public void trackInfoShowsTheItemAloneWhenItsSourceCannotBeReadAndAsksNoMoreOfABadStream() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] files = d.array("_track_files");
        String[] titles = d.array("_track_titles");
        String[] descriptions = d.array("_track_descriptions");
        // Its saved playlist: the asset in a folder the app lacks, and a stream whose server is down.
        Playlist saved = new Playlist.PlaylistExpander(Audio233450.class.getName(), "missing").expand(
                new String[] {files[0], "http://localhost:" + port + "/stream"}, new String[] {titles[0], titles[2]},
                new String[] {descriptions[0], descriptions[2]}, new String[] {"asset", "stream"}).build();
        new Playlist.PlaylistLoader(saved).save(d.app, "Audio233450_playlist.json");
        d.open();

        d.pickRowEntry(0, 6);
        assertEquals(titles[0], d.dialogText(R.id.title_text));
        assertEquals(descriptions[0], d.dialogText(R.id.description_text));
        assertEquals(null, d.dialogText(R.id.artist_text));
        d.closeTrackInfo();

        d.pickRowEntry(1, 6);
        assertEquals(titles[2], d.dialogText(R.id.title_text));
        assertEquals(null, d.dialogText(R.id.shoutcast_text));
        d.closeTrackInfo();
        StandInServer server = new StandInServer(port, new File("stubs/server/media"));
        try {
            d.pickRowEntry(1, 6);
            assertEquals(titles[2], d.dialogText(R.id.title_text));
            assertEquals(null, d.dialogText(R.id.shoutcast_text));
            d.closeTrackInfo();
        } finally {
            server.stop();
        }

        // The progress dialog with no track to look up closes with a message.
        d.screen.showDialog(3);
        d.idleFor(20);
        assertEquals(d.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCachedCopyStillOnDiskStaysSavedWhenTheUserComesBack() {
        d.open();
        d.pickRowEntry(1, 12);
        d.controller.pause().stop();
        d.settle();
        d.controller.restart().start().resume();
        d.settle();
        assertEquals(d.app.getString(R.string.cache_state_saved), d.rowText(1, R.id.cache_state));
    }
}
