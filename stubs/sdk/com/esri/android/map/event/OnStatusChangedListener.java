// Stands in for the ArcGIS Runtime SDK for Android: layer and map status events.
package com.esri.android.map.event;

import com.esri.core.io.EsriErrorCode;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {

    /** Called on the UI thread; source is the layer or the map view. */
    void onStatusChanged(Object source, STATUS status);

    enum STATUS {
        INITIALIZED(0), INITIALIZATION_FAILED(1), LAYER_LOADED(2), LAYER_LOADING_FAILED(3);

        private final int value;
        private volatile EsriErrorCode error;

        STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The error of the last failure reported with this status, or null. */
        public EsriErrorCode getError() {
            return error;
        }

        /** The constant with the value; it then carries the exception's code as its error. */
        public static STATUS fromInt(int value, EsriStatusException exception) {
            for (STATUS status : values()) {
                if (status.value == value) {
                    status.error = exception == null ? null : new EsriErrorCode(exception.getCode(), describe(exception.getCode()));
                    return status;
                }
            }
            return null;
        }

        private static String describe(int code) {
            switch (code) {
                case -1404:
                    return "Disconnected";
                case 401:
                case 403:
                case 498:
                case 499:
                    return "Invalid or missing user credentials";
                case 404:
                    return "Service not found";
                default:
                    return "Layer failed (code " + code + ")";
            }
        }
    }

    class EsriStatusException extends Exception {

        private static final long serialVersionUID = 1L;

        private final int code;

        public EsriStatusException(int code) {
            super("Status error " + code);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
