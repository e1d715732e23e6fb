/*
 * Asks the server to send a password reset for an email address. getRequestJson nests the Email
 * field under a ResetPasswordRequest key. handleApiResult checks the reply's Sent flag and reports
 * success when it is true and an API error when it is false. A reply without ResetPasswordResponse
 * or without Sent is reported as a parser error with a fixed message. Nothing is stored locally,
 * and the responses carry no user.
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

public class ONXResetPasswordRequest extends ONXRequest {

	/**
	 * The only payload field, serialized as Email; it stays null until the constructor or setEmail
	 * sets it.
	 */
	@SerializedName("Email")
	private String email;

	public ONXResetPasswordRequest() {
	}

	public ONXResetPasswordRequest(String email) {
		this.email = email;
	}

	@Override
	public String getApiMethodName(){
		return "ResetPassword";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeResetPassword;
	}

	@Override
	protected String getRequestJson(Context applicationContext) {
		Map<String,ONXResetPasswordRequest> requestObject = new HashMap<>();
		requestObject.put("ResetPasswordRequest", this);
		// The TypeToken subclass keeps the generic Map type so the parser sees
		// ONXResetPasswordRequest as the value type.
		Type requestType = new TypeToken<Map<String,ONXResetPasswordRequest>>(){}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject jsonObject,	Date requestDate, String content, Context applicationContext) {
		JsonObject resetPasswordResponse = jsonObject.getAsJsonObject("ResetPasswordResponse");
		// getAsJsonObject yields null for a missing member, so both missing-object and
		// missing-flag replies reach the parser-error branch.
		if (resetPasswordResponse != null && resetPasswordResponse.has("Sent")) {
			boolean sent = resetPasswordResponse.get("Sent").getAsBoolean();
			// Sent false means the server declined to send the reset, which is reported as an API
			// error, not a parsing failure.
			ONXResponseStatus status = sent ? ONXResponseStatus.ONXResponseStatusSuccess : ONXResponseStatus.ONXResponseStatusAPIError;
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(status, null, null, requestDate));
		} else {
			this.callDelegateCoreDataRequestFinished(this,
					new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing ResetPasswordResponse.", requestDate));
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
