// Stands in for the ArcGIS Runtime SDK for Android: what the service layers read from ArcGIS REST JSON.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonNode;

import java.io.IOException;
import java.util.Locale;

final class Rest {

    private Rest() {
    }

    static SpatialReference spatialReference(JsonNode sr) {
        JsonNode wkid = sr.has("wkid") ? sr.get("wkid") : sr.get("latestWkid");
        return wkid == null ? null : SpatialReference.create(wkid.getIntValue());
    }

    /** The {xmin, ymin, xmax, ymax} object, or null. */
    static Envelope envelope(JsonNode e) {
        return e.has("xmin") ? new Envelope(e.path("xmin").asDouble(), e.path("ymin").asDouble(),
                e.path("xmax").asDouble(), e.path("ymax").asDouble()) : null;
    }

    /** Name and scale range of a map or image service. */
    static void describe(Layer layer, JsonNode service) {
        layer.setName(service.has("mapName") ? service.path("mapName").getTextValue() : service.path("name").getTextValue());
        layer.setMinScale(service.path("minScale").asDouble());
        layer.setMaxScale(service.path("maxScale").asDouble());
    }

    /** "minx,miny,maxx,maxy" for a request. */
    static String bbox(Envelope e) {
        return String.format(Locale.US, "%f,%f,%f,%f", e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax());
    }

    /** INITIALIZATION_FAILED with the HTTP or REST code; -1404 when the service could not be reached. */
    static STATUS failure(Exception e) {
        int code = e instanceof EsriServiceException ? ((EsriServiceException) e).getCode() : e instanceof IOException ? -1404 : -1;
        return STATUS.fromInt(STATUS.INITIALIZATION_FAILED.getValue(), new EsriStatusException(code));
    }
}
