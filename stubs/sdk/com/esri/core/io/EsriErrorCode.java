// Stands in for the ArcGIS Runtime SDK for Android: the code and text of a failure.
package com.esri.core.io;

public class EsriErrorCode {

    private final int code;
    private final String description;

    public EsriErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code + ": " + description;
    }
}
