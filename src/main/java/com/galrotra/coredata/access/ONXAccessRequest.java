/*
 * Builds the GetAccess call for one user. It names the API method and request type and serializes
 * a GetAccessRequest body, while response handling comes from the base class. getFromDB reads the
 * stored access for the same userID.
 */
package com.galrotra.coredata.access;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBAccess;
import com.galrotra.coredata.db.ONXDBHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * The Access request to get users access data from the server
 */
public class ONXAccessRequest extends ONXAccessBaseRequest {

    /** C'tor */
    public ONXAccessRequest() {
        super();
    }

    /**
     * C'tor
     * @param userID The user ID
     */
    public ONXAccessRequest(int userID) {
        super(userID);
    }

    @Override
    public String getApiMethodName() {
        return "GetAccess";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetAccess;
    }

    @Override
    protected String getRequestJson(Context context) {

        Map<String, Object> requestData = new HashMap<String, Object>(2);
        // The default userID of -1 is sent as null in place of an ID, and ForceLoad is always 0.
        requestData.put("UserID", (this.userID != -1 ? this.userID : null));
        requestData.put("ForceLoad", 0);

        HashMap<String, Map<String, Object>> requestJSON= new HashMap<>();
        requestJSON.put("GetAccessRequest", requestData);

        // The TypeToken keeps the nested generic map type, which Parse needs to serialize the
        // body.
        Type collectionType = new TypeToken<Map<String, Map<String, Object>>>(){}.getType();
        return ONXServiceJsonParser.Parse(requestJSON, collectionType);
    }

    public ONXAccess getFromDB(Context context) {
        return ONXDBAccess.getAccessForUserID(this.userID, ONXDBHelper.getInstance());
    }
}
