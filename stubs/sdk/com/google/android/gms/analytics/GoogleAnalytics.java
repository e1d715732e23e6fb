// Stand-in for Google Analytics' GoogleAnalytics entry point (com.google.android.gms.analytics):
// hands out trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The configuration resource is not read: a tracker here only takes hits. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
