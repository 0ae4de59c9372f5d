package com.belmeno.new12;

import android.app.Application;

/**
 * Stand-in for the push-service application base, whose library is not to be had: a plain
 * Application that registers for no push messages.
 */
public class AirBopApplication extends Application {
}
