/*
 * Contract for an interactive sketch shape: it takes a style and a drawing mode, reacts to map
 * press, release and move points, rebuilds and exposes its Graphic, and shows measurements in
 * chosen units. It can be moved to another layer and map view, and it validates itself against a
 * configuration, with or without a message box generator.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

public interface ITSSketchGraphic  {
    void setSketchConfiguration(SketchConfiguration configuration);
    void setDrawingMode(SketchMode mode);
    void onClick(Point mapPoint);
    void onClickUp(Point mapPoint);
    void onMove(Point point);
    void updateGraphic();
    Graphic getGraphic();
    void setMeasureUnitType(TSUnits type);
    void setMeasureVisible(boolean isVisible);
    boolean isMeasureVisible();
    public void reassignToLayer(GraphicsLayer graphicsLayer, MapView mapView);
    public void clearMarkupIds();
    boolean validate(IMessageBoxGenerator messageBoxGenerator, SketchConfiguration sketchConfiguration);
    boolean validate (SketchConfiguration sketchConfiguration);
}
