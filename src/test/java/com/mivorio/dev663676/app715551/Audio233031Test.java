package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio233031's own branches that the shared job tests do not reach: its playlist swap while a
 * track plays (its sync keeps the service's place) and its track info for an asset that cannot
 * be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio233031Test {
    private static final int ASSET = 0;
    private static final int FILE = 1;

    private ScreenDriver d;
    private Playlist tracks;

    @Before
    public void setUp() throws Exception {
        d = new ScreenDriver(Audio233031.class);
        tracks = d.tracks();
        d.open();
    }

    @After
    public void tearDown() {
        d.close();
    }

    @Test
    public void aPlaylistRebuiltWhileATrackPlaysKeepsThatTrackPlayingAndMarked() {
        d.tapRow(FILE);
        Playlist before = d.audio().getPlaylist();
        d.pickOption(R.id.refresh);
        assertTrue(before != d.audio().getPlaylist());
        assertTrue(d.audio().isPlaying());
        assertEquals(tracks.getItem(FILE).title, d.audio().getCurrentItem().title);
        assertEquals(FILE, d.audio().getPlaylist().getCurrentIndex());
        assertTrue(d.rowMarked(FILE));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() {
        d.audio().getPlaylist().folder = "missing";
        d.pickRowEntry(ASSET, 6);
        assertEquals(tracks.getItem(ASSET).title, d.dialogText(R.id.title_text));
        assertEquals(tracks.getItem(ASSET).description, d.dialogText(R.id.description_text));
        assertEquals(View.GONE, d.dialogView(R.id.artist_text).getVisibility());
    }
}
