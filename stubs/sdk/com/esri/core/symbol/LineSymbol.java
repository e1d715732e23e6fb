// Stands in for the ArcGIS Runtime SDK for Android: a symbol for lines and outlines.
package com.esri.core.symbol;

import java.util.Map;

public abstract class LineSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

    private int color;
    private float width;

    LineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }

    /** The colour as an Android ARGB int. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    abstract Map<String, Object> json();

    @Override
    public String toJson() throws Exception {
        return SymbolHelper.write(json());
    }
}
