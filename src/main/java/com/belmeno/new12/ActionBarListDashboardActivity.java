/*
 * Abstract DashboardActivity type that is also an AdapterView item click listener.
 */
package com.belmeno.new12;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener { }
