// Stands in for the ArcGIS Runtime SDK for Android: what a map service's find operation looks for.
package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.SpatialReference;

public class FindParameters {

    String searchText;
    boolean contains = true;
    String[] searchFields;
    int[] layerIds;
    boolean returnGeometry = true;
    double maxAllowableOffset;
    SpatialReference outputSpatialRef;

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setContainsSearchText(boolean contains) {
        this.contains = contains;
    }

    public void setSearchFields(String[] searchFields) {
        this.searchFields = searchFields;
    }

    /** The layers to search; null leaves the choice to the service. */
    public void setLayerIds(int[] layerIds) {
        this.layerIds = layerIds;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }

    public void setMaxAllowableOffset(double maxAllowableOffset) {
        this.maxAllowableOffset = maxAllowableOffset;
    }

    public void setOutputSpatialRef(SpatialReference outputSpatialRef) {
        this.outputSpatialRef = outputSpatialRef;
    }
}
