package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What Audio233449 does on its own beside the shared screen jobs: its track-info helpers' failure
 * paths and its share text, which lists album, artist and year in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio233449Test {
    private static final int ASSET = 0;
    private static final int FILE = 1;
    private static final int STREAM = 2;

    private ScreenDriver d;
    private Audio233449 screen;

    @Before
    public void setUp() throws Exception {
        d = new ScreenDriver(Audio233449.class);
        screen = (Audio233449) d.open();
    }

    @After
    public void tearDown() {
        d.close();
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) d.list().getAdapter()).getItem(row);
    }

    private Intent nextShare() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (!Intent.ACTION_SEND.equals(next.getAction())) {
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }


    @Test
    public void failedTrackInfoLookupsCloseTheProgressDialog() {
        // No pending track: the progress dialog is removed (Robolectric's removeDialog keeps it
        // showing) and a message says why.
        screen.showDialog(3);
        d.idleFor(20);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(d.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // An asset that cannot be opened shows what the playlist knows of it.
        d.audio().getPlaylist().folder = "missing";
        d.pickRowEntry(ASSET, 6);
        assertEquals(item(ASSET).title, d.dialogText(R.id.title_text));
        assertEquals(item(ASSET).description, d.dialogText(R.id.description_text));
        assertEquals(View.GONE, d.dialogView(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);

        // A stream whose status page could not be read (StreamInfoTask reports -1) is not asked
        // again: its info shows no status.
        new TrackInfoLoadCallback(screen, item(STREAM)).onError(item(STREAM).uri, -1);
        d.pickRowEntry(STREAM, 6);
        assertEquals(item(STREAM).title, d.dialogText(R.id.title_text));
        assertEquals(View.GONE, d.dialogView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesATrackWithItsAlbumArtistAndYearAndARemoteTracksAddress() {
        AudioItem tagged = item(ASSET);
        tagged.album = "Pure Tones";
        tagged.artist = "The Bell Ringers";
        tagged.year = "2019";
        d.pickRowEntry(ASSET, 4);
        Intent share = nextShare();
        assertEquals(d.app.getString(R.string.listening_to, tagged.title + " (Pure Tones, The Bell Ringers, 2019)"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        d.pickRowEntry(FILE, 4);
        assertEquals(d.app.getString(R.string.listening_to, item(FILE).title + " " + item(FILE).uri),
                nextShare().getStringExtra(Intent.EXTRA_TEXT));
    }
}
