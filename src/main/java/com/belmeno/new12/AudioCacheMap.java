/*
 * Keeps per-track cache records in a hash map keyed by the track's URI, creating a record on the
 * first write and answering reads of unknown keys with an empty record that is not stored. Status
 * changes are reported to the single listener, if one is set. writeToParcel writes a count, then
 * each record's key, state name, downloaded flag, path and position, and CREATOR reads them back
 * in that same order, so the two must change together.
 */
package com.belmeno.new12;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of one screen, kept in memory. It travels whole to the saver and back from the
 * loader as a parcelable extra; the listener does not travel.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * Creates and stores a blank record the first time a key is used, so every setter works on a
     * new key; the getters go through getItem instead, so reading never adds an entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as CacheItem.empty(), so hasFile, getStatus and getFilePath return
        // that record's fields instead of failing.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean hasFile(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.CacheItemState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.belmeno.new12/cache").getPath();
    }

    @Override
    public String getTempPath(String key) {
        // The partial download sits beside the final file with a ".part" suffix; for example, key
        // "a b.mp3" gives the cache directory path plus "/a%20b.mp3.part".
        return createPath(key) + ".part";
    }

    /**
     * The whole URI, encoded, is the file name, so tracks of the same name on other screens do not
     * share a file.
     */
    @Override
    public String createPath(String fileName) {
        return new File(getCacheDirPath(), Uri.encode(fileName)).getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String key, int pos) {
        item(key).position = pos;
    }

    @Override
    public void setPositionAndStatus(String key, int pos, CacheItem.CacheItemState status) {
        setPosition(key, pos);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheItemState status) {
        item(key).state = status;
        // Only status changes notify the listener; setting the position, path or downloaded flag
        // is silent.
        if (listener != null) listener.onStatusChanged(key, status);
    }

    @Override
    public void setPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // The state is stored by its enum name, so renaming a CacheItemState constant makes
            // valueOf in CREATOR throw for parcels that hold the old name.
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            // The path may be null; writeString and readString carry a null through unchanged.
            out.writeString(item.path);
            out.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The loop reads exactly the count written first; a count of zero yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // map.item creates the record for the key, so a key that appears twice fills the
                // same record and the later values win.
                CacheItem item = map.item(in.readString());
                item.state = CacheItem.CacheItemState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
