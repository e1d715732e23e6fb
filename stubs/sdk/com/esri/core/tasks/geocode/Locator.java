// Stands in for the ArcGIS Runtime SDK for Android: a geocode service reached over its REST API.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.Rest;

import org.codehaus.jackson.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Locator {

    private final String url;

    private Locator(String url) {
        this.url = url;
    }

    /** A locator for the GeocodeServer at the URL. */
    public static Locator createOnlineLocator(String url) {
        return new Locator(url);
    }

    /** findAddressCandidates for the parameters' single-line text. */
    public List<LocatorGeocodeResult> find(LocatorFindParameters parameters) throws Exception {
        Map<String, Object> query = new LinkedHashMap<String, Object>();
        query.put("SingleLine", parameters.text);
        query.put("outFields", parameters.outFields == null ? null : parameters.outFields.toArray());
        query.put("outSR", parameters.outSR);
        JsonNode reply = Rest.call(url, "findAddressCandidates", query, null);
        SpatialReference sr = Rest.spatialReference(reply.get("spatialReference"), parameters.outSR);
        List<LocatorGeocodeResult> results = new ArrayList<LocatorGeocodeResult>();
        for (JsonNode candidate : reply.path("candidates")) {
            // Each candidate keeps only its address and location. The real LocatorGeocodeResult
            // also gives the match score and the requested outFields as attributes, but this stub
            // reads neither, so outFields are asked for and then dropped.
            results.add(new LocatorGeocodeResult(candidate.path("address").getTextValue(),
                    (Point) Rest.geometry(candidate.get("location")), sr));
        }
        return results;
    }

    /** reverseGeocode: the address within distance metres of the point (given in inSR), located in outSR. */
    public LocatorReverseGeocodeResult reverseGeocode(Point point, double distance, SpatialReference inSR,
            SpatialReference outSR) throws Exception {
        Map<String, Object> query = new LinkedHashMap<String, Object>();
        query.put("location", GeometryEngine.geometryToJson(inSR, point));
        query.put("distance", distance);
        query.put("outSR", outSR);
        JsonNode reply = Rest.call(url, "reverseGeocode", query, null);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> field : Rest.attributes(reply.get("address")).entrySet()) {
            fields.put(field.getKey(), field.getValue() == null ? null : String.valueOf(field.getValue()));
        }
        JsonNode location = reply.get("location");
        return new LocatorReverseGeocodeResult(fields, (Point) Rest.geometry(location),
                Rest.spatialReference(location == null ? null : location.get("spatialReference"), outSR));
    }
}
