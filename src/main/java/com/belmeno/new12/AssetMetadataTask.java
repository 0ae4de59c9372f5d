package com.belmeno.new12;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track. Executed with the asset's opened descriptor, which it closes;
 * an asset that can't be read fails.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioMetadata> {

    public AssetMetadataTask(DataListener<AudioMetadata> listener) {
        super(listener);
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return new AudioMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AudioMetadata.release(retriever, assets[0]);
        }
    }
}
