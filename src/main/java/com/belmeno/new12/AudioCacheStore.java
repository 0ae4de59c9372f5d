package com.belmeno.new12;

/**
 * The offline cache's record per track, keyed by the track's URI: its downloaded copy, status and
 * resume position.
 */
public interface AudioCacheStore {

    interface CacheListener {
        void onStatusChanged(String fileName, CacheItem.CacheItemState state);
    }

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean hasFile(String key);

    CacheItem.CacheItemState getStatus(String key);

    String getFilePath(String key);

    String getCacheDirPath();

    String getTempPath(String key);

    String createPath(String fileName);

    void setListener(CacheListener listener);

    void setPosition(String key, int pos);

    void setPositionAndStatus(String key, int pos, CacheItem.CacheItemState status);

    /**
     * Creates the entry when the key is new.
     */
    void setStatus(String key, CacheItem.CacheItemState status);

    void setPath(String key, String path);

    void setDownloaded(String key, boolean downloaded);
}
