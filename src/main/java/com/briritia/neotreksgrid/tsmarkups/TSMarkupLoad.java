/*
 * Background thread that loads one markup from the database by ID and then passes it to the
 * delegate, unless the delegate has been canceled. The callback runs on this thread.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;

/**
 * Loading the markup in background, then running TSMarkupLoadDelegate
 */
public class TSMarkupLoad extends Thread {

    private TSMarkupLoadDelegate delegate;
    private int markupId;
    private Context appContext;

    public TSMarkupLoad(int mId, TSMarkupLoadDelegate delegate, Context applicationContext) {
        super();

        this.delegate = delegate;
        markupId = mId;
        appContext = applicationContext.getApplicationContext();
    }

    @Override
    public void run() {
        TSMarkup m = TSMarkup.getMarkupFromDB(markupId, appContext);
        // The cancel flag is checked only after loading, so canceling during the load suppresses
        // the callback.
        if(!delegate.isCanceled) {
            delegate.MarkupLoaded(m);
        }
    }
}
