// Stands in for the ArcGIS Runtime SDK for Android: planar tests, distance, overlay and label points.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Planar geometry on x/y coordinates; rings are lists of {x, y} without a closing point. */
final class Planar {

    private Planar() {
    }

    /** The parts of a geometry as point lists: paths, rings (an envelope gives one), or the point. */
    static List<List<double[]>> parts(Geometry g) {
        List<List<double[]>> parts = new ArrayList<List<double[]>>();
        if (g == null || g.isEmpty()) {
            return parts;
        }
        if (g instanceof Point) {
            List<double[]> one = new ArrayList<double[]>();
            one.add(new double[] {((Point) g).getX(), ((Point) g).getY()});
            parts.add(one);
        } else if (g instanceof Envelope) {
            Envelope e = (Envelope) g;
            List<double[]> ring = new ArrayList<double[]>();
            ring.add(new double[] {e.getXMin(), e.getYMin()});
            ring.add(new double[] {e.getXMin(), e.getYMax()});
            ring.add(new double[] {e.getXMax(), e.getYMax()});
            ring.add(new double[] {e.getXMax(), e.getYMin()});
            parts.add(ring);
        } else {
            MultiPath mp = (MultiPath) g;
            for (int i = 0; i < mp.getPathCount(); i++) {
                List<double[]> path = new ArrayList<double[]>();
                for (int k = mp.getPathStart(i); k < mp.getPathEnd(i); k++) {
                    Point p = mp.getPoint(k);
                    path.add(new double[] {p.getX(), p.getY()});
                }
                parts.add(path);
            }
        }
        return parts;
    }

    static boolean isArea(Geometry g) {
        return g instanceof Polygon || g instanceof Envelope;
    }

    /** Segments {x1, y1, x2, y2} of a geometry; rings are closed. */
    private static List<double[]> segments(Geometry g) {
        List<double[]> segs = new ArrayList<double[]>();
        boolean closed = isArea(g);
        for (List<double[]> part : parts(g)) {
            int n = part.size();
            for (int i = 0; i < (closed ? n : n - 1); i++) {
                double[] a = part.get(i);
                double[] b = part.get((i + 1) % n);
                segs.add(new double[] {a[0], a[1], b[0], b[1]});
            }
        }
        return segs;
    }

