/*
 * Drives each screen's playlist manager, an IntentService, with the intents a screen would send
 * and checks the broadcasts it returns and the static current playlist it keeps. The server from
 * StandInServer.ensureStarted runs for the whole class. send derives the action and broadcast
 * names from the manager's class name and registers a LocalBroadcastManager receiver for the five
 * reply broadcasts. It then runs the intent synchronously, idles the main looper so the broadcasts
 * are delivered, and unregisters the receiver. expandAndLoad is the EXPAND-then-LOAD round trip
 * used by each manager test. The remaining tests cover LOAD's not-found, unreadable and stale
 * outcomes and a failing EXPAND, all on the Audio233024 manager.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** Each playlist manager driven by the intents a screen sends, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for every manager; only action and broadcast names are
     * prefixed per screen, in send.
     */
    private static final String EXTRA = "com.mivorio.dev663676.app715551.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86400000), used as the LOAD max age.
     */
    private static final long ONE_DAY = 86400000L;
    private static final Class<Audio233024_PlaylistManager> MANAGER = Audio233024_PlaylistManager.class;
    private static final String FILE = "Audio233024_playlist.json";
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.ensureStarted();
    }

    /** Runs one intent through the manager and returns the broadcasts it sent. */
    private List<Intent> send(Class<? extends IntentService> manager, String action, Intent extras) {
        // For Audio233022_PlaylistManager this gives
        // com.mivorio.dev663676.app715551.Audio233022.PlaylistManager., so actions end in
        // action.EXPAND and broadcasts in broadcast.PLAYLIST_SAVED.
        String prefix = "com.mivorio.dev663676.app715551." + screen(manager) + ".PlaylistManager.";
        List<Intent> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter with no categories rejects any intent that carries a category, so adding
        // CATEGORY_DEFAULT lets broadcasts sent with that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(prefix + "action." + action, null, context, manager).putExtras(extras);
        // create, handleIntent and destroy run the handler synchronously on the test thread, so
        // every broadcast has been sent before the looper is idled.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper; without idling it, the list
        // would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering stops this receiver from collecting the broadcasts of a later send in the
        // same test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return broadcasts;
    }

    private static String screen(Class<?> manager) {
        // Audio233024_PlaylistManager gives Audio233024, the prefix of the screen's resources and
        // file names.
        return manager.getSimpleName().replace("_PlaylistManager", "");
    }

    private static String last(List<Intent> broadcasts) {
        // The list must not be empty, or get throws. The part after the last dot is the broadcast
        // name, for example PLAYLIST_SAVED.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private Intent expandIntent(String screen) {
        Intent extras = new Intent().putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String name : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // TRACK_TYPES maps to the suffix _track_types and the other names to their lower case,
            // giving for example Audio233024_track_titles.
            String array = screen + "_track_" + (name.equals("TRACK_TYPES") ? "types" : name.toLowerCase());
            // getIdentifier returns 0 when the screen has no such array, and that 0 is then sent
            // as the resource id.
            int id = context.getResources().getIdentifier(array, "array", context.getPackageName());
            extras.putExtra(EXTRA + name + "_RES_ID", id);
        }
        return extras;
    }

    /** The extras of a LOAD (file and max age) or SAVE (file). */
    private Intent fileIntent(String file, long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Expands the screen's playlist from a template as the screen's refresh does, then loads the
     * saved file back as the screen's start does; returns the loaded playlist.
     */
    private Playlist expandAndLoad(Class<? extends IntentService> manager, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current) {
        String screen = screen(manager);
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        // substring(5) drops the first five characters, so Audio233024 gives 233024 and the path
        // Audio233024/playlist_715551_663676_233024.
        template.assetPath = screen + "/playlist_715551_663676_" + screen.substring(5);
        template.ownerClassName = "com.mivorio.dev663676.app715551." + screen;
        // The template becomes the manager's current playlist before EXPAND. The size check after
        // EXPAND reads the same static slot back.
        setCurrent.accept(template.build());

        List<Intent> expanded = send(manager, "EXPAND", expandIntent(screen));
        // EXPAND with SAVE_AFTER_EXPANDING is expected to answer with exactly two broadcasts: the
        // first carries the playlist id and the last is PLAYLIST_SAVED.
        assertEquals(2, expanded.size());
        assertEquals(template.ownerClassName, expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", last(expanded));
        assertEquals(5, current.get().size());

        // Clearing the current playlist makes the checks below show that LOAD rebuilt the playlist
        // from the saved file, not from memory.
        setCurrent.accept(null);
        List<Intent> loaded = send(manager, "LOAD", fileIntent(screen + "_playlist.json", ONE_DAY));
        assertEquals("PLAYLIST_LOADED", last(loaded));
        assertEquals(template.ownerClassName, loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current.get();
        assertEquals(template.ownerClassName, playlist.id);
        assertEquals(template.assetPath, playlist.folder);
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(2).type);
        // The fifth track is expected to come from the screen's own feed folder on the local
        // server at port 8765.
        assertEquals("http://localhost:8765/feeds/" + screen + "/Episode_2.wav", playlist.getItem(4).uri);
        return playlist;
    }

    @Test
    public void expandsAFeedPlaylistSavesItAndLoadsItBack() {
        Playlist playlist = expandAndLoad(Audio233024_PlaylistManager.class,
                Audio233024_PlaylistManager::setCurrentPlaylist, Audio233024_PlaylistManager::getCurrentPlaylist);
        // Only this manager's feed metadata and episode fields are checked in detail; the other
        // managers get the shared round trip alone.
        assertEquals("Tone Talk", playlist.title);
        assertEquals("Conversations in pure sine waves.", playlist.description);
        assertEquals("Omar Reyes", playlist.author);
        assertEquals("(c) 2026 Omar Reyes", playlist.copyright);
        assertEquals("http://localhost:8765/feeds/Audio233024/cover.png", playlist.artwork);
        AudioItem episode = playlist.getItem(3);
        assertEquals(AudioItem.Type.FILE, episode.type);
        assertEquals("Episode 1", episode.title);
        assertEquals("The first episode of Tone Talk.", episode.description);
        assertEquals("http://localhost:8765/files/tone_330hz.wav", playlist.getItem(1).uri);
        // After a successful expand and load, loadStatus is expected to report FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio233024_PlaylistManager.loadStatus(context));
    }

    @Test
    public void manager233022() {
        expandAndLoad(Audio233022_PlaylistManager.class,
                Audio233022_PlaylistManager::setCurrentPlaylist, Audio233022_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager233030() {
        expandAndLoad(Audio233030_PlaylistManager.class,
                Audio233030_PlaylistManager::setCurrentPlaylist, Audio233030_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager233031() {
        expandAndLoad(Audio233031_PlaylistManager.class,
                Audio233031_PlaylistManager::setCurrentPlaylist, Audio233031_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager233033() {
        expandAndLoad(Audio233033_PlaylistManager.class,
                Audio233033_PlaylistManager::setCurrentPlaylist, Audio233033_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager233449() {
        expandAndLoad(Audio233449_PlaylistManager.class,
                Audio233449_PlaylistManager::setCurrentPlaylist, Audio233449_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager233450() {
        expandAndLoad(Audio233450_PlaylistManager.class,
                Audio233450_PlaylistManager::setCurrentPlaylist, Audio233450_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws IOException {
        // Starting with no current playlist lets the final assertion show that a failed load
        // leaves it null.
        Audio233024_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> missing = send(MANAGER, "LOAD", fileIntent(FILE, ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED", last(missing));
        // The first broadcast carries the reason in the STATUS extra: NOT_FOUND when no file
        // exists.
        assertEquals("NOT_FOUND", missing.get(0).getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Cut-off JSON makes the file exist but fail to parse, which must give ERROR_LOADING
            // instead of NOT_FOUND.
            out.write("{not json".getBytes("UTF-8"));
        }
        List<Intent> unreadable = send(MANAGER, "LOAD", fileIntent(FILE, ONE_DAY));
        assertEquals("ERROR_LOADING", unreadable.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio233024_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFileSavedOverADayAgoIsStaleUnlessAnyAgeIsAccepted() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("com.mivorio.dev663676.app715551.Audio233024", null);
        Audio233024_PlaylistManager.setCurrentPlaylist(builder.build());
        // A playlist built from only an id is saved so that a real file exists whose saved field
        // can be edited.
        assertEquals("PLAYLIST_SAVED", last(send(MANAGER, "SAVE", fileIntent(FILE, ONE_DAY))));
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Moves the saved time back two days (now minus 172800000 ms), which is past the
            // ONE_DAY max age.
            out.write(json.put("saved", System.currentTimeMillis() - 2 * ONE_DAY).toString().getBytes("UTF-8"));
        }
        Audio233024_PlaylistManager.setCurrentPlaylist(null);

        List<Intent> stale = send(MANAGER, "LOAD", fileIntent(FILE, ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED", last(stale));
        assertEquals("STALE", stale.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio233024_PlaylistManager.getCurrentPlaylist());

        // A max age of 0 accepts a file of any age, so the same stale file now loads.
        assertEquals("PLAYLIST_LOADED", last(send(MANAGER, "LOAD", fileIntent(FILE, 0))));
        assertNotNull(Audio233024_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFeedThatFailsIsAnExpandingError() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("com.mivorio.dev663676.app715551.Audio233024", null);
        Audio233024_PlaylistManager.setCurrentPlaylist(builder.build());
        // The feed folder path is relative to the working directory; renaming it makes the feed
        // unavailable for this one EXPAND.
        File feed = new File("stubs/server/media/feeds/Audio233024");
        File away = new File(feed.getPath() + ".away");
        List<Intent> broadcasts;
        try {
            feed.renameTo(away);
            broadcasts = send(MANAGER, "EXPAND", expandIntent("Audio233024"));
        } finally {
            away.renameTo(feed);
        }
        // A failed expand is expected to send one ERROR broadcast and nothing else, and, as the
        // last check shows, to write no playlist file.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR", last(broadcasts));
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio233024_PlaylistManager.loadStatus(context));
        assertFalse(context.getFileStreamPath(FILE).exists());
    }
}
