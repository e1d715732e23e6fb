/*
 * Runs an estimator off the UI thread and hands its result to the listeners passed to execute.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import android.os.AsyncTask;

public class TSLayerDownloadEstimatorTask extends AsyncTask<TSDownloadEstimatorListener, Void, TSLayerDownloadEstimate> {

    private final TSLayerDownloadEstimator estimator;
    private TSDownloadEstimatorListener[] listeners;

    public TSLayerDownloadEstimatorTask(final TSLayerDownloadEstimator estimator) {
        this.estimator = estimator;
    }

    @Override
    protected TSLayerDownloadEstimate doInBackground(TSDownloadEstimatorListener... listeners) {
        // Listeners are stored so that onPostExecute, on the UI thread, can reach them.
        this.listeners = listeners;
        return this.estimator.estimateDownload();
    }

    @Override
    protected void onPostExecute(final TSLayerDownloadEstimate download) {

        // A cancelled task notifies no listener.
        if (!this.isCancelled()) {
            for (TSDownloadEstimatorListener listener : this.listeners) {
                listener.onDownloadEstimateChange(download);
            }
        }
    }

    public void cancelEstimate() {
        // The estimator's flag is set first so a running estimate can stop, then cancel(true)
        // interrupts the worker thread.
        estimator.setCanceled();
        cancel(true);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        estimator.setCanceled();
    }
}
