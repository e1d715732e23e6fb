// Stands in for the ArcGIS Runtime SDK for Android: a polygon of rings, kept without a closing point.
package com.esri.core.geometry;

public class Polygon extends MultiPath {

    @Override
    int minPathSize() {
        return 3;
    }

    @Override
    public Type getType() {
        return Type.POLYGON;
    }
}
