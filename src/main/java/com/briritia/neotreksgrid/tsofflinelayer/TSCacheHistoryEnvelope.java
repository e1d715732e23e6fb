/*
 * Pairs a cache ID and zoom level with an envelope. cacheId and zoomLevel are package-private
 * fields exposed only through getters.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import com.esri.core.geometry.Envelope;

public class TSCacheHistoryEnvelope {
    int cacheId;
    int zoomLevel;
    public Envelope envelope;

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getCacheId() {
        return cacheId;
    }
}
