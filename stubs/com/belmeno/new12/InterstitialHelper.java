package com.belmeno.new12;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial helper, whose service is not to be had: it never has
 * an ad to show, so showAd runs the pending action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int getState() {
        return PendingActionMode.ON_CLOSE_OR_FAIL;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAdReady() {
        return false;
    }

    @Override
    protected boolean tryShowAd(Activity activity) {
        return false;
    }
}
