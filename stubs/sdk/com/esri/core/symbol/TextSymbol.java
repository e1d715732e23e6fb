// Stands in for the ArcGIS Runtime SDK for Android: a text drawn at a point (esriTS).
package com.esri.core.symbol;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextSymbol extends MarkerSymbol {

    private static final long serialVersionUID = 1L;

    public enum HorizontalAlignment { LEFT, RIGHT, CENTER, JUSTIFY }

    public enum VerticalAlignment { BASELINE, TOP, MIDDLE, BOTTOM }

    private String text;
    private float size;
    private int color;
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
    private VerticalAlignment verticalAlignment = VerticalAlignment.BASELINE;

    public TextSymbol(int size, String text, int color) {
        this.size = size;
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The font size, in pixels. */
    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
    }

    public void setVerticalAlignment(VerticalAlignment alignment) {
        this.verticalAlignment = alignment;
    }

    @Override
    Map<String, Object> json() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", "esriTS");
        json.put("color", SymbolHelper.rgba(color));
        json.put("text", text);
        json.put("horizontalAlignment", horizontalAlignment.name().toLowerCase());
        json.put("verticalAlignment", verticalAlignment.name().toLowerCase());
        // The font object carries only the size, because this stub keeps no font family, style or
        // weight, which the SDK's TextSymbol has.
        json.put("font", Collections.singletonMap("size", size));
        return json;
    }
}
