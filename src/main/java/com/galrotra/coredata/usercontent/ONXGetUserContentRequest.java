/*
 * Asks the service for a user's content items and returns them as a list, optionally narrowed by
 * content IDs and content type IDs. getRequestJson serializes this object itself through its
 * @SerializedName fields under "UserContentsInfoRequest", so the filters must be set before the
 * request JSON is built. handleApiResult parses "UserContentsInfoResponse" into a private holder,
 * stamps every returned item with this request's userID, and reports either the list or a parser
 * error to the delegate.
 */
package com.galrotra.coredata.usercontent;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXGetUserContentRequest extends ONXRequest {
	
	/**
	 * Gson target for the response body; only its "UserContents" array is read.
	 */
	private static class ONXUserContentInfoResponse {
		
		@SerializedName("UserContents")
		public List<ONXUserContent> userContent;
	}
	
	@SerializedName("UserID")
	private int userID;
	
	@SerializedName("ContentIDs")
	private List<Integer> contentIDs = new ArrayList<Integer>();

	@SerializedName("ContentTypeIDs")
	private List<Integer> contentTypeIDs = new ArrayList<Integer>();
	
	public ONXGetUserContentRequest(int userID) {
		this.userID = userID;
	}
	
	@Override
	public String getApiMethodName() {
		return "GetUserContents";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeGetUserContents;
	}

	@Override
	protected String getRequestJson(Context context) {
		
		final Map<String, ONXGetUserContentRequest> userRequest = new HashMap<String, ONXGetUserContentRequest>();
		userRequest.put("UserContentsInfoRequest", this);
		Type typeOfMap = new TypeToken<Map<String, ONXGetUserContentRequest>>()
		{}.getType();
		
		return ONXServiceJsonParser.Parse(userRequest, typeOfMap);
	}

	@Override
	public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String hmacKey, Context context) {

		JsonObject userJson = resultData.getAsJsonObject("UserContentsInfoResponse");
		// Gson returns null for a null element, so a missing "UserContentsInfoResponse" key lands
		// in the parser-error branch below.
		ONXUserContentInfoResponse userContentInfoResponse = ONXServiceJsonParser.getGson().fromJson(userJson, ONXUserContentInfoResponse.class);
		
		
		if (userContentInfoResponse == null) {
			final ONXResponse response = new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing UserContentsInfoResponse.", lastResponseUpdateDate);
			callDelegateCoreDataRequestFinished(this, response);
		} else {
			// A missing or null "UserContents" becomes an empty list, so the delegate gets success
			// with zero items instead of a null payload.
			if (userContentInfoResponse.userContent == null) {
				userContentInfoResponse.userContent = new ArrayList<ONXUserContent>();
			}
		    for(ONXUserContent userContent : userContentInfoResponse.userContent) {
                // Gives every item the requesting user's ID, which ONXGetUserContentDataRequest
                // later sends back as UserID.
                userContent.setUserId(userID);
            }
			final ONXResponse response = new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, userContentInfoResponse.userContent, null, lastResponseUpdateDate);
			callDelegateCoreDataRequestFinished(this, response);
		}
	}
	
	// Getters and setters
	
	public int getUserID() {
		return userID;
	}
	
	public void setUserID(int userID) {
		this.userID = userID;
	}
	
	public void setContentID(Integer contentID) {
		// Replaces any earlier IDs rather than adding; a null or non-positive ID just clears the
		// filter, e.g. setContentID(0) leaves an empty list.
		this.contentIDs.clear();
		
		if (contentID != null && contentID > 0) {
			this.contentIDs.add(contentID);
		}
	}
	
	public void addContentID(int contentID) {
		// Appends with no checks, so zero, negatives and duplicates are sent as given, unlike
		// setContentID.
		this.contentIDs.add(contentID);
	}
	
	public void addContentType(TSContentConstants.TSUserContentType userContentType) {
		// Null types are ignored; the numeric ID from GetId is what gets stored and sent.
		if (userContentType != null) {
			this.contentTypeIDs.add(userContentType.GetId());
		}
	}
}
