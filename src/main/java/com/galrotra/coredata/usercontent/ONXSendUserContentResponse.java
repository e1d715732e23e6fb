/*
 * Holds the server's reply to a user content upload: Gson fills the content ID from
 * "UserContentID" and the update date from "DateUpdated", using the shared parser's date handling.
 */
package com.galrotra.coredata.usercontent;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ONXSendUserContentResponse {
	
	// Content id
	@SerializedName("UserContentID")
	private int contentID;
	
	// Date updated on the server
	@SerializedName("DateUpdated")
	private Date dateUpdated;

	// Getters and setters
	
	public int getContentID() {
		return contentID;
	}

	public void setContentID(int contentID) {
		this.contentID = contentID;
	}

	public Date getDateUpdated() {
		return dateUpdated;
	}

	public void setDateUpdated(Date dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

}
