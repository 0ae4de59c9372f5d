/*
 * Shows the app's preferences fragment as the activity's whole content.
 */
package com.belmeno.new12;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the preferences fragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment it already had, with its state,
        // so the fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
