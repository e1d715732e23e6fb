// Stands in for the ArcGIS Runtime SDK for Android: zoom gestures on the map (factor > 1 zooms in).
package com.esri.android.map.event;

public interface OnZoomListener {

    void preAction(float pivotX, float pivotY, double factor);

    void postAction(float pivotX, float pivotY, double factor);
}
