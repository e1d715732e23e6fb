/*
 * Uploads one part of a user content attachment. Each instance carries a part index, the content
 * GUID, a flag marking the final part and that part's raw bytes. getRequestJson builds the body by
 * hand under "ExportUserContentAttachmentRequest", Base64-encoding the bytes into "Data";
 * handleApiResult parses "ExportUserContentAttachmentResponse" into
 * ONXSendUserContentAttachmentResponse and passes it, or a parser error, to the delegate. A file
 * sent in several parts takes one request per part, with IsLast set on the final one.
 */
package com.galrotra.coredata.usercontent;

import android.content.Context;
import android.util.Base64;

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

public class ONXSendUserContentAttachmentRequest extends ONXRequest {
	
	// Attachment data
	private transient byte[] attachmentData;
	
	// Index of the part
	@SerializedName("Index")
	private int index;
	
	/**
	 * The attachment bytes are transient, so reflection-based Gson serialization never sees them;
	 * they reach the service only as the Base64 "Data" entry built in getRequestJson.
	 */
	@SerializedName("ContentGUID")
	private Integer contentGuid;
	
	// Indicates that it is the last part of the file
	@SerializedName("IsLast")
	private boolean last;
	
	public ONXSendUserContentAttachmentRequest(int index, Integer contentGuid, boolean last, byte[] attachmentData) {
		this.index = index;
		this.contentGuid = contentGuid;
		this.last = last;
		this.attachmentData = attachmentData;
	}
	
	@Override
	public String getApiMethodName() {
		return "ExportAttachment";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeSendUserContentAttachment;
	}

	@Override
	protected String getRequestJson(Context context) {
		
		// The keys are listed explicitly here, so renaming a @SerializedName annotation does not
		// change this body.
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("Index", index);
		map.put("ContentGUID", contentGuid);
		map.put("IsLast", last);
		// Base64.DEFAULT wraps the output with line breaks; attachmentData must be non-null by
		// this point, since encoding a null array throws.
		map.put("Data", Base64.encodeToString(attachmentData, Base64.DEFAULT));
		
		final Map<String, Map<String, Object>> userRequest = new HashMap<String, Map<String, Object>>();
		userRequest.put("ExportUserContentAttachmentRequest", map);
		Type typeOfMap = new TypeToken<Map<String, Map<String, Object>>>()
		{}.getType();
		
		return ONXServiceJsonParser.Parse(userRequest, typeOfMap);
	}

	@Override
	public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String hmacKey, Context context) {
        // A cancelled request returns without calling the delegate at all, so no success or error
        // response is delivered.
        if (isCancelled()){
            return; // don't handle requests marked throw away
        }


		// If the key is missing, fromJson returns null and the parser-error branch runs.
		JsonObject userContentJson = resultData.getAsJsonObject("ExportUserContentAttachmentResponse");
		ONXSendUserContentAttachmentResponse userContentResponse = ONXServiceJsonParser.getGson().fromJson(userContentJson, ONXSendUserContentAttachmentResponse.class);
		
		
		if (userContentResponse == null) {
			final ONXResponse response = new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing ExportUserContentAttachmentResponse.", lastResponseUpdateDate);
			callDelegateCoreDataRequestFinished(this, response);
			return;
		}
		
		// The success response passes null as its date, while the parser-error path forwards
		// lastResponseUpdateDate.
		final ONXResponse response = new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, userContentResponse, null, null);
		callDelegateCoreDataRequestFinished(this, response);
	}

	
	// Getters and setters

	public byte[] getAttachmentData() {
		return attachmentData;
	}

	public void setAttachmentData(byte[] attachmentData) {
		this.attachmentData = attachmentData;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Integer getContentGuid() {
		return contentGuid;
	}

	public void setContentGuid(Integer contentGuid) {
		this.contentGuid = contentGuid;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}
}
