/*
 * Reverse-geocodes one point on a background thread with the given Locator and hands the result to
 * a listener held through a weak reference, so a pending task does not keep the listener alive.
 * doInBackground ignores the LocatorFindParameters passed to execute and uses the point, distance
 * and spatial reference given to the constructor. Any exception is printed and leaves the result
 * null, which is still delivered if the listener is still reachable.
 */
package com.galrotra.xgps.search;

import android.os.AsyncTask;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

import java.lang.ref.WeakReference;

/**
 * Executes the reverse search asynchronously
 */
class ReverseSearchTask extends AsyncTask<LocatorFindParameters, Void, LocatorReverseGeocodeResult> {

    private final WeakReference<IReverseSearchResultListener> searchListener;
    private final Locator locator;
    private Point point;
    private double distance;
    private SpatialReference spatialReference;


    public ReverseSearchTask(IReverseSearchResultListener searchListener, Locator locator, Point point, double distance, SpatialReference spatialReference) {
        this.searchListener = new WeakReference<>(searchListener);
        this.locator = locator;
        this.point = point;
        this.distance = distance;
        this.spatialReference = spatialReference;
    }

    @Override
    protected LocatorReverseGeocodeResult doInBackground(LocatorFindParameters... searchParameters) {
        LocatorReverseGeocodeResult reverseGeocodeResult = null;

        try {
            // WKID 4326 is WGS 84 latitude/longitude, passed as the point's input reference, while
            // the constructor's reference is used for the output.
            SpatialReference sr4326 = SpatialReference.create(4326);

            reverseGeocodeResult = locator.reverseGeocode(point, distance, sr4326, spatialReference);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reverseGeocodeResult;
    }

    @Override
    protected void onPostExecute(LocatorReverseGeocodeResult locatorGeocodeResults) {
        IReverseSearchResultListener reverseSearchResultListener = searchListener.get();
        // If the listener has been garbage-collected, the result is dropped.
        if (reverseSearchResultListener != null) {
            reverseSearchResultListener.processReverseSearchResult(locatorGeocodeResults);
        }
    }
}
