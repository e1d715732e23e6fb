/*
 * Logs a user in by login name and password and caches the returned user locally. The two fields
 * are serialized as LoginName and Password under a LoginRequest key. handleApiResult turns the
 * reply's UserResponse object into an ONXUser. It stores that user with the password this request
 * sent and the request date. getFromDB looks up a user in the local database by the same name and
 * password, with no server call.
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

public class ONXLoginRequest extends ONXRequest {

	@SerializedName("LoginName")
	private String loginName;
	@SerializedName("Password")
	private String password;

	/**
	 * Both values are required here; there is no no-argument constructor or setter, so the fields
	 * are fixed once built.
	 */
	public ONXLoginRequest(String loginName, String password) {

		this.loginName = loginName;
		this.password = password;
	}

	@Override
	public String getApiMethodName() {
		return "Login";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeLogin;
	}

	@Override
	protected String getRequestJson(Context applicationContext) {
		Map<String,ONXLoginRequest> requestObject = new HashMap<String,ONXLoginRequest>();
		requestObject.put("LoginRequest", this);
		Type requestType = new TypeToken<Map<String,ONXLoginRequest>>(){}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject jsonObject,	Date requestDate, String content, Context applicationContext) {
		JsonObject userResponse = jsonObject.getAsJsonObject("UserResponse");
		// Gson returns null when given a null element, so a reply without UserResponse becomes a
		// parser error rather than an exception.
		ONXUser user = ONXServiceJsonParser.getGson().fromJson(userResponse, ONXUser.class);
		if (user == null) {
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing UserResponse.", requestDate));
		} else {
			// The stored password comes from this request's field, not from the server reply.
			ONXDBUser.updateUser(user, password, requestDate, ONXDBHelper.getInstance());
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, user, null, requestDate));
		}
	}

	/**
	 * Queries the local database through the shared ONXDBHelper instance for the user that matches
	 * both loginName and password.
	 */
	public ONXUser getFromDB(Context applicationContext) {
		return ONXDBUser.getUserWithLoginName(loginName, password, ONXDBHelper.getInstance());
	}

}
