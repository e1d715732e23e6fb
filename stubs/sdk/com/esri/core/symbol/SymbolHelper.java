// Stands in for the ArcGIS Runtime SDK for Android: symbols read from their ArcGIS JSON.
package com.esri.core.symbol;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.Base64;
import java.util.Map;

public class SymbolHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** An esriSLS, esriSFS, esriSMS, esriPMS or esriTS symbol. */
    public static Symbol createSymbol(JsonParser parser) throws Exception {
        return read(MAPPER.readTree(parser));
    }

    private static Symbol read(JsonNode node) {
        String type = node.path("type").asText();
        int color = color(node.get("color"));
        switch (type) {
            case "esriSLS":
                return new SimpleLineSymbol(color, (float) node.path("width").asDouble(1),
                        node.has("style") ? SimpleLineSymbol.STYLE.fromString(node.path("style").asText()) : SimpleLineSymbol.STYLE.SOLID);
            case "esriSFS":
                SimpleFillSymbol fill = new SimpleFillSymbol(color, SimpleFillSymbol.STYLE.fromJson(node.path("style").asText()));
                if (present(node, "outline")) {
                    fill.setOutline((LineSymbol) read(node.get("outline")));
                }
                return fill;
            case "esriSMS":
                SimpleMarkerSymbol marker = new SimpleMarkerSymbol(color, (int) node.path("size").asDouble(8),
                        SimpleMarkerSymbol.STYLE.fromJson(node.path("style").asText()));
                if (present(node, "outline")) {
                    marker.setOutline((SimpleLineSymbol) read(node.get("outline")));
                }
                return placed(marker, node);
            case "esriPMS":
                String image = node.path("imageData").getTextValue();
                PictureMarkerSymbol picture = new PictureMarkerSymbol(image == null ? null : Base64.getMimeDecoder().decode(image));
                picture.setSize((float) node.path("width").asDouble(), (float) node.path("height").asDouble());
                return placed(picture, node);
            case "esriTS":
                TextSymbol text = new TextSymbol(0, node.path("text").getTextValue(), color);
                text.setSize((float) node.path("font").path("size").asDouble(10));
                for (TextSymbol.HorizontalAlignment h : TextSymbol.HorizontalAlignment.values()) {
                    if (h.name().equalsIgnoreCase(node.path("horizontalAlignment").asText())) {
                        text.setHorizontalAlignment(h);
                    }
                }
                for (TextSymbol.VerticalAlignment v : TextSymbol.VerticalAlignment.values()) {
                    if (v.name().equalsIgnoreCase(node.path("verticalAlignment").asText())) {
                        text.setVerticalAlignment(v);
                    }
                }
                return placed(text, node);
            default:
                throw new IllegalArgumentException("unknown symbol type: " + type);
        }
    }

    private static boolean present(JsonNode node, String name) {
        return node.has(name) && !node.get(name).isNull();
    }

    private static MarkerSymbol placed(MarkerSymbol marker, JsonNode node) {
        marker.setAngle((float) node.path("angle").asDouble());
        marker.setOffsetX((float) node.path("xoffset").asDouble());
        marker.setOffsetY((float) node.path("yoffset").asDouble());
        return marker;
    }

    /** An ARGB colour as the JSON [r, g, b, a]. */
    static int[] rgba(int color) {
        return new int[] {(color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, color >>> 24};
    }

    /** The JSON [r, g, b, a] (alpha 255 if left out) as ARGB; transparent when missing. */
    private static int color(JsonNode rgba) {
        if (rgba == null || rgba.size() < 3) {
            return 0;
        }
        int alpha = rgba.size() > 3 ? rgba.get(3).asInt() : 255;
        return alpha << 24 | rgba.get(0).asInt() << 16 | rgba.get(1).asInt() << 8 | rgba.get(2).asInt();
    }

    static String write(Map<String, Object> json) throws Exception {
        return MAPPER.writeValueAsString(json);
    }
}
