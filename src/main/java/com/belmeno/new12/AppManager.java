package com.belmeno.new12;

/**
 * Process-wide app state, created once on first use.
 */
public class AppManager {

    static class Holder {
        static final AppManager INSTANCE = new AppManager();
    }

    private AppManager() {
    }
}
