/*
 * Builds the "AcquireMembership" service call from the purchase data held by its
 * product-acquisition base class. Instead of serializing the object, it copies selected inherited
 * fields into a map with the service's key names. It sends the product ID as the membership ID and
 * wraps the map under "AcquireMembershipRequest".
 */
package com.galrotra.coredata.memberships;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.products.ONXAcquireProductRequest;
import com.galrotra.coredata.products.ONXPurchasable;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ONXAcquireMembershipRequest extends ONXAcquireProductRequest {

    public ONXAcquireMembershipRequest() {
    }

    /**
     * Passes the membership as the purchasable item; the base class fills the fields read in
     * `getRequestJson`.
     */
    public ONXAcquireMembershipRequest(ONXPurchasable membership, boolean isRecurring) {
        super(membership, isRecurring);
    }

    @Override
    protected String getRequestJson(final Context context) {

        // The map decides the exact key names and which fields are sent, independent of any
        // annotations on the inherited fields.
        Map<String, Object> membershipsRequestData = new HashMap<>();
        membershipsRequestData.put("ReceiptData", receiptData);
        membershipsRequestData.put("TransactionID", transactionID);
        // The inherited product ID is the membership's ID here, so the service sees it under
        // "MembershipID".
        membershipsRequestData.put("MembershipID", productID);
        membershipsRequestData.put("SubscriptionMonths", subscriptionMonths);
        membershipsRequestData.put("SubscriptionDays", subscriptionDays);
        // -1 marks "no user". Example: a user ID of -1 is sent as null, while 42 is sent as 42.
        membershipsRequestData.put("UserID", (userID != -1) ? userID : null);
        membershipsRequestData.put("SubscriptionType", subscriptionType);
        membershipsRequestData.put("CurrentSubscriptionType", currentSubscriptionType);
        membershipsRequestData.put("SubscriptionID", subscriptionID);
        membershipsRequestData.put("Price", price);
        membershipsRequestData.put("CurrencyCode", currencyCode);
        membershipsRequestData.put("IsRecurring", isRecurring);
        membershipsRequestData.put("Sandbox", sandbox);
        membershipsRequestData.put("PurchaseDate", purchaseDate);

        Map<String, Map<String, Object>> requestContainer = new HashMap<>();
        requestContainer.put("AcquireMembershipRequest", membershipsRequestData);
        // The generic `TypeToken` tells Gson the nested map type, since the values are mixed
        // Objects.
        Type type = new TypeToken<Map<String, Map<String, Object>>>() {
        }.getType();

        return ONXServiceJsonParser.Parse(requestContainer, type);
    }

    @Override
    public String getApiMethodName() {
        return "AcquireMembership";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeAcquireMembership;
    }
}
