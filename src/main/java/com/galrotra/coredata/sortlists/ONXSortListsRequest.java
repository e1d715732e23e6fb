/*
 * Builds the GetSortLists call and stores its answer. getRequestJson sends the last stored
 * response date for this request type under SortListsRequest.UpdateDate. handleApiResult parses
 * the SortListsResponse object, writes the lists through ONXDBSortList and updates the stored
 * response date. It then reports one of three outcomes to the delegate: parser error, internal
 * error, or success with the lists. getAllFromDB reads the stored lists without any network call.
 */
package com.galrotra.coredata.sortlists;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXSortListsRequest extends ONXRequest {

    @Override
    public String getApiMethodName() {
        return "GetSortLists";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeSortLists;
    }

    @Override
    protected String getRequestJson(Context context) {
        Date updateDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(this.getRequestType());

        final Map<String, Object> bundlesRequestData = new HashMap<>();
        bundlesRequestData.put("UpdateDate", updateDate);

        final Map<String, Map<String, Object>> requestObject = new HashMap<>();
        requestObject.put("SortListsRequest", bundlesRequestData);

        // The TypeToken gives the parser the full generic type of the nested map, which erasure
        // would otherwise lose.
        Type requestType = new TypeToken<Map<String, Map<String, Object>>>(){}.getType();
        return ONXServiceJsonParser.Parse(requestObject, requestType);
    }

    @Override
    public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String encryptionKey, Context context) {

        // get the response JSON
        JsonObject responseJson = resultData.getAsJsonObject("SortListsResponse");

        // parse the data
        ONXSortListsResponse sortListsResponse = ONXServiceJsonParser.getGson().fromJson(responseJson, ONXSortListsResponse.class);
        // A null parse result, such as from a missing SortListsResponse key, is reported as a
        // parser error and nothing is saved.
        if(sortListsResponse == null) {
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing SortListsResponse.", lastResponseUpdateDate));
        } else {
            final ONXDBHelper coreDB = ONXDBHelper.getInstance();

            // save the data into local DB
            if (!ONXDBSortList.updateSortLists(sortListsResponse.sortLists, coreDB)) {
                // If the DB update fails, the response date is left unchanged and no lists are
                // returned.
                this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, null, lastResponseUpdateDate));
            } else {

                final List<ONXSortList> result;
                // load data that will be passed to the delegate
                if (coreDB.getLastResponseDateForRequestType(this.getRequestType()) != null) {
                    result = ONXDBSortList.getSortLists(ONXDBHelper.getInstance());
                } else {
                    result = sortListsResponse.sortLists;
                }

                // update the Response Date
                coreDB.updateResponseDateForRequestType(this.getRequestType(), lastResponseUpdateDate);

                // call the delegate with result
                this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, result, null, lastResponseUpdateDate));
            }
        }
    }

    public List<ONXSortList> getAllFromDB(Context context) {
        // read the whole sort list data from the table
        return ONXDBSortList.getSortLists(ONXDBHelper.getInstance());
    }

    private static class ONXSortListsResponse {

        @SerializedName("SortLists")
        public List<ONXSortList> sortLists;

    }
}
