// Stands in for the ArcGIS Runtime SDK for Android: the REST calls the tasks make and the JSON they read.
package com.esri.core.tasks;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.Http;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonNode;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class Rest {

    private Rest() {
    }

    /** GET {service}/{operation}?{parameters}&f=json (null values left out), with the credentials' token. */
    public static JsonNode call(String service, String operation, Map<String, Object> parameters,
            UserCredentials credentials) throws Exception {
        StringBuilder url = new StringBuilder(service.replaceAll("/+$", "")).append('/').append(operation);
        char separator = '?';
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                url.append(separator).append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(text(parameter.getValue()), "UTF-8"));
                separator = '&';
            }
        }
        return Http.json(url.toString(), credentials);
    }

    /** A parameter as the REST API writes it: numbers plain (no exponent), arrays comma-joined. */
    public static String text(Object value) {
        if (value instanceof Double && Double.isFinite((Double) value)) {
            return BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof SpatialReference) {
            return String.valueOf(((SpatialReference) value).getID());
        }
        if (value instanceof int[]) {
            return text(Arrays.stream((int[]) value).boxed().toArray());
        }
        if (value instanceof Object[]) {
            return Arrays.stream((Object[]) value).map(Rest::text).collect(Collectors.joining(","));
        }
        return String.valueOf(value);
    }

    /** The geometry of a JSON node, or null when there is none. */
    public static Geometry geometry(JsonNode node) throws Exception {
        return node == null || !node.isObject() ? null : GeometryEngine.jsonToGeometry(node.traverse()).getGeometry();
    }

    /** {"wkid": n} as a spatial reference, or the fallback. */
    public static SpatialReference spatialReference(JsonNode node, SpatialReference fallback) {
        JsonNode wkid = node == null ? null : node.get("wkid");
        return wkid != null && wkid.isNumber() ? SpatialReference.create(wkid.getIntValue()) : fallback;
    }

    /** A JSON object's members as Java values: String, Integer, Long, Double, Boolean or null. */
    public static Map<String, Object> attributes(JsonNode node) {
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        if (node != null) {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                attributes.put(field.getKey(), value(field.getValue()));
            }
        }
        return attributes;
    }

    private static Object value(JsonNode node) {
        if (node.isNull()) {
            return null;
        }
        if (node.isInt()) {
            return node.getIntValue();
        }
        if (node.isIntegralNumber()) {
            return node.getLongValue();
        }
        if (node.isNumber()) {
            return node.getDoubleValue();
        }
        if (node.isBoolean()) {
            return node.getBooleanValue();
        }
        return node.isTextual() ? node.getTextValue() : node.toString();
    }
}
