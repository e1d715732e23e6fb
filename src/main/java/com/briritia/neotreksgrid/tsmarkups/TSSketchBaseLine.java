/*
 * Interactive line or polygon sketch that keeps an ordered list of vertices and mirrors them on a
 * graphics layer. Clicks either select the nearest vertex or append a new one, and moves
 * reposition the selected vertex. Each change calls Update, which rebuilds the geometry from the
 * vertices and then adds or updates three kinds of graphics: a white background line, the red
 * sketch line or outline, and one marker per vertex. The layer ids of these graphics are cached
 * and count as "not yet added" while negative, so clearMarkupIds makes the next Update add
 * everything again.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.graphics.Color;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.LineSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.briritia.neotreksgrid.TSUnits;

import java.util.ArrayList;
import java.util.List;

public abstract class TSSketchBaseLine extends TSSketchBase implements ITSSketchGraphic {

    /**
     * Above this many vertices, getMeasureVisible turns the measure off.
     */
    private static final int MEASURE_POINT_LIMIT = 100;
    /**
     * Marker size in pixels. FindPoint also uses it to size its hit radius, so changing it affects
     * both.
     */
    public static int POINT_SIZE = 12;

    private boolean isClosed;
    private boolean measureVisible = true;
    private TSUnits measureUnitType = TSUnits.TSUnitsImperial;
    private SketchMode drawMode = SketchMode.LINE;

    /**
     * Index into pointDefinitoon of the selected vertex, or -1 when no vertex is selected.
     */
    private int selectedIndex = -1;
    /**
     * Layer id of the white background line, or -1 until Update adds it.
     */
    private int graphicBackgroundId = -1;
    protected List<PointDefinition> pointDefinitoon = new ArrayList<PointDefinition>();
    private SimpleLineSymbol.STYLE LINE_STYLE = SimpleLineSymbol.STYLE.SOLID;

    public TSSketchBaseLine(String name, GraphicsLayer layer, MapView mapView, boolean isClosed) {
        super(name, layer, mapView);
        setClosed(isClosed);
    }

    public TSSketchBaseLine(String name, GraphicsLayer layer, MapView mapView, SimpleLineSymbol.STYLE style) {
        super(name, layer, mapView);
        this.LINE_STYLE = style;
        setClosed(false);
    }

    /**
     * Copies every vertex of the polygon, selects the last one and draws at once. For an empty
     * geometry the selection stays -1.
     */
    public TSSketchBaseLine(String name, GraphicsLayer layer, MapView mapView, Polygon graphicGeometry) {
        super(name, layer, mapView);
        setClosed(true);
        int nb = graphicGeometry.getPointCount();
        for (int i = 0; i < nb; i++) {
            this.pointDefinitoon.add(new PointDefinition(graphicGeometry.getPoint(i)));
        }
        this.setSelectedIndex(nb - 1);
        Update();
    }

    public TSSketchBaseLine(String name, GraphicsLayer layer, MapView mapView, Polyline graphicGeometry) {
        super(name, layer, mapView);
        setClosed(false);
        int nb = graphicGeometry.getPointCount();
        for (int i = 0; i < nb; i++) {
            this.pointDefinitoon.add(new PointDefinition(graphicGeometry.getPoint(i)));
        }
        this.setSelectedIndex(nb - 1);
        Update();
    }

    public TSSketchBaseLine(String name, GraphicsLayer layer, MapView mapView, Polyline graphicGeometry, SimpleLineSymbol.STYLE style) {
        super(name, layer, mapView);
        this.LINE_STYLE = style;
        setClosed(false);
        int nb = graphicGeometry.getPointCount();
        for (int i = 0; i < nb; i++) {
            this.pointDefinitoon.add(new PointDefinition(graphicGeometry.getPoint(i)));
        }
        this.setSelectedIndex(nb - 1);
        Update();
    }

    @Override
    public void setDrawingMode(SketchMode drawMode) {
        this.drawMode = drawMode;
    }

    public SketchMode getDrawingMode() {
        return this.drawMode;
    }

    @Override
    public void setMeasureVisible(boolean visible) {
        this.measureVisible = visible;
    }

    /**
     * Get Value indicating if measure is visible or not.
     * If number of points is bigger then MEASURE_POINT_LIMIT, the measure is turned off.
     */
    public boolean getMeasureVisible() {
        // Once this flag is cleared by the limit check below, later calls return here, so the
        // toast shows only once until setMeasureVisible(true) is called again.
        if (this.measureVisible == false) {
            return false;
        }
        // Freehand DRAW mode never shows a measure, whatever the flag says.
        if (this.drawMode == SketchMode.DRAW) {
            return false;
        }
        // Example: at 101 vertices the flag is cleared and a toast is shown if a map view exists.
        // At 100 vertices the measure still shows.
        if (this.pointDefinitoon.size() > MEASURE_POINT_LIMIT) {
            this.measureVisible = false;
            MapView m = getMapView();
            if (m != null) {
                Toast.makeText(super.getMapView().getContext(), "To many points. Measure limit extend", Toast.LENGTH_LONG).show();
            }
            return false;
        }

        return this.measureVisible;
    }

    @Override
    public void setMeasureUnitType(TSUnits unitType) {
        this.measureUnitType = unitType;
    }

    /**
     * Gets UnitType of measure item
     */
    public TSUnits getMeasureUnitType() {
        return this.measureUnitType;
    }

    @Override
    public Graphic getGraphic() {
        // Returns null until Update has added the main graphic.
        return getGraphicId() >= 0 ? this.getLayer().getGraphic(getGraphicId()) : null;
    }

    @Override
    public void onClick(Point point) {
        // A click near an existing vertex selects it. Otherwise the click appends a vertex, which
        // becomes the selection.
        int index = this.FindPoint(point);
        if (index >= 0) {
            this.setSelectedIndex(index);
        } else {
            this.pointDefinitoon.add(new PointDefinition(point));
            this.setSelectedIndex(this.pointDefinitoon.size() - 1);
        }
        Update();
    }

    @Override
    public void onMove(Point point) {
        int count = this.pointDefinitoon.size();
        // The bounds check keeps a move with no selection (-1) from touching the list, but the
        // sketch is still redrawn.
        if ((this.getSelectedIndex() <= count - 1) && (this.getSelectedIndex() >= 0)) {
            PointDefinition def = this.pointDefinitoon.get(this.getSelectedIndex());
            def.point = point;
        }
        Update();
    }

    @Override
    public void updateGraphic() {
        Update();
    }

    /**
     * Does nothing when getGeometry returns null, that is, when no map view is attached.
     */
    private void Update() {
        Geometry geo = getGeometry();
        if (geo == null) {
            return;
        }

        // The 3-pixel white line is added before the red one. This gives the red line a white
        // border underneath.
        if (graphicBackgroundId < 0) {
            SimpleLineSymbol bckLine = new SimpleLineSymbol(Color.WHITE, 3);
            graphicBackgroundId = this.getLayer().addGraphic(new Graphic(geo, bckLine));
        } else {
            this.getLayer().updateGraphic(graphicBackgroundId, geo);
        }

        if (getGraphicId() < 0) {
            // An open sketch gets a plain red line. A closed one gets an unfilled polygon symbol
            // with a red outline.
            if (!isClosed()) {
                SimpleLineSymbol line = new SimpleLineSymbol(Color.RED, 1, LINE_STYLE);
                this.setGraphicId(this.getLayer().addGraphic(new Graphic(geo, line)));
            } else {
                SimpleFillSymbol sym = new SimpleFillSymbol(Color.TRANSPARENT, SimpleFillSymbol.STYLE.NULL);

                LineSymbol line = new SimpleLineSymbol(Color.RED, 1, LINE_STYLE);
                sym.setOutline(line);
                this.setGraphicId(this.getLayer().addGraphic(new Graphic(geo, sym)));
            }
        } else {
            this.getLayer().updateGraphic(getGraphicId(), geo);
        }

        // Draw all points
        int count = pointDefinitoon.size();
        // Vertices are visited from last to first. Each marker not yet on the layer is added, and
        // only the selected vertex's existing marker has its position updated.
        for (int i = count - 1; i >= 0; i--) {
            PointDefinition def = this.pointDefinitoon.get(i);
            CreateOrUpdatePoint(i, def);
        }

    }

    /**
     * Adds a red circle for the selected vertex or a pale square for any other. For an existing
     * marker it only moves the selected one, since onMove changes no other vertex. Restyling on a
     * change of selection is done in setSelectedIndex.
     */
    private void CreateOrUpdatePoint(int index, PointDefinition def) {
        if (def.pointId < 0) {

            if (getSelectedIndex() == index) {
                SimpleMarkerSymbol circle = new SimpleMarkerSymbol(Color.RED, POINT_SIZE, SimpleMarkerSymbol.STYLE.CIRCLE);
                circle.setOutline(new SimpleLineSymbol(Color.argb(255, 0, 0, 0), 1, SimpleLineSymbol.STYLE.SOLID));
                def.pointId = this.getLayer().addGraphic(new Graphic(def.point, circle));
            } else {
                SimpleMarkerSymbol square = new SimpleMarkerSymbol(Color.argb(220, 180, 180, 255), POINT_SIZE - 2, SimpleMarkerSymbol.STYLE.SQUARE);
                square.setOutline(new SimpleLineSymbol(Color.argb(255, 255, 255, 255), 1, SimpleLineSymbol.STYLE.SOLID));
                def.pointId = this.getLayer().addGraphic(new Graphic(def.point, square));
            }
        } else {
            if (this.getSelectedIndex() == index) {
                this.getLayer().updateGraphic(def.pointId, def.point);
            }
        }
    }

    protected Geometry getGeometry() {
        MultiPath geometry = null;

        int count = this.pointDefinitoon.size();
        // A polygon needs at least three vertices. Example: a closed sketch with 2 vertices is
        // built as a polyline until a third vertex is added.
        if ((this.isClosed()) && (count > 2)) {
            geometry = new Polygon();
        } else {
            geometry = new Polyline();
        }

        for (int i = 0; i < count; i++) {
            if (i == 0) {
                geometry.startPath(this.pointDefinitoon.get(i).point);
            } else {
                geometry.lineTo(this.pointDefinitoon.get(i).point);
            }
        }

        MapView mapView = this.getMapView();
        if (mapView == null) {
            return null;
        }
        // Simplifies the path in the map's spatial reference before it is used as the graphic's
        // geometry.
        return GeometryEngine.simplify(geometry, mapView.getSpatialReference());
    }

    protected int FindPoint(Point point) {
        if (point == null || point.isEmpty()) {
            return -1;
        }

        double minDiff = Double.MAX_VALUE;
        int minIndex = -1;

        MapView mapView = this.getMapView();
        if (mapView == null) {
            return -1;
        }

        // Hit radius in map units: the X distance spanned by 60 screen pixels (POINT_SIZE 12 × 5).
        double sensity = mapView.toMapPoint(POINT_SIZE * 5, POINT_SIZE * 5).getX() - mapView.toMapPoint(0, 0).getX();

        int nb = pointDefinitoon.size();
        PointDefinition point1;
        // The scan runs from the newest vertex down. Because minDiff only falls, the first vertex
        // to come within the radius is returned. Overlapping vertices therefore resolve to the
        // highest index, and -1 means no vertex was in range.
        for (int i = nb - 1; i >= 0; i--) {
            point1 = pointDefinitoon.get(i);
            double diffx = point1.point.getX() - point.getX();
            double diffy = point1.point.getY() - point.getY();
            // This value is the Euclidean distance itself, not its square.
            double distSQ = Math.sqrt(diffx * diffx + diffy * diffy);
            if (distSQ < minDiff) {
                minDiff = distSQ;
                minIndex = i;
            }
            if (minDiff < sensity) {
                return minIndex;
            }
        }

        return -1;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * When a different vertex was already selected, the new vertex's marker is restyled as a
     * circle and the old one's as a square. On the first selection (current -1) no restyle
     * happens, and Update creates the marker in the selected style.
     */
    public void setSelectedIndex(int value) {
        int index = this.getSelectedIndex();
        if ((index >= 0) && (index != value)) {
            SimpleMarkerSymbol circle = new SimpleMarkerSymbol(Color.RED, POINT_SIZE, SimpleMarkerSymbol.STYLE.CIRCLE);
            circle.setOutline(new SimpleLineSymbol(Color.argb(255, 0, 0, 0), 1, SimpleLineSymbol.STYLE.SOLID));
            this.getLayer().updateGraphic(pointDefinitoon.get(value).pointId, circle);

            SimpleMarkerSymbol square = new SimpleMarkerSymbol(Color.argb(220, 180, 180, 255), POINT_SIZE - 2, SimpleMarkerSymbol.STYLE.SQUARE);
            square.setOutline(new SimpleLineSymbol(Color.argb(255, 255, 255, 255), 1, SimpleLineSymbol.STYLE.SOLID));
            this.getLayer().updateGraphic(pointDefinitoon.get(this.getSelectedIndex()).pointId, square);
        }
        this.selectedIndex = value;
    }

    public boolean isClosed() {
        return isClosed;
    }

    private void setClosed(boolean closed) {
        this.isClosed = closed;
    }

    @Override
    public void clearMarkupIds() {
        // Resets every cached layer id to -1, so the next Update adds all graphics again, for
        // example after reassign to another layer.
        this.setGraphicId(-1);
        this.graphicBackgroundId = -1;
        for (PointDefinition p : this.pointDefinitoon) {
            p.pointId = -1;
        }
    }

    /**
     * One vertex of the sketch plus the layer id of its marker, which is -1 until the marker is
     * added.
     */
    protected static class PointDefinition {
        public Point point;
        public int pointId = -1;

        public PointDefinition(Point point) {
            this.point = point;
        }
    }
}