    /** Even-odd test over all rings, strictly inside. */
    static boolean inRings(List<List<double[]>> rings, double x, double y) {
        boolean inside = false;
        for (List<double[]> ring : rings) {
            int n = ring.size();
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double[] a = ring.get(i);
                double[] b = ring.get(j);
                if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /** Whether the geometry holds the point, borders included. */
    static boolean contains(Geometry g, double x, double y) {
        if (g == null || g.isEmpty()) {
            return false;
        }
        if (g instanceof Point) {
            return ((Point) g).getX() == x && ((Point) g).getY() == y;
        }
        for (double[] s : segments(g)) {
            if (segmentDistance(x, y, s) == 0) {
                return true;
            }
        }
        return isArea(g) && inRings(parts(g), x, y);
    }

    private static double segmentDistance(double x, double y, double[] s) {
        double dx = s[2] - s[0], dy = s[3] - s[1];
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - s[0]) * dx + (y - s[1]) * dy) / len2));
        return Math.hypot(x - (s[0] + t * dx), y - (s[1] + t * dy));
    }

    private static boolean crosses(double[] s, double[] r) {
        double d1 = cross(r, s[0], s[1]), d2 = cross(r, s[2], s[3]);
        double d3 = cross(s, r[0], r[1]), d4 = cross(s, r[2], r[3]);
        return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0) && d1 != 0 && d2 != 0 && d3 != 0 && d4 != 0;
    }

    private static double cross(double[] s, double x, double y) {
        return (s[2] - s[0]) * (y - s[1]) - (s[3] - s[1]) * (x - s[0]);
    }

    /** Shortest planar distance between two geometries; 0 when they touch or one holds the other. */
    static double distance(Geometry g1, Geometry g2) {
        if (g1 == null || g2 == null || g1.isEmpty() || g2.isEmpty()) {
            return Double.NaN;
        }
        List<double[]> s1 = segments(g1), s2 = segments(g2);
        double best = Double.MAX_VALUE;
        for (List<double[]> part : parts(g1)) {
            for (double[] p : part) {
                if (contains(g2, p[0], p[1])) {
                    return 0;
                }
                best = Math.min(best, nearest(p, s2, g2));
            }
        }
        for (List<double[]> part : parts(g2)) {
            for (double[] p : part) {
                if (contains(g1, p[0], p[1])) {
                    return 0;
                }
                best = Math.min(best, nearest(p, s1, g1));
            }
        }
        for (double[] a : s1) {
            for (double[] b : s2) {
                if (crosses(a, b)) {
                    return 0;
                }
            }
        }
        return best;
    }

    private static double nearest(double[] p, List<double[]> segs, Geometry g) {
        double best = Double.MAX_VALUE;
        for (double[] s : segs) {
            best = Math.min(best, segmentDistance(p[0], p[1], s));
        }
        for (List<double[]> part : parts(g)) {
            if (part.size() == 1) {
                best = Math.min(best, Math.hypot(p[0] - part.get(0)[0], p[1] - part.get(0)[1]));
            }
        }
        return best;
    }

    /**
     * Overlays area geometries: the result's boundary is every piece of an input edge that has the
     * wanted area (any input for a union, every input for an intersection) on one side only.
     * Rings come out clockwise, holes counter-clockwise.
     */
    static Polygon overlay(List<Geometry> inputs, boolean all, boolean dropCollinear) {
        List<List<List<double[]>>> areas = new ArrayList<List<List<double[]>>>();
        List<double[]> edges = new ArrayList<double[]>();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Geometry g : inputs) {
            // Any input that is not a polygon or envelope throws here, whereas the SDK's
            // GeometryEngine also unions and intersects lines and points.
            if (!isArea(g)) {
                throw new IllegalArgumentException("not an area: " + g);
            }
            areas.add(parts(g));
            for (double[] s : segments(g)) {
                if (s[0] != s[2] || s[1] != s[3]) {
                    edges.add(s);
                }
                minX = Math.min(minX, Math.min(s[0], s[2]));
                maxX = Math.max(maxX, Math.max(s[0], s[2]));
                minY = Math.min(minY, Math.min(s[1], s[3]));
                maxY = Math.max(maxY, Math.max(s[1], s[3]));
            }
        }
        Polygon result = new Polygon();
        if (edges.isEmpty()) {
            return result;
        }
        double tol = Math.max(maxX - minX, maxY - minY) * 1e-10;
        // Split points of each edge: other edges' ends lying on it and proper crossings.
        List<List<double[]>> splits = new ArrayList<List<double[]>>();
        for (int i = 0; i < edges.size(); i++) {
            splits.add(new ArrayList<double[]>());
        }
        for (int i = 0; i < edges.size(); i++) {
            double[] a = edges.get(i);
            for (int j = i + 1; j < edges.size(); j++) {
                double[] b = edges.get(j);
                if (Math.max(a[0], a[2]) < Math.min(b[0], b[2]) - tol || Math.max(b[0], b[2]) < Math.min(a[0], a[2]) - tol
                        || Math.max(a[1], a[3]) < Math.min(b[1], b[3]) - tol || Math.max(b[1], b[3]) < Math.min(a[1], a[3]) - tol) {
                    continue;
                }
                addIfOn(splits.get(i), a, b[0], b[1], tol);
                addIfOn(splits.get(i), a, b[2], b[3], tol);
                addIfOn(splits.get(j), b, a[0], a[1], tol);
                addIfOn(splits.get(j), b, a[2], a[3], tol);
                double rx = a[2] - a[0], ry = a[3] - a[1], sx = b[2] - b[0], sy = b[3] - b[1];
                double denom = rx * sy - ry * sx;
                if (denom != 0) {
                    double t = ((b[0] - a[0]) * sy - (b[1] - a[1]) * sx) / denom;
                    double u = ((b[0] - a[0]) * ry - (b[1] - a[1]) * rx) / denom;
                    if (t > 1e-9 && t < 1 - 1e-9 && u > 1e-9 && u < 1 - 1e-9) {
                        double[] p = {a[0] + t * rx, a[1] + t * ry};
                        splits.get(i).add(p);
                        splits.get(j).add(p);
                    }
                }
            }
        }
        // Keep the pieces with the wanted area on one side only, turned to have it on the right.
        double eps = tol * 100;
        Map<String, List<double[]>> outgoing = new HashMap<String, List<double[]>>();
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        List<double[]> pieces = new ArrayList<double[]>();
        for (int i = 0; i < edges.size(); i++) {
            final double[] e = edges.get(i);
            List<double[]> pts = splits.get(i);
            pts.add(new double[] {e[0], e[1]});
            pts.add(new double[] {e[2], e[3]});
            pts.sort((p, q) -> Double.compare(along(e, p), along(e, q)));
            for (int k = 0; k + 1 < pts.size(); k++) {
                double[] p = pts.get(k), q = pts.get(k + 1);
                double len = Math.hypot(q[0] - p[0], q[1] - p[1]);
                if (len <= tol) {
                    continue;
                }
                double mx = (p[0] + q[0]) / 2, my = (p[1] + q[1]) / 2;
                double nx = -(q[1] - p[1]) / len * eps, ny = (q[0] - p[0]) / len * eps;
                boolean left = wanted(areas, mx + nx, my + ny, all);
                if (left == wanted(areas, mx - nx, my - ny, all)) {
                    continue;
                }
                double[] piece = left ? new double[] {q[0], q[1], p[0], p[1]} : new double[] {p[0], p[1], q[0], q[1]};
                if (seen.add(key(piece[0], piece[1], tol) + ">" + key(piece[2], piece[3], tol))) {
                    pieces.add(piece);
                    outgoing.computeIfAbsent(key(piece[0], piece[1], tol), x -> new ArrayList<double[]>()).add(piece);
                }
            }
        }
        // Chain the pieces into rings.
        for (double[] first : pieces) {
            String startKey = key(first[0], first[1], tol);
            if (!outgoing.get(startKey).remove(first)) {
                continue;
            }
            List<double[]> ring = new ArrayList<double[]>();
            double[] piece = first;
            while (piece != null) {
                ring.add(new double[] {piece[0], piece[1]});
                String endKey = key(piece[2], piece[3], tol);
                List<double[]> next = outgoing.get(endKey);
                piece = endKey.equals(startKey) || next == null || next.isEmpty() ? null : next.remove(0);
            }
            if (dropCollinear) {
                for (int k = 0; k < ring.size() && ring.size() > 3; ) {
                    double[] a = ring.get((k + ring.size() - 1) % ring.size()), b = ring.get(k), c = ring.get((k + 1) % ring.size());
                    double area2 = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
                    if (Math.abs(area2) <= tol * Math.hypot(c[0] - a[0], c[1] - a[1])) {
                        ring.remove(k);
                    } else {
                        k++;
                    }
                }
            }
            if (ring.size() >= 3) {
                result.startPath(new Point(ring.get(0)[0], ring.get(0)[1]));
                for (int k = 1; k < ring.size(); k++) {
                    result.lineTo(new Point(ring.get(k)[0], ring.get(k)[1]));
                }
            }
        }
        return result;
    }

    private static void addIfOn(List<double[]> splits, double[] s, double x, double y, double tol) {
        double t = along(s, new double[] {x, y});
        if (t > 0 && t < 1 && segmentDistance(x, y, s) <= tol) {
            splits.add(new double[] {x, y});
        }
    }

    private static double along(double[] s, double[] p) {
        double dx = s[2] - s[0], dy = s[3] - s[1];
        return ((p[0] - s[0]) * dx + (p[1] - s[1]) * dy) / (dx * dx + dy * dy);
    }

    private static boolean wanted(List<List<List<double[]>>> areas, double x, double y, boolean all) {
        for (List<List<double[]>> rings : areas) {
            if (inRings(rings, x, y) != all) {
                return !all;
            }
        }
        return all;
    }

    private static String key(double x, double y, double tol) {
        return tol == 0 ? x + "," + y : Math.round(x / tol) + "," + Math.round(y / tol);
    }

    /** A point inside the polygon: the middle of the widest inside stretch of a line across it. */
    static Point labelPoint(Polygon polygon) {
        Envelope env = new Envelope();
        polygon.queryEnvelope(env);
        if (env.isEmpty()) {
            return new Point();
        }
        List<List<double[]>> rings = parts(polygon);
        double y = env.getCenterY();
        List<Double> xs = new ArrayList<Double>();
        for (List<double[]> ring : rings) {
            int n = ring.size();
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double[] a = ring.get(i), b = ring.get(j);
                if ((a[1] > y) != (b[1] > y)) {
                    xs.add((b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]);
                }
            }
        }
        xs.sort(null);
        Point best = env.getCenter();
        double width = -1;
        for (int i = 0; i + 1 < xs.size(); i += 2) {
            if (xs.get(i + 1) - xs.get(i) > width) {
                width = xs.get(i + 1) - xs.get(i);
                best = new Point((xs.get(i) + xs.get(i + 1)) / 2, y);
            }
        }
        return best;
    }
}
