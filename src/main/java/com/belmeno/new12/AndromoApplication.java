package com.belmeno.new12;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

/**
 * Sets up process-wide state before any activity runs.
 */
public class AndromoApplication extends AirBopApplication {

    // Application context and resources
    private static Context context;
    private static Resources resources;

    private Bus eventBus;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed here, before onCreate, or classes in secondary dex files
        // cannot be loaded.
        super.attachBaseContext(base);

        // Init MultiDex
        MultiDex.install(this);
    }

    // Called when the application is starting, before any other application objects have been created
    @Override
    public void onCreate() {
        super.onCreate();

        eventBus = new Bus();

        // Save application context and resources
        context = getApplicationContext();
        // Stored statically so code without a Context can still reach them.
        resources = getResources();

        // Touch the singletons so they are created at startup
        AppManager appManager = AppManager.Holder.INSTANCE;
        // Reading a holder field forces its class to initialise. Only the first read has any
        // effect.
        appManager = AppManager.Holder.INSTANCE;
        appManager = AppManager.Holder.INSTANCE;
        appManager = AppManager.Holder.INSTANCE;

        AppInitializer.init();

        SessionManager sessionManager = SessionManager.Holder.INSTANCE;
        sessionManager = SessionManager.Holder.INSTANCE;
    }
}
