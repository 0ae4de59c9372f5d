package com.belmeno.new12;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", as the screens' time views show it.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
