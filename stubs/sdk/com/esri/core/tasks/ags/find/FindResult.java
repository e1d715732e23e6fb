// Stands in for the ArcGIS Runtime SDK for Android: one feature a find matched.
package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.Geometry;

public class FindResult {

    private final Geometry geometry;
    private final String value;

    FindResult(Geometry geometry, String value) {
        this.geometry = geometry;
        this.value = value;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** The matched field's value. */
    public String getValue() {
        return value;
    }
}
