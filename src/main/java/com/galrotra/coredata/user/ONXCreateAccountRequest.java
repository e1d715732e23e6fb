/*
 * The constructor keeps the four account fields. getRequestJson serializes this object under one
 * wrapper key, and handleApiResult turns the reply into a response for the delegate. Only a parsed
 * user is written to the cache, with the password given at construction and the request date;
 * otherwise the delegate gets a parser error and the cache is untouched.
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
 * Creates an account. The service answers with the new user, which is cached together with this
 * password, as after a login.
 */
public class ONXCreateAccountRequest extends ONXRequest {

	@SerializedName("FirstName")
	private String firstName;

	@SerializedName("LastName")
	private String lastName;

	@SerializedName("Email")
	private String email;

	@SerializedName("Password")
	private String password;

	public ONXCreateAccountRequest(String firstName, String lastName, String email, String password) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.password = password;
	}

	@Override
	public String getApiMethodName() {
		return "CreateAccount";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeCreateAccount;
	}

	@Override
	protected String getRequestJson(Context applicationContext) {
		// Body shape: {"CreateAccountRequest": {"FirstName", "LastName", "Email", "Password"}}.
		Map<String, ONXCreateAccountRequest> requestObject = new HashMap<>();
		requestObject.put("CreateAccountRequest", this);
		// The anonymous TypeToken subclass keeps the generic type Map<String,
		// ONXCreateAccountRequest>, which erasure would drop, so the map's value is serialized as
		// this class.
		Type requestType = new TypeToken<Map<String, ONXCreateAccountRequest>>(){}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject jsonObject, Date requestDate, String content, Context applicationContext) {
		// If the reply has no UserResponse member this is null, Gson then yields a null user, and
		// the parser-error branch runs.
		JsonObject userResponse = jsonObject.getAsJsonObject("UserResponse");
		ONXUser user = ONXServiceJsonParser.getGson().fromJson(userResponse, ONXUser.class);
		if (user == null) {
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing UserResponse.", requestDate));
		} else {
			// The cache is written before the delegate hears of success, so code reacting to the
			// success can read the new user from it.
			ONXDBUser.updateUser(user, password, requestDate, ONXDBHelper.getInstance());
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, user, null, requestDate));
		}
	}
}
