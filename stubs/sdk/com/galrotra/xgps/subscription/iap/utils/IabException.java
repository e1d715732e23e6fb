// Stand-in for the Play billing helper's IabException (com.galrotra.xgps.subscription.iap.utils): a
// billing operation failed.
package com.galrotra.xgps.subscription.iap.utils;

public class IabException extends Exception {

    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
