// Stands in for the ArcGIS Runtime SDK for Android: the address a locator found near a point.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.Map;

public class LocatorReverseGeocodeResult {

    private final Map<String, String> addressFields;
    private final Point location;
    private final SpatialReference spatialReference;

    LocatorReverseGeocodeResult(Map<String, String> addressFields, Point location, SpatialReference spatialReference) {
        this.addressFields = addressFields;
        this.location = location;
        this.spatialReference = spatialReference;
    }

    /** The address fields by name, e.g. "Match_addr". */
    public Map<String, String> getAddressFields() {
        return addressFields;
    }

    public Point getLocation() {
        return location;
    }

    public SpatialReference getSpatialreference() {
        return spatialReference;
    }
}
