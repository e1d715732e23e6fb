// Stands in for the ArcGIS Runtime SDK for Android: the GET requests the layers make, with tokens.
package com.esri.core.internal.io;

import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class Http {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<UserCredentials, String> TOKENS =
            Collections.synchronizedMap(new WeakHashMap<UserCredentials, String>());

    private Http() {
    }

    /** The body of a GET; the token of the credentials, if they have an account, is added. */
    public static byte[] get(String url, UserCredentials credentials) throws Exception {
        String token = token(credentials);
        if (token != null) {
            url += (url.contains("?") ? "&" : "?") + "token=" + encode(token);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new EsriServiceException(code, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A REST resource as JSON (f=json); an "error" reply becomes an EsriServiceException. */
    public static JsonNode json(String url, UserCredentials credentials) throws Exception {
        JsonNode node = MAPPER.readTree(new ByteArrayInputStream(get(url + (url.contains("?") ? "&" : "?") + "f=json", credentials)));
        JsonNode error = node.get("error");
        if (error != null) {
            throw new EsriServiceException(error.path("code").asInt(-1), error.path("message").asText());
        }
        return node;
    }

    /** A token from the credentials' token service, fetched once per credentials object. */
    private static String token(UserCredentials credentials) throws Exception {
        if (credentials == null || credentials.getUserName() == null || credentials.getTokenServiceUrl() == null) {
            return null;
        }
        String token = TOKENS.get(credentials);
        if (token == null) {
            String url = credentials.getTokenServiceUrl() + "?request=getToken&username=" + encode(credentials.getUserName())
                    + "&password=" + encode(credentials.getPassword()) + "&client=referer&referer="
                    + encode(credentials.getReferer());
            token = new String(get(url, null), StandardCharsets.UTF_8).trim();
            TOKENS.put(credentials, token);
        }
        return token;
    }

    private static String encode(String value) throws Exception {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
