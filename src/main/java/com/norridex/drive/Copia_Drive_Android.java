package com.norridex.drive;

import android.app.Application;
import android.content.Context;

/**
 * The application class. It keeps the application context for the classes that have none of
 * their own: ApiSingleton and Constants read it while their classes load, so it is set first.
 */
public class Copia_Drive_Android extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        context = getApplicationContext();
        super.onCreate();
    }

    /**
     * Null until the application's onCreate has run, so only code running after that may call it.
     */
    public static Context getAppContext() {
        return context;
    }
}
