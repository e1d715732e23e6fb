/*
 * Sends a DeviceLogin call for one user ID and turns the reply into a status for the request's
 * delegate. getRequestJson nests the UserID field under a DeviceLoginRequest key. handleApiResult
 * maps the reply's Updated flag to success or API error, and reports a parser error when the flag
 * or its enclosing object is absent. No local data is touched, and every response it builds
 * carries a null result.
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

public class ONXDeviceLoginRequest extends ONXRequest {

	@SerializedName("UserID")
	private int userID;

	/**
	 * Leaves userID at 0 until setUserID is called.
	 */
	public ONXDeviceLoginRequest() {

	}

	public ONXDeviceLoginRequest(int userID) {
		this.userID = userID;
	}

	@Override
	public String getApiMethodName() {
		return "DeviceLogin";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeDeviceLogin;
	}

	@Override
	protected String getRequestJson(Context applicationContext) {
		Map<String, ONXDeviceLoginRequest> requestObject = new HashMap<>();
		requestObject.put("DeviceLoginRequest", this);
		// The anonymous TypeToken subclass captures Map<String, ONXDeviceLoginRequest> so the
		// parser receives the concrete value type.
		Type requestType = new TypeToken<Map<String, ONXDeviceLoginRequest>>() {
		}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject jsonObject, Date requestDate,
			String content, Context applicationContext) {
		JsonObject contentObject = jsonObject.getAsJsonObject("DeviceLoginResponse");
		// A missing DeviceLoginResponse object and a missing Updated member both reach the
		// parser-error branch, because getAsJsonObject yields null for an absent member.
		if (contentObject != null && contentObject.has("Updated")) {
			boolean updated = contentObject.get("Updated").getAsBoolean();
			// Updated false is treated as a refusal by the server, not a malformed reply, so it is
			// reported as an API error.
			ONXResponseStatus status = updated ? ONXResponseStatus.ONXResponseStatusSuccess : ONXResponseStatus.ONXResponseStatusAPIError;
			this.callDelegateCoreDataRequestFinished(this, new ONXResponse(status, null, null, requestDate));
		} else {
			this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing DeviceLoginResponse.", requestDate));
		}
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

}
