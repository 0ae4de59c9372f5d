package com.belmeno.new12;

import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.IOException;

/**
 * The tags of an audio file or asset as MediaMetadataRetriever reads them; any may be null.
 */
public class AudioMetadata {

    private final String title;
    private final String album;
    private final String artist;
    private final String year;

    /** Reads the tags from a retriever whose data source is set. */
    AudioMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    /** MediaMetadataRetriever reads no description or comment tag, so there is none. */
    public String getDescription() {
        return null;
    }

    /** Frees the retriever, and closes the given files, once the tags are read. */
    static void release(MediaMetadataRetriever retriever, Closeable... files) {
        try {
            retriever.release();
            for (Closeable file : files) {
                file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
