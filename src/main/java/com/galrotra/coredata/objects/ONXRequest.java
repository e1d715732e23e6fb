package com.galrotra.coredata.objects;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.ConnectionManager;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;

/**
 * The abstract request that must be a base for all requests
 * sent to onX service.
 * 
 *
 */
public abstract class ONXRequest {
    private static final String TAG = "ONXRequest";

    /**
     * Service call timeout = 2 minutes (120sec) = 120000 ms.
     */
    protected static final int CONNECTION_TIMEOUT = 120000;

    /**
     * Request reference to the connector object.
     * Important to make the reference temporary,
     * so request persistence does not persist the connector object.
     */
    protected transient ONXConnector connectorReference;

    /**
     * Request delegate.
     * Important to make the reference temporary,
     * so request persistence does not persist the delegate object.
     */
    protected transient ONXRequestDelegate requestDelegate;

    /**
     * Whether the request runs on the calling thread instead of the connection queue.
     */
    protected transient boolean synchronous;
    /**
     * Transient like the references above, so it is not persisted. Only cancel sets it, and
     * nothing here sets it back to false.
     */
    private transient boolean cancelled = false;

    /**
     * Returns the API method name
     * @return the method name (relative Uri path)
     */
    public abstract String getApiMethodName();

    /**
     * Returns the request type.
     * @return The request type.
     */
    public abstract ONXRequestType getRequestType();

    protected abstract String getRequestJson(Context context);

