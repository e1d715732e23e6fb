// Stand-in for the Play billing helper's IabResult (com.galrotra.xgps.subscription.iap.utils): the
// outcome of a billing operation, a response code (0 = success) and a message.
package com.galrotra.xgps.subscription.iap.utils;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
