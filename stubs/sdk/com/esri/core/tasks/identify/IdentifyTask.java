// Stands in for the ArcGIS Runtime SDK for Android: the identify operation of a map service.
package com.esri.core.tasks.identify;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.Rest;

import org.codehaus.jackson.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IdentifyTask {

    private final String url;
    private final UserCredentials credentials;

    public IdentifyTask(String url, UserCredentials credentials) {
        this.url = url;
        this.credentials = credentials;
    }

    /** {url}/identify with the parameters; the results in the service's order. */
    public IdentifyResult[] execute(IdentifyParameters parameters) throws Exception {
        int[] layers = parameters.getLayers();
        String mode = IdentifyParameters.LAYER_MODES[Math.max(0, Math.min(2, parameters.layerMode))];
        Map<String, Object> query = new LinkedHashMap<String, Object>();
        query.put("geometry", GeometryEngine.geometryToJson(null, parameters.geometry));
        String type = parameters.geometry.getType().name();
        query.put("geometryType", "esriGeometry" + type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT));
        query.put("sr", parameters.spatialReference);
        query.put("layers", layers == null ? mode : mode + ":" + Rest.text(layers));
        query.put("tolerance", parameters.tolerance);
        query.put("mapExtent", parameters.mapExtent == null ? null : new Object[] {parameters.mapExtent.getXMin(),
                parameters.mapExtent.getYMin(), parameters.mapExtent.getXMax(), parameters.mapExtent.getYMax()});
        query.put("imageDisplay", new int[] {parameters.width, parameters.height, parameters.dpi});
        query.put("returnGeometry", parameters.returnGeometry);
        List<IdentifyResult> results = new ArrayList<IdentifyResult>();
        for (JsonNode result : Rest.call(url, "identify", query, credentials).path("results")) {
            // The real IdentifyResult also gives the feature's geometry, layer id and value. This
            // stub reads only layerName, displayFieldName and attributes, so any geometry that
            // returnGeometry asks the service for is ignored.
            results.add(new IdentifyResult(result.path("layerName").getTextValue(),
                    result.path("displayFieldName").getTextValue(), Rest.attributes(result.get("attributes"))));
        }
        return results.toArray(new IdentifyResult[0]);
    }
}
