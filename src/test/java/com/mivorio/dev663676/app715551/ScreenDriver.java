package com.mivorio.dev663676.app715551;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

/**
 * Test helper for the audio screens (the job tests and the start runner): it starts the stand-in
 * server, registers the media the device would play for a screen's tracks, binds the player and
 * cache services as the system would, opens the screen from the launcher, runs the services the
 * app starts and the main looper, and works the screen's rows, menus and toolbar as a user does.
 */
public class ScreenDriver {
    /** Every track plays a minute, long enough for any test. */
    static final int DURATION = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final String name;
    final Class<? extends Activity> screenClass;
    final ServiceController<AudioCacheService> cache;
    final ServiceController<AudioService> player;
    ActivityController<? extends Activity> controller;
    Activity screen;
    /** While true, settle leaves the services the app starts waiting. */
    boolean holdServices;
    private int startId;

    @SuppressWarnings("unchecked")
    public ScreenDriver(Class<? extends Activity> screenClass) throws IOException {
        this.screenClass = screenClass;
        name = screenClass.getSimpleName();
        StandInServer.ensureStarted();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AdHelper.resetAdState();
        registerMedia();
        // The cache service is bound by its class alone; any other bind reaches the player.
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cache.get().onBind(bindCache));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent(app, AudioService.class)));
    }

    String[] array(String suffix) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + suffix, "array", app.getPackageName()));
    }

    /** The screen's tracks with each podcast feed replaced by its episodes, as its playlist shows them. */
    Playlist tracks() {
        return new Playlist.PlaylistExpander(name, name + "/playlist_715551_663676_" + name.substring(5)).expand(
                array("_track_files"), array("_track_titles"), array("_track_descriptions"), array("_track_types")).build();
    }

    /** What the device knows of each track: an asset (by its offset in the app), a remote file and its cached copy, a stream. */
    private void registerMedia() throws IOException {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Playlist tracks = tracks();
        for (int i = 0; i < tracks.size(); i++) {
            AudioItem item = tracks.getItem(i);
            if (item.isAsset()) {
                ShadowMediaPlayer.addMediaInfo(assetSource(tracks.folder + "/" + item.uri), info);
            } else {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).generatePath(item.uri)), info);
            }
        }
    }

    /** The data source the player and the tag reader see for an asset: its offset in the app names it. */
    DataSource assetSource(String path) throws IOException {
        try (AssetFileDescriptor asset = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
    }

    /** The launcher's intent for the screen: the launcher is opened and the screen's title tapped. */
    Intent launcherIntent() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) shadowOf(launcher).getContentView();
        String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the screen from the launcher, with extras added to the launcher's intent. */
    Activity start(Bundle extras) {
        controller = Robolectric.buildActivity(screenClass, launcherIntent().putExtras(extras)).setup();
        screen = controller.get();
        return screen;
    }

    /** Opens the screen from the launcher and lets it load its playlist. */
    Activity open() {
        start(new Bundle());
        settle();
        return screen;
    }

    /** Lets time pass on the main looper (player, blinker, delayed ad load). */
    void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs each service intent the app started, in order and with the main looper in between, until none is left. */
    void settle() {
        idleFor(20);
        for (Intent next; !holdServices && (next = shadowOf(app).getNextStartedService()) != null; idleFor(20)) {
            String service = next.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                player.withIntent(next).startCommand(0, ++startId);
            } else if (service.equals(AudioCacheService.class.getName())) {
                // Robolectric lists each bind with the started services: the cache's binds have no action.
                if (next.getAction() != null) {
                    cache.withIntent(next).startCommand(0, ++startId);
                }
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(service).asSubclass(IntentService.class), next)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    <V extends View> V view(int id) {
        return screen.findViewById(id);
    }

    AudioService audio() {
        return player.get();
    }

    RecyclerView list() {
        return view(R.id.recycler);
    }

    /** The row's view, scrolled into sight. */
    View row(int position) {
        list().scrollToPosition(position);
        idleFor(20);
        return list().getLayoutManager().findViewByPosition(position);
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    boolean rowMarked(int position) {
        return row(position).findViewById(R.id.playing_marker).getVisibility() == View.VISIBLE;
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /** Long-presses the row and returns the entries of its context menu, which stays open. */
    List<MenuItem> rowMenu(int position) {
        row(position).performLongClick();
        idleFor(20);
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            items.add((MenuItem) entries.getAdapter().getItem(i));
        }
        return items;
    }

    /** The groups of the row's context menu entries, e.g. [12, 14, 6, 1]; the menu is closed again. */
    List<Integer> rowGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : rowMenu(position)) {
            groups.add(item.getGroupId());
        }
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idleFor(20);
        return groups;
    }

    /** Long-presses the row and taps its context menu entry of the group. */
    void pickRowEntry(int position, int group) {
        List<MenuItem> items = rowMenu(position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getGroupId() == group && items.get(i).getItemId() == position) {
                menu.getListView().performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("row " + position + " offers no entry of group " + group);
    }

    Toolbar toolbar() {
        return view(R.id.toolbar);
    }

    /** The options menu item, in the toolbar or a submenu of it. */
    MenuItem option(int id) {
        return toolbar().getMenu().findItem(id);
    }

    void pickOption(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The toolbar's Up arrow, or null when it shows none. */
    ImageButton upButton() {
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar().getChildAt(i);
            }
        }
        return null;
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    /** A text view of the latest dialog. */
    TextView dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The text of a view of the latest dialog, null while the view is hidden. */
    String dialogText(int id) {
        TextView view = dialogView(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Taps the latest dialog's OK button. */
    void closeDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(20);
    }

    /** Robolectric prepares a managed dialog only when it makes it; a device prepares it on each show, as a new one is. */
    void closeTrackInfo() {
        closeDialog();
        screen.removeDialog(2);
    }

    /** Closes the screen and stops the services, dropping what they keep for the next test. */
    void close() {
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        player.destroy();
        cache.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioService.loadedPlaylist = null;
    }
}
