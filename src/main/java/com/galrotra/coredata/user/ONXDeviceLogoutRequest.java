/*
 * Sends a DeviceLogout call for one user ID and reports the outcome to the request's delegate. The
 * UserID field is nested under a DeviceLogoutRequest key when serialized. handleApiResult reads
 * the reply's Updated flag: true gives success and false gives an API error. A reply lacking
 * DeviceLogoutResponse or Updated gives a parser error with a fixed message. Nothing is stored
 * locally, and each response carries a null result.
 */
package com.galrotra.coredata.user;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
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

public class ONXDeviceLogoutRequest extends ONXRequest {

	@SerializedName("UserID")
	private int userID;

	/**
	 * Leaves userID at 0 until setUserID is called.
	 */
	public ONXDeviceLogoutRequest() {

	}

	public ONXDeviceLogoutRequest(int userID) {
		this.userID = userID;
	}

	@Override
	public String getApiMethodName() {
		return "DeviceLogout";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeDeviceLogout;
	}

	@Override
	protected String getRequestJson(Context applicationContext) {
		Map<String, ONXDeviceLogoutRequest> requestObject = new HashMap<>();
		requestObject.put("DeviceLogoutRequest", this);
		// The TypeToken subclass preserves the generic Map type for serialization.
		Type requestType = new TypeToken<Map<String, ONXDeviceLogoutRequest>>() {
		}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject jsonObject, Date requestDate,
			String content, Context applicationContext) {
		JsonObject contentObject = jsonObject.getAsJsonObject("DeviceLogoutResponse");
		// Gson's getAsJsonObject returns null for an absent member, so both missing-object and
		// missing-flag replies take the else branch.
		if (contentObject != null && contentObject.has("Updated")) {
			boolean updated = contentObject.get("Updated").getAsBoolean();
			// Only the boolean decides between success and API error; the rest of the reply is
			// ignored.
			ONXResponseStatus status = updated ? ONXResponseStatus.ONXResponseStatusSuccess : ONXResponseStatus.ONXResponseStatusAPIError;
			this.callDelegateCoreDataRequestFinished(this, new ONXResponse(status, null, null, requestDate));
		} else {
			this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing DeviceLogoutResponse.", requestDate));
		}
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

}
