// Stands in for the ArcGIS Runtime SDK for Android: projection, measurement, overlay and geometry JSON.
package com.esri.core.geometry;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GeometryEngine {

    private static final JsonFactory JSON = new JsonFactory();

    /**
     * The geometry in the other spatial reference, of the same type. A null source, the same
     * reference or two web Mercators give the input back; a pair that can't be projected gives null.
     */
    public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
        if (geometry == null || from == null || to == null || from.getID() == to.getID()
                || (from.isAnyWebMercator() && to.isAnyWebMercator())) {
            return geometry;
        }
        // Any reference outside geographic WGS84, the web Mercators and the WGS84 UTM zones gives
        // null here, where the SDK projects between many more coordinate systems.
        if (!Geodesy.supports(from) || !Geodesy.supports(to)) {
            return null;
        }
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            if (p.isEmpty()) {
                return new Point();
            }
            double[] xy = Geodesy.toLonLat(p.getX(), p.getY(), from);
            xy = Geodesy.fromLonLat(xy[0], xy[1], to);
            return new Point(xy[0], xy[1]);
        }
        if (geometry instanceof Envelope) {
            // The bounds of the projected outline, ten points a side.
            Envelope result = new Envelope();
            for (List<double[]> ring : Planar.parts(geometry)) {
                for (int i = 0; i < 4; i++) {
                    double[] a = ring.get(i), b = ring.get((i + 1) % 4);
                    for (int k = 0; k < 10; k++) {
                        Point p = (Point) project(new Point(a[0] + (b[0] - a[0]) * k / 10, a[1] + (b[1] - a[1]) * k / 10), from, to);
                        result.merge(new Envelope(p.getX(), p.getY(), p.getX(), p.getY()));
                    }
                }
            }
            return result;
        }
        MultiPath source = (MultiPath) geometry;
        MultiPath result = geometry instanceof Polygon ? new Polygon() : new Polyline();
        for (int i = 0; i < source.getPathCount(); i++) {
            for (int k = source.getPathStart(i); k < source.getPathEnd(i); k++) {
                Point p = (Point) project(source.getPoint(k), from, to);
                if (k == source.getPathStart(i)) {
                    result.startPath(p);
                } else {
                    result.lineTo(p);
                }
            }
        }
        return result;
    }

    /** A WGS84 longitude (x) and latitude (y) in the spatial reference. */
    public static Point project(double x, double y, SpatialReference sr) {
        return (Point) project(new Point(x, y), SpatialReference.create(SpatialReference.WKID_WGS84), sr);
    }

    /** Longitude/latitude parts of a geometry given in a supported spatial reference. */
    private static List<List<double[]>> lonLatParts(Geometry geometry, SpatialReference sr) {
        // An unsupported reference throws here, while the SDK also measures geodesically in other
        // geographic and projected references.
        if (!Geodesy.supports(sr)) {
            throw new IllegalArgumentException("no geodesic measure in " + sr);
        }
        List<List<double[]>> parts = Planar.parts(geometry);
        for (List<double[]> part : parts) {
            for (int i = 0; i < part.size(); i++) {
                part.set(i, Geodesy.toLonLat(part.get(i)[0], part.get(i)[1], sr));
            }
        }
        return parts;
    }

    /** Length on the WGS84 ellipsoid (a polygon's or envelope's perimeter), in the unit (metres if null). */
    public static double geodesicLength(Geometry geometry, SpatialReference sr, LinearUnit unit) {
        double metres = 0;
        if (geometry instanceof MultiPath || geometry instanceof Envelope) {
            boolean closed = Planar.isArea(geometry);
            for (List<double[]> part : lonLatParts(geometry, sr)) {
                int n = part.size();
                for (int i = 0; i < (closed ? n : n - 1); i++) {
                    double[] a = part.get(i), b = part.get((i + 1) % n);
                    metres += Geodesy.distance(a[0], a[1], b[0], b[1]);
                }
            }
        }
        return unit == null ? metres : metres / unit.getFactor();
    }

    /** Area on the WGS84 ellipsoid of a polygon or envelope (holes taken out), in the unit (m² if null). */
    public static double geodesicArea(Geometry geometry, SpatialReference sr, AreaUnit unit) {
        double sum = 0;
        if (Planar.isArea(geometry)) {
            for (List<double[]> ring : lonLatParts(geometry, sr)) {
                double[] lon = new double[ring.size()], lat = new double[ring.size()];
                for (int i = 0; i < ring.size(); i++) {
                    lon[i] = ring.get(i)[0];
                    lat[i] = ring.get(i)[1];
                }
                sum += Geodesy.ringArea(lon, lat, ring.size());
            }
        }
        double squareMetres = Math.abs(sum);
        return unit == null ? squareMetres : squareMetres / unit.getFactor();
    }

    /** Distance on the WGS84 ellipsoid between two points, in the unit (metres if null). */
    public static double geodesicDistance(Point p1, Point p2, SpatialReference sr, LinearUnit unit) {
        Polyline line = new Polyline();
        line.startPath(p1);
        line.lineTo(p2);
        return geodesicLength(line, sr, unit);
    }

    /** Shortest planar distance; 0 when the geometries touch or one holds the other. */
    public static double distance(Geometry g1, Geometry g2, SpatialReference sr) {
        return Planar.distance(g1, g2);
    }

    /**
     * The common part: the point (or an empty point) when one side is a point, else the
     * overlap of two areas as a polygon.
     */
    public static Geometry intersect(Geometry g1, Geometry g2, SpatialReference sr) {
        if (g1 instanceof Point || g2 instanceof Point) {
            Point p = (Point) (g1 instanceof Point ? g1 : g2);
            Geometry other = p == g1 ? g2 : g1;
            return !p.isEmpty() && Planar.contains(other, p.getX(), p.getY()) ? new Point(p.getX(), p.getY()) : new Point();
        }
        return Planar.overlay(Arrays.asList(g1, g2), true, true);
    }

    /** The union of polygons and envelopes as one polygon, inner borders dissolved. */
    public static Geometry union(Geometry[] geometries, SpatialReference sr) {
        List<Geometry> inputs = new ArrayList<Geometry>();
        for (Geometry g : geometries) {
            if (g != null && !g.isEmpty()) {
                inputs.add(g);
            }
        }
        return Planar.overlay(inputs, false, true);
    }

    /**
     * A simple geometry of the same type: repeated points and short parts dropped; polygon rings
     * untangled where they cross and turned clockwise (holes counter-clockwise).
     */
    public static Geometry simplify(Geometry geometry, SpatialReference sr) {
        if (geometry instanceof Polygon) {
            return Planar.overlay(Arrays.<Geometry>asList(geometry), false, false);
        }
        if (!(geometry instanceof Polyline)) {
            return geometry;
        }
        Polyline source = (Polyline) geometry;
        Polyline result = new Polyline();
        for (int i = 0; i < source.getPathCount(); i++) {
            List<Point> path = new ArrayList<Point>();
            for (int k = source.getPathStart(i); k < source.getPathEnd(i); k++) {
                Point p = source.getPoint(k);
                Point last = path.isEmpty() ? null : path.get(path.size() - 1);
                if (last == null || last.getX() != p.getX() || last.getY() != p.getY()) {
                    path.add(p);
                }
            }
            if (path.size() >= 2) {
                result.startPath(path.get(0));
                for (Point p : path.subList(1, path.size())) {
                    result.lineTo(p);
                }
            }
        }
        return result;
    }

    /** A point inside the polygon, for a label. */
    public static Point getLabelPointForPolygon(Polygon polygon, SpatialReference sr) {
        return Planar.labelPoint(polygon);
    }

    /** The geometry in ArcGIS REST JSON, with "spatialReference":{"wkid":…} when sr is given. */
    public static String geometryToJson(SpatialReference sr, Geometry geometry) {
        StringWriter out = new StringWriter();
        try {
            JsonGenerator gen = JSON.createJsonGenerator(out);
            gen.writeStartObject();
            if (geometry instanceof Point) {
                writeNumber(gen, "x", ((Point) geometry).getX());
                writeNumber(gen, "y", ((Point) geometry).getY());
            } else if (geometry instanceof Envelope) {
                Envelope e = (Envelope) geometry;
                writeNumber(gen, "xmin", e.getXMin());
                writeNumber(gen, "ymin", e.getYMin());
                writeNumber(gen, "xmax", e.getXMax());
                writeNumber(gen, "ymax", e.getYMax());
            } else {
                boolean rings = geometry instanceof Polygon;
                gen.writeArrayFieldStart(rings ? "rings" : "paths");
                for (List<double[]> part : Planar.parts(geometry)) {
                    gen.writeStartArray();
                    for (int i = 0; i < part.size() + (rings ? 1 : 0); i++) {
                        double[] p = part.get(i % part.size());
                        gen.writeStartArray();
                        gen.writeNumber(p[0]);
                        gen.writeNumber(p[1]);
                        gen.writeEndArray();
                    }
                    gen.writeEndArray();
                }
                gen.writeEndArray();
            }
            if (sr != null) {
                gen.writeObjectFieldStart("spatialReference");
                gen.writeNumberField("wkid", sr.getID());
                gen.writeEndObject();
            }
            gen.writeEndObject();
            gen.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static void writeNumber(JsonGenerator gen, String name, double value) throws IOException {
        if (Double.isNaN(value)) {
            gen.writeNullField(name);
        } else {
            gen.writeNumberField(name, value);
        }
    }

    /** Reads an ArcGIS REST JSON geometry (point, envelope, polyline or polygon) from the parser. */
    public static MapGeometry jsonToGeometry(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() == null) {
            parser.nextToken();
        }
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            throw new JsonParseException("geometry object expected", parser.getCurrentLocation());
        }
        double[] box = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        Double x = null;
        double y = Double.NaN;
        List<List<double[]>> paths = null;
        boolean rings = false;
        boolean envelope = false;
        SpatialReference sr = null;
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.getCurrentName();
            parser.nextToken();
            int boxIndex = Arrays.asList("xmin", "ymin", "xmax", "ymax").indexOf(name);
            if (boxIndex >= 0) {
                envelope = true;
                box[boxIndex] = readNumber(parser);
            } else if (name.equals("x")) {
                x = readNumber(parser);
            } else if (name.equals("y")) {
                y = readNumber(parser);
            } else if ((name.equals("paths") || name.equals("rings")) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
                rings = name.equals("rings");
                paths = readPaths(parser);
            } else if (name.equals("spatialReference") && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                sr = readSpatialReference(parser);
            } else {
                parser.skipChildren();
            }
        }
        Geometry geometry;
        if (paths != null) {
            MultiPath mp = rings ? new Polygon() : new Polyline();
            for (List<double[]> path : paths) {
                int n = path.size();
                if (rings && n > 1 && Arrays.equals(path.get(0), path.get(n - 1))) {
                    n--;
                }
                for (int i = 0; i < n; i++) {
                    Point p = new Point(path.get(i)[0], path.get(i)[1]);
                    if (i == 0) {
                        mp.startPath(p);
                    } else {
                        mp.lineTo(p);
                    }
                }
            }
            geometry = mp;
        } else if (x != null) {
            geometry = new Point(x, y);
        } else if (envelope) {
            geometry = new Envelope(box[0], box[1], box[2], box[3]);
        } else {
            // A multipoint ("points") ends up here and throws, because this stub has no multipoint
            // geometry, unlike the SDK.
            throw new JsonParseException("unknown geometry", parser.getCurrentLocation());
        }
        return new MapGeometry(geometry, sr);
    }

    private static double readNumber(JsonParser parser) throws IOException {
        JsonToken t = parser.getCurrentToken();
        if (t == JsonToken.VALUE_NUMBER_INT || t == JsonToken.VALUE_NUMBER_FLOAT) {
            return parser.getDoubleValue();
        }
        if (t == JsonToken.VALUE_STRING && !parser.getText().equals("NaN")) {
            return Double.parseDouble(parser.getText());
        }
        parser.skipChildren();
        return Double.NaN;
    }

    private static List<List<double[]>> readPaths(JsonParser parser) throws IOException {
        List<List<double[]>> paths = new ArrayList<List<double[]>>();
        while (parser.nextToken() == JsonToken.START_ARRAY) {
            List<double[]> path = new ArrayList<double[]>();
            while (parser.nextToken() == JsonToken.START_ARRAY) {
                double[] p = {Double.NaN, Double.NaN};
                for (int i = 0; parser.nextToken() != JsonToken.END_ARRAY; i++) {
                    double v = readNumber(parser);
                    // Only x and y are kept; a third or fourth value, such as z or m, is read and
                    // dropped, while the SDK's geometries can carry z and m.
                    if (i < 2) {
                        p[i] = v;
                    }
                }
                path.add(p);
            }
            paths.add(path);
        }
        return paths;
    }

    private static SpatialReference readSpatialReference(JsonParser parser) throws IOException {
        Integer wkid = null;
        Integer latest = null;
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.getCurrentName();
            parser.nextToken();
            if (name.equals("wkid") && parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                wkid = parser.getIntValue();
            } else if (name.equals("latestWkid") && parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                latest = parser.getIntValue();
            } else {
                parser.skipChildren();
            }
        }
        Integer id = wkid != null ? wkid : latest;
        return id != null ? SpatialReference.create(id) : null;
    }
}
