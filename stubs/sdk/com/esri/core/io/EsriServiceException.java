// Stands in for the ArcGIS Runtime SDK for Android: a failed service request, with its HTTP or REST code.
package com.esri.core.io;

public class EsriServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public EsriServiceException(String message) {
        this(-1, message);
    }

    public EsriServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
