// Stands in for the ArcGIS Runtime SDK for Android: a circle, square or other simple marker (esriSMS).
package com.esri.core.symbol;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleMarkerSymbol extends MarkerSymbol {

    private static final long serialVersionUID = 1L;

    public enum STYLE {
        CIRCLE("esriSMSCircle"), SQUARE("esriSMSSquare"), CROSS("esriSMSCross"), X("esriSMSX"),
        DIAMOND("esriSMSDiamond"), TRIANGLE("esriSMSTriangle");

        final String json;

        STYLE(String json) {
            this.json = json;
        }

        static STYLE fromJson(String name) {
            for (STYLE style : values()) {
                if (style.json.equals(name)) {
                    return style;
                }
            }
            return CIRCLE;
        }
    }

    private int color;
    private STYLE style;
    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        this.color = color;
        this.style = style;
        setSize(size);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public STYLE getStyle() {
        return style;
    }

    /** Width and height, in pixels. */
    public void setSize(int size) {
        setSize(size, size);
    }

    public SimpleLineSymbol getOutline() {
        return outline;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }

    @Override
    Map<String, Object> json() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", "esriSMS");
        json.put("style", (style == null ? STYLE.CIRCLE : style).json);
        json.put("color", SymbolHelper.rgba(color));
        json.put("size", getWidth());
        if (outline != null) {
            json.put("outline", outline.json());
        }
        return json;
    }
}
