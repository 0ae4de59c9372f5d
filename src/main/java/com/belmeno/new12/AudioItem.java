package com.belmeno.new12;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For an asset, uri is the file name inside the playlist's folder;
 * otherwise it is the URL that is played, shared and used as the cache key.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, written in the track-type arrays and the saved playlist as asset, remote or live. */
    public enum TrackType {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType of(String name) {
            return valueOf(name.toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The "no item" sentinel; it is the same as no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && a.type == b.type
                && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title));
    }

    public boolean isSameTrack(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean hasShareableUri() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
