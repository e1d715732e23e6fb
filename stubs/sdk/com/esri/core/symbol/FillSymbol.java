// Stands in for the ArcGIS Runtime SDK for Android: a symbol for areas, with an outline.
package com.esri.core.symbol;

import java.util.Map;

public abstract class FillSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

    private int color;
    private LineSymbol outline;

    FillSymbol(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public LineSymbol getOutline() {
        return outline;
    }

    public void setOutline(LineSymbol outline) {
        this.outline = outline;
    }

    abstract Map<String, Object> json();

    @Override
    public String toJson() throws Exception {
        return SymbolHelper.write(json());
    }
}
