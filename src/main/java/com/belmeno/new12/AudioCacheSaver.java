package com.belmeno.new12;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map it is given to the app-private file it is given, and broadcasts SAVED or
 * ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        sendBroadcast(new Intent("com.belmeno.new12.AudioCacheSaver.broadcast." + result)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
