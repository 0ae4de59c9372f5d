package com.belmeno.new12;

/**
 * Stand-in for the ad service's interstitial timing, which is not to be had: with no ads there is
 * no timer or quota to restart.
 */
public class AdScheduler {
    public static void refresh() {
    }
}
