/*
 * Loads a user's markups from the database on a background thread and passes the list to the
 * delegate. The callback runs on that worker thread, and only the application context is kept.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;

import java.util.List;

public class TSMarkupsLoad extends Thread {

    private TSMarkupsLoadDelegate delegate;
    private int userId;
    private Context appContext;

    public TSMarkupsLoad(int userId, TSMarkupsLoadDelegate delegate, Context appContext) {
        this.delegate = delegate;
        this.userId = userId;
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    public void run() {
        List<? extends ITSMarkup> markups = TSMarkup.getMarkupsFromDB(userId, appContext);
        delegate.MarkupsLoaded(markups);
    }
}
