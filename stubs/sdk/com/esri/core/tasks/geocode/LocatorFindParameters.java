// Stands in for the ArcGIS Runtime SDK for Android: what a locator's find looks for.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;

import java.util.List;

public class LocatorFindParameters {

    final String text;
    List<String> outFields;
    SpatialReference outSR;

    public LocatorFindParameters(String text) {
        this.text = text;
    }

    public void setOutFields(List<String> outFields) {
        this.outFields = outFields;
    }

    public void setOutSR(SpatialReference outSR) {
        this.outSR = outSR;
    }
}
