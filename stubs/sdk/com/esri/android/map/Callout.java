// Stands in for the ArcGIS Runtime SDK for Android: a view shown on the map above a map point.
package com.esri.android.map;

import android.view.View;

import com.esri.core.geometry.Point;

public class Callout {

    private final MapView map;
    private View content;
    private Point coordinates;

    Callout(MapView map) {
        this.map = map;
    }

    public void setContent(View content) {
        boolean shown = isShowing();
        hide();
        this.content = content;
        if (shown) {
            show();
        }
    }

    public void setCoordinates(Point coordinates) {
        this.coordinates = coordinates;
        map.requestLayout();
    }

    /** The XML style of the callout frame: the stand-in draws no frame, the content shows as it is. */
    public void setStyle(int styleResource) {
    }

    public void show() {
        if (content != null && content.getParent() == null) {
            map.addView(content);
        }
    }

    public void hide() {
        if (isShowing()) {
            map.removeView(content);
        }
    }

    private boolean isShowing() {
        return content != null && content.getParent() == map;
    }

    /** Places the content centred above the coordinates. */
    void layout() {
        Point at = isShowing() && coordinates != null ? map.toScreenPoint(coordinates) : null;
        if (at != null) {
            int left = (int) at.getX() - content.getMeasuredWidth() / 2;
            int top = (int) at.getY() - content.getMeasuredHeight();
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
    }
}
