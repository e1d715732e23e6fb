/*
 * Fetches a gzipped JSON document from the service, gets a key for it through a second request,
 * and hands each section of the document to the matching request type so it can store newer data.
 * send runs the HTTP call either inline or on the connection manager's queue. The response bytes
 * are buffered so the stream can be validated, then reset and read again. The key request reports
 * back through coreDataRequestFinished, which fills the shared secretKey or secretKeyRequestError
 * field before the decoding step reads it. When a cancellation check finds the request cancelled,
 * the code returns without any finished callback.
 */
package com.galrotra.coredata.icd;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.briritia.utils.Log;
import com.galrotra.coredata.ConnectionManager;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.bundles.ONXBundlesRequest;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.memberships.ONXMembershipsRequest;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.products.ONXProductsRequest;
import com.galrotra.coredata.sortlists.ONXSortListsRequest;
import com.galrotra.coredata.tag.ONXTagsRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Acts as its own delegate for the key request, so the outcome of that request lands in this
 * object's fields rather than going to the caller's delegate.
 */
public class ONXICDRequest extends ONXRequest implements ONXRequestDelegate {

    /**
     * Set by coreDataRequestFinished when the key request fails. A non-null value means decoding
     * is skipped and a security error is reported instead.
     */
    private String secretKeyRequestError;
    /**
     * Decrypted key returned by the key request, passed as the key argument to each section's
     * handleApiResult.
     */
    private String secretKey;

    @Override
    public String getApiMethodName() {
        return "GetICD";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetICD;
    }

    @Override
    protected String getRequestJson(Context context) {
        // The body is a single entry whose value is the current time.
        final Map<String, Object> requestObject = new HashMap<String, Object>();
        requestObject.put("GetICDRequest", new Date());

        // The type token carries the full generic map type, so the parser can serialize the map's
        // values.
        final Type requestType = new TypeToken<Map<String, Object>>() {
        }.getType();

        return ONXServiceJsonParser.Parse(requestObject, requestType);
    }

