/*
 * Receives a MultiLayerTileCacheRequest through one method per outcome: completed, canceled or
 * failed.
 */
package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

import com.briritia.neotreksgrid.tsofflinelayer.MultiLayerTileCacheRequest;

public interface ITSMultiLayerCacheRequestCallback {

    void onRequestComplete(MultiLayerTileCacheRequest request);

    void onRequestCanceled(MultiLayerTileCacheRequest request);

    void onRequestFailed(MultiLayerTileCacheRequest request);
}
