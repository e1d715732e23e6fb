/*
 * Fetches the membership list from the service and keeps the local database in step with it. The
 * request body carries the date of the last stored response for this request type. handleApiResult
 * parses the MembershipsResponse object, merges its memberships and ID list into the database,
 * then stores the new response date. Each success or failure goes back through the delegate
 * callback. The two DB helpers read stored rows without any network call.
 */
package com.galrotra.coredata.memberships;

import android.content.Context;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a Memberships request.
 * 
 *
 */
public class ONXMembershipsRequest extends ONXRequest {

    /**
     * An internal memberships response data holder.
     *
     */
    private static class ONXMembershipResponse {
        @SerializedName("Memberships")
        public List<ONXMembership> memberships;

        @SerializedName("MembershipIDs")
        public List<Integer> membershipIDs;
    }

    @Override
    public String getApiMethodName() {
        return "GetMemberships";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetMemberships;
    }

    @Override
    protected String getRequestJson(Context context) {
        // This is read before handleApiResult writes the new date, so it is the date of the
        // previous successful sync for this request type.
        Date updateDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(getRequestType());
        Map<String, Object> membershipsRequest = new HashMap<>();
        membershipsRequest.put("UpdateDate", updateDate);
        Map<String, Map<String, Object>> requestObject = new HashMap<>();
        requestObject.put("MembershipsRequest", membershipsRequest);
        // The TypeToken keeps the nested generic map type, so the body is shaped as
        // {"MembershipsRequest":{"UpdateDate":...}}.
        Type requestType = new TypeToken<Map<String, Map<String, Object>>>() {}.getType();
        return ONXServiceJsonParser.Parse(requestObject, requestType);
    }

    @Override
    public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String cnonce, Context context) {
        // A key holding JSON null is treated like a missing key, because getAsJsonObject would
        // throw on it.
        if (!resultData.has("MembershipsResponse") ||
                resultData.get("MembershipsResponse") instanceof JsonNull) {
            callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null,
                    "Error parsing MembershipsResponse.", lastResponseUpdateDate));
            return;
        }
        JsonObject responseJson = resultData.getAsJsonObject("MembershipsResponse");
        // Gson fills only the fields named by the SerializedName keys. An absent key leaves
        // memberships or membershipIDs null, and that null is passed on to the database update
        // unchanged.
        ONXMembershipResponse membershipResponse = ONXServiceJsonParser.getGson().fromJson(responseJson, ONXMembershipResponse.class);
        if (membershipResponse == null) {
            callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null,
                    "Error parsing MembershipResponse.", lastResponseUpdateDate));
            return;
        }
        ONXDBHelper coreDB = ONXDBHelper.getInstance();
        // Returning here skips the response-date update, so the next request sends the previous
        // date again.
        if(!ONXDBMembership.updateMemberships(membershipResponse.memberships, membershipResponse.membershipIDs, coreDB)) {
            callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null,
                    null, lastResponseUpdateDate));
            return;
        }
        List<ONXMembership> result;
        // This still sees the previous date, because the new one is saved below. On the first sync
        // the parsed list is returned directly; on later syncs the full stored list is read back
        // after merging.
        if (coreDB.getLastResponseDateForRequestType(getRequestType()) != null) {
            result = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
        }
        else {
            result = membershipResponse.memberships;
        }
        coreDB.updateResponseDateForRequestType(getRequestType(), lastResponseUpdateDate);
        callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, result, null,
                lastResponseUpdateDate));
    }

    /**
     * Loads all memberships from the database.
     *
     * @return list of memberships
     */
    public List<ONXMembership> getAllFromDB(Context context) {
        return ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
    }

    /**
     * Loads membership with given membership id from the database.
     *
     * @param membershipId membership id
     * @return membership or null
     */
    public ONXMembership getFromDB(int membershipId, Context context) {
        return ONXDBMembership.getMembershipWithMembershipID(membershipId, ONXDBHelper.getInstance());
    }
}
