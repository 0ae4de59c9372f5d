package com.belmeno.new12;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner and content ads, which are not to be had: it puts no ad
 * into the container (which may be null) and has none to re-arm.
 */
public class AdLoader {
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
