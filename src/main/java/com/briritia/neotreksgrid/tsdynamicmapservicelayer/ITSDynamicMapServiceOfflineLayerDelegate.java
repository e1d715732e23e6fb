/*
 * Single no-argument callback signalled when layer visibility has been updated.
 */
package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

public interface ITSDynamicMapServiceOfflineLayerDelegate {
    void layersVisibilityUpdated();
}
