// Stands in for the ArcGIS Runtime SDK for Android: a spatial reference known by its well-known id.
package com.esri.core.geometry;

import java.io.Serializable;

public class SpatialReference implements Serializable {

    public static final int WKID_WGS84 = 4326;
    public static final int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;
    public static final int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 = 3857;

    private int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    public int getID() {
        return wkid;
    }

    /** 102100, 102113 and 3857 are the same web Mercator and project alike. */
    public boolean isAnyWebMercator() {
        return wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE || wkid == 102113
                || wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
    }

    @Override
    public String toString() {
        return "SpatialReference[" + wkid + "]";
    }
}
