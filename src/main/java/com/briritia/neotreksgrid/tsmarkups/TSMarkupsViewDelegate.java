/*
 * Operations that markup code calls on the map view's host: reading GPS state and position,
 * entering and leaving sketch mode, centring the map, and adding, removing, showing or hiding
 * markup elements by id. The host also handles markup deletion and drawing order, and can return
 * the map view itself.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.briritia.neotreksgrid.TSMapView;

import java.util.List;

public interface TSMarkupsViewDelegate {

    boolean willRequireGPS();

    Point getCurrentGPSPosition();

    boolean isInSketchMode();

    TSSketchGraphicsLayer enterSketchMode();

    void leaveSketchMode();

    void markupDeleted(TSMarkup markup);

    void centerToGeometry(Geometry geometry);

    TSMapView getMapView();

    void clearSketchLayer();

    void updateMarkupsDrawingOrder(TSMarkup selectedMarkup);

    void addMarkupElements(List<TSMarkupElement> markupElements);

    void removeMarkupElements(int[] elementIds);

    void centerToPoint(Point position);

    void markupWillEdit();

    void setMarkupElementsVisibility(int[] markupElementIds, boolean b);

    void setMarkupElementVisibility(int markupElementId, boolean visible);
}
