/*
 * Runs SetRingtoneService as an IntentService with a track, its asset folder and a sound type,
 * collects the local broadcasts it sends, and then checks what it stored. setSound registers a
 * receiver, runs the service once, drains the main looper so queued broadcasts arrive, and
 * unregisters before returning. The tests then read the MediaStore row behind RingtoneManager's
 * default for that type and compare the stored bytes with the asset's length.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started with the extras a screen's startSetRingtone puts in. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The Robolectric application, shared by the service, the receiver and the queries.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** Runs the service for a track and returns the last word of each broadcast it sent. */
    private List<String> setSound(AudioItem item, int type) {
        List<String> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the text after the last '.', so an action ending in ".RINGTONE_SET"
                // records "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter matches an intent only if the filter lists all of that intent's categories, so
        // this lets broadcasts tagged DEFAULT through as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_FOLDER", AudioServiceTest.FOLDER)
                .putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_TYPE", type);
        // Creates the service, handles this one intent synchronously and destroys it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers on the main looper, so idling here runs the receiver
        // before it is unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return broadcasts;
    }

    @Test
    public void anAssetBecomesTheAlarmSoundAndAMissingOneIsAnError() throws Exception {
        AudioItem chime = new AudioItem("chime.wav", "Chime", null, AudioItem.Type.ASSET);
        assertEquals(Arrays.asList("RINGTONE_SET"), setSound(chime, RingtoneManager.TYPE_ALARM));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The default alarm uri must lead to a row under the Alarms directory that is flagged as
        // an alarm and not as a ringtone.
        try (Cursor row = context.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_ALARMS));
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
        // Reads the stored copy byte by byte; its size must equal the asset's length.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            for (int b; (b = in.read()) != -1; ) {
                copy.write(b);
            }
        }
        try (AssetFileDescriptor asset = context.getAssets().openFd(AudioServiceTest.FOLDER + "/chime.wav")) {
            assertEquals(asset.getLength(), copy.size());
        }

        // No such asset exists in the folder, so only ERROR is broadcast, with no RINGTONE_SET.
        AudioItem missing = new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET);
        assertEquals(Arrays.asList("ERROR"), setSound(missing, RingtoneManager.TYPE_RINGTONE));
    }
}