    /**
     * Decompresses the gzip body into a string and parses it as a JSON object. Unless it carries
     * an Error member, it applies the sections in this order: products, tags, basemaps, bundles,
     * memberships, sort lists.
     */
    public void handleICDStream(InputStream inputStream, final String key, String filename, final Context context) throws Exception {

        JsonObject jsonResponseObject;
        // Decompression sits outside the try below, so a corrupt gzip body propagates to send and
        // is reported there as a connection error rather than a parser error.
        final String stringResult = getUnzippedContentString(inputStream);

        try {
            final JsonParser parser = new JsonParser();
            // A top-level array or primitive fails this cast and is reported as a parser error.
            jsonResponseObject = (JsonObject) parser.parse(stringResult);
        } catch (Exception e) {
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, e.getLocalizedMessage(), null));
            return;
        }

        if (isCancelled()) {
            return;
        }

        // The Error member's JSON text is reported as an API error, keeping the quotes if it is a
        // string, and no section is applied.
        if (jsonResponseObject.has("Error")) {
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusAPIError, null, jsonResponseObject.get("Error").toString(), null));
        } else {
            //start updating data
            try {
                // Each section may write to the database before the next check, so a cancellation
                // stops between sections and leaves the earlier ones applied.
                updateProducts(jsonResponseObject, key, context);
                if (isCancelled()) {
                    return;
                }
                updateTags(jsonResponseObject, key, context);
                if (isCancelled()) {
                    return;
                }
                updateBasemaps(jsonResponseObject, key, context);
                if (isCancelled()) {
                    return;
                }
                updateBundles(jsonResponseObject, key, context);
                if (isCancelled()) {
                    return;
                }
                updateMemberships(jsonResponseObject, key, context);

                if (isCancelled()) {
                    return;
                }

                updateSortLists(jsonResponseObject, key, context);

                if (isCancelled()) {
                    return;
                }
            } catch (Exception e) {
                // Any exception thrown while applying a section becomes an internal error with no
                // message. Sections already applied stay applied.
                this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, null, null));
                return;
            }

            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, null, null, null));
        }
    }

    /**
     * Validates the buffered response against its headers, takes the file name from
     * Content-Disposition, fetches the key for that name and then decodes the body with it.
     */
    private void handleICDStream(final ONXConnector connector, final InputStream inputStream, HttpResponse response, final Context context) throws Exception {

        //validate response stream
        if (!connector.getSecurityApi().validateResponseStream(response.getAllHeaders(), inputStream)) {
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSecurityError, null, "Failed to validate response.", null));
            return;
        }

        // For a header such as Content-Disposition: attachment; filename="a.gz", the first
        // element's filename parameter yields a.gz, which names the file for the key request.
        final Header header = response.getFirstHeader("Content-Disposition");
        final HeaderElement element = header.getElements()[0];
        final NameValuePair fileNamePair = element.getParameterByName("filename");
        final String fileName = fileNamePair.getValue();

        if (!isCancelled()) {
            Context ctx = context.getApplicationContext();

            // the key request is synchronous and reports back through coreDataRequestFinished
            final ONXICDSecurityKeyRequest icdSecurityKeyRequest = new ONXICDSecurityKeyRequest(fileName);
            icdSecurityKeyRequest.send(connector, this, ctx);

            if (!isCancelled()) {
                // These fields are read right after send returns, which depends on the key request
                // having already reported through coreDataRequestFinished.
                if (secretKeyRequestError != null) {
                    this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSecurityError, null, secretKeyRequestError, null));
                } else {
                    // Validation may have read from the stream. Reset returns the
                    // ByteArrayInputStream to its start (its mark defaults to position 0) so the
                    // gzip reader sees the whole body.
                    inputStream.reset();
                    this.handleICDStream(inputStream, secretKey, fileName, context);
                }
            }
        }
    }

    @Override
    public void send(final ONXConnector connector, final ONXRequestDelegate delegate, final Context context) {
        // The delegate is stored before the work starts, so every callback path inside the
        // runnable reaches it.
        requestDelegate = delegate;

        final Context ctx = context.getApplicationContext();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    //response
                    final HttpResponse response = executeRequest(connector, ctx);
                    //data
                    final byte[] data = EntityUtils.toByteArray(response.getEntity());
                    // The whole entity is held in memory so the stream can be rewound after
                    // validation.
                    final InputStream inputStream = new ByteArrayInputStream(data);
                    handleICDStream(connector, inputStream, response, context);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions from the request, the buffering, the header parsing or the
                    // decompression all arrive here and are reported as a connection error.
                    callDelegateCoreDataRequestFinished(ONXICDRequest.this, new ONXResponse(ONXResponseStatus.ONXResponseStatusConnectionError, null, e.getLocalizedMessage(), null));
                }
            }
        };

        // Synchronous requests run on the caller's thread. Otherwise the runnable is queued on the
        // shared ConnectionManager and send returns at once.
        if (this.synchronous) {
            r.run();
        } else {
            final ConnectionManager connectionManager = ConnectionManager.getInstance();
            connectionManager.Push(r);
        }

    }

    @Override
    public void coreDataRequestFinished(ONXRequest request, ONXResponse response) {
        // Only the key request's callback is handled. Callbacks for any other request type are
        // ignored.
        if (request.getRequestType() == ONXRequestType.ONXRequestTypeGetICDSecureKey) {
            if (response.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {
                // A failure without a message still sets a non-null error, so handleICDStream
                // treats it as a failure and never uses a stale or empty key.
                secretKeyRequestError = response.getError() != null ? response.getError() : "Unknown error";
            } else {
                secretKey = (String) response.getResult();
            }
        }
    }

    @Override
    public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String key, Context context) {
        // This request parses its own response in handleICDStream, so the generic result path is
        // not supported.
        throw new UnsupportedOperationException("handleApiResult not supported!");
    }

    /**
     * Applies the products section only when no date is stored for products, or when the section's
     * LastResponseUpdateDate is strictly later than the stored one. For example, with 10:00
     * stored, a section dated 10:00 is skipped and one dated 10:05 is applied.
     */
    private static void updateProducts(JsonObject jsonResponseObject, String key, Context context) {
        ONXRequest productsRequest;
        final JsonObject productsRequestJson = jsonResponseObject.getAsJsonObject("ProductsRequest");
        final Date productsResponseDate = ONXServiceJsonParser.getGson().fromJson(productsRequestJson.get("LastResponseUpdateDate"), Date.class);

        Date currentProductsDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetProducts);

        if (currentProductsDate == null || productsResponseDate.after(currentProductsDate)) {
            productsRequest = new ONXProductsRequest();
            productsRequest.handleApiResult(productsRequestJson, productsResponseDate, key, context);
        }
    }

    private static void updateTags(JsonObject jsonResponseObject, String key, Context context) {
        final JsonObject tagsRequestJson = jsonResponseObject.getAsJsonObject("TagsRequest");
        ONXRequest tagsRequest;
        // Tags is the only section checked for absence. When it is missing it is logged and
        // skipped, and the later sections still run.
        if ((tagsRequestJson != null) && !tagsRequestJson.isJsonNull()) {
            final Date tagsResponseDate = ONXServiceJsonParser.getGson().fromJson(tagsRequestJson.get("LastResponseUpdateDate"), Date.class);
            Date currentTagsDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetTags);
            if (currentTagsDate == null || tagsResponseDate.after(currentTagsDate)) {
                tagsRequest = new ONXTagsRequest();
                tagsRequest.handleApiResult(tagsRequestJson, tagsResponseDate, key, context);
            }

        } else {
            Log.i("updateTags","No tags");
        }
    }

    /**
     * Same date rule as updateProducts, compared against the stored basemaps date.
     */
    private static void updateBasemaps(JsonObject jsonResponseObject, String key, Context context) {
        ONXRequest basemapsRequest;
        final JsonObject basemapsRequestJson = jsonResponseObject.getAsJsonObject("BasemapsRequest");
        final Date basemapsResponseDate = ONXServiceJsonParser.getGson().fromJson(basemapsRequestJson.get("LastResponseUpdateDate"), Date.class);
        Date currentBasemapsDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetBasemaps);

        if (currentBasemapsDate == null || basemapsResponseDate.after(currentBasemapsDate)) {
            basemapsRequest = new ONXBasemapsRequest();
            basemapsRequest.handleApiResult(basemapsRequestJson, basemapsResponseDate, key, context);
        }
    }

    /**
     * Same date rule as updateProducts, compared against the stored bundles date.
     */
    private static void updateBundles(JsonObject jsonResponseObject, String key, Context context) {
        ONXRequest bundlesRequest;
        final JsonObject bundlesRequestJson = jsonResponseObject.getAsJsonObject("BundlesRequest");
        final Date bundlesResponseDate = ONXServiceJsonParser.getGson().fromJson(bundlesRequestJson.get("LastResponseUpdateDate"), Date.class);
        Date currentBundlesDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetBundles);

        if (currentBundlesDate == null || bundlesResponseDate.after(currentBundlesDate)) {
            bundlesRequest = new ONXBundlesRequest();
            bundlesRequest.handleApiResult(bundlesRequestJson, bundlesResponseDate, key, context);
        }
    }

    /**
     * Same date rule as updateProducts, compared against the stored memberships date.
     */
    private static void updateMemberships(JsonObject jsonResponseObject, String key, Context context) {
        ONXRequest membershipsRequest;
        final JsonObject membershipsRequestJson = jsonResponseObject.getAsJsonObject("MembershipsRequest");
        final Date membershipsResponseDate = ONXServiceJsonParser.getGson().fromJson(membershipsRequestJson.get("LastResponseUpdateDate"), Date.class);
        Date currentMembershipsDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetMemberships);

        if (currentMembershipsDate == null || membershipsResponseDate.after(currentMembershipsDate)) {
            membershipsRequest = new ONXMembershipsRequest();
            membershipsRequest.handleApiResult(membershipsRequestJson, membershipsResponseDate, key, context);
        }
    }

    /**
     * Same date rule as updateProducts, compared against the stored sort lists date.
     */
    private static void updateSortLists(JsonObject jsonResponseObject, String key, Context context) {
        ONXRequest sortListRequest;
        final JsonObject sortListRequestJson = jsonResponseObject.getAsJsonObject("SortListsRequest");
        final Date sortListsResponseDate = ONXServiceJsonParser.getGson().fromJson(sortListRequestJson.get("LastResponseUpdateDate"), Date.class);
        Date currentSortListsDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeSortLists);

        if (currentSortListsDate == null || sortListsResponseDate.after(currentSortListsDate)) {
            sortListRequest = new ONXSortListsRequest();
            sortListRequest.handleApiResult(sortListRequestJson, sortListsResponseDate, key, context);
        }
    }

    /**
     * Decompresses an entity's content and then consumes the entity. It returns null when there is
     * no response or no entity.
     */
    private static String getUnzippedContentString(final HttpResponse response) throws IOException {
        String result = null;

        if (response != null) {
            final HttpEntity entity = response.getEntity();

            if (entity != null) {
                final InputStream commandsStream = entity.getContent();
                result = getUnzippedContentString(commandsStream);
                entity.consumeContent();
            }
        }
        return result;
    }

    /**
     * Reads the gzip stream in 1024-byte chunks into memory. ByteArrayOutputStream.toString then
     * decodes the bytes with the platform default charset.
     */
    private static String getUnzippedContentString(final InputStream inputStream) throws IOException {

        int res;
        byte buf[] = new byte[1024];
        GZIPInputStream gis = null;

        try {
            gis = new GZIPInputStream(inputStream, 1024);
            final ByteArrayOutputStream result = new ByteArrayOutputStream();

            while ((res = gis.read(buf)) != -1) {
                result.write(buf, 0, res);
            }

            return result.toString();
        } finally {
            if (gis != null) {
                gis.close();
            }
        }
    }
}
