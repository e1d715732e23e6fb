/*
 * Holds one search hit as an address, a geometry and that geometry's spatial reference. It can be
 * built from a forward geocode, a reverse geocode or a map service find result, so all three are
 * handled alike.
 */
package com.galrotra.xgps.search;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.ags.find.FindResult;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

public class SearchResultModel {
    
    private String address;
    private Geometry location;
    private SpatialReference spatialReference;

    public SearchResultModel(LocatorGeocodeResult result) {
        this.address = result.getAddress();
        this.location = result.getLocation();
        this.spatialReference = result.getSpatialreference();
    }

    public SearchResultModel(LocatorReverseGeocodeResult result) {

        // Reverse geocodes carry the address in the Match_addr field; when that field is absent
        // the address is null.
        this.address = (String) result.getAddressFields().get("Match_addr");
        this.location = result.getLocation();
        this.spatialReference = result.getSpatialreference();
    }

    public SearchResultModel(FindResult result, SpatialReference spatialReference) {

        // The find result's matched value serves as the address, and the caller supplies the
        // spatial reference.
        this.location = result.getGeometry();
        this.spatialReference = spatialReference;
        this.address = result.getValue();

    }

    public String getAddress() {
        return address;
    }

    public Geometry getLocation() {
        return location;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

}
