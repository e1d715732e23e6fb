/*
 * Callback for a single reverse-geocode result; ReverseSearchTask may deliver null.
 */
package com.galrotra.xgps.search;

import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

interface IReverseSearchResultListener {
    void processReverseSearchResult(LocatorReverseGeocodeResult locatorGeocodeResults);
}
