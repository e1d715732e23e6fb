// Stands in for the ArcGIS Runtime SDK for Android: an axis-aligned rectangle; the no-arg one is empty.
package com.esri.core.geometry;

public class Envelope extends Geometry {

    // Jackson reads and writes the xmin/ymin/xmax/ymax bean properties; Gson writes these fields,
    // so an empty envelope keeps finite values and a flag. Its getters still answer NaN.
    private double xmin;
    private double ymin;
    private double xmax;
    private double ymax;
    private boolean empty;

    public Envelope() {
        empty = true;
    }

    public Envelope(double xmin, double ymin, double xmax, double ymax) {
        setCoords(xmin, ymin, xmax, ymax);
    }

    void setCoords(double x1, double y1, double x2, double y2) {
        xmin = Math.min(x1, x2);
        ymin = Math.min(y1, y2);
        xmax = Math.max(x1, x2);
        ymax = Math.max(y1, y2);
        update();
    }

    private void update() {
        empty = Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
        if (empty) {
            xmin = ymin = xmax = ymax = 0;
        }
    }

    public double getXMin() {
        return empty ? Double.NaN : xmin;
    }

    public void setXMin(double xmin) {
        this.xmin = xmin;
        update();
    }

    public double getYMin() {
        return empty ? Double.NaN : ymin;
    }

    public void setYMin(double ymin) {
        this.ymin = ymin;
        update();
    }

    public double getXMax() {
        return empty ? Double.NaN : xmax;
    }

    public void setXMax(double xmax) {
        this.xmax = xmax;
        update();
    }

    public double getYMax() {
        return empty ? Double.NaN : ymax;
    }

    public void setYMax(double ymax) {
        this.ymax = ymax;
        update();
    }

    public double getWidth() {
        return empty ? 0 : xmax - xmin;
    }

    public double getHeight() {
        return empty ? 0 : ymax - ymin;
    }

    public double getCenterX() {
        return empty ? Double.NaN : (xmin + xmax) / 2;
    }

    public double getCenterY() {
        return empty ? Double.NaN : (ymin + ymax) / 2;
    }

    public Point getCenter() {
        return empty ? new Point() : new Point(getCenterX(), getCenterY());
    }

    public Point getLowerLeft() {
        return empty ? new Point() : new Point(xmin, ymin);
    }

    public Point getUpperRight() {
        return empty ? new Point() : new Point(xmax, ymax);
    }

    /** True when the other envelope lies inside this one (borders included). */
    public boolean contains(Envelope other) {
        return !empty && other != null && !other.empty && other.xmin >= xmin && other.xmax <= xmax
                && other.ymin >= ymin && other.ymax <= ymax;
    }

    /** True when the two envelopes share at least a point. */
    public boolean isIntersecting(Envelope other) {
        return !empty && other != null && !other.empty && other.xmin <= xmax && other.xmax >= xmin
                && other.ymin <= ymax && other.ymax >= ymin;
    }

    /** Grows this envelope to take in the other; an empty one takes the other's bounds. */
    public void merge(Envelope other) {
        if (other == null || other.empty) {
            return;
        }
        if (empty) {
            setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
        } else {
            setCoords(Math.min(xmin, other.xmin), Math.min(ymin, other.ymin),
                    Math.max(xmax, other.xmax), Math.max(ymax, other.ymax));
        }
    }

    @Override
    public Type getType() {
        return Type.ENVELOPE;
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    @Override
    public boolean isValid() {
        return !empty && !Double.isInfinite(xmin) && !Double.isInfinite(ymin)
                && !Double.isInfinite(xmax) && !Double.isInfinite(ymax);
    }

    @Override
    public void queryEnvelope(Envelope envelope) {
        envelope.setCoords(getXMin(), getYMin(), getXMax(), getYMax());
    }

    @Override
    public String toString() {
        return empty ? "Envelope[empty]" : "Envelope[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
    }
}
