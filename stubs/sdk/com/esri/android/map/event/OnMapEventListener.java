// Stands in for the ArcGIS Runtime SDK for Android: web map events; a type for MapView's constructors only.
package com.esri.android.map.event;

public interface OnMapEventListener {
}
