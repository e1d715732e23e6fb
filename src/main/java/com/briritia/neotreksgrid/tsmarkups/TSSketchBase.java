/*
 * Base state for a sketch drawn on an ArcGIS graphics layer: its name, the layer and map view it
 * draws into, and the id of its main graphic in that layer. The id is INVALID_GRAPHICS_ID until a
 * subclass adds the graphic and stores the id. The layer and map view are transient, so Java
 * serialization skips them. reassign binds a restored sketch to a new layer and map view.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;

public abstract class TSSketchBase {

    protected static final int INVALID_GRAPHICS_ID = -1;
    private transient GraphicsLayer layer = null;
    private transient MapView mapView;
    private int graphicId = INVALID_GRAPHICS_ID;
    private String name;

    public TSSketchBase(String name, GraphicsLayer layer, MapView mapView) {
        this.layer = layer;
        this.mapView = mapView;
        this.name = name;
    }

    public GraphicsLayer getLayer() {
        return layer;
    }

    public int getGraphicId() {
        return graphicId;
    }

    public void setGraphicId(int value) {
        this.graphicId = value;
    }

    public MapView getMapView() {
        return mapView;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public void reassign(GraphicsLayer layer, MapView mapView) {
        this.layer = layer;
        this.mapView = mapView;
    }

}
