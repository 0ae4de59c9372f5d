/*
 * Shows the app's launcher list: one row per audio screen, labelled from string resources. A tap
 * first goes through an interstitial ad helper and then opens the matching screen.
 */
package com.belmeno.new12;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    /**
     * Parallel to TITLES: the row at position i shows TITLES[i] and opens SCREENS[i], so both
     * arrays must keep the same order and length.
     */
    static final Class<?>[] SCREENS = {
            Audio193855.class,
            Audio193857.class,
            Audio193858.class,
            Audio193861.class,
            Audio193862.class,
            Audio193866.class,
            Audio193871.class,
            Audio193873.class,
            Audio193874.class,
    };
    static final int[] TITLES = {
            R.string.Audio193855_activity_title,
            R.string.Audio193857_activity_title,
            R.string.Audio193858_activity_title,
            R.string.Audio193861_activity_title,
            R.string.Audio193862_activity_title,
            R.string.Audio193866_activity_title,
            R.string.Audio193871_activity_title,
            R.string.Audio193873_activity_title,
            R.string.Audio193874_activity_title,
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Resolves each title resource to text in the current locale, since the adapter shows
        // plain strings.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The screen is started from the Runnable handed to the helper, so it opens only when the
        // helper runs that action, not at the tap itself.
        new InterstitialHelper().showAd(this, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }
}
