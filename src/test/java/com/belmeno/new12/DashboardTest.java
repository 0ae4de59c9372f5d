/*
 * Robolectric checks of the launcher screen and its navigation: the toolbar title and its about
 * and settings menu items, the facts shown on the about screen, and how Up leaves the about screen
 * and an audio screen.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /** Held so the service stays reachable: the screen's binder keeps only a weak reference to it. */
    private AudioService service;

    @Test
    public void launcherShowsTheScreensAndTheAppMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title comes from the action bar that the activity installs from its toolbar.
        assertEquals("New12", main.getSupportActionBar().getTitle());
        Menu menu = main.toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.menu_about));
        assertNotNull(menu.findItem(R.id.menu_settings));
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsTheAppFacts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting About only starts an intent, so the test builds the about activity from the
        // intent it captured.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        Intent started = shadowOf(main).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();

        assertEquals("About New12", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));

        // Home acts as Up and finishes the about screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(true, about.isFinishing());
    }

    @Test
    public void upFromAScreenGoesBackToTheDashboard() {
        // The device stub ignores every intent it receives; bind yields the AudioService the
        // screen connects to.
        service = new ScreenTests.Device(intent -> { }).bind();
        Audio193855 screen = Robolectric.buildActivity(Audio193855.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up from an audio screen starts MainActivity and finishes the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, screen.isFinishing());
    }

    /**
     * Throws a ClassCastException if the id is not a TextView, and a NullPointerException if the
     * view is not found.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
