// Stands in for the ArcGIS Runtime SDK for Android: base of all geometries.
package com.esri.core.geometry;

import java.io.Serializable;

public abstract class Geometry implements Serializable {

    public enum Type { POINT, POLYLINE, POLYGON, ENVELOPE }

    public abstract Type getType();

    public abstract boolean isEmpty();

    /** Non-empty, every coordinate finite, and enough points in each part. */
    public abstract boolean isValid();

    /** Sets the given envelope to this geometry's bounds (empty for an empty geometry). */
    public abstract void queryEnvelope(Envelope envelope);
}
