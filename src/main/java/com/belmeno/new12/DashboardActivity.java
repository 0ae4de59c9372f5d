package com.belmeno.new12;

/**
 * Base of the home screen: a root screen has no parent to go up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
