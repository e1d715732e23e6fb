// Stands in for the ArcGIS Runtime SDK for Android: one feature an identify found.
package com.esri.core.tasks.identify;

import java.util.Map;

public class IdentifyResult {

    private final String layerName;
    private final String displayFieldName;
    private final Map<String, Object> attributes;

    IdentifyResult(String layerName, String displayFieldName, Map<String, Object> attributes) {
        this.layerName = layerName;
        this.displayFieldName = displayFieldName;
        this.attributes = attributes;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getDisplayFieldName() {
        return displayFieldName;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
