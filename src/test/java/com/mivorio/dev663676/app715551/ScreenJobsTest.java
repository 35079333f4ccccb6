/*
 * Runs each audio screen activity listed in screens() through the user's jobs in Robolectric, one
 * run per screen class. A fresh ScreenDriver is built in setUp and closed in tearDown, and tracks
 * holds its playlist so assertions can compare rows, titles and uris with it. Most tests open the
 * screen with d.open() before acting, while a few start it with d.start(...) and their own extras.
 * The helpers fire the seek bar listener, set the write-settings app-op, answer the storage
 * permission request and skip interstitial ad activities, then let the driver settle.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.ads.AdActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's jobs on each audio screen, opened from the launcher and worked through its list, controls,
 * menus and dialogs. Every screen has an asset, a remote file, a live stream and a podcast of two
 * episodes, in that order. A screen that the launcher opens joins the parameters with one line.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Indexes into tracks in the playlist order the class comment gives; the two podcast episodes
     * follow at 3 and 4 and are not named.
     */
    private static final int ASSET = 0;
    private static final int FILE = 1;
    private static final int STREAM = 2;

    /**
     * The "{0}" name labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds one screen class and is handed to the constructor, so every test below
        // runs once per row.
        return Arrays.asList(new Object[][] {
            {Audio233024.class},
            {Audio233031.class},
            {Audio233033.class},
            {Audio233449.class},
            {Audio233450.class},
        });
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Replaced in aTrackCachedInOneRunShowsSavedWhenTheAppStartsAgain, which closes the first
     * driver itself and leaves the replacement for tearDown.
     */
    private ScreenDriver d;
    /**
     * Read from the driver in setUp, before any screen opens, so tests can take titles and uris
     * from it at any point.
     */
    private Playlist tracks;

    public ScreenJobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        d = new ScreenDriver(screenClass);
        tracks = d.tracks();
    }

    @After
    public void tearDown() {
        // Closes whichever driver d holds at the end of the test.
        d.close();
    }

    /**
     * Formats a resource string with arguments, e.g. listening_to with a title, so expected text
     * is built the same way the screen builds it.
     */
    private String string(int id, Object... args) {
        return d.app.getString(id, args);
    }

    private String text(int id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    private String title(int track) {
        return tracks.getItem(track).title;
    }

    private void seekTo(int millis) {
        SeekBar seekBar = d.view(R.id.seekbar);
        // Calls the listener directly with fromUser true, the way a drag by the user reports, then
        // lets the driver settle so the position and time label update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        d.settle();
    }

    private void setWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) d.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the mode for this app's uid and package on the shadow; MODE_ERRORED makes the
        // ringtone job ask for write-settings access first, and MODE_ALLOWED lets it pass.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), mode);
    }

    /** The system's answer to the screen's last permission request. */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(d.screen).getLastRequestedPermission();
        // Fails if the screen asked for anything other than the one storage permission, since the
        // answer below carries a single result.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted before the callback runs, so a permission check the screen makes inside its
            // callback sees the same answer.
            shadowOf(d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        d.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        d.settle();
    }




    /** The next activity the screen started that is not the interstitial ad. */
    private Intent nextStartedActivity() {
        Intent next = shadowOf(d.screen).getNextStartedActivity();
        // Skips AdActivity intents only; the loop ends on the first other intent or on null when
        // none are left.
        while (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(AdActivity.class.getName())) {
            next = shadowOf(d.screen).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void showsItsTracksWithThePodcastsEpisodes() {
        d.open();
        // Five rows: the asset, the remote file, the stream and two podcast episodes.
        assertEquals(5, tracks.size());
        assertEquals(tracks.size(), d.list().getAdapter().getItemCount());
        for (int i = 0; i < tracks.size(); i++) {
            assertEquals(title(i), d.rowText(i, R.id.row_title));
            assertEquals(tracks.getItem(i).description, d.rowText(i, R.id.row_description));
            // No row is marked before anything plays.
            assertFalse(d.rowMarked(i));
        }
        assertEquals(string(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        d.open();
        d.tapRow(FILE);
        assertTrue(d.audio().isPlaying());
        assertEquals(title(FILE), d.audio().getCurrentItem().title);
        assertEquals(title(FILE), text(R.id.track_title));
        assertTrue(d.rowMarked(FILE));
        assertFalse(d.rowMarked(ASSET));
        assertEquals(View.VISIBLE, d.view(R.id.pause).getVisibility());
        assertEquals(View.GONE, d.view(R.id.play).getVisibility());
    }

    @Test
    public void theControlsPlayPauseStepSeekAndStop() {
        d.open();
        // With nothing chosen, play starts the first track, the asset at index 0.
        d.click(R.id.play);
        assertTrue(d.audio().isPlaying());
        assertTrue(d.rowMarked(ASSET));
        d.click(R.id.pause);
        assertTrue(d.audio().isPaused());
        assertEquals(View.VISIBLE, d.view(R.id.play).getVisibility());
        d.click(R.id.play);
        assertTrue(d.audio().isPlaying());
        // Next from ASSET moves to FILE and prev returns to ASSET, each moving the row mark.
        d.click(R.id.next);
        assertEquals(title(FILE), d.audio().getCurrentItem().title);
        assertTrue(d.rowMarked(FILE));
        d.click(R.id.prev);
        assertEquals(title(ASSET), d.audio().getCurrentItem().title);
        seekTo(30000);
        assertTrue(d.audio().getCurrentPosition() >= 30000);
        // 30000 ms shows as "0:30", minutes and two-digit seconds.
        assertEquals("0:30", text(R.id.time_current));
        // Stop sits in the options menu; after it no row stays marked.
        d.pickOption(R.id.stop);
        assertTrue(d.audio().isStopped());
        assertFalse(d.rowMarked(ASSET));
    }

    @Test
    public void shuffleAndRepeatByButtonWithToastsAndByMenu() {
        d.open();
        d.tapRow(ASSET);
        // The indicator toggles between SHUFFLE and SEQUENTIAL with a toast each time, while the
        // menu option sets shuffle on directly.
        d.click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.audio().getShuffleMode());
        d.click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, d.audio().getShuffleMode());
        d.pickOption(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.audio().getShuffleMode());

        // Paired by index: three clicks from the starting mode cycle ONE_TRACK, ALL_TRACKS, then
        // OFF, each with its toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < toasts.length; i++) {
            d.click(R.id.indicator_repeat);
            assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], d.audio().getRepeatMode());
        }
        d.pickOption(R.id.repeat_mode_single);
        // The menu is rebuilt and idled so its checked items reflect the modes now set; shuffle is
        // still on from the earlier menu pick.
        d.screen.invalidateOptionsMenu();
        d.idleFor(20);
        assertTrue(d.option(R.id.repeat_mode_single).isChecked());
        assertTrue(d.option(R.id.shuffle_mode_on).isChecked());
        // The track plays again when it ends.
        d.idleFor(ScreenDriver.DURATION + 1000);
        d.settle();
        assertTrue(d.audio().isPlaying());
        assertEquals(title(ASSET), d.audio().getCurrentItem().title);
    }

    @Test
    public void sharesWhatPlaysAndATrack() {
        d.open();
        d.tapRow(FILE);
        d.pickOption(R.id.share);
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For the playing remote file the text is listening_to with the title, a space, then the
        // track's uri.
        assertEquals(string(R.string.listening_to, title(FILE)) + " " + tracks.getItem(FILE).uri,
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Row entry 4 shares that row's track; for the asset the text has no uri after it.
        d.pickRowEntry(ASSET, 4);
        assertEquals(string(R.string.listening_to, title(ASSET)), nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // Tags are registered per data source before the screen opens: an artist only for the
        // asset and an album only for the remote file, so each dialog hides the field it lacks.
        ShadowMediaMetadataRetriever.addMetadata(d.assetSource(tracks.folder + "/" + tracks.getItem(ASSET).uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(tracks.getItem(FILE).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pure Tones");
        d.open();

        d.pickRowEntry(ASSET, 6);
        assertEquals(title(ASSET), d.dialogText(R.id.title_text));
        assertEquals("The Bell Ringers", d.dialogText(R.id.artist_text));
        assertEquals(View.GONE, d.dialogView(R.id.album_text).getVisibility());
        assertEquals(tracks.getItem(ASSET).description, d.dialogText(R.id.description_text));
        d.closeTrackInfo();

        d.pickRowEntry(FILE, 6);
        assertEquals("Pure Tones", d.dialogText(R.id.album_text));
        assertEquals(View.GONE, d.dialogView(R.id.artist_text).getVisibility());
        d.closeTrackInfo();

        d.pickRowEntry(STREAM, 6);
        // The stream's title is followed by a blank line, and its status text starts with the
        // online string and contains the bitrate 64.
        assertTrue(d.dialogText(R.id.title_text).startsWith(title(STREAM) + "\n\n"));
        String status = d.dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(string(R.string.metadata_status_online)));
        assertTrue(status, status.contains(string(R.string.metadata_bitrate, 64)));
        d.closeTrackInfo();

        // Turned while the asset's tags are read, the screen reads them again as its playlist reloads.
        List<Runnable> reads = new ArrayList<>();
        // The executor collects the tag read instead of running it, so the screen is recreated
        // while that read is in progress.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        d.pickRowEntry(ASSET, 6);
        reads.get(0).run();
        // Restored before recreating, so the read the recreated screen starts runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate() returns a new activity instance; d.screen is reassigned so later driver calls
        // act on it.
        d.screen = d.controller.recreate().get();
        // Robolectric keeps no managed dialog across a recreation; a device shows it again so.
        d.screen.showDialog(3);
        // Lets the re-read finish so the recreated dialog shows the artist again.
        d.settle();
        assertEquals("The Bell Ringers", d.dialogText(R.id.artist_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() {
        d.open();
        // With the app-op errored, row entry 1 first shows the write-settings request dialog.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        d.pickRowEntry(ASSET, 1);
        assertEquals(string(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        d.closeDialog();
        ShadowActivity.IntentForResult settings = shadowOf(d.screen).getNextStartedActivityForResult();
        // Skips recorded entries with request code -1 until the settings request the dialog
        // started.
        while (settings.requestCode == -1) {
            settings = shadowOf(d.screen).getNextStartedActivityForResult();
        }
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + d.app.getPackageName(), settings.intent.getDataString());
        // Allowed before the result arrives so the screen's recheck passes; it then asks for
        // storage permission, and no ringtone is set until that is answered.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(d.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_RINGTONE));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions now held, entries 2 and 3 set the notification and alarm sounds
        // without further prompts.
        d.pickRowEntry(ASSET, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_NOTIFICATION));
        d.pickRowEntry(ASSET, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noSoundIsSetFromALiveStreamWithoutTelephonyOrWithoutPermission() {
        d.open();
        d.pickRowEntry(ASSET, 3);
        // Denying storage permission leaves the alarm sound unset.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_ALARM));

        // Granted directly, so the stream's failure below comes from its being live, shown as a
        // toast naming the ringtone type.
        shadowOf(d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.pickRowEntry(STREAM, 1);
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_RINGTONE));

        // With no phone type, entry 1 leaves the row menu while entry 2 stays.
        shadowOf((TelephonyManager) d.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<Integer> groups = d.rowGroups(ASSET);
        assertFalse(groups.contains(1));
        assertTrue(groups.contains(2));
    }

    @Test
    public void withoutItsPlaylistTheControlsSaySo() {
        // Services are held before the screen starts, so no playlist reaches it.
        d.holdServices = true;
        d.start(new Bundle());
        d.click(R.id.next);
        assertEquals(string(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // The adapter may still be null without a playlist; that counts as zero rows.
        assertEquals(0, d.list().getAdapter() == null ? 0 : d.list().getAdapter().getItemCount());
    }

    @Test
    public void cachesATrackForOfflineUseAndDeletesTheCopy() {
        d.open();
        // The remote file offers entries 11 and 12, and the stream lacks 12.
        assertTrue(d.rowGroups(FILE).containsAll(Arrays.asList(11, 12)));
        assertFalse(d.rowGroups(STREAM).contains(12));
        d.pickRowEntry(FILE, 12);
        // The cache maps the track's uri to a local path; the copy must exist there after entry
        // 12.
        File copy = new File(d.cache.get().getFilePath(tracks.getItem(FILE).uri));
        assertTrue(copy.exists());
        assertEquals(string(R.string.cache_state_saved), d.rowText(FILE, R.id.cache_state));
        List<Integer> groups = d.rowGroups(FILE);
        // Once saved, entries 15 and 19 appear and 12 goes away.
        assertTrue(groups.containsAll(Arrays.asList(15, 19)));
        assertFalse(groups.contains(12));

        // Entry 19 deletes the copy, clears the state label and brings back entry 12.
        d.pickRowEntry(FILE, 19);
        assertFalse(copy.exists());
        assertEquals("", d.rowText(FILE, R.id.cache_state));
        assertTrue(d.rowGroups(FILE).contains(12));
    }

    @Test
    public void aTrackCachedInOneRunShowsSavedWhenTheAppStartsAgain() throws Exception {
        d.open();
        d.pickRowEntry(FILE, 12);
        d.close();
        // A new driver for the same screen, so the saved state must come from storage, not from
        // the closed screen.
        d = new ScreenDriver(screenClass);
        d.open();
        assertTrue(d.cache.get().isInCache(tracks.getItem(FILE).uri));
        assertEquals(string(R.string.cache_state_saved), d.rowText(FILE, R.id.cache_state));
    }

    @Test
    public void aCopyRemovedFromStorageIsNoLongerShownWhenTheUserComesBack() {
        d.open();
        d.pickRowEntry(FILE, 12);
        d.controller.pause().stop();
        d.settle();
        // The copy is deleted while the screen is stopped; on resume the row must show it is gone.
        assertTrue(new File(d.cache.get().getFilePath(tracks.getItem(FILE).uri)).delete());
        d.controller.restart().start().resume();
        d.settle();
        assertEquals("", d.rowText(FILE, R.id.cache_state));
        assertTrue(d.rowGroups(FILE).contains(12));
    }

    @Test
    public void downloadsATrackAndPlaysTheCopy() {
        d.open();
        d.pickRowEntry(FILE, 11);
        assertTrue(d.audio().isPlaying());
        assertEquals(title(FILE), d.audio().getCurrentItem().title);
        // Not streaming: playback uses the downloaded copy.
        assertFalse(d.audio().isStreaming());
        assertTrue(d.rowMarked(FILE));
        assertEquals(string(R.string.cache_state_saved), d.rowText(FILE, R.id.cache_state));
    }

    @Test
    public void cancelsAQueuedDownload() {
        d.open();
        // Held after opening, so the download stays queued instead of running.
        d.holdServices = true;
        d.pickRowEntry(FILE, 12);
        assertEquals(string(R.string.cache_state_queued), d.rowText(FILE, R.id.cache_state));
        List<Integer> groups = d.rowGroups(FILE);
        assertTrue(groups.contains(13));
        assertFalse(groups.contains(12));
        d.pickRowEntry(FILE, 13);
        Intent cancel = null;
        // Drains every started service and keeps the last CANCEL intent.
        for (Intent next; (next = shadowOf(d.app).getNextStartedService()) != null; ) {
            if ("com.mivorio.dev663676.app715551.FileDownloader.action.CANCEL".equals(next.getAction())) {
                cancel = next;
            }
        }
        assertNotNull(cancel);
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        // The cancel names the download by the track's uri.
        assertEquals(tracks.getItem(FILE).uri, cancel.getStringExtra("com.mivorio.dev663676.app715551.extra.FROM_URI"));
    }

    @Test
    public void resetsThePlayingTrackToItsBeginning() {
        d.open();
        d.tapRow(FILE);
        seekTo(30000);
        d.pickRowEntry(FILE, 18);
        // After a seek to 30 s, entry 18 puts the position back under one second and the label
        // back to "0:00".
        assertTrue(d.audio().getCurrentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aRowsMenuPlaysPausesAndStopsIt() {
        d.open();
        d.pickRowEntry(ASSET, 14);
        assertTrue(d.audio().isPlaying());
        List<Integer> groups = d.rowGroups(ASSET);
        // While the row plays, its menu offers 16 and 17 instead of 14; pausing keeps the row
        // marked, and stopping clears the mark and drops 17.
        assertTrue(groups.containsAll(Arrays.asList(16, 17)));
        assertFalse(groups.contains(14));
        d.pickRowEntry(ASSET, 16);
        assertTrue(d.audio().isPaused());
        assertTrue(d.rowMarked(ASSET));
        d.pickRowEntry(ASSET, 14);
        assertTrue(d.audio().isPlaying());
        d.pickRowEntry(ASSET, 17);
        assertTrue(d.audio().isStopped());
        assertFalse(d.rowMarked(ASSET));
        assertFalse(d.rowGroups(ASSET).contains(17));
    }

    @Test
    public void refreshesItsPlaylistShowingProgressMeanwhile() {
        d.open();
        // Held so the refresh stays in progress and its action view stays expanded; releasing and
        // settling collapses it and reloads every row.
        d.holdServices = true;
        d.pickOption(R.id.refresh);
        assertTrue(d.option(R.id.refresh).isActionViewExpanded());
        d.holdServices = false;
        d.settle();
        assertFalse(d.option(R.id.refresh).isActionViewExpanded());
        assertEquals(tracks.size(), d.list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() {
        d.open();
        d.pickOption(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        d.open();
        // Up starts Activity000 with CLEAR_TOP and finishes the screen.
        d.upButton().performClick();
        Intent up = nextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(d.screen.isFinishing());
    }

    @Test
    public void autoplaysTheTrackOfItsLaunchExtra() {
        Bundle extras = new Bundle();
        // The extra holds a track index; FILE should play as soon as the screen starts.
        extras.putInt("AutoPlayTrack", FILE);
        d.start(extras);
        d.settle();
        assertTrue(d.audio().isPlaying());
        assertEquals(title(FILE), d.audio().getCurrentItem().title);
        assertTrue(d.rowMarked(FILE));
    }

    @Test
    public void theContentAdSlotStaysHiddenWithItsBannersDisabled() {
        d.open();
        assertEquals(View.GONE, d.view(R.id.contentAdLayout).getVisibility());
        // Still hidden after a second of idling.
        d.idleFor(1000);
        assertEquals(View.GONE, d.view(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void anInterstitialPausesPlaybackUntilItIsClosed() {
        d.open();
        d.tapRow(ASSET);
        // One second of playback is idled before back press opens the interstitial.
        d.idleFor(1000);
        d.screen.onBackPressed();
        // Reads the queue directly, since here the ad activity is what the test wants.
        Intent ad = shadowOf(d.screen).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        d.settle();
        assertTrue(d.audio().isPaused());
        // Closing the ad with back resumes the same track.
        Robolectric.buildActivity(AdActivity.class, ad).setup().get().onBackPressed();
        d.settle();
        assertTrue(d.audio().isPlaying());
        assertEquals(title(ASSET), d.audio().getCurrentItem().title);
    }
}
