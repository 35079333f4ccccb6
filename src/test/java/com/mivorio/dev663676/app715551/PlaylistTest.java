/*
 * Tests Playlist and AudioItem without any service. They cover play order under each repeat and
 * shuffle mode, lookups by item and by URI, id versus object identity, and track kinds read from a
 * screen's resource arrays. They also cover Parcel round trips and the JSON file that
 * PlaylistLoader.save writes and load with toPlaylist reads back. Most tests build their playlist
 * with the playlist helper, which expands synthetic file tracks through a PlaylistExpander.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist's own rules: play order, repeat, lookups, comparisons, and its JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8765/files/" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander(id, "folder").expand(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist list = playlist("a", 3);
        // Under the default repeat mode, a MANUAL next on a new list lands on 0, and previous at 0
        // stays at 0.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Going past the last track without repeat leaves index -1 and no current item; previous
        // from there returns to the last track, 2.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: 2 goes to 0 on next, and 0 goes to 2 on previous.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK does not hold a MANUAL next on the same track: index 1 moves on to 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = playlist("a", 6);
        Playlist other = playlist("a", 6);
        // Two new playlists with the same tracks share an order before any shuffle.
        assertTrue(list.hasSameOrder(other));
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current track current, here index 3.
        list.shuffle();
        assertEquals(3, list.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        // Six MANUAL steps must visit six different indices, since a repeated index would fail the
        // add; after that the index falls to -1.
        for (int i = 0; i < 6; i++) {
            assertTrue(played.add(list.getCurrentIndex()));
            list.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(-1, list.getCurrentIndex());
        list.previous();
        // previous from -1 returns to the last track of the shuffled order, which cannot be 3
        // because 3 was played first.
        assertTrue(played.contains(list.getCurrentIndex()) && list.getCurrentIndex() != 3);
    }

    @Test
    public void tracksAreFoundByItemOrByUri() {
        Playlist list = playlist("a", 3);
        AudioItem second = list.getItem(1);
        AudioItem sameUriOtherTitle = new AudioItem(second.uri, "Other", null, AudioItem.Type.FILE);
        // indexOf compares the URI and title but not the description: the probe has a null
        // description where the list holds Track 1, and it is still found.
        assertEquals(1, list.indexOf(new AudioItem(second.uri, second.title, null, AudioItem.Type.FILE)));
        assertEquals(-1, list.indexOf(sameUriOtherTitle));
        assertEquals(1, list.indexOfUri(sameUriOtherTitle.uri));
        assertEquals(-1, list.indexOfUri("http://localhost:8765/files/none.wav"));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        // Out-of-range positions, 3 in a three-track list and -1, give null instead of throwing.
        assertNull(list.getItem(3));
        assertNull(list.getItemKey(-1));
        assertEquals(second.uri, list.getItemKey(1));
        // AudioItem.same treats two nulls as the same and a null against an item as different.
        assertTrue(AudioItem.same(null, null));
        assertFalse(AudioItem.same(second, null) || AudioItem.same(null, second) || second.matches(AudioItem.empty()));
    }

    @Test
    public void matchesComparesIdsWhileIsIdenticalComparesObjects() {
        Playlist list = playlist("a", 2);
        Playlist sameId = playlist("a", 3);
        // matches compares ids only, so a two-track and a three-track playlist that both have id a
        // match, while isIdentical needs the same object.
        assertTrue(list.matches(sameId));
        assertFalse(list.isIdentical(sameId));
        assertTrue(list.matches(list) && list.isIdentical(list));
        assertFalse(list.matches(playlist("b", 2)));
        assertFalse(list.matches(null) || list.isIdentical(null));
    }

    @Test
    public void tracksKeepTheirKindFromTheScreensArrays() {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the Audio233031 arrays, the first three tracks are expected to be an asset, a
        // cacheable remote file and a live stream that cannot be cached.
        Playlist list = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio233031_track_files,
                R.array.Audio233031_track_titles, R.array.Audio233031_track_descriptions, R.array.Audio233031_track_types).build();
        assertTrue(Playlist.isExpandable(context, R.array.Audio233031_track_types, R.array.Audio233031_track_files));
        assertTrue(list.getItem(0).isAsset() && !list.getItem(0).isRemote() && !list.getItem(0).isCacheable());
        assertTrue(list.getItem(1).isRemote() && list.getItem(1).isCacheable() && !list.getItem(1).type.isLiveStream());
        assertTrue(list.getItem(2).isRemote() && !list.getItem(2).isCacheable() && list.getItem(2).type.isLiveStream());

        Parcel parcel = Parcel.obtain();
        list.getItem(1).writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing, or createFromParcel would start
        // reading past the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(list.getItem(1)));
        assertEquals(list.getItem(1).description, copy.description);
    }

    @Test
    public void aSavedPlaylistReadsBackTheSame() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist list = playlist("a", 5);
        list.title = "Title";
        list.artwork = "http://localhost:8765/feeds/x/cover.png";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(4);
        // Shuffling with the current index at 4 gives the saved file an order that hasSameOrder
        // can compare after reading.
        list.shuffle();
        list.getItem(2).artist = "Artist";
        new Playlist.PlaylistLoader(list).save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        // load sets timestamp, which must be within 60000 ms of now, since save ran just before.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist read = loader.toPlaylist(context);
        assertEquals("a", read.id);
        assertEquals("folder", read.folder);
        assertEquals(list.title, read.title);
        assertEquals(list.artwork, read.artwork);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(4, read.getCurrentIndex());
        assertTrue(read.hasSameOrder(list));
        assertEquals(5, read.size());
        for (int i = 0; i < 5; i++) {
            assertTrue(AudioItem.same(list.getItem(i), read.getItem(i)));
        }
        // Per-item fields survive the file too: the artist set on item 2 reads back, and item 1,
        // which never got one, stays null.
        assertEquals("Artist", read.getItem(2).artist);
        assertNull(read.getItem(1).artist);
    }
}
