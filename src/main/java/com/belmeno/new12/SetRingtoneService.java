/*
 * Sets a track as the default ringtone, notification or alarm sound, one request at a time on the
 * IntentService worker thread. The request intent names the track, the asset folder it lies in and
 * the sound type. The track's bytes are copied into a file in the public folder for that type. The
 * MediaStore audio record for that path is then replaced, with only the matching kind flag set,
 * and the new record becomes the default. The outcome broadcast is sent once the copy and record
 * steps finish or fail with an IOException.
 */
package com.belmeno.new12;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it, from the assets or from
 * its file, into the public folder for that sound, records it in MediaStore as that kind of sound
 * and makes it the default. Broadcasts RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The request must carry this item, because its uri names both the source and the copied file
     * and its title goes into the record.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.belmeno.new12.SetRingtoneService.AUDIO_ITEM";
    /**
     * A null or empty folder means the item's uri is itself the asset path; otherwise the asset is
     * opened at folder/uri.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Takes one of RingtoneManager's TYPE_ constants. Any value other than alarm or notification
     * picks the ringtones folder, but only TYPE_RINGTONE sets a kind flag.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Neither outcome action carries extras, so a receiver learns only whether the sound was set.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.belmeno.new12.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.belmeno.new12.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the worker thread that IntentService runs onHandleIntent on.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and changes only after a record is inserted and made the
        // default, so an IOException at any earlier step reports ERROR.
        String result = BROADCAST_ERROR;
        try {
            // For example, TYPE_NOTIFICATION selects the public Notifications folder and
            // TYPE_ALARM selects Alarms.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is ignored because it is false when the folder already exists.
            // A folder that cannot be made shows up instead as the IOException from opening the
            // output file.
            dir.mkdirs();
            // The copy keeps the last segment of the track's URI as its name, so a uri ending in
            // tone.wav gives tone.wav. Setting the same track again overwrites that file.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // An asset lies in the playlist's folder; any other track is read from its URL
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                // The copy goes in 8 KB chunks until read returns -1. Both streams are closed
                // before the record is written, so the file is complete when MediaStore sees its
                // path.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            // Replace any earlier record of this file
            String path = file.getAbsolutePath();
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Deleting any row with the same DATA path first keeps a single record per copied file
            // when a track is set more than once.
            getContentResolver().delete(media, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName works from the file extension alone and gives null for an
            // extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For the three known types, exactly one of the kind flags below is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The insert can return null; in that case the default is left as it was and ERROR is
            // sent.
            Uri sound = getContentResolver().insert(media, values);
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The default category is added, so a receiver matches only if its filter lists that
        // category.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
