// Stands in for the ArcGIS Runtime SDK for Android: where and what a map service's identify looks at.
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

public class IdentifyParameters {

    /** The REST "layers" options by layer mode: 0 top, 1 visible, 2 all. */
    static final String[] LAYER_MODES = {"top", "visible", "all"};

    final Geometry geometry;
    final Envelope mapExtent;
    final SpatialReference spatialReference;
    private final int[] layers;
    final int width;
    final int height;
    final int dpi;
    final boolean returnGeometry;
    int layerMode;
    int tolerance;

    public IdentifyParameters(Geometry geometry, Envelope mapExtent, SpatialReference spatialReference, int[] layers,
            int width, int height, int dpi, boolean returnGeometry) {
        this.geometry = geometry;
        this.mapExtent = mapExtent;
        this.spatialReference = spatialReference;
        this.layers = layers;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.returnGeometry = returnGeometry;
    }

    /** The layer ids given, or null when none were. */
    public int[] getLayers() {
        return layers;
    }

    public void setLayerMode(int layerMode) {
        this.layerMode = layerMode;
    }

    /** The search radius in screen pixels. */
    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }
}
