/*
 * Fetches the geometry of one user content item from the service and writes it back into that same
 * item. The constructor or the synchronous factory stores the caller's item; getRequestJson wraps
 * its user ID and content ID under "UserContentDataRequest"; handleApiResult reads the "value"
 * string inside "CoreDataResponse", sets it as the item's geometry and reports success to the
 * delegate with that item as the payload. The caller's object is changed in place, so anyone
 * holding it sees the new geometry once the delegate is called.
 */
package com.galrotra.coredata.usercontent;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ONXGetUserContentDataRequest extends ONXRequest {

	// Holds the content info (geometry will get filled out here)
	private ONXUserContent userContent;		
	
	/**
	 * Synchronous request for the user content.
	 * @param userContent User content to get geometry for.
	 * @return the synchronous request
	 */
	public static ONXGetUserContentDataRequest synchronousRequestWithUserContent(ONXUserContent userContent) {
		ONXGetUserContentDataRequest result = new ONXGetUserContentDataRequest(userContent);
		result.setSynchronous(true);
		return result;
	}
	
	public ONXGetUserContentDataRequest(ONXUserContent userContent) {
		this.userContent = userContent;
	}
	
	@Override
	public String getApiMethodName() {
		return "GetUserContentData";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeGetUserContentData;
	}

	@Override
	protected String getRequestJson(Context context) {
		// The body is built by hand from the item, so only UserID and UserContentID are sent,
		// whatever else the item holds.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("UserID", userContent.getUserId());
		data.put("UserContentID", userContent.getUserContentID());
		final Map<String, Map<String, Object>> requestMap = new HashMap<String, Map<String, Object>>();
		requestMap.put("UserContentDataRequest", data);
		Type typeOfMap = new TypeToken<Map<String, ONXGetUserContentDataRequest>>()
		{}.getType();
		return ONXServiceJsonParser.Parse(requestMap, typeOfMap);
	}

	@Override
	public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String hmacKey, Context context) {

		// Neither key is checked: if "CoreDataResponse" or its "value" is absent, a
		// NullPointerException escapes here and no parser-error response reaches the delegate.
		JsonObject jsonResult = resultData.getAsJsonObject("CoreDataResponse");
		String geometryString = jsonResult.get("value").getAsString();

        // Set the user content geometry
		userContent.setGeometry(geometryString);

		// The payload is the same item passed in, now carrying the geometry; there is no message.
		final ONXResponse response = new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, userContent, null, lastResponseUpdateDate);
		callDelegateCoreDataRequestFinished(this, response);
	}

    public ONXUserContent getUserContent() {
        return userContent;
    }

    public void setUserContent(ONXUserContent userContent) {
        this.userContent = userContent;
    }
}
