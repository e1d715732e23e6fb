// Stands in for the ArcGIS Runtime SDK for Android: what a map service allows ("Map,Query,Data").
package com.esri.android.map.ags;

public class MapServiceCapabilities {

    private final String capabilities;

    MapServiceCapabilities(String capabilities) {
        this.capabilities = capabilities == null ? "" : capabilities;
    }

    public boolean isDataSupported() {
        for (String capability : capabilities.split(",")) {
            if (capability.trim().equalsIgnoreCase("Data")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return capabilities;
    }
}
