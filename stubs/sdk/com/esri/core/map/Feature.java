// Stands in for the ArcGIS Runtime SDK for Android: a geometry with attributes.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.util.Map;

public interface Feature {

    Object getAttributeValue(String name);

    Map<String, Object> getAttributes();

    Geometry getGeometry();

    SpatialReference getSpatialReference();
}
