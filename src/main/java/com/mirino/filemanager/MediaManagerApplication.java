package com.mirino.filemanager;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own, such as services and
 * static helpers.
 */
public class MediaManagerApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
