package com.belmeno.new12;

/**
 * Counts the app's usage sessions, created once on first use.
 */
public class SessionManager {

    static class Holder {
        static final SessionManager INSTANCE = new SessionManager();
    }

    private SessionManager() {
    }
}
