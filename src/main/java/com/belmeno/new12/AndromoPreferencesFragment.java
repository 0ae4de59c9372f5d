package com.belmeno.new12;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty body, and final, so subclasses cannot override it.
     */
    @Override
    public final void a() {

    }
}
