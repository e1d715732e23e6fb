/*
 * Service request that asks to extend a trial subscription for a user. The base access request is
 * built with the user ID. Its JSON body is this object, with the subscription ID under
 * "SubscriptionID", wrapped under "ExtendTrialSubscriptionRequest".
 */
package com.galrotra.coredata.memberships;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.access.ONXAccessBaseRequest;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ONXExtendTrialSubscriptionRequest extends ONXAccessBaseRequest {

    //region Fields
    @SerializedName(value = "SubscriptionID")
    private Integer subscriptionID;
    //endregion

    //region Setup
    public ONXExtendTrialSubscriptionRequest(Integer subscriptionID, Integer userID) {
        // The user ID is handled by the base access request, not stored in this class.
        super(userID);
        this.subscriptionID = subscriptionID;
    }
    //endregion

    //region JSON
    @Override
    protected String getRequestJson(final Context context) {
        // The wrapper key is the request name the service reads; the whole object, including
        // inherited serializable fields, becomes its value.
        Map<String, ONXExtendTrialSubscriptionRequest> container = new HashMap<String, ONXExtendTrialSubscriptionRequest>();
        container.put("ExtendTrialSubscriptionRequest", this);
        Type type = new TypeToken<Map<String, ONXExtendTrialSubscriptionRequest>>() {}.getType();
        return ONXServiceJsonParser.Parse(container, type);
    }
    //endregion

    //region Setup
    @Override
    public String getApiMethodName() {
        return "ExtendTrialSubscription";
    }
    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeExtendTrialSubscription;
    }
    //endregion
}
