// Stands in for the ArcGIS Runtime SDK for Android: a plainly filled area (esriSFS).
package com.esri.core.symbol;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleFillSymbol extends FillSymbol {

    private static final long serialVersionUID = 1L;

    public enum STYLE {
        SOLID("esriSFSSolid"), NULL("esriSFSNull"), HORIZONTAL("esriSFSHorizontal"), VERTICAL("esriSFSVertical"),
        FORWARD_DIAGONAL("esriSFSForwardDiagonal"), BACKWARD_DIAGONAL("esriSFSBackwardDiagonal"),
        CROSS("esriSFSCross"), DIAGONAL_CROSS("esriSFSDiagonalCross");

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
            return SOLID;
        }
    }

    private STYLE style;

    public SimpleFillSymbol(int color, STYLE style) {
        super(color);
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
        json.put("type", "esriSFS");
        json.put("style", (style == null ? STYLE.SOLID : style).json);
        json.put("color", SymbolHelper.rgba(getColor()));
        if (getOutline() != null) {
            json.put("outline", getOutline().json());
        }
        return json;
    }
}
