/*
 * Holds one track's cache status, downloaded flag, file path and position, plus one shared
 * placeholder for tracks without an entry.
 */
package com.belmeno.new12;

/**
 * One track's entry in the offline cache.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Created once; empty() returns this same object on every call.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemState state = CacheItemState.NONE;
    public boolean downloaded;
    public String path = "";
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
