// Stands in for the ArcGIS Runtime SDK for Android: a geometry drawn with a symbol, with attributes.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Graphic implements Feature, Serializable {

    private static final long serialVersionUID = 1L;

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final Geometry geometry;
    private final Symbol symbol;
    private final HashMap<String, Object> attributes;
    private final int drawOrder;
    private final int uid;

    public Graphic(Geometry geometry, Symbol symbol) {
        this(geometry, symbol, null, 0);
    }

    public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
        this(geometry, symbol, attributes, 0);
    }

    public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, int drawOrder) {
        this(geometry, symbol, attributes, drawOrder, -1);
    }

    /** The graphic as a GraphicsLayer keeps it, under the id the layer gave it. */
    public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, int drawOrder, int uid) {
        this.geometry = geometry;
        this.symbol = symbol;
        this.attributes = attributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(attributes);
        this.drawOrder = drawOrder;
        this.uid = uid;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    /** A copy of the attributes. */
    @Override
    public Map<String, Object> getAttributes() {
        return new HashMap<String, Object>(attributes);
    }

    @Override
    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    public int getDrawOrder() {
        return drawOrder;
    }

    /** The id of the graphic in its GraphicsLayer; -1 for one not taken from a layer. */
    public int getUid() {
        return uid;
    }

    /** The "spatialReference" attribute, which fromJson fills from the geometry's JSON. */
    @Override
    public SpatialReference getSpatialReference() {
        Object sr = attributes.get("spatialReference");
        return sr instanceof SpatialReference ? (SpatialReference) sr : null;
    }

    /** {"geometry", "symbol", "attributes"}; the geometry carries getSpatialReference(). */
    public static String toJson(Graphic graphic) throws Exception {
        return MAPPER.writeValueAsString(graphic.toMap(graphic.getSpatialReference()));
    }

    /** Reads the form toJson writes; the geometry's spatial reference becomes an attribute. */
    public static Graphic fromJson(JsonParser parser) throws Exception {
        return fromNode(MAPPER.readTree(parser));
    }

    Map<String, Object> toMap(SpatialReference sr) throws Exception {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (geometry != null) {
            json.put("geometry", MAPPER.readTree(GeometryEngine.geometryToJson(sr, geometry)));
        }
        if (symbol != null) {
            json.put("symbol", MAPPER.readTree(symbol.toJson()));
        }
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            Object v = e.getValue();
            if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
                values.put(e.getKey(), v);
            }
        }
        json.put("attributes", values);
        return json;
    }

    static Graphic fromNode(JsonNode node) throws Exception {
        JsonNode g = node.get("geometry");
        MapGeometry geometry = g == null || g.isNull() ? null : GeometryEngine.jsonToGeometry(g.traverse());
        JsonNode s = node.get("symbol");
        Symbol symbol = s == null || s.isNull() ? null : SymbolHelper.createSymbol(s.traverse());
        Map<String, Object> attributes = new HashMap<String, Object>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("attributes").getFields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            attributes.put(e.getKey(), MAPPER.treeToValue(e.getValue(), Object.class));
        }
        if (geometry != null && geometry.getSpatialReference() != null) {
            attributes.put("spatialReference", geometry.getSpatialReference());
        }
        return new Graphic(geometry == null ? null : geometry.getGeometry(), symbol, attributes);
    }
}
