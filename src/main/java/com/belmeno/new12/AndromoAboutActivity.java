package com.belmeno.new12;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity  {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // The toolbar is optional; without it getSupportActionBar returns the theme's action bar
        // or null, and the block below handles both.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);

            // The about_dialog_title format string receives the app name as its argument.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView)findViewById(R.id.app_version);
        if (appVersion != null) {
            String version = AppUtils.getAppVersion(this);
            // The version from AppUtils is inserted into a format string that is then parsed as
            // HTML, so markup in the resource is rendered rather than shown as text.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
        }

        TextView appDeveloper = (TextView)findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is passed with bold markup, which only renders because the result
            // goes through Html.fromHtml.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b>Sample Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView)findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version,
                    "5.0.8/428"));
        }

        TextView copyright = (TextView)findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // From here on the analytics notice, logo, banner, custom text and the extra about section
        // are hidden, and only the separator is made visible.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        View about_separator = findViewById(R.id.about_separator);
        if (about_separator != null) {
            about_separator.setVisibility(View.VISIBLE);
        }

        View about_andromo = findViewById(R.id.about_andromo);
        if (about_andromo != null) {
            about_andromo.setVisibility(View.GONE);
        }

        View andromo_logo = findViewById(R.id.andromo_logo);
        if (andromo_logo != null) {
            andromo_logo.setVisibility(View.GONE);
        }

        View andromo_banner = findViewById(R.id.andromo_banner);
        if (andromo_banner != null) {
            andromo_banner.setVisibility(View.GONE);
        }

        TextView custom_text = (TextView)findViewById(R.id.custom_text);
        if (custom_text != null) {
            custom_text.setVisibility(View.GONE);
        }
    }

    /**
     * Up navigation simply finishes this activity; the event is still passed to super, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId()==android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both lifecycle overrides only delegate to super.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
