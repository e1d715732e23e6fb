/*
 * Delta requests carry the last stored response date for their request type as a serialized
 * UpdateDate field. setupUpdateDate fills it before serialization, and
 * updateResponseDateForRequestType records the new date once a response is handled.
 */
package com.galrotra.coredata.objects;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.db.ONXDBHelper;

import java.util.Date;

/**
 * Abstract class representing Delta-like requests in onX.
 * 
 *
 */
public abstract class ONXAbstractDeltaRequest extends ONXRequest {
    
    @SerializedName("UpdateDate")
    private Date updateDate;
    
    protected void setupUpdateDate() {
    	updateDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(getRequestType());
    }
    
    protected void updateResponseDateForRequestType(ONXDBHelper coreDB, Date responseUpdateDate) {
    	coreDB.updateResponseDateForRequestType(getRequestType(), responseUpdateDate);
    }
}