    /**
     * Clearing the delegate as well makes any later result delivery a no-op, including for a run
     * already in flight.
     */
    public void cancel() {
        this.cancelled = true;
        this.requestDelegate = null;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * @return true if request should run in the calling thread
     */
    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    /**
     * Sends the request to the onX service.
     * 
     * In case that api result is successful but it does not contain expected data
     * {@link ONXResponseStatus#ONXResponseStatusParserError} should be returned.
     * 
     * @param connector The connector object used to send the request.
     * @param delegate The {@link ONXRequestDelegate} implementation
     *                 to call back after finish.
     * @param context The application context
     */
    public void send(final ONXConnector connector,
            final ONXRequestDelegate delegate, final Context context) {
        this.connectorReference = connector;
        this.requestDelegate = delegate;
        // The runnable keeps only the application context, so a queued request does not hold on to
        // the caller's context.
        final Context appContext = context.getApplicationContext();
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                String responseStr;
                try {
                    HttpResponse response = executeRequest(connector, appContext);
                    responseStr = GetResponseString(response);
                    // Validate the response body is valid and not tampered with
                    if (!connector.getSecurityApi().validateResponse(response.getAllHeaders(), responseStr)) {
                        callDelegateCoreDataRequestFinished(ONXRequest.this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSecurityError, null, "Failed to validate response.", null));
                        return;
                    }
                } catch (ONXSecurityException e) {
                    // ONXSecurityException is a RuntimeException, so this catch must stay before
                    // the general one to be reported as a security error.
                    callDelegateCoreDataRequestFinished(ONXRequest.this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSecurityError, null, e.getMessage(), null));
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any other failure while sending or reading, including IOException, is
                    // reported as a connection error.
                    callDelegateCoreDataRequestFinished(ONXRequest.this, new ONXResponse(ONXResponseStatus.ONXResponseStatusConnectionError, null, ex.getLocalizedMessage(), null));
                    return;
                }
                JsonObject jsonResponseObject;
                try {
                    JsonParser parser = new JsonParser();
                    // A null body, non-JSON text, or a JSON array or primitive throws here (the
                    // cast included) and is reported as a parser error.
                    jsonResponseObject = (JsonObject) parser.parse(responseStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callDelegateCoreDataRequestFinished(ONXRequest.this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, ex.getLocalizedMessage(), null));
                    return;
                }
                // check the error
                if (jsonResponseObject.has("Error")) {
                    String errorString;
                    JsonElement error = jsonResponseObject.get("Error");
                    // Error may be a plain value or a structured element. Non-primitives are
                    // passed on as their JSON text.
                    if (error.isJsonPrimitive()) {
                        errorString = error.getAsString();
                    } else {
                        errorString = error.toString();
                    }
                    callDelegateCoreDataRequestFinished(ONXRequest.this, new ONXResponse(ONXResponseStatus.ONXResponseStatusAPIError, null, errorString, null));
                } else {
                    // The delegate is read once into a local, so a concurrent cancel cannot null
                    // it between the check and the calls below.
                    ONXRequestDelegate del = requestDelegate;
                    // the request can be already cancelled, so do not do anything here
                    if (ONXRequest.this.isCancelled() || del == null) {
                        return;
                    }
                    Date lastResponseUpdateDate;
                    try {
                        // A missing LastResponseUpdateDate yields a null date, not an exception.
                        lastResponseUpdateDate = ONXServiceJsonParser.getGson().fromJson(jsonResponseObject.get("LastResponseUpdateDate"), Date.class);
                    } catch (Exception ex) {
                        del.coreDataRequestFinished(ONXRequest.this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, ex.getLocalizedMessage(), null));
                        return;
                    }
                    try {
                        // A missing Result key passes null to handleApiResult. Anything it throws
                        // is reported as an internal error instead of escaping the worker thread.
                        handleApiResult(jsonResponseObject.getAsJsonObject("Result"), lastResponseUpdateDate, connector.getSecurityApi().getCnonce(), appContext);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        del.coreDataRequestFinished(ONXRequest.this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, ex.getLocalizedMessage(), null));
                    }
                }
            }
        };
        // Synchronous requests run, and call the delegate, on the calling thread before send
        // returns.
        if (this.synchronous) {
            requestRunnable.run();
        } else {
            ConnectionManager.getInstance().Push(requestRunnable);
        }
    }

    protected HttpResponse executeRequest(ONXConnector connector, Context context) throws IOException {
        // The service URL and method name are joined with a slash, e.g. service URL "S" and
        // "GetMemberships" give "S/GetMemberships".
        String apiCallUrl = String.format("%s/%s", connector.getServiceUrl(), getApiMethodName());
        // Serialize the request data
        String serializedData = getRequestJson(context);
        connector.isHttpsConnection();
        // Create a security client and define its' properties.
        final HttpClient httpClient = connector.getSecurityApi().getDefaultHttpClient();
        // Both the read and the connect timeout are set in milliseconds on the client's params.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
        // Create the HTTP request
        HttpPost postRequest = new HttpPost(apiCallUrl);
        StringEntity data = new StringEntity(serializedData, "UTF-8");
        postRequest.setHeader("Content-Type", "application/json; charset=UTF-8");
        postRequest.setHeader("AppVersion", connector.getVersion());
        postRequest.setHeader("AppName", connector.getApplicationName());
        postRequest.setHeader("AppSecret", connector.getSecretString());
        postRequest.setHeader("UUID", connector.getDeviceUuid());
        postRequest.setHeader("User-Agent", System.getProperty("http.agent"));
        postRequest.setHeader("ApiKey", connector.getApiKey());
        // Apply the data as the request content
        postRequest.setEntity(data);
        // Apply the security measures (using configured security client)
        if (!connector.getSecurityApi().applyToRequest(postRequest)) {
            // Thrown as ONXSecurityException so that send reports a security error rather than a
            // connection error.
            throw new ONXSecurityException("Cannot apply security measures to request.");
        }
        // Send the request, get the response data
        HttpResponse httpResponse = httpClient.execute(postRequest);
        return httpResponse;
    }

    /**
     * Form-data variant with its own headers. Unlike executeRequest, it sends none of the app
     * name, secret, device or API key headers.
     */
    protected HttpResponse executeFormDataRequest(String jsonCommand, String appSecret, ONXConnector connector, Context context) throws IOException {
        String apiCallUrl = String.format("%s/%s", connector.getServiceUrl(), getApiMethodName());
        boolean httpsConnection = connector.isHttpsConnection();
        final HttpClient httpClient = connector.getSecurityApi().getDefaultHttpClient();
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
        HttpPost postRequest = new HttpPost(apiCallUrl);
        StringEntity data = new StringEntity(jsonCommand, "UTF-8");
        String bndry = generateBoundary();
        postRequest.setHeader("Content-Type", "multipart/form-data; boundary=" + bndry);
        postRequest.setHeader("HuntVersion", TSUtils.getAppVersion(context));
        postRequest.setHeader("osVersion", "Android");
        postRequest.setHeader("User-Agent", System.getProperty("http.agent"));
        if(httpsConnection) {
            postRequest.setHeader("User-Agent", System.getProperty("http.agent"));
        }

        postRequest.setEntity(data);
        connector.getSecurityApi().applyToRequest(postRequest);
        HttpResponse httpResponse = httpClient.execute(postRequest);
        return httpResponse;
    }

    /**
     * Ensure that the response body is valid and not tampered with.
     */
    protected static void ensureResponseSecurityValid(ONXConnector connector, HttpResponse response, final String responseBody) {
        // Unlike the check in send, this throws, and the caller is left to map the failure.
        if (!connector.getSecurityApi().validateResponse(response.getAllHeaders(), responseBody)) {
            throw new RuntimeException("Response is not valid (security validation failed)!");
        }
    }

    /**
     * Returns null when there is no response or no entity, and "" for an empty body. Lines are
     * joined without their line breaks.
     */
    protected static String GetResponseString(HttpResponse httpResponse) throws IOException {
        String content = null;
        if (httpResponse != null) {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                    content = "";
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content += line;
                    }
                    // Consuming the entity releases it for connection reuse. This step is skipped
                    // if reading throws.
                    entity.consumeContent();
                } finally {
                    if (reader != null) {
                        try {
                            // A failure while closing is ignored, so it cannot replace the content
                            // already read or an earlier exception.
                            reader.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        }
        return content;
    }

    /**
     * Runs on the request's thread. resultData may be null when the reply has no Result key, and
     * anything thrown is reported by send as an internal error.
     */
    public abstract void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String cnonce, Context context);

    protected boolean hasDelegate() {
        return this.requestDelegate != null;
    }

    /**
     * Calls the request finished delegate callback if there is a delegate
     * registered.
     *
     * @param coreDataRequest The request
     * @param response        The response to pass to callback
     * @return True if there was a delegate, otherwise false.
     */
    protected boolean callDelegateCoreDataRequestFinished(ONXRequest coreDataRequest, ONXResponse response) {
        // A single read of the field, so the check and the call see the same delegate even if
        // cancel runs meanwhile.
        ONXRequestDelegate del = this.requestDelegate;
        // the request can be already cancelled, so do not do anything here
        if (this.isCancelled() || del == null) {
            return false;
        }
        del.coreDataRequestFinished(coreDataRequest, response);
        return true;
    }

    protected static String generateBoundary() {
        // Built from the current time as a float, e.g. 1099511627776 ms gives
        // "--form1099511627776.000000". Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "--form%f", (float) System.currentTimeMillis());
    }
}
