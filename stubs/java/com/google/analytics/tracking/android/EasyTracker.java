/*
 * Stand-in for Google Analytics v3's EasyTracker: one tracker for the application.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {

    private static EasyTracker instance;
    private static Context appContext;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null || appContext != context.getApplicationContext()) {
            instance = new EasyTracker();
            appContext = context.getApplicationContext();
        }
        return instance;
    }
}
