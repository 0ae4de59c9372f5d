package com.belmeno.new12;

/**
 * One-time set-up at start-up.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    static void init() {
        // Nothing needs setting up before the first screen yet.
    }
}
