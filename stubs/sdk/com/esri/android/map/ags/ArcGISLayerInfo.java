// Stands in for the ArcGIS Runtime SDK for Android: a sublayer of a map service, with its legend.
package com.esri.android.map.ags;

import com.esri.core.map.Legend;

import org.codehaus.jackson.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArcGISLayerInfo {

    private final int id;
    private final String name;
    private final double minScale;
    private final double maxScale;
    private boolean visible;
    private ArcGISLayerInfo parent;
    private final List<ArcGISLayerInfo> sublayers = new ArrayList<ArcGISLayerInfo>();
    private List<Legend> legend = Collections.emptyList();

    private ArcGISLayerInfo(JsonNode layer) {
        id = layer.path("id").asInt();
        name = layer.path("name").getTextValue();
        minScale = layer.path("minScale").asDouble();
        maxScale = layer.path("maxScale").asDouble();
        visible = layer.path("defaultVisibility").asBoolean(true);
    }

    /** The service's "layers" list, in its order, linked to parents and sublayers by parentLayerId. */
    static ArcGISLayerInfo[] all(JsonNode layers) {
        Map<Integer, ArcGISLayerInfo> byId = new LinkedHashMap<Integer, ArcGISLayerInfo>();
        for (JsonNode layer : layers) {
            ArcGISLayerInfo info = new ArcGISLayerInfo(layer);
            byId.put(info.id, info);
        }
        for (JsonNode layer : layers) {
            ArcGISLayerInfo parent = byId.get(layer.path("parentLayerId").asInt(-1));
            if (parent != null) {
                ArcGISLayerInfo info = byId.get(layer.path("id").asInt());
                info.parent = parent;
                parent.sublayers.add(info);
            }
        }
        return byId.values().toArray(new ArcGISLayerInfo[0]);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getMinScale() {
        return minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Null for a top-level layer. */
    public ArcGISLayerInfo getParentLayer() {
        return parent;
    }

    /** The sublayers; empty, never null, for a leaf. */
    public ArcGISLayerInfo[] getLayers() {
        return sublayers.toArray(new ArcGISLayerInfo[0]);
    }

    /** Filled by retrieveLegendInfo; empty before. */
    public List<Legend> getLegend() {
        return legend;
    }

    void setLegend(List<Legend> legend) {
        this.legend = legend;
    }
}
