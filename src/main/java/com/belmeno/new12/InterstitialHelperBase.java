package com.belmeno.new12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

public abstract class InterstitialHelperBase {
  /**
   * One receiver for the whole process; registerReceiver does nothing while it exists.
   */
  private static AudioServiceReceiver receiver;

  private Runnable pendingAction;

  static AudioItem currentItem;
  static boolean awaitingItem;
  static Context context;

  boolean enabled = true;
  static boolean pendingAdShown;

  static void registerReceiver(Context context) {
    if (receiver == null) {
      IntentFilter filter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      receiver = new AudioServiceReceiver();
      context.registerReceiver(receiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
    }
  }

  static void unregisterReceiver(Context context) {
    if (receiver != null) {
      // Unregistering a receiver that is not registered throws; the field is cleared either way.
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        e.printStackTrace();
      }
      receiver = null;
    }
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      // Cleared after running so each action runs at most once; if run throws, it stays set.
      pendingAction = null;
    }
  }

  protected abstract int getState();
  protected abstract boolean canShowAd(Activity activity);

  /**
   * Try to show an ad and set a pending action.
   *
   * <p>Depending on {@link #getState()}, the pending action is run before the ad is shown, right after
   * it is shown, or later from {@link #onAdClosed()} or {@link #onAdFailed()}. If no ad could be shown,
   * the action is run immediately.</p>
   *
   * @param activity The activity in which the ad is shown
   * @param pendingAction A callback to be executed when the ad flow allows it
   * @return Whether an ad was shown.
   */
  public final boolean showAd(final Activity activity, Runnable pendingAction) {
    // Replaces any action not yet run, which is then dropped.
    this.pendingAction = pendingAction;

    if (getState() == PendingActionMode.BEFORE_SHOW) {
      runPendingAction();
      AdScheduler.refresh();
    }

    // In BEFORE_SHOW mode the action was already cleared, so the later calls do not run it again.
    boolean result = tryShowAd(activity);

    // Run the pending action now if no ad was shown or the mode runs it right after showing.
    if (!result || getState() == PendingActionMode.AFTER_SHOW) {
      runPendingAction();
      AdScheduler.refresh();
    }

    return result;
  }

  protected abstract boolean isAdReady();

  protected abstract boolean tryShowAd(Activity activity);

  protected void onAdShown(Activity activity) {

  }

  /**
   * Called when an ad closes; runs the pending action if the mode waits for the ad to close.
   */
  protected final void onAdClosed() {
    if (getState() == PendingActionMode.ON_CLOSE || getState() == PendingActionMode.ON_CLOSE_OR_FAIL)
      runPendingAction();
    // The scheduler is refreshed even when this mode leaves the action pending.
    AdScheduler.refresh();
  }

  protected final void onAdFailed() {
    // Only ON_CLOSE_OR_FAIL runs the action on failure; other modes leave it set.
    if (getState() == PendingActionMode.ON_CLOSE_OR_FAIL) {
      runPendingAction();
    }
    AdScheduler.refresh();
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String stateString;

      if (intent == null || !"com.belmeno.new12.broadcast.STATE_CHANGED".equals(intent.getAction()))
        return;

      stateString = intent.getStringExtra("com.belmeno.new12.extra.STATE");
      if (stateString == null)
        return;

      AudioService.PlaybackState state;
      try {
        // Unknown state names are ignored.
        state = AudioService.PlaybackState.valueOf(stateString);
      } catch (IllegalArgumentException e) {
        return;
      }

      switch (state) {
        case Paused:
          // Only a Paused broadcast sets the item, and only while one is awaited.
          if (awaitingItem) {
            Parcelable item;
            try {
              item = intent.getParcelableExtra("com.belmeno.new12.extra.CURRENT_ITEM");
            } catch (RuntimeException e) {
              return;
            }
            // A null item is stored and ends the wait; an item of another type keeps waiting.
            if (item != null && !(item instanceof AudioItem))
              return;
            currentItem = (AudioItem) item;
            awaitingItem = false;
          }
          break;
      }
    }
  }
}
