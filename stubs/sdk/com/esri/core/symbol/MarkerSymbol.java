// Stands in for the ArcGIS Runtime SDK for Android: a symbol drawn at a point, in pixels.
package com.esri.core.symbol;

import java.util.Map;

public abstract class MarkerSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

    private float angle;
    private float width;
    private float height;
    private float offsetX;
    private float offsetY;

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    /** The JSON of the marker's own fields, with angle and offsets added. */
    abstract Map<String, Object> json();

    @Override
    public String toJson() throws Exception {
        Map<String, Object> json = json();
        json.put("angle", angle);
        json.put("xoffset", offsetX);
        json.put("yoffset", offsetY);
        return SymbolHelper.write(json);
    }
}
