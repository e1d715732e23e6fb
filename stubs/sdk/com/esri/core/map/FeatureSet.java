// Stands in for the ArcGIS Runtime SDK for Android: features with a spatial reference, in ArcGIS JSON.
package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeatureSet {

    private SpatialReference spatialReference;
    private Graphic[] graphics = new Graphic[0];

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public Graphic[] getGraphics() {
        return graphics.clone();
    }

    /** Reads {"spatialReference", "features": [{"geometry", "attributes", "symbol"}]}. */
    public static FeatureSet fromJson(JsonParser parser) throws Exception {
        // Only the spatial reference and the features are read; the fields, displayFieldName and
        // geometryType of the FeatureSet JSON are dropped, while the SDK's FeatureSet keeps its
        // fields.
        JsonNode node = Graphic.MAPPER.readTree(parser);
        FeatureSet set = new FeatureSet();
        JsonNode sr = node.path("spatialReference");
        JsonNode wkid = sr.has("wkid") ? sr.get("wkid") : sr.get("latestWkid");
        set.spatialReference = wkid == null ? null : SpatialReference.create(wkid.getIntValue());
        List<Graphic> graphics = new ArrayList<Graphic>();
        for (JsonNode feature : node.path("features")) {
            graphics.add(Graphic.fromNode(feature));
        }
        set.graphics = graphics.toArray(new Graphic[0]);
        return set;
    }

    public static String toJson(FeatureSet set) throws Exception {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (set.graphics.length > 0 && set.graphics[0].getGeometry() != null) {
            String type = set.graphics[0].getGeometry().getType().name().toLowerCase();
            json.put("geometryType", "esriGeometry" + Character.toUpperCase(type.charAt(0)) + type.substring(1));
        }
        if (set.spatialReference != null) {
            json.put("spatialReference", Collections.singletonMap("wkid", set.spatialReference.getID()));
        }
        List<Object> features = new ArrayList<Object>();
        for (Graphic g : set.graphics) {
            features.add(g.toMap(null));
        }
        json.put("features", features);
        return Graphic.MAPPER.writeValueAsString(json);
    }
}
