/*
 * Draws a line or polygon markup on a graphics layer and, when measuring is on, labels it: each
 * segment gets a marker and a rotated text with its geodesic length at its midpoint, and a closed
 * shape also gets its geodesic area as red text at the center of its bounding envelope. Mode,
 * visibility, unit, geometry, drag and release changes funnel into Update, which adds graphics on
 * first use and afterwards updates them through stored layer ids. During a drag only the segments
 * touching the selected point are recomputed, and their graphics and the area text are removed
 * until release. A registered measurement delegate receives the total length or area text at the
 * end of Update.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.graphics.Color;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.AreaUnit;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Line and polygon sketch implementation
 */
public class TSSketchLine extends TSSketchBaseLine {

    /**
     * Font size of the red area label; it is also reapplied each time an existing label's symbol
     * is updated.
     */
    private final static int AREA_FONT_SIZE = 16;

    /**
     * Entry i holds the marker and length label of the segment from point i to point i+1, or for a
     * closed shape from the last point back to point 0; entries are created lazily in Update, and
     * ids of -1 mean no graphic exists yet.
     */
    private List<MiddlePointDefinition> middlePointDefinition;
    /**
     * Layer id of the area text graphic, -1 while none exists; clearAreaInfo and clearMarkupIds
     * reset it.
     */
    private int closedInfoId;
    private String ClosedInfoText;
    private final static double M_PI = Math.PI;

    /**
     * Receiver of the total length or area text; being transient, it is left out of Java
     * serialization and has to be set again through setMeasurementDelegate.
     */
    private transient TSMeasurementDelegate measurementDelegate;


