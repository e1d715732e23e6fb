package com.galrotra.xgps.search;

import android.os.AsyncTask;

import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Executes the place search (forward geocoding) asynchronously
 */
class SearchTask extends AsyncTask<LocatorFindParameters, Void, List<LocatorGeocodeResult>> {

    /**
     * A weak reference, so a pending task does not keep the listener alive. If the listener has
     * been collected, the results are dropped.
     */
    private final WeakReference<ISearchResultListener> searchListener;
    private final Locator locator;

    public SearchTask(ISearchResultListener searchListener, Locator locator) {
        this.searchListener = new WeakReference<>(searchListener);
        this.locator = locator;
    }

    @Override
    protected List<LocatorGeocodeResult> doInBackground(LocatorFindParameters... searchParameters) {
        List<LocatorGeocodeResult> results = null;

        try {
            results = locator.find(searchParameters[0]);
        } catch (Exception e) {
            // On failure this returns null, and the listener receives null.
            e.printStackTrace();
        }

        return results;
    }

    @Override
    protected void onPostExecute(List<LocatorGeocodeResult> results) {
        // Runs on the main thread. The listener may already be gone.
        ISearchResultListener searchResultListener = searchListener.get();
        if (searchResultListener != null) {
            searchResultListener.processSearchResult(results);
        }
    }
}
