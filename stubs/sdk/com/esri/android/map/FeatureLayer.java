// Stands in for the ArcGIS Runtime SDK for Android: a layer over a feature table (holds it; draws nothing).
package com.esri.android.map;

import com.esri.core.table.FeatureTable;

public class FeatureLayer extends Layer {

    private final FeatureTable table;

    /** The layer is initialized at once. */
    public FeatureLayer(FeatureTable table) {
        this.table = table;
        initLayer();
    }

    public FeatureTable getFeatureTable() {
        return table;
    }
}