	/**
	 * Constructor
	 * 
	 * @param name
	 *            The name of the markup.
	 * @param map
	 *            The map.
	 * @param layer
	 *            The layer where all markups are stored.
	 * @param polygon
	 *            Polygon geometry of the markup.
	 */
	public TSSketchLine(String name, MapView map, GraphicsLayer layer, Polygon polygon) {

		super(name, layer, map, polygon);

		middlePointDefinition = new ArrayList<MiddlePointDefinition>();
		closedInfoId = -1;

        // Draws the measure graphics for the given geometry right away; this has to follow the
        // list initialization because Update indexes middlePointDefinition.
        Update(RedrawMode.ALL);

	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            The name of the markup.
	 * @param map
	 *            The map.
	 * @param layer
	 *            The layer where all markups are stored.
	 * @param polyline
	 *            Polyline geometry of the markup.
	 */
	public TSSketchLine(String name, MapView map, GraphicsLayer layer, Polyline polyline) {

		super(name, layer, map, polyline);


		middlePointDefinition = new ArrayList<MiddlePointDefinition>();
		closedInfoId = -1;

        Update(RedrawMode.ALL);
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            The name of the markup.
	 * @param map
	 *            The map.
	 * @param layer
	 *            The layer where all markups are stored.
	 * @param isClosed
	 *            True if polygon sketch.
	 */
	public TSSketchLine(String name, MapView map, GraphicsLayer layer, boolean isClosed) {

		super(name, layer, map, isClosed);

		middlePointDefinition = new ArrayList<MiddlePointDefinition>();
		// Unlike the geometry constructors there is no Update here, so nothing is drawn until a
		// later change calls it.
		closedInfoId = -1;
	}

    @Override
    public void setDrawingMode(SketchMode mode) {
        super.setDrawingMode(mode);
        // Redraws every segment label and the area so they match the new mode.
        Update(RedrawMode.ALL);
    }

    @Override
    public void setMeasureVisible(boolean show) {
        super.setMeasureVisible(show);
        // A full redraw both shows the labels and, when they are hidden, takes the else branch of
        // Update that removes all of them.
        Update(RedrawMode.ALL);
    }

    @Override
    public boolean isMeasureVisible() {
        return super.getMeasureVisible();
    }

    @Override
    public void setMeasureUnitType(TSUnits unitType) {
        super.setMeasureUnitType(unitType);
        // When measures are hidden there are no labels to reword, so the redraw is skipped; the
        // new unit applies on the next Update.
        if (super.getMeasureVisible()) {
            Update(RedrawMode.ALL);
        }
    }

    /**
	 * Returns the length between the two points in chosen measure unit eg.
	 * miles/kilometers
	 * 
	 * @param pointStart
	 *            Start point.
	 * @param pointEnd
	 *            End point.
	 * @return The length to be displayed.
	 */
	private String GetLength(Point pointStart, Point pointEnd) {

		// Builds a one-segment polyline so the two-point case reuses the polyline measurement.
		Polyline pLength = new Polyline();

		pLength.startPath(pointStart);
		pLength.lineTo(pointEnd);

		return GetLength(pLength);
	}

	/**
	 * Measures the length of the polyline in chosen measure unit eg.
	 * miles/kilometers
	 * 
	 * @param pLength
	 *            The length to be measured.
	 * @return The length to be displayed.
	 */
	private String GetLength(Polyline pLength) {

		// Unit objects are created from numeric codes on every call; the variable names identify
		// them in the branches below.
		LinearUnit LINEARUNIT_KILOMETER = (LinearUnit) Unit
				.create(9036);
		LinearUnit LINEARUNIT_MILE = (LinearUnit) Unit
				.create(9035);
		LinearUnit LINEARUNIT_METER = (LinearUnit) Unit
				.create(9001);
		LinearUnit LINEARUNIT_FOOT = (LinearUnit) Unit
				.create(9003);
		LinearUnit func;
		double dLength;

		// Metric picks LINEARUNIT_KILOMETER; any other unit type, not only imperial, falls through
		// to LINEARUNIT_MILE.
		if (super.getMeasureUnitType() == TSUnits.TSUnitsMetric)
			func = LINEARUNIT_KILOMETER;
		else
			func = LINEARUNIT_MILE;

		// The points are measured geodesically in the layer's spatial reference.
		dLength = GeometryEngine.geodesicLength(pLength, super.getLayer()
				.getSpatialReference(), func);

        // Below one large unit the length is measured again in the small unit so short segments
        // don't show as 0.0xx; for example a value of 0.4 in LINEARUNIT_MILE is remeasured in
        // LINEARUNIT_FOOT.
        if (dLength < 1) {

			if (super.getMeasureUnitType() == TSUnits.TSUnitsMetric)
				func = LINEARUNIT_METER;
			else
				func = LINEARUNIT_FOOT;

			dLength = GeometryEngine.geodesicLength(pLength, super.getLayer()
					.getSpatialReference(), func);
		}

		// Locale.US keeps a dot as the decimal separator whatever the device locale; the text is
		// three decimals followed by the unit abbreviation.
		return String.format(Locale.US,"%.3f %s", dLength, func.getAbbreviation());
	}

	/**
	 * Returns area in chosen measure unit eg. square miles/square kilometers
	 * 
	 * @param area
	 *            Area in square meters.
	 * @return The area to be displayed.
	 */
	private String GetAreaText(double area) {

		AreaUnit AREAUNIT_KILOMETER = (AreaUnit) Unit
				.create(109414);
		AreaUnit AREAUNIT_METER = (AreaUnit) Unit
				.create(109404);
		AreaUnit AREAUNIT_ACRE = (AreaUnit) Unit
				.create(109403);
		AreaUnit AREAUNIT_FOOT = (AreaUnit) Unit
				.create(109406);

		
		// The incoming area is treated as being in AREAUNIT_METER units and converted to
		// AREAUNIT_KILOMETER for metric, otherwise to AREAUNIT_ACRE.
		AreaUnit DEFAULT = AREAUNIT_METER;
		double dArea;

		AreaUnit func;
		if (super.getMeasureUnitType() == TSUnits.TSUnitsMetric)
			func = AREAUNIT_KILOMETER;
		else
			func = AREAUNIT_ACRE;

		dArea = Unit.convertUnits(area, DEFAULT, func);

        if (area < 0.1) {

			if (super.getMeasureUnitType() == TSUnits.TSUnitsMetric)
				func = AREAUNIT_METER;
			else
				func = AREAUNIT_FOOT;

			dArea = Unit.convertUnits(area, DEFAULT, func);
		}

		return String.format(Locale.US, "%.3f %s", dArea, func.getAbbreviation());
	}

	@Override
	public void onClick(Point point) {
		super.onClick(point);
	}

	@Override
	public void onMove(Point point) {

		super.onMove(point);
        // Dragging removes the markers and labels of the two segments touching the selected point,
        // plus the area text; onClickUp draws them again.
        Update(RedrawMode.SELECTED_NO_MEASURE);
	}

	@Override
	public void updateGraphic() {
        super.updateGraphic();
       // After the base class redraws the shape, all segment labels and the area are rebuilt to
       // match it.
       Update(RedrawMode.ALL);
    }

	/**
	 * Computes the roration of the line that goes between the 2 points
	 * @param p1 First point.
	 * @param p2 Second point.
	 * @return Computed rotation.
	 */
    private Float getRoration(Point p1, Point p2)
    {
        double x1 = p1.getX(), x2 = p2.getX(), y1 = p1.getY(), y2 = p2.getY();
        double dx = x2 - x1;
        double dy = y2 - y1;
        // A vertical or zero-length segment (dx of 0) gets an infinite slope, which atan maps to
        // PI/2 and so to -90 degrees.
        double m = 0;
        if (dx == 0)
            m = Double.POSITIVE_INFINITY;
        else
            m = dy / dx;
        // atan returns only -PI/2..PI/2, so p1 to p2 and p2 to p1 give the same angle and the text
        // is never upside down; for example (0,0) to (1,1) gives slope 1, atan PI/4, result -45.
        double alfaRad = Math.atan(m);

        //ESRI uses negative values and computes the rotation as clockwise
        double alfaDeg = alfaRad / M_PI * (-180);

        return (float)alfaDeg;
    }

	@Override
	public void onClickUp(Point point) {

       // Release redraws the segments around the selected point with their labels, undoing the
       // removal done in onMove, and recomputes the area.
       Update(RedrawMode.SELECTED);
	}


    /**
     * ALL touches every segment; the SELECTED modes touch only the segment starting at the
     * selected point and the one ending there, and SELECTED_NO_MEASURE removes their graphics
     * instead of drawing them.
     */
    private enum RedrawMode {
        ALL,
        SELECTED,
        SELECTED_NO_MEASURE
    }

    /**
     * Update any measure stuff
     */
    private void Update(RedrawMode mode) {

        if (super.getMeasureVisible()) {

            // With no points there is nothing to label; this return also skips the delegate
            // notification.
            int totalCount = pointDefinitoon.size();
            if (totalCount < 1)
                return;

            int currentSelection = getSelectedIndex();
            
            int prevSelection;
            // prevSelection is the segment ending at the selected point; for example a closed
            // shape with 4 points and point 0 selected gives 3, the closing segment 3 to 0. On an
            // open shape with point 0 selected it becomes -1, which matches no index.
            if (currentSelection == 0 && isClosed())
            {
                prevSelection = totalCount - 1;//last point
            }
            else
            {
                prevSelection = currentSelection - 1;
            }

            for (int index = 0; index < totalCount; index++) {

                //if updating all or updating sequantially need to create or update and the item is relevant
                if (mode == RedrawMode.ALL || ((mode == RedrawMode.SELECTED || mode == RedrawMode.SELECTED_NO_MEASURE) && (index == currentSelection || index == prevSelection))) {

                    // Grows the list on demand so entry index exists before it is read.
                    while (middlePointDefinition.size() <= index) {
                        middlePointDefinition.add(new MiddlePointDefinition());
                    }

                    PointDefinition pd1 = pointDefinitoon.get(index);
                    MiddlePointDefinition pm = middlePointDefinition.get(index);

                    //Get the second point - if we are on the last point then point to the first one (closing point)
                    int nextIndex = -1;
                    // At the last point a closed shape wraps to 0, while an open shape leaves -1,
                    // so its last point starts no segment.
                    if (index == totalCount - 1 && isClosed()) {
                        nextIndex = 0;
                    }
                    else if (index < totalCount - 1) {
                        nextIndex = index + 1;
                    }

                    PointDefinition pd2 = nextIndex < 0 ? null : pointDefinitoon.get(nextIndex);

                    if (pd2 != null) {
                        // The midpoint is the plain average of the coordinates in map units, not a
                        // geodesic midpoint.
                        pm.setPoint(CalculateMiddlePoint(pd1.point, pd2.point));
                        pm.midlePointText = GetLength(pd1.point, pd2.point);

                        // While dragging, the recomputed point and text are kept but the graphics
                        // are removed.
                        if (mode == RedrawMode.SELECTED_NO_MEASURE) {
                           if (pm.getPointId()>= 0) {
                                clearMiddlePoint(pm);
                            }
                        }
                        else {
                            // A closed shape with one point wraps to itself (nextIndex 0), so this
                            // guard keeps that zero-length segment from getting a marker.
                            if (totalCount > 1) {
                                if (pm.getPointId() < 0) {
                                    SimpleMarkerSymbol SMS = new SimpleMarkerSymbol(Color.argb(100, 255, 255, 255), POINT_SIZE - 2, SimpleMarkerSymbol.STYLE.CIRCLE);
                                    SMS.setOutline(new SimpleLineSymbol(Color.argb(255, 0, 0, 0), 1, SimpleLineSymbol.STYLE.SOLID));
                                    // The first draw adds a semi-transparent white circle with a
                                    // black outline and stores its layer id; later passes only
                                    // move it.
                                    pm.setPointId(getLayer().addGraphic(new Graphic(pm.getPoint(), SMS)));
                                } else
                                    getLayer().updateGraphic(pm.getPointId(), pm.getPoint());

                                // The text graphic sits at the same midpoint, rotated along the
                                // segment; an existing one gets the new geometry first, then the
                                // new symbol carrying the updated length and angle.
                                if (pm.getText() != null && !pm.getText().isEmpty()) {
                                    TextSymbol middlePointSymbol = new TextSymbol(POINT_SIZE, pm.getText(), Color.WHITE);
                                    middlePointSymbol.setAngle(getRoration(pd1.point, pd2.point));
                                    middlePointSymbol.setHorizontalAlignment(TextSymbol.HorizontalAlignment.CENTER);

                                    if (pm.getTextPointId() < 0) {
                                        pm.setPointTextId(getLayer().addGraphic(new Graphic(pm.getPoint(), middlePointSymbol)));
                                    } else {
                                        getLayer().updateGraphic(pm.getTextPointId(), pm.getPoint());
                                        getLayer().updateGraphic(pm.getTextPointId(), middlePointSymbol);

                                    }
                                }
                            }
                        }
                    }
                }
            }

            //handle closed shape
            if (super.isClosed()) {
                // Dragging removes the area label; it is rebuilt on release.
                if (mode == RedrawMode.SELECTED_NO_MEASURE)  {
                    clearAreaInfo();
                }
                else {
                    // A polygon needs three points; returning here also skips the delegate
                    // notification, as does the null geometry check below.
                    if (totalCount <= 2)
                        return;

                    ClosedInfoText = computeAreaValue();

                    Envelope env = new Envelope();
                    Geometry geo = getGeometry();
                    if (geo == null)
                        return;
                    geo.queryEnvelope(env);
                    // The label sits at the center of the bounding envelope, which for a concave
                    // shape can fall outside the shape.
                    Point p = env.getCenter();

                    if (closedInfoId < 0) {
                        TextSymbol ts = new TextSymbol(AREA_FONT_SIZE, ClosedInfoText, Color.RED);
                        ts.setHorizontalAlignment(TextSymbol.HorizontalAlignment.CENTER);
                        ts.setVerticalAlignment(TextSymbol.VerticalAlignment.MIDDLE);
                        closedInfoId = getLayer().addGraphic(new Graphic(p, ts));
                    } else {
                        // The existing symbol is read back from the layer, edited and reapplied,
                        // and then the label is moved to the new center.
                        TextSymbol ts = (TextSymbol) getLayer().getGraphic(closedInfoId).getSymbol();
                        ts.setText(ClosedInfoText);
                        ts.setSize(AREA_FONT_SIZE);
                        getLayer().updateGraphic(closedInfoId, ts);
                        getLayer().updateGraphic(closedInfoId, p);
                    }
                }
            }
        }
        else {
            // Measures hidden: every segment graphic is removed and the list emptied, so a later
            // visible Update recreates entries and graphics from scratch.
            for (MiddlePointDefinition m: middlePointDefinition) {
                clearMiddlePoint(m);
            }
            middlePointDefinition.clear();

            if (isClosed()) {
                clearAreaInfo();
            }
        }

        // Reached whether or not measures are visible, since the delegate check does not depend on
        // visibility.
        notifyAboutLengthOrArea();
    }


    /**
     * Compute the area of the ploygon
     *
     * @return The area to be displayed, or null if there is no valid polygon.
     */
    private String computeAreaValue() {

        String info = null;

        // Fewer than three points yields null rather than an area.
        if (pointDefinitoon.size() > 2) {
            Geometry geo = getGeometry();

            if (geo != null) {
                SpatialReference sp = getLayer().getSpatialReference();
                info = getAreaString(geo, sp);
            }
        }
        return info;
    }

    /**
     * Returns the area of the geometry in the chosen measure unit (acres or square kilometers)
     * @param geo
     *            Sketch geometry.
     * @param sp
     *            Spatial reference of the geometry.
     * @return The area to be displayed.
     */
    private String getAreaString(Geometry geo, SpatialReference sp) {

        // Imperial picks the code that GetAreaText uses for AREAUNIT_ACRE, any other type the one
        // it uses for AREAUNIT_KILOMETER; this test is on imperial, while the length code tests
        // for metric.
        int unitCode = super.getMeasureUnitType() == TSUnits.TSUnitsImperial? 109403 : 109414;
        Unit unit = new AreaUnit(unitCode);

        // The area is computed directly in the chosen unit, so there is no small-unit fallback
        // here.
        double dArea = GeometryEngine.geodesicArea(geo, sp, (AreaUnit) unit);
        return String.format(Locale.US, "%.3f %s", dArea, unit.getAbbreviation());
    }

    /**
     * Notify the measurement delegate about the change in length or area of the shape
     */
    private void notifyAboutLengthOrArea(){

        if ( this.measurementDelegate != null ) {
            String info;
            if (isClosed()) {

                // With too few points the delegate is not called at all.
                if (pointDefinitoon.size() < 3)
                    return;

                info = computeAreaValue();
            }
            else {
                if (pointDefinitoon.size() < 2)
                    return;

                // Chains every point in order into one open path, so the total is the sum of the
                // segment lengths; for example three points give two segments.
                Polyline pLength = new Polyline();
                for (int i = 0; i < pointDefinitoon.size(); i ++) {
                    if (i == 0) {
                    pLength.startPath(pointDefinitoon.get(i).point);
                    }
                    else {
                        pLength.lineTo(pointDefinitoon.get(i).point);
                    }
                }

                info = GetLength(pLength);
            }

            this.measurementDelegate.measurementValueChanged(info);

        }
    }

    /**
     * Calculates middle point between the passed two points
     */
    private Point CalculateMiddlePoint(Point p1, Point p2) {
        return new Point((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2);
    }

    /**
     * Clear the midle point info
     */
    private void clearMiddlePoint(MiddlePointDefinition pm) {
        // Each graphic is removed only if it exists and its id reset to -1, so repeated calls are
        // harmless.
        if (pm.middlePointId >= 0) {
            getLayer().removeGraphic(pm.middlePointId);
            pm.middlePointId = -1;
        }
        if (pm.midlePointTextId >= 0) {
            getLayer().removeGraphic(pm.midlePointTextId);
            pm.midlePointTextId = -1;
        }
    }

    /**
     * clear the area info
     */
    private void clearAreaInfo() {
        // Same guard as clearMiddlePoint: remove only an existing label, then mark it absent.
        if (closedInfoId >= 0) {
            getLayer().removeGraphic(closedInfoId);
            closedInfoId = -1;
        }
    }

    @Override
    public void setSketchConfiguration(SketchConfiguration config) {
        //not to be used here
    }

    @Override
    public boolean validate(IMessageBoxGenerator msg, SketchConfiguration conf) {

        boolean retVal = false;

        int pointCount = pointDefinitoon.size();
        boolean isClosed = isClosed();
        // A closed shape with fewer than three points gets the polygon message even with a single
        // point, because this branch is tested first.
        if (isClosed && pointCount < 3) {
            msg.displayMessageDialog("Missing geometry", "Geometry is not a valid polygon, tap on the map to draw the polygon", Integer.valueOf(0));
        }
        else if (pointCount < 2) {
            msg.displayMessageDialog("Missing geometry", "Geometry is not a valid polyline, tap on the map to draw the polyline", Integer.valueOf(0));
        }
        else {
            retVal = true;

        }
        return retVal;
    }

    @Override
    public boolean validate(SketchConfiguration conf) {
        int pointCount = pointDefinitoon.size();
        boolean isClosed = isClosed();
        // Same rule as the message version: an open shape needs two points, a closed one three.
        return  (!isClosed || pointCount > 2) && pointCount > 1;
    }

    @Override
    public void clearMarkupIds() {
        super.clearMarkupIds();
        // Only forgets the ids without removing graphics from the layer, so the next Update adds
        // fresh graphics instead of updating through the old ids.
        for (MiddlePointDefinition m: middlePointDefinition) {
            m.setPointId(-1);
            m.setPointTextId(-1);
        }
        closedInfoId = -1;
    }

    @Override
    public void reassignToLayer(GraphicsLayer layer, MapView map) {
        reassign(layer, map);
    }

    public TSMeasurementDelegate getMeasurementDelegate() {
        return measurementDelegate;
    }

    public void setMeasurementDelegate(TSMeasurementDelegate measurementDelegate) {
        this.measurementDelegate = measurementDelegate;
    }

    /**
     * Per-segment state: the midpoint, its marker id, the length text and the text graphic id;
     * both ids stay -1 until the graphics are added.
     */
    private class MiddlePointDefinition {


        private Point middlePoint;
        private int middlePointId;
        private String midlePointText;
        private int midlePointTextId;

        public MiddlePointDefinition () {
            middlePointId = -1;
            midlePointTextId = -1;
        }

        /**
         * Returns the midpoint typed as Geometry, the form that addGraphic and updateGraphic take.
         */
        public Geometry getPoint() {
            return middlePoint;
        }

        public void setPoint(Point point) {
            this.middlePoint = point;
        }

        public int getPointId() {
            return middlePointId;
        }

        public void setPointId(int pointId) {
            this.middlePointId = pointId;
        }

        public int getTextPointId() {
            return midlePointTextId;
        }

        public void setPointTextId(int pointTextId) {
            this.midlePointTextId = pointTextId;
        }

        public String getText() {
            return  midlePointText;
        }

    }

}
