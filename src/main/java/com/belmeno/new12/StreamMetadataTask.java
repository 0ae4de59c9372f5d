package com.belmeno.new12;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's statistics from the /7.html page on the stream's host and port. Executed
 * with the stream's URL; a server without that page, or a page that is not the seven-field line,
 * fails.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {

    public StreamMetadataTask(DataListener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        try (InputStream in = new URL(new URL(streamUrls[0]), "/7.html").openStream()) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new TrackMetadata(page.replaceAll("<[^>]*>", "").trim().split(",", 7));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
