package com.galrotra.coredata.access;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.db.ONXDBAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.util.Comparator;
import java.util.Date;

/**
 * Base class for Access requests
 */
public abstract class ONXAccessBaseRequest extends ONXRequest {

    /** The user ID */
    @SerializedName("UserID")
    protected int userID;

    /** Sort products in descending order */
    protected static class ProductsAccessDescendingComparator implements Comparator<ONXProductAccess> {
        // NOTE: We sort the list in the reverse order - descending
        // If one of the expiration dates is null, sort by product id instead
        @Override
        public int compare(ONXProductAccess lhs, ONXProductAccess rhs) {
            // Unlike the comparator in ONXAccess, expiration state is ignored here. Whenever both
            // dates exist, the later date sorts first. If either date is null, the higher ID sorts
            // first.
            if( lhs.getExpirationDate() == null || rhs.getExpirationDate() == null ) {
                //can't compare lhs to rhs on expiration date, they should be sorted by product id
                return (Integer.valueOf(rhs.getProductID()).compareTo(lhs.getProductID()));
            } else {
                //expiration date is found for both the lhs and rhs, so sort by that in descending order
                return rhs.getExpirationDate().compareTo(lhs.getExpirationDate());
            }
        }
    }

    /** Sort memberships in descending order */
    protected static class MembershipsAccessDescendingComparator implements Comparator<ONXMembershipAccess> {
        // NOTE: We sort the list in the reverse order - descending
        // If one of the expiration dates is null, sort by membership id instead
        @Override
        public int compare(ONXMembershipAccess lhs, ONXMembershipAccess rhs) {
            if( lhs.getExpirationDate() == null || rhs.getExpirationDate() == null ) {
                //can't compare lhs to rhs on expiration date, they should be sorted by membership id in descending order
                return (Integer.valueOf(rhs.getMembershipID()).compareTo(lhs.getMembershipID()));
            } else {
                //expiration date is found for both the lhs and rhs, so sort by that in descending order
                return rhs.getExpirationDate().compareTo(lhs.getExpirationDate());
            }
        }
    }

    /** C'tor */
    public ONXAccessBaseRequest(){
        // -1 marks "no user"; ONXAccessRequest sends it as a null UserID.
        this.userID = -1;
    }

    /**
     * C'tor
     * @param userID The user ID
     */
    public ONXAccessBaseRequest(int userID){
        this.userID = userID;
    }

    /**
     * Parses "GetAccessResponse" before the cancellation check, so the response is always parsed.
     * The access is stored only when the request is not cancelled and has a delegate. The response
     * date for this request type is recorded only after updateAccess succeeds; a failed write
     * reports an internal error and leaves that date unchanged.
     */
    @Override
    public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate,
                                String encryptionKey, Context context) {

        // Access request object
        JsonObject accessResp = resultData.getAsJsonObject("GetAccessResponse");
        ONXDBHelper coreDB = ONXDBHelper.getInstance();

        ONXAccess access = new ONXAccess(accessResp, this.userID);

        if(!this.isCancelled() && hasDelegate()) {
            if (!ONXDBAccess.updateAccess(access, lastResponseUpdateDate, coreDB)) {
                callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError,
                        access, null, lastResponseUpdateDate));
            } else {
                coreDB.updateResponseDateForRequestType(this.getRequestType(), lastResponseUpdateDate);
                callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess,
                        access, null, lastResponseUpdateDate));
            }
        }
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
