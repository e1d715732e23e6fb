// Stands in for the ArcGIS Runtime SDK for Android: a point; the no-arg point is empty.
package com.esri.core.geometry;

public class Point extends Geometry {

    // An empty point keeps finite fields and a flag, so Gson can write it (Gson rejects NaN).
    private double x;
    private double y;
    private boolean empty;

    public Point() {
        empty = true;
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
        update();
    }

    public double getX() {
        return empty ? Double.NaN : x;
    }

    public void setX(double x) {
        this.x = x;
        update();
    }

    public double getY() {
        return empty ? Double.NaN : y;
    }

    public void setY(double y) {
        this.y = y;
        update();
    }

    private void update() {
        empty = Double.isNaN(x) || Double.isNaN(y);
        if (empty) {
            x = 0;
            y = 0;
        }
    }

    @Override
    public Type getType() {
        return Type.POINT;
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    @Override
    public boolean isValid() {
        return !empty && !Double.isInfinite(x) && !Double.isInfinite(y);
    }

    @Override
    public void queryEnvelope(Envelope envelope) {
        envelope.setCoords(getX(), getY(), getX(), getY());
    }

    @Override
    public String toString() {
        return empty ? "Point[empty]" : "Point[" + x + ", " + y + "]";
    }
}
