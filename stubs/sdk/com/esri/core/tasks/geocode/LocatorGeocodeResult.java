// Stands in for the ArcGIS Runtime SDK for Android: one address candidate a locator found.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

public class LocatorGeocodeResult {

    private final String address;
    private final Point location;
    private final SpatialReference spatialReference;

    LocatorGeocodeResult(String address, Point location, SpatialReference spatialReference) {
        this.address = address;
        this.location = location;
        this.spatialReference = spatialReference;
    }

    public String getAddress() {
        return address;
    }

    public Point getLocation() {
        return location;
    }

    public SpatialReference getSpatialreference() {
        return spatialReference;
    }
}
