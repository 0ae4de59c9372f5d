/*
 * Tests that SetRingtoneService copies an asset track into the public Alarms folder, records it in
 * the media store, makes it the default alarm and broadcasts its outcome. A stub media-store
 * provider, registered before each test, stands in for the device's store and keeps the values of
 * its last insert. Each test starts the service through setAs, which waits for the first broadcast
 * and returns its action.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belmeno.new12.ScreenTests.MediaStoreRows;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's media store, which keeps the last record and numbers it 7. */
    public static class MediaStoreProvider extends MediaStoreRows {
        /**
         * Static, so it outlives the provider instance Robolectric makes; each insert overwrites
         * the previous test's values.
         */
        static ContentValues recorded;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            recorded = values;
            // Gives the new row id 7, so the row's uri is the insert uri with /7 appended.
            return ContentUris.withAppendedId(uri, 7);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installMediaStore() {
        // Runs before each test so media-store calls from the service reach the stub rather than
        // Robolectric's empty resolver.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void copiesAnAssetRecordsItAndMakesItTheDefaultAlarm() throws Exception {
        String folder = "Audio193855/playlist_667374_657151_193855";
        assertEquals("com.belmeno.new12.SetRingtoneService.RINGTONE_SET",
                setAs(new AudioItem("First Tone", "", "track1.wav", AudioItem.TrackType.ASSET), folder));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav");
        // Compares byte counts: the copy must be exactly as long as the asset it came from.
        assertEquals(app.getAssets().open(folder + "/track1.wav").available(), copy.length());
        assertEquals(copy.getAbsolutePath(), MediaStoreProvider.recorded.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("First Tone", MediaStoreProvider.recorded.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(MediaStoreProvider.recorded.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(false, MediaStoreProvider.recorded.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default alarm must be the uri the stub returned, which shows the service inserted
        // into the external audio table and used that row's id 7.
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aMissingFileIsAnError() throws Exception {
        // A remote track at port 1 on localhost, with no folder, is expected to end in the ERROR
        // broadcast rather than a set ringtone.
        assertEquals("com.belmeno.new12.SetRingtoneService.ERROR",
                setAs(new AudioItem("Gone", "", "http://localhost:1/gone.wav", AudioItem.TrackType.REMOTE), ""));
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private String setAs(AudioItem item, String folder) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Flags 0 and start id 1, as a first plain start would pass them.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Polls up to 100 times at 100 ms, about ten seconds, because the broadcast may come after
        // startCommand returns.
        for (int wait = 0; sent.isEmpty() && wait < 100; wait++) {
            Thread.sleep(100);
        }
        // get(0) throws if nothing was broadcast in time, which fails the test.
        assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        return sent.get(0).getAction();
    }
}
