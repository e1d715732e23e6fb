/*
 * Unchecked exception for failures in applying request security. ONXRequest.send catches it apart
 * from other exceptions and reports a security error status.
 */
package com.galrotra.coredata.objects;

public class ONXSecurityException extends RuntimeException {

    public ONXSecurityException() {
    }

    public ONXSecurityException(String detailMessage) {
        super(detailMessage);
    }

    public ONXSecurityException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ONXSecurityException(Throwable throwable) {
        super(throwable);
    }
}
