package com.belmeno.new12;

/**
 * How the screens play their tracks; the value they keep from PodcastPreferences.getPlayerType.
 */
public enum PlayerType {
    STREAM
}
