// Stands in for the ArcGIS Runtime SDK for Android: a long press on the map, in screen pixels.
package com.esri.android.map.event;

public interface OnLongPressListener {

    boolean onLongPress(float x, float y);
}
