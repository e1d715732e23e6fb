/*
 * Loads one user's highest-ID markup on its own thread through
 * TSMarkup.getFirstMarkupFromDBForUser, then passes the result, which may be null, to the delegate
 * unless the delegate was canceled in the meantime.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;

public class TSMarkupByUserLoad extends Thread {

    private int userId;
    private TSMarkupLoadDelegate delegate;
    private Context appContext;

    public TSMarkupByUserLoad(int userId, TSMarkupLoadDelegate delegate, Context context) {
        this.delegate = delegate;
        this.userId = userId;
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        TSMarkup ret = TSMarkup.getFirstMarkupFromDBForUser(this.userId, this.appContext);

        if (!this.delegate.isCanceled) {
            this.delegate.MarkupLoaded(ret);
        }
    }
}
