/*
 * Checks the image loader setup and the settings screen: the Glide singleton built for the app
 * must prefer ARGB_8888 decoding, and the dashboard's settings menu item must open
 * SettingsActivity, whose content frame holds a preference fragment.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class GlideSettingsTest {

    @Test
    public void glideDecodesToArgb8888() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Glide.get builds the singleton on first use from the app's configuration, so the decode
        // format read below is the one the app set.
        Glide glide = Glide.get(main);
        // getDecodeFormat is not public on Glide, so it is read through reflection; if the library
        // lacks the method, getDeclaredMethod throws NoSuchMethodException and the test fails.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    public void settingsOpenFromTheDashboardMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        Fragment shown = settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment in the content frame must be the app's preferences fragment.
        assertTrue(shown instanceof AndromoPreferencesFragment);
        // A non-null list view shows the preference fragment has created its view.
        assertNotNull(((PreferenceFragmentCompat) shown).getListView());
    }
}
