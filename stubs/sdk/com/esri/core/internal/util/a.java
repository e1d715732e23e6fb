// Stands in for the ArcGIS Runtime SDK for Android: the SDK-internal string joiner the WMS request uses.
package com.esri.core.internal.util;

public class a {

    /** The values joined with the separator; "" for none. */
    public static String a(String[] values, String separator) {
        return values == null ? "" : String.join(separator, values);
    }
}
