// Stands in for the ArcGIS Runtime SDK for Android: a solid, dashed or dotted line (esriSLS).
package com.esri.core.symbol;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleLineSymbol extends LineSymbol {

    private static final long serialVersionUID = 1L;

    public enum STYLE {
        SOLID("esriSLSSolid"), DASH("esriSLSDash"), DOT("esriSLSDot"), DASHDOT("esriSLSDashDot"),
        DASHDOTDOT("esriSLSDashDotDot"), NULL("esriSLSNull");

        final String json;

        STYLE(String json) {
            this.json = json;
        }

        /** The style by its JSON name (esriSLSDash) or its own name, case ignored; null if none. */
        public static STYLE fromString(String name) {
            for (STYLE style : values()) {
                if (style.json.equalsIgnoreCase(name) || style.name().equalsIgnoreCase(name)) {
                    return style;
                }
            }
            return null;
        }
    }

    private STYLE style;

    public SimpleLineSymbol(int color, float width) {
        this(color, width, STYLE.SOLID);
    }

    public SimpleLineSymbol(int color, float width, STYLE style) {
        super(color, width);
        this.style = style;
    }

    public STYLE getStyle() {
        return style;
    }

    public void setStyle(STYLE style) {
        this.style = style;
    }

    @Override
    Map<String, Object> json() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", "esriSLS");
        json.put("style", (style == null ? STYLE.SOLID : style).json);
        json.put("color", SymbolHelper.rgba(getColor()));
        json.put("width", getWidth());
        return json;
    }
}
