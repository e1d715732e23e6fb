/*
 * Draws a single map location as a green circle with a thin black outline on a graphics layer and
 * keeps that graphic in step with taps and drags. The graphic id held by the base class links this
 * object to its layer graphic. A negative id means nothing is drawn, so updateGraphic adds a new
 * graphic; otherwise it only moves the existing one. Validation only checks that a location has
 * been set. The measurement and configuration hooks do nothing for a point.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.graphics.Color;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.google.gson.Gson;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

public class TSSketchPoint extends TSSketchBase implements ITSSketchGraphic {
    private Point point;

    private static final int POINT_SIZE = 12;

    /**
     * Stores the start location without adding any graphic, leaving drawing to updateGraphic. A
     * null start point leaves the location unset, so validate returns false until a tap sets one.
     */
    public TSSketchPoint(String name, GraphicsLayer layer, MapView mapView, Point startPoint) {
        super(name, layer, mapView);

        if (startPoint != null) {
            this.point = startPoint;
        }
    }

    /**
     * Unlike the other constructor, draws the point at once and records the layer's id for the new
     * graphic, so later updates move it instead of adding another.
     */
    public TSSketchPoint(String name, MapView mapView, GraphicsLayer layer, Point point) {
        super(name, layer, mapView);

        this.point = point;
        SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(Color.GREEN, POINT_SIZE, SimpleMarkerSymbol.STYLE.CIRCLE);
        pointSymbol.setOutline(new SimpleLineSymbol(Color.argb(255, 0, 0, 0), 1, SimpleLineSymbol.STYLE.SOLID));
        setGraphicId(layer.addGraphic(new Graphic(this.point, pointSymbol)));
    }

    @Override // from ITSSketchGraphic
    public void onClick(Point point) {
        this.point = point;
        updateGraphic();
    }

    @Override
    public void onClickUp(Point location) {
    }

    @Override
    public void onMove(Point point) {
        this.point = point;
        updateGraphic();
    }

    /**
     * Example: after clearMarkupIds sets the id to -1, the next call adds a fresh circle and
     * stores its id. With an id of 3, it only moves graphic 3 to the current location and keeps
     * its symbol.
     */
    @Override
    public void updateGraphic() {
        if (getGraphicId() < 0) {
            SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(Color.GREEN, POINT_SIZE, SimpleMarkerSymbol.STYLE.CIRCLE);
            pointSymbol.setOutline(new SimpleLineSymbol(Color.argb(255, 0, 0, 0), 1, SimpleLineSymbol.STYLE.SOLID));
            int id = getLayer().addGraphic(new Graphic(this.point, pointSymbol));
            setGraphicId(id);
        } else {
            getLayer().updateGraphic(getGraphicId(), point);
        }
    }

    @Override
    public Graphic getGraphic() {
        // Returns null while no graphic is drawn, that is while the id is negative.
        return (getGraphicId() >= 0) ? getLayer().getGraphic(getGraphicId()) : null;
    }

    @Override // from ITSSketchGraphic
    public void setDrawingMode(SketchMode mode) {

    }

    @Override // from ITSSketchGraphic
    public void setMeasureVisible(boolean show) {

    }

    @Override // from ITSSketchGraphic
    public boolean isMeasureVisible() {
        return false;
    }

    @Override // from ITSSketchGraphic
    public void setMeasureUnitType(TSUnits units) {

    }

    @Override // from ITSSketchGraphic
    public void setSketchConfiguration(SketchConfiguration config) {

    }

    @Override
    public boolean validate(IMessageBoxGenerator messageBox, SketchConfiguration geometryPointEditor) {
        boolean isValid = false;
        if (this.point == null) {
            messageBox.displayMessageDialog("Missing geometry", "Geometry of the markup is required, tap on the map to draw the geometry", Toast.LENGTH_SHORT);
        } else {
            isValid = true;
        }

        return isValid;
    }

    @Override
    public boolean validate(SketchConfiguration geometryPointEditor) {
        return this.point != null;
    }

    @Override
    public void clearMarkupIds() {
        // Marks the object as having no graphic without touching the layer, so the next
        // updateGraphic adds a new one.
        this.setGraphicId(-1);
    }

    @Override
    public void reassignToLayer(GraphicsLayer markupFeatureLayer, MapView mapView) {
        super.reassign(markupFeatureLayer, mapView);
    }


    public String toJson() {
        // Gson writes this object's non-transient, non-static fields, including those inherited
        // from the base class, into a JSON string.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
