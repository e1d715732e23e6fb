// Stands in for the ArcGIS Runtime SDK for Android: a request refused for its credentials.
package com.esri.core.io;

public class EsriSecurityException extends EsriServiceException {

    private static final long serialVersionUID = 1L;

    public EsriSecurityException(int code, String message, Exception cause) {
        super(code, message);
        initCause(cause);
    }
}
