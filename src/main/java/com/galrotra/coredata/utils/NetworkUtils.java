/*
 * Downloads an image with an HTTP GET and decodes it into a Bitmap, using a client obtained from
 * SecurityApi. It returns null when the request or the read fails.
 */
package com.galrotra.coredata.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briritia.utils.Log;

import java.io.IOException;
import java.io.InputStream;

import briritia.com.coredatasecuritylibrary.SecurityApi;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    public static Bitmap downloadBitmap(String url) {
        DefaultHttpClient client = SecurityApi.createDefaultHttpClient();

        HttpParams httpParameters = client.getParams();

        // HttpConnectionParams reads both timeouts in milliseconds, so 5000 limits the connect and
        // each socket read to five seconds.
        int timeoutSeconds = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSeconds);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSeconds);

        final HttpGet getRequest;
        try {
            getRequest = new HttpGet(url);

            HttpResponse response = client.execute(getRequest);

            InputStream content = response.getEntity().getContent();
            try {
                // decodeStream returns null when the bytes are not a decodable image; the inner
                // finally closes the stream before that result is returned.
                return BitmapFactory.decodeStream(content);
            } finally {
                content.close();
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Runs on every path, including after a successful return, so each call releases the
            // client's connections.
            client.getConnectionManager().shutdown();
        }

        return null;
    }
}
