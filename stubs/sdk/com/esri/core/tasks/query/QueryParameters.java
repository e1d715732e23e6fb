// Stands in for the ArcGIS Runtime SDK for Android: what a feature query selects.
package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;

public class QueryParameters {

    private Geometry geometry;
    private String where;
    private boolean returnGeometry = true;

    public Geometry getGeometry() {
        return geometry;
    }

    /** Only features intersecting the geometry (in the table's spatial reference); null: no such limit. */
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public String getWhere() {
        return where;
    }

    /** Only features matching the clause; null: no such limit. */
    public void setWhere(String where) {
        this.where = where;
    }

    public boolean isReturnGeometry() {
        return returnGeometry;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }
}
