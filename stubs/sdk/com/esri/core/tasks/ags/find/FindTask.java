// Stands in for the ArcGIS Runtime SDK for Android: the find operation of a map service.
package com.esri.core.tasks.ags.find;

import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.Rest;

import org.codehaus.jackson.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the real FindResult, which also carries the layer id, layer name, found field name and
 * attributes, each result here keeps only the geometry and the matched value.
 */
public class FindTask {

    private final String url;
    private final UserCredentials credentials;

    public FindTask(String url, UserCredentials credentials) {
        this.url = url;
        this.credentials = credentials;
    }

    /** {url}/find with the parameters; the results in the service's order. */
    public List<FindResult> execute(FindParameters parameters) throws Exception {
        Map<String, Object> query = new LinkedHashMap<String, Object>();
        query.put("searchText", parameters.searchText);
        query.put("contains", parameters.contains);
        query.put("searchFields", parameters.searchFields);
        query.put("layers", parameters.layerIds);
        query.put("returnGeometry", parameters.returnGeometry);
        query.put("maxAllowableOffset", parameters.maxAllowableOffset > 0 ? parameters.maxAllowableOffset : null);
        query.put("sr", parameters.outputSpatialRef);
        List<FindResult> results = new ArrayList<FindResult>();
        for (JsonNode result : Rest.call(url, "find", query, credentials).path("results")) {
            JsonNode value = result.get("value");
            results.add(new FindResult(Rest.geometry(result.get("geometry")),
                    value == null || value.isNull() ? null : value.asText()));
        }
        return results;
    }
}
