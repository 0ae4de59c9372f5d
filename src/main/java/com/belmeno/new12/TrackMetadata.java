package com.belmeno.new12;

/**
 * A live stream's statistics as its server's /7.html page gives them (Shoutcast v1: current
 * listeners, stream status, peak, max and unique listeners, bitrate and the song title).
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata(new String[]{"0", "0", "0", "0", "0", "0", ""});

    public final int currentListeners;
    /** Non-zero while the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    /** The seven fields of the 7.html line, in its order; the title keeps any later commas. */
    TrackMetadata(String[] fields) {
        currentListeners = Integer.parseInt(fields[0].trim());
        streamStatus = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        streamTitle = fields[6];
    }

    /** The "no metadata" instance; callers compare with it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song title; empty, never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
