// Stands in for the ArcGIS Runtime SDK for Android: a polyline of one or more paths.
package com.esri.core.geometry;

public class Polyline extends MultiPath {

    @Override
    int minPathSize() {
        return 2;
    }

    @Override
    public Type getType() {
        return Type.POLYLINE;
    }
}
