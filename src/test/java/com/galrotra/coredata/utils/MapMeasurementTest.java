/*
 * Checks the geometry and unit rules the app relies on: projections through
 * ONXUtils.convertToMercator and TSGraphic.projectTo, UTM coordinates, geodesic lengths and areas,
 * markup JSON, and grid hit tests. Every geometry in map units is built in the MAP reference, and
 * convertToMercator takes latitude first, then longitude. The sketch test wires a real MapView and
 * GraphicsLayer so that TSSketchLine can report measurement texts to a delegate.
 */
package com.galrotra.coredata.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.tsmarkups.TSMarkJsonParser;
import com.briritia.neotreksgrid.tsmarkups.TSSketchLine;
import com.briritia.neotreksgrid.tsservice.cms.TSGraphic;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The geometry rules the app relies on: through ONXUtils, TSGraphic, TSSketchLine and
 * TSMarkJsonParser; where the caller (Utils, TSScalebar, TSGrid) can't run here, with its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMeasurementTest {

    private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);
    /**
     * The map reference for every geometry in map units; the markup test reads it back from JSON
     * as a web Mercator reference.
     */
    private static final SpatialReference MAP = SpatialReference.create(3857);

    // Vincenty's Flinders Peak to Buninyong line: 54972.271 m.
    private static final Point FLINDERS = ONXUtils.convertToMercator(-(37 + 57 / 60.0 + 3.72030 / 3600), 144 + 25 / 60.0 + 29.52440 / 3600);
    /**
     * Latitude first and negative for south, longitude second, converted from degrees, minutes and
     * seconds.
     */
    private static final Point BUNINYONG = ONXUtils.convertToMercator(-(37 + 39 / 60.0 + 10.15610 / 3600), 143 + 55 / 60.0 + 35.38390 / 3600);

    /**
     * Takes lat/lon pairs, so an odd count of values would index past the end; the ring is left
     * open and Polygon closes it.
     */
    private static Polygon ring(double... latLons) {
        Polygon ring = new Polygon();
        ring.startPath(ONXUtils.convertToMercator(latLons[0], latLons[1]));
        for (int i = 2; i < latLons.length; i += 2) {
            ring.lineTo(ONXUtils.convertToMercator(latLons[i], latLons[i + 1]));
        }
        return ring;
    }

    @Test
    public void projectsBetweenWgs84WebMercatorAndUtm() {
        Point map = ONXUtils.convertToMercator(45.25, -111.5);
        // x is longitude over 180 times the half span of 20037508.3428, so -111.5 gives about
        // -12.41 million.
        assertEquals(-111.5 / 180 * 20037508.3428, map.getX(), 0.001);
        // Projecting back to WGS84 must return the start point to within 1e-9 degrees.
        Graphic back = new TSGraphic(map, null).projectTo(SpatialReference.create(102100), WGS84);
        assertEquals(-111.5, ((Point) back.getGeometry()).getX(), 1e-9);
        assertEquals(45.25, ((Point) back.getGeometry()).getY(), 1e-9);

        // Utils.getCoordStringFromPoint: zone ceil((lon + 180) / 6), 326zz north, 327zz south.
        Point north = (Point) GeometryEngine.project(new Point(-111, 45), WGS84, SpatialReference.create(32612));
        // Longitude -111 gives zone ceil(69 / 6) = 12, and -111 is that zone's central meridian,
        // so easting is exactly the 500000 offset.
        assertEquals(500000, north.getX(), 0.01);
        assertEquals(4982950.40, north.getY(), 0.01);
        Point south = (Point) GeometryEngine.project(new Point(-111, -45), WGS84, SpatialReference.create(32712));
        // The south zone adds a 10,000,000 northing offset, so 45°S mirrors the 45°N northing.
        assertEquals(10000000 - 4982950.40, south.getY(), 0.01);
        assertEquals("m", new LinearUnit(9001).getAbbreviation());
    }

    @Test
    public void measuresGeodesicLengthsOnTheEllipsoid() {
        // The metric result is in kilometres: 54972.271 m becomes 54.972271.
        assertEquals(54.972271, ONXUtils.getDistanceBetweenPoints(FLINDERS, BUNINYONG, TSUnits.TSUnitsMetric.getId()), 1e-6);
        // The imperial result is the metre figure divided by 1609.347219.
        assertEquals(54972.271 / 1609.347219,
                ONXUtils.getDistanceBetweenPoints(FLINDERS, BUNINYONG, TSUnits.TSUnitsImperial.getId()), 1e-6);

        // TSScalebar: a bar of 1000 map units at 45°N is 1000 cos φ / sqrt(1 - e² sin² φ) metres long.
        Point start = ONXUtils.convertToMercator(45, 10);
        Polyline bar = new Polyline();
        bar.startPath(start);
        bar.lineTo(new Point(start.getX() + 1000, start.getY()));
        LinearUnit km = (LinearUnit) Unit.create(LinearUnit.Code.KILOMETER);
        LinearUnit foot = (LinearUnit) Unit.create(LinearUnit.Code.FOOT_US);
        // Worked number: cos 45° = 0.707107 and sqrt(1 - 0.00669438 × 0.5) = 0.998325, so 1000 map
        // units come to 0.7082932 km.
        assertEquals(0.7082932, GeometryEngine.geodesicLength(bar, MAP, km), 1e-6);
        // US survey feet are metres × 3937 / 1200.
        assertEquals(708.2932 * 3937 / 1200, GeometryEngine.geodesicLength(bar, MAP, foot), 1e-3);
        assertEquals("ft", foot.getAbbreviation());
    }

    @Test
    public void sketchMeasuresGeodesicAreasAndLengths() {
        // A real map view and layer, because TSSketchLine is built against both.
        MapView map = new MapView(RuntimeEnvironment.getApplication(), MAP, new Envelope(0, 0, 200000, 200000));
        GraphicsLayer layer = new GraphicsLayer(true);
        map.addLayer(layer);
        final List<String> shown = new ArrayList<String>();

        // One degree square on the equator: 12308.46 km² between the parallels (its geodesic top
        // edge adds about 0.3 km²); drawn counter-clockwise, so simplify turns it round first.
        TSSketchLine area = new TSSketchLine("area", map, layer, ring(0, 0, 0, 1, 1, 1, 1, 0));
        // Each measurement text the sketch reports is appended in order.
        area.setMeasurementDelegate(shown::add);
        area.setMeasureUnitType(TSUnits.TSUnitsMetric);
        // Each unit change reports one text, so the two calls leave two entries.
        area.setMeasureUnitType(TSUnits.TSUnitsImperial);
        // 12308.46 km² between the parallels plus about 0.3 km² from the geodesic top edge gives
        // 12308.776, shown to three decimals.
        assertEquals(Arrays.asList("12308.776 sq km", "3041552.686 ac"), shown);

        Polyline line = new Polyline();
        line.startPath(FLINDERS);
        line.lineTo(BUNINYONG);
        TSSketchLine length = new TSSketchLine("line", map, layer, line);
        length.setMeasurementDelegate(shown::add);
        length.setMeasureUnitType(TSUnits.TSUnitsMetric);
        // Index 2, because the area sketch already added two texts; 54.972271 km is shown as
        // 54.972.
        assertEquals("54.972 km", shown.get(2));

        // TSSketchLine.GetAreaText: 2,500,000 m² is 2.5 km².
        assertEquals(2.5, Unit.convertUnits(2500000, Unit.create(109404), Unit.create(109414)), 1e-12);
    }

    @Test
    public void markupGeometryRoundTripsThroughTheAppsJson() {
        // Three vertices with the ring left open.
        Polygon triangle = new Polygon();
        triangle.startPath(new Point(0, 0));
        triangle.lineTo(new Point(0, 10));
        triangle.lineTo(new Point(10, 10));

        String json = TSMarkJsonParser.getGson(MAP).toJson(new Graphic(triangle, null));
        JsonObject geometry = new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("geometry");
        // The serialised ring holds four points: the three vertices plus a closing repeat of the
        // first.
        assertEquals(4, geometry.getAsJsonArray("rings").get(0).getAsJsonArray().size());
        // The wkid comes from the reference passed to getGson.
        assertEquals(3857, geometry.getAsJsonObject("spatialReference").get("wkid").getAsInt());

        // Read with no reference given, so the spatial reference has to come from the JSON itself.
        Graphic read = TSMarkJsonParser.getGson(null).fromJson(json, Graphic.class);
        assertEquals(Geometry.Type.POLYGON, read.getGeometry().getType());
        // Reading back drops the closing point, leaving three.
        assertEquals(3, ((Polygon) read.getGeometry()).getPointCount());
        assertEquals(10, ((Polygon) read.getGeometry()).getPoint(2).getX(), 0);
        assertTrue(read.getSpatialReference().isAnyWebMercator());
    }

    @Test
    public void gridHitTestUnionAndLabelPoint() {
        // TSGrid: a point in a tile hits it, a miss gives an empty geometry; tiles union to one ring.
        Envelope tile = new Envelope(0, 0, 100, 100);
        // A point on the tile's edge, x = 100, still counts as a hit.
        assertFalse(GeometryEngine.intersect(new Point(100, 50), tile, MAP).isEmpty());
        assertTrue(GeometryEngine.intersect(new Point(150, 50), tile, MAP).isEmpty());
        Polygon tiles = (Polygon) GeometryEngine.union(new Geometry[] {tile, new Envelope(100, 0, 200, 100),
                new Envelope(0, 100, 100, 200)}, MAP);
        // Three squares in an L shape merge into one ring with six corners.
        assertEquals(1, tiles.getPathCount());
        assertEquals(6, tiles.getPointCount());
        // (150, 150) lies in the square missing from the L.
        assertTrue(GeometryEngine.intersect(new Point(150, 150), tiles, MAP).isEmpty());

        // TSGraphicsLayer: 0 for a point inside a polygon; MapFragment: a label point inside.
        assertEquals(0, GeometryEngine.distance(tiles, new Point(50, 150), MAP), 0);
        // From (150, 150) the nearest edges, at x = 100 and at y = 100, are both 50 away.
        assertEquals(50, GeometryEngine.distance(tiles, new Point(150, 150), MAP), 1e-9);
        // The L is not convex, so the check makes sure the label point falls inside the shape.
        Point label = GeometryEngine.getLabelPointForPolygon(tiles, MAP);
        assertFalse(GeometryEngine.intersect(label, tiles, MAP).isEmpty());
    }
}
