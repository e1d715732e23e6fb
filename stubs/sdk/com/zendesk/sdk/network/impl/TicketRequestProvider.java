// Stand-in for the Zendesk SDK's request provider: posts each ticket as JSON to the URL ZendeskConfig
// was initialised with, on a worker thread, and answers on the main thread.
// Body: {"subject": ..., "description": ..., "requester": {"email", "name", "externalId"}} (requester
// only once an identity is set). A 2xx answer is a JSON object; its "id" (and "subject",
// "description" if present) make the CreateRequest handed to onSuccess. Anything else is an error.
package com.zendesk.sdk.network.impl;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class TicketRequestProvider implements RequestProvider {

    private static final int TIMEOUT_MS = 30000;

    private final ZendeskConfig config;

    TicketRequestProvider(ZendeskConfig config) {
        this.config = config;
    }

    @Override
    public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
        final String url = config.getUrl();
        final Identity identity = config.getIdentity();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CreateRequest created = null;
                String error = null;
                if (url == null) {
                    error = "The support service is not initialised (ZendeskConfig.init)";
                } else {
                    try {
                        created = post(url, request, identity);
                    } catch (IOException | JSONException e) {
                        error = e.toString();
                    }
                }
                final CreateRequest answer = created;
                final String reason = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (answer != null) {
                            callback.onSuccess(answer);
                        } else {
                            callback.onError(new ErrorResponse(reason));
                        }
                    }
                });
            }
        }, "support-ticket").start();
    }

    private static CreateRequest post(String url, CreateRequest request, Identity identity)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("subject", request.getSubject());
        body.put("description", request.getDescription());
        if (identity instanceof AnonymousIdentity) {
            AnonymousIdentity user = (AnonymousIdentity) identity;
            JSONObject requester = new JSONObject();
            requester.put("email", user.getEmail());
            requester.put("name", user.getName());
            requester.put("externalId", user.getExternalId());
            body.put("requester", requester);
        }

        // The ticket goes straight to the configured URL with no sign-in, unlike the Zendesk SDK,
        // which first gets an access token for the identity and then calls Zendesk's requests API
        // with it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage()
                        + (text.isEmpty() ? "" : ": " + text));
            }

            JSONObject answer = new JSONObject(text);
            CreateRequest created = new CreateRequest();
            created.setId(answer.optString("id", null));
            created.setSubject(answer.optString("subject", request.getSubject()));
            created.setDescription(answer.optString("description", request.getDescription()));
            return created;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
