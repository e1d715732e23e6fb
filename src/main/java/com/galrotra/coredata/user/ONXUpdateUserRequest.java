/*
 * The constructor holds the edited user. getRequestJson serializes that user under one wrapper
 * key, and handleApiResult parses UserResponse into a new ONXUser. When parsing yields a user, it
 * is cached and returned in the success response. When UserResponse is missing or unreadable, the
 * delegate gets a parser error and nothing is cached.
 */
package com.galrotra.coredata.user;

import android.content.Context;

import com.google.gson.JsonObject;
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
 * Sends the changed user to the service. The user the service returns replaces the cached one;
 * the cached password is kept.
 */
public class ONXUpdateUserRequest extends ONXRequest {

	private ONXUser user;

	public ONXUpdateUserRequest(ONXUser user) {
		this.user = user;
	}

	@Override
	public String getApiMethodName() {
		return "UpdateUser";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeUpdateUser;
	}

	@Override
	protected String getRequestJson(Context applicationContext) {
		// Body shape: {"UpdateUserRequest": {"UserID", "DisplayName", "Email", ...}}.
		Map<String, ONXUser> requestObject = new HashMap<>();
		// The user is serialized as given, so every SerializedName field it carries, such as
		// LoggedDevices and UpdatedDate, goes to the service.
		requestObject.put("UpdateUserRequest", user);
		Type requestType = new TypeToken<Map<String, ONXUser>>(){}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject jsonObject, Date requestDate, String content, Context applicationContext) {
		JsonObject userResponse = jsonObject.getAsJsonObject("UserResponse");
		// The success response carries this parsed copy; the user passed to the constructor is not
		// changed.
		ONXUser updatedUser = ONXServiceJsonParser.getGson().fromJson(userResponse, ONXUser.class);
		if (updatedUser == null) {
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing UserResponse.", requestDate));
		} else {
			// requestDate is the time the request was made, not when the reply arrived.
			ONXDBUser.updateUser(updatedUser, null, requestDate, ONXDBHelper.getInstance());
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, updatedUser, null, requestDate));
		}
	}
}
