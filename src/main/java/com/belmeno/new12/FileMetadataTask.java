package com.belmeno.new12;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track's file, local or remote. Executed with the track's URI; a file that
 * can't be read fails.
 */
public class FileMetadataTask extends TrackInfoTask<String, AudioMetadata> {

    public FileMetadataTask(DataListener<AudioMetadata> listener) {
        super(listener);
    }

    @Override
    protected AudioMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new AudioMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AudioMetadata.release(retriever);
        }
    }
}
