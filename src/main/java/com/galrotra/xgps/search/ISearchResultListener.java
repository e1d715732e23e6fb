/*
 * Callback that receives the list of geocode candidates returned by a locator search.
 */
package com.galrotra.xgps.search;

import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.util.List;

interface ISearchResultListener {
    void processSearchResult(List<LocatorGeocodeResult> locatorGeocodeResults);
}
