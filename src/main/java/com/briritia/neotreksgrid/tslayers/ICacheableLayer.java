package com.briritia.neotreksgrid.tslayers;

import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;

import java.util.List;

/**
 * Layers whose tiles can be cached. cachingWillStart comes first; cancelCaching stops the work and
 * isCachingCompleted reports when it is done.
 */
public interface ICacheableLayer {

    /**
     * Way, how to access to internal cache.
     * @return
     */
    TSLayerCache getLayerCache();

    void setLayerCache(TSLayerCache cache);

    /**
     * Cancels all tile caching operations.
     */
    void cancelCaching();


    /**
     * Called before caching starts.
     *
     * @return for fusing sublayers can be returned null
     */
    List<PendingRequestForTile> cachingWillStart(TSLayerEngine engine);

    /**
     * True, if caching currently completed.
     *
     * If TRUE, for Fused Sublayers cache can return some information.
     *
     * @return
     */
    boolean isCachingCompleted();
}
