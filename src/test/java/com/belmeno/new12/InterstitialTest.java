/*
 * Tests when the action that waits on an interstitial ad runs. A dashboard tap opens its screen at
 * once when no ad shows. For a helper whose checks all pass, the returned mode decides whether the
 * action runs on close, on failure or around showing. A shared counter records each run.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * Counts runs of the pending action; JUnit makes a new instance for each test, so it starts at
     * 0.
     */
    private int runs;

    private final Runnable count = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @Test
    public void tappedDashboardRowOpensItsScreenAtOnceWhenNoAdShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals("Audio 193855", list.getItemAtPosition(0));
        // Clicks row 0 with a null view; with no ad showing, the screen activity is started
        // directly.
        list.performItemClick(null, 0, 0);
        assertEquals(Audio193855.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shownAdHoldsTheActionUntilItsModeAllows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialHelperBase onClose = helperShowingAnAd(PendingActionMode.ON_CLOSE);
        // ON_CLOSE: a failure does not run the action, and the first close runs it once; the
        // second close leaves the count at 1.
        assertTrue(onClose.showAd(activity, count));
        onClose.onAdFailed();
        assertEquals(0, runs);
        onClose.onAdClosed();
        onClose.onAdClosed();
        assertEquals(1, runs);

        InterstitialHelperBase onFail = helperShowingAnAd(PendingActionMode.ON_CLOSE_OR_FAIL);
        onFail.showAd(activity, count);
        // ON_CLOSE_OR_FAIL runs the action on failure, making the count 2.
        onFail.onAdFailed();
        assertEquals(2, runs);

        helperShowingAnAd(PendingActionMode.BEFORE_SHOW).showAd(activity, count);
        helperShowingAnAd(PendingActionMode.AFTER_SHOW).showAd(activity, count);
        // BEFORE_SHOW and AFTER_SHOW each run the action during showAd itself, without a close or
        // failure, bringing the count to 4.
        assertEquals(4, runs);
    }

    /**
     * A helper whose checks all return true and whose getState returns the given mode.
     */
    private static InterstitialHelperBase helperShowingAnAd(final int mode) {
        return new InterstitialHelperBase() {
            @Override protected int getState() { return mode; }
            @Override protected boolean canShowAd(Activity activity) { return true; }
            @Override protected boolean isAdReady() { return true; }
            @Override protected boolean tryShowAd(Activity activity) { return true; }
        };
    }
}
