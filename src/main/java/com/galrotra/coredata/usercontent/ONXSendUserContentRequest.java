/*
 * Uploads one user content record, or asks the service to delete it via DeleteContent. The
 * constructor captures every field, turning a null or empty content array into null.
 * getRequestJson serializes this object itself through its @SerializedName fields under
 * "ExportUserContentRequest", including the fixed Version. handleApiResult skips all handling once
 * the request is cancelled; otherwise it parses "ExportUserContentResponse" into
 * ONXSendUserContentResponse, which holds the server's content ID and update date, and passes it,
 * or a parser error, to the delegate.
 */
package com.galrotra.coredata.usercontent;

import android.content.Context;

import com.google.gson.JsonArray;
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

public class ONXSendUserContentRequest extends ONXRequest { 
		
	// User id
	@SerializedName("UserID")
	private int userId;
	
	// Name of user content
	@SerializedName("Name")
	private String name;
	
	// User content description
	@SerializedName("Description")
	private String desc;
	
	// Content data
	@SerializedName("Data")
	private JsonArray content;
	
	// Does the user content have attachments?
	@SerializedName("HasAttachments")
	private boolean hasAttachments;
	
	// User's email
	@SerializedName("Email")
	private String email;
	
	// Content guid
	@SerializedName("Guid")
	private String guid;

	// Content type
	@SerializedName("Type")
	private Integer contentType;

	// Delete user content?
	@SerializedName("DeleteContent")
	private boolean deleteContent;

	// Client API version
	private static final int ONXContentVersion = 3;
	/**
	 * Gson skips static fields by default, so the constant is copied into this instance field to
	 * be sent as "Version".
	 */
	@SerializedName("Version")
	private int version = ONXContentVersion;

	public ONXSendUserContentRequest(int userId, String name, String desc, JsonArray content, boolean hasAttachments, String email, String guid, Integer contentType, boolean deleteContent) {
		super();

        this.userId = userId;
		
		// Set content (fix empty arrays)
		if (content == null || content.size() <= 0) {
			// With Gson's default settings a null field is left out, so an empty array sends no
			// "Data" key at all instead of [].
			this.content = null;
		} else {
			this.content = content;
		}
		
		this.desc = desc;
		this.name = name;
		this.hasAttachments = hasAttachments;
		this.email = email;
		this.guid = guid;
		this.contentType = contentType;
		this.deleteContent = deleteContent;
	}
	
	@Override
	public String getApiMethodName() {
		return "ExportUserContent";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeSendUserContent;
	}

	@Override
	protected String getRequestJson(Context context) {
		
		// Each @SerializedName field is written straight from this object, so the setters below
		// change the body as long as they are called before the request JSON is built.
		final Map<String, ONXSendUserContentRequest> userRequest = new HashMap<String, ONXSendUserContentRequest>();
		userRequest.put("ExportUserContentRequest", this);
		Type typeOfMap = new TypeToken<Map<String, ONXSendUserContentRequest>>()
		{}.getType();
		
		return ONXServiceJsonParser.Parse(userRequest, typeOfMap);
	}

	@Override
	public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String hmacKey, Context context) {
        // A cancelled request returns without calling the delegate, so no success or error
        // response is delivered.
        if (isCancelled()){
            return; // don't handle requests marked throw away
        }


		JsonObject userContentJson = resultData.getAsJsonObject("ExportUserContentResponse");
		// If the key is missing, fromJson returns null and the parser-error branch runs.
		ONXSendUserContentResponse userContentResponse = ONXServiceJsonParser.getGson().fromJson(userContentJson, ONXSendUserContentResponse.class);
		
		
		if (userContentResponse == null) {
			final ONXResponse response = new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing ExportUserContentResponse.", lastResponseUpdateDate);
			callDelegateCoreDataRequestFinished(this, response);
			return;
		}
		
		// The success response passes null as its date, while the parser-error path forwards
		// lastResponseUpdateDate.
		final ONXResponse response = new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, userContentResponse, null, null);
		callDelegateCoreDataRequestFinished(this, response);
	}
	
	
	// Getters and setters

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public boolean hasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * A null content type is a legal value and, like other null fields, is left out of the
	 * serialized body under Gson's defaults.
	 */
	public void setContentType(Integer contentType) {
		this.contentType = contentType;
	}

	public Integer getContentType() {
		return contentType;
	}

	public boolean getDeleteContent() {
		return deleteContent;
	}

	public void setDeleteContent(boolean deleteContent) {
		this.deleteContent = deleteContent;
	}
}
