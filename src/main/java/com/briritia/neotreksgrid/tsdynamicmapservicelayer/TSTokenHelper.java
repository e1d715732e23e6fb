/*
 * Fetches an access token with the stored credentials and caches it for 30 minutes. getToken is
 * synchronized, so concurrent callers wait and share one fetch. A fetch sends the user name,
 * password and referer as encoded query values plus a Referer header, then stores the whole
 * response body as the token. Any failure clears the token and returns null, and the next call
 * retries.
 */
package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.briritia.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TSTokenHelper {

    private UserCredentials credentials;
    private static final int TOKEN_LIVE_TIME = 1000 * 60 * 30; // 30 mins
    private String _token = null;
    /**
     * Milliseconds since the epoch; 0 until the first fetch.
     */
    private long _tokenExpireTime = 0;

    public TSTokenHelper(UserCredentials arcGISCredentials) {
        credentials = arcGISCredentials;
    }

    public synchronized String getToken() {

        //Request valid token
        if (_token != null) {
            //check the token expire time
            long currentTime = new Date().getTime();
            // Strictly greater: with expiry set to t + 1,800,000, the cached token is returned up
            // to t + 1,799,999 and refetched from t + 1,800,000 on.
            if (_tokenExpireTime > currentTime) {
                return _token;
            }
        }

        HttpEntity resEntity = null;
        HttpClient httpClient = null;
        try {
            // Set before sending, so the lifetime counts from the start of the fetch. After a
            // failure the token is null, so the next call skips the cache despite this time.
            _tokenExpireTime = new Date().getTime() + TOKEN_LIVE_TIME;

            // Only the three query values are encoded; the token service URL is inserted as given.
            URL url = new URL(String.format(Locale.US, "%s?request=getToken&username=%s&password=%s&client=referer&referer=%s",
                    credentials.getTokenServiceUrl(),
                    encodeQueryValue(credentials.getUserName()),
                    encodeQueryValue(credentials.getPassword()),
                    encodeQueryValue(credentials.getReferer())));

            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url.toURI());
            httpGet.setHeader("Referer", credentials.getReferer());

            HttpParams params = httpGet.getParams();
            // Redirects are followed, so the status checked below is that of the final response.
            params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);

            HttpResponse responseGET = httpClient.execute(httpGet);

            int responseCode = responseGET.getStatusLine().getStatusCode();
            if (responseCode != HttpStatus.SC_OK) {
                throw new EsriServiceException(String.format(Locale.US, "Failed to get token, Server error, Service: %s, Response: %d", credentials.getTokenServiceUrl(), responseGET.getStatusLine().getStatusCode()));
            }

            resEntity = responseGET.getEntity();
            if (resEntity == null) {
                throw new EsriServiceException(String.format(Locale.US, "Failed to get token, the response entity is null. Service: %s", credentials.getTokenServiceUrl()));
            }

            // The body is used as-is, with no parsing or trimming.
            _token = EntityUtils.toString(resEntity);

            Log.d("Token", "Generated new token for service: %s", credentials.getTokenServiceUrl());

        } catch (Exception ex) {
            _token = null;
            Log.e("Failed to generate token",
                    String.format(Locale.US, "Service: %s, Exception: %s", credentials.getTokenServiceUrl(), ex.toString()));
        } finally {
            // Releases the body, then shuts down this call's client, since every fetch creates its
            // own.
            if (resEntity != null) {
                try {
                    resEntity.consumeContent();
                } catch (IOException e) {
                    Log.e("Token", e.toString());
                }
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return _token;
    }

    // Escapes a query parameter value so characters like '&' or '=' cannot alter the request
    private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        // Null stays null, which String.format then writes as "null"; UTF-8 form encoding turns a
        // space into '+'.
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

}
