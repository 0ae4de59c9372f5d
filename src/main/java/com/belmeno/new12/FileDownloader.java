/*
 * A started service that turns each start request into either a cancel mark or a download on a
 * fresh thread. Cancel requests and download threads meet only through a shared set of cancelled
 * URIs: onStartCommand adds to it, and the copy loop polls it between buffer reads. Each download
 * reports its outcome by broadcast, keyed by the source URI. The service stops itself per start id
 * when the thread ends.
 */
package com.belmeno.new12;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL over HTTP to a path in the cache, each on its own thread. It broadcasts
 * DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR. A CANCEL request stops the
 * download of its URI; a cancelled or failed download leaves no file.
 */
public class FileDownloader extends Service {
    public static final String ACTION_CANCEL = "com.belmeno.new12.FileDownloader.action.CANCEL";

    /**
     * Shared by the main thread, which adds marks, and every download thread, which reads and
     * removes them, hence the synchronized wrapper.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(fromUri);
        } else {
            // Clears a leftover mark from an earlier cancel, so a new request for the same URI is
            // not stopped at once.
            cancelled.remove(fromUri);
            new Thread() {
                @Override
                public void run() {
                    download(intent, fromUri);
                    // stopSelf with a start id stops the service only if no later start request
                    // has arrived, so other running downloads keep it alive.
                    stopSelf(startId);
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String fromUri) {
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final File file = new File(toPath);
        sendBroadcast(result("DOWNLOADING", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.belmeno.new12.extra.ACCEPT_HEADER"));
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.belmeno.new12.extra.UNACCEPTABLE_MIME_TYPES");
            try {
                String type = connection.getContentType();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                // Compares only the media type: a header of "text/html; charset=utf-8" is cut to
                // "text/html" before the lookup.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The mark is checked before each read, so a cancel takes effect after at most
                    // one more 8192-byte chunk, unless a read is blocked waiting for data.
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // remove both tells whether a cancel arrived and clears the mark, so the next request
            // for this URI starts unmarked.
            if (cancelled.remove(fromUri)) {
                file.delete();
                sendBroadcast(result("CANCELLED", fromUri));
            } else {
                sendBroadcast(result("DOWNLOADED", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
            }
        } catch (IOException e) {
            file.delete();
            sendBroadcast(result("ERROR", fromUri).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    private static Intent result(String name, String fromUri) {
        return new Intent("com.belmeno.new12.FileDownloader.broadcast." + name)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    }
}
