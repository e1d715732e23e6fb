/*
 * Requests the key for one named file and decrypts the returned value before reporting it as the
 * result. The name is serialized as Name inside a GetICDSecureKeyRequest wrapper. handleApiResult
 * reads SecureKey from the GetICDSecureKeyResponse object, decrypts it through the connector's
 * security API and passes the plain string to the delegate as a success.
 */
package com.galrotra.coredata.icd;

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

public class ONXICDSecurityKeyRequest extends ONXRequest {

    @SerializedName("Name")
    private String name;

    public ONXICDSecurityKeyRequest(String name) {
        this.name = name;
        // The caller reads the outcome from its own fields as soon as send returns, so this
        // request is flagged synchronous.
        this.synchronous = true;
    }

    @Override
    public String getApiMethodName() {
        return "GetICDSecureKey";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetICDSecureKey;
    }

    @Override
    protected String getRequestJson(Context context) {
        Map<String, ONXICDSecurityKeyRequest> requestObject = new HashMap<>();
        // The request object itself is the map value, so its Name field is written under the
        // wrapper key.
        requestObject.put("GetICDSecureKeyRequest", this);

        final Type requestType = new TypeToken<Map<String, ONXICDSecurityKeyRequest>>() {
        }.getType();

        return ONXServiceJsonParser.Parse(requestObject, requestType);
    }

    @Override
    public void handleApiResult(JsonObject resultObject, Date lastResponseUpdateDate, String apiSecureKey, Context context) {
        JsonObject secureKeyResponse = resultObject.getAsJsonObject("GetICDSecureKeyResponse");

        if (secureKeyResponse == null) {
            // A response without the wrapper object is a parser error. The caller turns its
            // message into a security error.
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing GetICDSecureKeyResponse.", lastResponseUpdateDate));
        } else {
            String result = secureKeyResponse.get("SecureKey").getAsString();
            result = this.connectorReference.getSecurityApi().decryptValue(result);
            // The result is the decrypted string, which the caller casts to String and uses as the
            // key.
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, result, null, lastResponseUpdateDate));
        }
    }

    public String getName() {
        return name;
    }
}
