/*
 * Runs the GetTags call as a delta request. The request body is this object itself, serialized
 * under TagsRequest after setupUpdateDate runs. handleApiResult parses TagsResponse into tag
 * objects and a list of tag IDs and passes both to ONXDBTag.updateTags. It then updates the
 * response date through the inherited helper and hands the delegate either an error or the tags.
 */
package com.galrotra.coredata.tag;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBTag;
import com.galrotra.coredata.objects.ONXAbstractDeltaRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXTagsRequest extends ONXAbstractDeltaRequest {

    @Override
    public String getApiMethodName() {
        return "GetTags";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetTags;
    }

    @Override
    protected String getRequestJson(Context context) {
        // Runs before the object is serialized, so whatever state it sets becomes part of the
        // JSON.
        this.setupUpdateDate();
        Map<String, ONXTagsRequest> requestObject = new HashMap<>();
        requestObject.put("TagsRequest", this);
        Type requestType = new TypeToken<Map<String, ONXTagsRequest>>(){}.getType();
        return ONXServiceJsonParser.Parse(requestObject, requestType);
    }

    @Override
    public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String encryptionKey, Context context) {
        // get the response JSON
        JsonObject responseJson = resultData.getAsJsonObject("TagsResponse");

        // parse the data
        ONXTagsResponse response = ONXServiceJsonParser.getGson().fromJson(responseJson, ONXTagsResponse.class);
        // A missing or unparseable TagsResponse yields null here and is reported as a parser
        // error.
        if(response == null) {
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing TagsResponse.", lastResponseUpdateDate));
        } else {
            final ONXDBHelper coreDB = ONXDBHelper.getInstance();

            // save the data into local DB
            if (!ONXDBTag.updateTags(response.tags, response.tagsIDs, coreDB)) {
                this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, null, lastResponseUpdateDate));
                // Returns before the date update, so a failed save leaves the previous response
                // date in place.
                return;
            }

            // load data that will be passed to the delegate
            final List<ONXTag> result = coreDB.getLastResponseDateForRequestType(this.getRequestType()) != null ? ONXDBTag.getTags(ONXDBHelper.getInstance()) : response.tags;

            // update the Response Date
            this.updateResponseDateForRequestType(coreDB, lastResponseUpdateDate);

            // call the delegate with result
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, result, null, lastResponseUpdateDate));
        }
    }

    private static class ONXTagsResponse {

        @SerializedName("TagIDs")
        public List<Integer> tagsIDs;

        @SerializedName("Tags")
        public List<ONXTag> tags;

    }

}
