/*
 * Loads markup icon types in the background and tells a delegate when loading has ended, whether
 * it succeeded or not. While it runs, the markup manager's icons-downloading flag is true. The
 * flag is cleared right away when the device is offline, or otherwise when the request's finished
 * callback arrives. The task's own result is always null, so completion is reported only through
 * the delegate.
 */
package com.galrotra.xgps.markupsshare;

import android.content.Context;
import android.os.AsyncTask;

import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.icontypes.ONXIconType;
import com.galrotra.coredata.icontypes.ONXIconTypesRequest;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.xgps.coredataloader.CoreDataLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class SymbolLoadTask extends AsyncTask<Context, Void, List<ONXIconType>>
        implements ONXRequestDelegate {

    private String TAG = "SymbolLoadTask";

    /**
     * Held weakly so a pending task does not keep its delegate alive; if the delegate has been
     * collected, completion goes unreported.
     */
    private WeakReference<SymbolLoadTaskDelegate> delegate;

    private Context context;

    private boolean allowDataDownload;

    public SymbolLoadTask(Context context, boolean allowDataDownload, SymbolLoadTaskDelegate delegate) {
        this.context = context;
        this.delegate = new WeakReference<SymbolLoadTaskDelegate>(delegate);
        this.allowDataDownload = allowDataDownload;
    }

    @Override
    protected List<ONXIconType> doInBackground(Context... context) {
        // Marked as downloading before any request is sent. Cleared by coreDataRequestFinished,
        // or below when the device is offline.
        ONXMarkupManager.getInstance(this.context).setIconsDownloading(true);

        // When offline, no request is sent and the delegate is notified on the background thread
        // that doInBackground runs on.
        if (CoreDataLoader.getInstance(this.context).isDeviceOnline()) {
            ONXIconTypesRequest iconTypesRequest = new ONXIconTypesRequest(
                    ONXConnector.getInstance().getServiceUrl(),
                    new RoamSymbolMarkupGenerator(), allowDataDownload);
            // This task is the request delegate, so the outcome arrives in
            // coreDataRequestFinished.
            iconTypesRequest.send(ONXConnector.getInstance(), this, this.context);
        } else {
            Log.e(TAG, "Device offline");
            ONXMarkupManager.getInstance(this.context).setIconsDownloading(false);
            SymbolLoadTaskDelegate del = this.delegate.get();
            if (del != null) {
                del.iconTypeLoadComplete();
            }
        }
        return null;
    }

    @Override
    public void coreDataRequestFinished(ONXRequest request, ONXResponse response) {
        // Success and failure differ only in the log; in both cases the flag is cleared and the
        // delegate is called, so the delegate cannot tell them apart.
        if (response.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {
            Log.e(TAG, "Failed to retrieve symbols");
        } else {
            Log.d(TAG, "Symbols Retrieved");
        }

        ONXMarkupManager.getInstance(context).setIconsDownloading(false);

        SymbolLoadTaskDelegate del = this.delegate.get();
        if (del != null) {
            Log.d(TAG, "Notify delegate icons loaded");
            del.iconTypeLoadComplete();
        } else {
            Log.e(TAG, "delegate reference null");
        }
    }
}
