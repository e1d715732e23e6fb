// Stands in for the ArcGIS Runtime SDK for Android: the features a query found, iterated as Objects.
package com.esri.core.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeatureResult implements Iterable<Object> {

    private final List<Object> features;

    public FeatureResult(List<? extends Feature> features) {
        this.features = new ArrayList<Object>(features);
    }

    public long featureCount() {
        return features.size();
    }

    @Override
    public Iterator<Object> iterator() {
        return features.iterator();
    }
}
