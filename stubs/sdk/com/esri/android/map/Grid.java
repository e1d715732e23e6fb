// Stands in for the ArcGIS Runtime SDK for Android: the background grid of the map.
package com.esri.android.map;

public class Grid {

    /** The stand-in draws no grid, so there is nothing to show or hide. */
    public void setVisibility(boolean visible) {
    }
}
