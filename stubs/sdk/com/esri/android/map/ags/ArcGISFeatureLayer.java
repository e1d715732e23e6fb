// Stands in for the ArcGIS Runtime SDK for Android: a graphics layer made from a feature collection.
package com.esri.android.map.ags;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class ArcGISFeatureLayer extends GraphicsLayer {

    public enum MODE { SNAPSHOT, ONDEMAND, SELECTION }

    public static class Options {
        public MODE mode = MODE.ONDEMAND;
    }

    private final String layerDefinition;
    private final FeatureSet features;

    /**
     * A layer of the features, drawn with their own symbols or else the renderer of the layer
     * definition (JSON: drawingInfo.renderer, simple or uniqueValue). The definition override is
     * not used.
     */
    public ArcGISFeatureLayer(String layerDefinition, String definitionOverride, FeatureSet features, Options options,
                              boolean initialize) {
        super(false);
        this.layerDefinition = layerDefinition;
        this.features = features;
        if (initialize) {
            initLayer();
        }
    }

    /** Adds the features as graphics, then INITIALIZED; a definition that can't be read fails. */
    @Override
    protected void initLayer() {
        try {
            JsonNode renderer = new ObjectMapper().readTree(layerDefinition).path("drawingInfo").path("renderer");
            setDefaultSpatialReference(features.getSpatialReference());
            for (Graphic feature : features.getGraphics()) {
                Symbol symbol = feature.getSymbol() != null ? feature.getSymbol() : symbol(renderer, feature);
                addGraphic(new Graphic(feature.getGeometry(), symbol, feature.getAttributes()));
            }
            super.initLayer();
        } catch (Exception e) {
            changeStatus(Rest.failure(e));
        }
    }

    private static Symbol symbol(JsonNode renderer, Graphic feature) throws Exception {
        JsonNode symbol = renderer.get("symbol");
        if ("uniqueValue".equals(renderer.path("type").getTextValue())) {
            Object value = feature.getAttributeValue(renderer.path("field1").getTextValue());
            symbol = renderer.get("defaultSymbol");
            for (JsonNode info : renderer.path("uniqueValueInfos")) {
                if (value != null && value.toString().equals(info.path("value").asText())) {
                    symbol = info.get("symbol");
                }
            }
        }
        return symbol == null || symbol.isNull() ? null : SymbolHelper.createSymbol(symbol.traverse());
    }
}
