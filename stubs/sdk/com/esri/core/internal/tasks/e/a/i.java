// Stands in for the ArcGIS Runtime SDK for Android: the SDK-internal base of WMS request parameters.
package com.esri.core.internal.tasks.e.a;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class i implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The WMS version. */
    protected String b;

    private final String request;

    public i(String request) {
        this.request = request;
    }

    /** Sets the WMS version. */
    public void b(String version) {
        this.b = version;
    }

    /** The WMS request name, e.g. GetMap. */
    public String f() {
        return request;
    }

    /** SERVICE, REQUEST and VERSION, in a map the subclass adds to. */
    public Map<String, String> generateRequestParams() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("SERVICE", "WMS");
        params.put("REQUEST", request);
        params.put("VERSION", b);
        return params;
    }

    public boolean validate() {
        return request != null && request.length() > 0;
    }
}
