/*
 * Carries a GetUser service call for one user ID, which Gson serializes under "UserID". The
 * request body wraps the object under "UserRequest". The "UserResponse" part of the result is
 * parsed into an ONXUser and saved to the database before the delegate gets a success response; a
 * parse failure gives a parser-error response instead. getFromDB reads the stored user back by the
 * same ID.
 */
package com.galrotra.coredata.user;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUser;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for GetUser service call
 */
public class ONXUserRequest extends ONXRequest {

    // <editor-fold desc="Public Properties">

    @SerializedName("UserID")
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    // </editor-fold>

    // <editor-fold desc="Construction and Initialization">

    public ONXUserRequest(final int userID) {
        // The ID set here is the one both serialized and used by getFromDB.
        this.userID = userID;
    }

    // </editor-fold>

    // <editor-fold desc="Overrides of ONXRequest">

    @Override
    public String getApiMethodName() {
        return "GetUser";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetUser;
    }

    @Override
    protected String getRequestJson(Context context) {
        // Wrapping gives a body such as {"UserRequest":{"UserID":42}} for user 42, along with any
        // other serialized fields.
        HashMap<String, ONXUserRequest> jsonMap = new HashMap<>();
        jsonMap.put("UserRequest", this);
        // The anonymous TypeToken captures the generic map type, so values serialize as
        // ONXUserRequest.
        Type mapType = new TypeToken<Map<String, ONXUserRequest>>() {
        }.getType();
        return ONXServiceJsonParser.Parse(jsonMap, mapType);
    }

    @Override
    public void handleApiResult(JsonObject result, Date time, String key, Context context) {
        // If "UserResponse" is absent this is null, and Gson returns null for it, which leads to
        // the parser-error branch.
        final JsonObject userResult = result.getAsJsonObject("UserResponse");
        final ONXUser user = ONXServiceJsonParser.getGson().fromJson(userResult, ONXUser.class);

        if (user == null) {
            callDelegateCoreDataRequestFinished(this,
                    new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing UserResponse.", time));
        } else {

            // The user is saved before the delegate is called, so a listener that reads the
            // database sees the new record.
            ONXDBUser.updateUser(user, null, time, ONXDBHelper.getInstance());

            callDelegateCoreDataRequestFinished(this,
                    new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, user, null, time));
        }
    }

    /**
     * The context is not used; the read goes through the shared database helper.
     */
    public ONXUser getFromDB(Context mContext) {
        return ONXDBUser.getUserWithUserID(this.userID, ONXDBHelper.getInstance());
    }

    // </editor-fold>

}
