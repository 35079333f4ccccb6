/*
 * Runs the same two checks against Audio233022 and Audio233030, each paired with the class its
 * track-info task is expected to call back into. setUp builds a fresh ScreenDriver for each run
 * and tearDown closes it, so services, dialogs and the player's loaded playlist do not carry over
 * from one parameter set to the next. The tracks field holds the expected playlist, built by the
 * driver from the screen's own resource arrays. Rows are addressed by fixed positions named by the
 * constants.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio233022 and Audio233030, which are Audio233024 on their own data, manager and track-info
 * helpers: each is opened from the launcher, shows and plays its own tracks, saves its playlist
 * under its own name and shows track info through its own helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InheritedScreensTest {
    /**
     * Row positions in the expanded playlist that both tests use for an asset, a remote file and a
     * stream track.
     */
    private static final int ASSET = 0;
    private static final int FILE = 1;
    private static final int STREAM = 2;

    /**
     * The name pattern labels each run with its screen class, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio233022.class, Audio233022TrackInfoCallback.class},
            {Audio233030.class, Audio233030TrackInfoCallback.class},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final Class<?> tagHelper;
    private ScreenDriver d;
    private Playlist tracks;

    public InheritedScreensTest(Class<? extends Activity> screenClass, Class<?> tagHelper) {
        this.screenClass = screenClass;
        this.tagHelper = tagHelper;
    }

    @Before
    public void setUp() throws Exception {
        d = new ScreenDriver(screenClass);
        tracks = d.tracks();
    }

    @After
    public void tearDown() {
        d.close();
    }



    @Test
    public void showsAndPlaysItsOwnTracksAndSavesItsOwnPlaylist() {
        d.open();
        assertEquals(screenClass, d.screen.getClass());
        // The cast to Audio233024 holds only because each screen is an Audio233024; titleRes gives
        // the string resource the toolbar must show.
        assertEquals(d.app.getString(((Audio233024) d.screen).titleRes()), d.toolbar().getTitle().toString());
        assertEquals(tracks.size(), d.list().getAdapter().getItemCount());
        for (int i = 0; i < tracks.size(); i++) {
            assertEquals(tracks.getItem(i).title, d.rowText(i, R.id.row_title));
        }
        // tapRow settles every service the app started, so playback has begun and the playlist has
        // been saved before the checks below.
        d.tapRow(FILE);
        assertTrue(d.audio().isPlaying());
        assertEquals(d.array("_track_files")[FILE], d.audio().getCurrentItem().uri);
        // The saved file is named after the screen's simple name, so the second check shows the
        // screen did not write under the parent's file name.
        assertTrue(new File(d.app.getFilesDir(), d.name + "_playlist.json").exists());
        assertFalse(new File(d.app.getFilesDir(), "Audio233024_playlist.json").exists());
    }

    @Test
    public void showsAnAssetsTagsAndTheStreamsStatusThroughItsOwnHelpers() throws Exception {
        // The artist tag is keyed by the asset's data source, the same one the tag reader sees,
        // and is registered before the screen opens.
        ShadowMediaMetadataRetriever.addMetadata(d.assetSource(tracks.folder + "/" + tracks.getItem(ASSET).uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        d.open();

        d.pickRowEntry(ASSET, 6);
        // Reads the private callback field of the screen's current task by reflection, to check
        // the screen wired in its own helper.
        assertEquals(tagHelper, ReflectionHelpers.getField(((Audio233024) d.screen).currentTask, "callback").getClass());
        assertEquals("The Bell Ringers", d.dialogText(R.id.artist_text));
        assertEquals(tracks.getItem(ASSET).description, d.dialogText(R.id.description_text));
        d.closeTrackInfo();

        d.pickRowEntry(STREAM, 6);
        // For a stream, the title view is expected to start with the title and a blank line, and
        // the status view with the online status text. Only these prefixes are checked.
        assertTrue(d.dialogText(R.id.title_text).startsWith(tracks.getItem(STREAM).title + "\n\n"));
        assertTrue(d.dialogText(R.id.shoutcast_text).startsWith(d.app.getString(R.string.metadata_status_online)));
    }
}
