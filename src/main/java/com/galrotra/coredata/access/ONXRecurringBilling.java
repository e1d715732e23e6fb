/*
 * Holds one recurring-billing record mapped by Gson from the service JSON keys named in the
 * SerializedName annotations, with plain accessors over its five fields and one derived check of
 * whether the billing period has run out.
 */
package com.galrotra.coredata.access;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.objects.ONXObject;

import java.util.Date;

public class ONXRecurringBilling extends ONXObject {

    private static final String TAG = "ONXRecurringBilling";

    @SerializedName("ExpirationDate")
    private Date expirationDate;

    @SerializedName("InAppTransactionID")
    private String inAppTransactionID;

    @SerializedName("SubscriptionID")
    private Integer subscriptionID;

    @SerializedName("SubscriptionType")
    private ONXProductSubscriptionType subscriptionType;

    @SerializedName("LastRenewDate")
    private Date lastRenewDate;

    /**
     * Compares against the current clock on each call, so the answer can change over time for the
     * same object. A missing expiration date counts as expired, and because before is strict, a
     * date equal to now is not yet expired.
     */
    public boolean isExpired() {
        return expirationDate == null || expirationDate.before(new Date());
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getInAppTransactionID() {
        return inAppTransactionID;
    }

    public void setInAppTransactionID(String inAppTransactionID) {
        this.inAppTransactionID = inAppTransactionID;
    }

    public Integer getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(Integer subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public ONXProductSubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(ONXProductSubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public Date getLastRenewDate() {
        return lastRenewDate;
    }

    public void setLastRenewDate(Date lastRenewDate) {
        this.lastRenewDate = lastRenewDate;
    }
}
