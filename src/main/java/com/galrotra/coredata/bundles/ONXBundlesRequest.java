/*
 * Fetches bundles from the service as an incremental sync and writes the result into the local
 * store. The request carries the date of the last stored response for this request type. The reply
 * is parsed into bundles plus the full list of current bundle IDs, each bundle's layers are
 * decrypted, and ONXDBBundle applies all changes in one transaction. Every outcome, including
 * parse and storage failures, is reported through callDelegateCoreDataRequestFinished. The
 * response date is saved only after a successful store, so a failed sync starts again from the
 * same point.
 */
package com.galrotra.coredata.bundles;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXBundlesRequest extends ONXRequest {

    @Override
    public String getApiMethodName() {
        return "GetBundles";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetBundles;
    }

    @Override
    protected String getRequestJson(Context context) {

        ONXDBHelper coreDB = ONXDBHelper.getInstance();
        // Sent as UpdateDate; the same lookup in handleApiResult treats null as meaning there was
        // no earlier response.
        Date updateDate = coreDB.getLastResponseDateForRequestType(getRequestType());

        Map<String, Object> bundlesRequestData = new HashMap<>();
        bundlesRequestData.put("UpdateDate", updateDate);
        Map<String, Map<String, Object>> requestObject = new HashMap<>();
        requestObject.put("BundlesRequest", bundlesRequestData);
        // Produces JSON shaped like {"BundlesRequest":{"UpdateDate":...}}, with the date written
        // in whatever format the shared parser uses.
        Type requestType = new TypeToken<Map<String, Map<String, Object>>>(){}.getType();
        return ONXServiceJsonParser.Parse(requestObject, requestType);
    }

    @Override
    public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String encryptionKey, Context context) {

        JsonObject responseJson;
        responseJson = resultData.getAsJsonObject("BundleResponse");

        ONXBundlesResponse bundlesResponse;
        // Gson returns null when BundleResponse is missing from the result, and that case is
        // caught next.
        bundlesResponse = ONXServiceJsonParser.getGson().fromJson(responseJson, ONXBundlesResponse.class);

        if(bundlesResponse == null) {
            callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing BundlesResponse.", lastResponseUpdateDate));
            return;
        }

        for (ONXBundle bundle : bundlesResponse.bundles) {
            // layers need to be manually decrypted
            bundle.decryptLayers(encryptionKey);
        }

        ONXDBHelper coreDB = ONXDBHelper.getInstance();

        // bundleIDs is passed along so that ONXDBBundle can delete any stored bundle missing from
        // it.
        boolean success = ONXDBBundle.updateBundles(bundlesResponse.bundles, bundlesResponse.bundleIDs, coreDB);
        if(!success) {
            callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, null, lastResponseUpdateDate));
            return;
        }

        List<ONXBundle> result;
        // after an earlier response the full stored list is returned, otherwise the received bundles
        if (coreDB.getLastResponseDateForRequestType(getRequestType()) != null) {
            result = ONXDBBundle.getBundles(ONXDBHelper.getInstance());
        } else {
            result = bundlesResponse.bundles;
        }

        // Saved only after the lookup above, so that lookup still sees the previous response date;
        // moving this earlier would make the check always find a date.
        coreDB.updateResponseDateForRequestType(getRequestType(), lastResponseUpdateDate);

        callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, result, null, lastResponseUpdateDate));
    }

    /**
     * Both readers ignore context and go through the bundle cache, which is loaded from the
     * database on first use; getFromDB returns null for an unknown ID.
     */
    public List<ONXBundle> getAllFromDB(Context context) {
        return ONXDBBundle.getBundles(ONXDBHelper.getInstance());
    }

    public ONXBundle getFromDB(int bundleID, Context context) {
        return ONXDBBundle.getBundleWithBundleID(bundleID, ONXDBHelper.getInstance());
    }

    private static class ONXBundlesResponse {
        @SerializedName("Bundles")
        public List<ONXBundle> bundles;

        @SerializedName("BundleIDs")
        public List<Integer> bundleIDs;
    }


}
