// Stands in for the ArcGIS Runtime SDK for Android: a portal base map; a type for MapView's constructors only.
package com.esri.core.portal;

public class BaseMap {
}
