// Stands in for the ArcGIS Runtime SDK for Android: options for a new map; a type for MapView's constructors only.
package com.esri.android.map;

public class MapOptions {
}
