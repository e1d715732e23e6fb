/*
 * Gives string-keyed lookups for a tiled layer's sublayers: title, description, extent envelope,
 * thumbnail link and visibility, optionally at a given scale, plus the list of available keys.
 */
package com.briritia.neotreksgrid.tstiledmapservicelayer;

import com.esri.core.geometry.Envelope;

import java.util.List;

public interface ITSTiledMapServiceLayer {
    public String getTitleForSubLayer(String subLayerKey);

    public String getDescriptionForSubLayer(String subLayerKey);

    public Envelope getEnvelopeForSubLayer(String subLayerKey);

    public String getThumbnailLinkForSubLayer(String layerKey, String subLayerKey);

    boolean isSublayerVisible(String name);

    boolean isSublayerVisibleForScale(String name, double scale);

    public List<String> getAvailableLayerKeys();
}
