// Stands in for the ArcGIS Runtime SDK for Android: the SDK-internal WMS axis-order rule.
package com.esri.core.internal.tasks.e.a;

public class g {

    /**
     * True when a BBOX is written latitude first: WMS 1.3.0 with a geographic EPSG reference
     * system (EPSG:4000 to EPSG:4999, e.g. EPSG:4326), whose axes run latitude, longitude.
     */
    public static boolean a(String version, String srs) {
        if (!"1.3.0".equals(version) || srs == null || !srs.toUpperCase().startsWith("EPSG:")) {
            return false;
        }
        try {
            int code = Integer.parseInt(srs.substring(5).trim());
            return code >= 4000 && code < 5000;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
