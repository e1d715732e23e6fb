// Stands in for the ArcGIS Runtime SDK for Android: the paths of a polyline or the rings of a polygon.
package com.esri.core.geometry;

import java.util.ArrayList;

public abstract class MultiPath extends Geometry {

    // Plain lists, so Gson can write and read a sketch's geometry.
    private ArrayList<Point> points = new ArrayList<Point>();
    private ArrayList<Integer> pathStarts = new ArrayList<Integer>();

    /** Starts a new path (or ring) at the point; the point is copied. */
    public void startPath(Point point) {
        pathStarts.add(points.size());
        points.add(new Point(point.getX(), point.getY()));
    }

    /** Adds a point to the current path, starting one if there is none. */
    public void lineTo(Point point) {
        if (pathStarts.isEmpty()) {
            startPath(point);
        } else {
            points.add(new Point(point.getX(), point.getY()));
        }
    }

    public int getPointCount() {
        return points.size();
    }

    /** A copy of the point at the index (over all paths). */
    public Point getPoint(int index) {
        Point p = points.get(index);
        return new Point(p.getX(), p.getY());
    }

    /** Number of paths (or rings); for the SDK's own drawing and JSON. */
    public int getPathCount() {
        return pathStarts.size();
    }

    /** Index of the first point of a path. */
    public int getPathStart(int path) {
        return pathStarts.get(path);
    }

    /** Index after the last point of a path. */
    public int getPathEnd(int path) {
        return path + 1 < pathStarts.size() ? pathStarts.get(path + 1) : points.size();
    }

    /** Fewest points a valid path holds. */
    abstract int minPathSize();

    @Override
    public boolean isEmpty() {
        return points.isEmpty();
    }

    @Override
    public boolean isValid() {
        if (isEmpty()) {
            return false;
        }
        for (int i = 0; i < getPathCount(); i++) {
            if (getPathEnd(i) - getPathStart(i) < minPathSize()) {
                return false;
            }
        }
        for (Point p : points) {
            if (!p.isValid()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void queryEnvelope(Envelope envelope) {
        Envelope bounds = new Envelope();
        for (Point p : points) {
            bounds.merge(new Envelope(p.getX(), p.getY(), p.getX(), p.getY()));
        }
        envelope.setCoords(bounds.getXMin(), bounds.getYMin(), bounds.getXMax(), bounds.getYMax());
    }
}
