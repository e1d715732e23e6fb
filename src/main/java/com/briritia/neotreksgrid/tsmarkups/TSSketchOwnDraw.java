/*
 * Draws a line markup in the LINE_STYLE dash pattern without any measurements: while the last
 * point is selected, each move is passed to onClick, so dragging feeds every position through the
 * base click handling, and other points move normally. Release does nothing, and validation needs
 * at least two points.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.symbol.SimpleLineSymbol;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

/**
 * An example of "easy" own markup implementation
 */
public class TSSketchOwnDraw extends TSSketchBaseLine {
    /**
     * Read when the constructor runs, so changing it affects only sketches created afterwards.
     */
    public static SimpleLineSymbol.STYLE LINE_STYLE = SimpleLineSymbol.STYLE.DASHDOTDOT;


    public TSSketchOwnDraw(String toolName, MapView map, GraphicsLayer layer) {
        super(toolName, layer, map, LINE_STYLE);
    }

    public TSSketchOwnDraw(String toolName, MapView map, GraphicsLayer layer, Polyline polyline) {
        super(toolName, layer, map, polyline,LINE_STYLE);
    }

    @Override
    public void onMove(Point point) {

        // A selected index equal to the last index sends the move to onClick instead of
        // super.onMove.
        if (getSelectedIndex() == pointDefinitoon.size()-1) //when drawing the last next point, use click as move
            onClick(point);
        else
        super.onMove(point);
    }

    @Override
    public void onClickUp(Point point) {
    }

    public void setMode(SketchMode mode) {
    }

    public void showMeasure(boolean show) {
    }

    @Override
    public boolean isMeasureVisible() {
        return false;
    }

    public void setUnit(TSUnits unit) {
    }

    @Override
    public void setSketchConfiguration(SketchConfiguration configuration) {
        //not to be used here
    }

    @Override
    public boolean validate(IMessageBoxGenerator msg, SketchConfiguration conf) {
        boolean retVal = false;

        int pointCount = pointDefinitoon.size();
        if (pointCount < 2) {
            msg.displayMessageDialog("Missing geometry", "Geometry of the markup is required, tap on the map to draw the geometry", Integer.valueOf(0));
        }
        else  {
            retVal = true;
        }

        return retVal;
    }

    @Override
    public boolean validate(SketchConfiguration conf) {
        int pointCount = pointDefinitoon.size();
        return  pointCount > 1;
    }

    @Override
    public void clearMarkupIds() {
        // Only the base graphic id is reset; this sketch keeps no measure graphics to forget.
        setGraphicId(-1);
    }

    @Override
    public void reassignToLayer(GraphicsLayer layer, MapView map) {
        reassign(layer, map);
    }
}
