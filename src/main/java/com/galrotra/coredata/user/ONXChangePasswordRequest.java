/*
 * Runs the server's ChangePassword call for one user and updates the local record when the server
 * accepts it. getRequestJson nests the user ID and both passwords under one ChangePasswordRequest
 * key. handleApiResult reads the reply's Updated flag. When the flag is true, it finds the local
 * user by the same userID and stores the new password and request date before it reports success.
 * The userID and password fields must therefore still hold the values that were sent when the
 * reply arrives. Each branch of handleApiResult ends with exactly one
 * callDelegateCoreDataRequestFinished call.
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

public class ONXChangePasswordRequest extends ONXRequest {

	/**
	 * Serialized as UserID, and used again after a successful reply to find the local user record.
	 */
	@SerializedName("UserID")
	private int userID;

	@SerializedName("CurrentPassword")
	private String currentPassword;

	/**
	 * Serialized as NewPassword; this is the value written to the local record when the change
	 * succeeds.
	 */
	@SerializedName("NewPassword")
	private String password;

	public ONXChangePasswordRequest() {
	}

	/**
	 * Fills all three serialized fields at once; the no-argument constructor leaves them at 0 and
	 * null until the setters run.
	 */
	public ONXChangePasswordRequest(int userID, String currentPassword, String password) {
		this.userID = userID;
		this.currentPassword = currentPassword;
		this.password = password;
	}

	@Override
	public String getApiMethodName(){
		return "ChangePassword";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeChangePassword;
	}

	@Override
	protected String getRequestJson(Context applicationContext) {
		Map<String,ONXChangePasswordRequest> requestObject = new HashMap<>();
		requestObject.put("ChangePasswordRequest", this);
		// The anonymous TypeToken subclass keeps the full generic Map type, which would otherwise
		// be lost to erasure.
		Type requestType = new TypeToken<Map<String,ONXChangePasswordRequest>>(){}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject jsonObject,	Date requestDate, String content, Context applicationContext) {
		JsonObject userResponse = jsonObject.getAsJsonObject("ChangePasswordResponse");
		// Gson's getAsJsonObject returns null for a missing member, so a reply without
		// ChangePasswordResponse, or one without Updated, falls to the parser-error branch.
		if (userResponse != null && userResponse.has("Updated")) {
			boolean updated = userResponse.get("Updated").getAsBoolean();
			ONXUser user = null;
			if (updated) {
				user = ONXDBUser.getUserWithUserID(userID, ONXDBHelper.getInstance());
				// If no local record has this ID, the update is skipped but success is still
				// reported, with a null user in the response.
				if (user != null) {
					ONXDBUser.updateUser(user, password, requestDate, ONXDBHelper.getInstance());
				}
				this.callDelegateCoreDataRequestFinished(this,
						new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, user, null, requestDate));
			} else {
				// Updated was false, so the server refused the change; user is still null here and
				// nothing local is modified.
				this.callDelegateCoreDataRequestFinished(this,
						new ONXResponse(ONXResponseStatus.ONXResponseStatusAPIError, user, null, requestDate));
			}
		} else {
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing ChangePasswordResponse.", requestDate));
		}
	}

    public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getCurrentPassword() {
		return currentPassword;
	}

	public void setCurrentPassword(String currentPassword) {
		this.currentPassword = currentPassword;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
