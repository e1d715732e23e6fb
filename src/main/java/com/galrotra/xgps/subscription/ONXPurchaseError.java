/*
 * Carries the details of a failed purchase: a message, a cause from the nested enum, and
 * optionally a numeric error code and an exception. The shorter constructors all delegate to the
 * four-argument one and pass null for whichever code or exception they omit. The acquire request
 * and the store purchase are not set at construction. They stay null until their setters are
 * called, so readers must allow for null.
 */
package com.galrotra.xgps.subscription;

import com.galrotra.coredata.products.ONXAcquireProductRequest;
import com.galrotra.xgps.subscription.iap.utils.Purchase;

/**
 * Class for handling purchase error and message
 */
public class ONXPurchaseError {

    private final String message;
    /**
     * Boxed so it can be null when the error is built through a constructor that takes no code.
     */
    private final Integer purchaseErrorCode;
    private ONXPurchaseErrorCause cause;
    private ONXAcquireProductRequest acquireProductRequest;
    private final Exception exception;
    private Purchase purchase;

    public ONXPurchaseError(String message, ONXPurchaseErrorCause cause) {
        this(message, cause, null, null);
    }

    public ONXPurchaseError(String message, ONXPurchaseErrorCause cause, Integer purchaseErrorCode) {
        this(message, cause, purchaseErrorCode, null);
    }

    public ONXPurchaseError(String message, ONXPurchaseErrorCause cause, Exception ex) {
        this(message, cause, null, ex);
    }

    public ONXPurchaseError(String message, ONXPurchaseErrorCause cause, Integer purchaseErrorCode, Exception exception) {
        this.message = message;
        this.cause = cause;
        this.purchaseErrorCode = purchaseErrorCode;
        this.exception = exception;
    }


    public String getMessage() {
        return message;
    }

    public Integer getPurchaseErrorCode() {
        return purchaseErrorCode;
    }

    public ONXPurchaseErrorCause getCause() {
        return cause;
    }

    public Exception getException() {
        return exception;
    }

    public ONXAcquireProductRequest getAcquireProductRequest() {
        return acquireProductRequest;
    }

    public void setAcquireProductRequest(ONXAcquireProductRequest acquireProductRequest) {
        this.acquireProductRequest = acquireProductRequest;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    /**
     * Other is the catch-all cause; PurchaseController uses it for the no-network case.
     */
    public enum ONXPurchaseErrorCause {
        PurchaseInProgress, UnknownProduct, SKUNotMatching, UnknownItemState, AcquireFailed, ConsumptionFailed, SubscriptionsNotSupported, Other
    }
}
