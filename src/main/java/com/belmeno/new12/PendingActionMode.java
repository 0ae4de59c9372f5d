package com.belmeno.new12;

/**
 * When an interstitial helper runs its pending action; compared with the int its getState() returns.
 */
final class PendingActionMode {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_FAIL = 3;
}
