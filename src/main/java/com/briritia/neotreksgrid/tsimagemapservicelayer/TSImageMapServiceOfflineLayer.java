/*
 * Rebuilds an image service layer from a saved TSImageMapServiceDefinition and serves tiles only
 * from a local TSLayerCache. The constructor copies the definition's settings onto the layer and
 * sets a default tile grid over the stored full extent; lazyInit then initializes on the calling
 * thread. For each tile request, getTile asks the map service delegate whether the layer is valid.
 * Through shouldLoadTile it also checks that the tile's level is not below the display zoom level
 * and that the tile lies inside the visible map, and only then reads the cache. The caching hooks
 * do no work and return no pending tile requests.
 */
package com.briritia.neotreksgrid.tsimagemapservicelayer;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.tsdummylayer.TSDefaultTileInfo;
import com.briritia.neotreksgrid.tslayers.ICacheableLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.IObservableLayer;
import com.briritia.neotreksgrid.tslayers.IOnLowMemoryListener;
import com.briritia.neotreksgrid.tslayers.PendingRequestForTile;
import com.briritia.neotreksgrid.tslayers.TSLayerObserverDelegate;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegateCaller;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.tstiledmapservicelayer.IEIMD5Layer;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline image service layer serving cached tiles
 */
public class TSImageMapServiceOfflineLayer extends TiledServiceLayer implements ITSImageMapServiceLayer, TSMapServiceDelegateCaller, ICacheableLayer, IObservableLayer, ILazyInitiable, IOnLowMemoryListener, IEIMD5Layer {

    private TSLayerObserverDelegate observerDelegate;
    private TSMapServiceDelegate mapServiceDelegate;
    private TSImageMapServiceDefinition layerDefinition;
    private TSTileInfo _tsTileInfo;
    private TSLayerCache layerCache;
    private Envelope fullExtentWebMercator;
    private boolean isGMU;
    private final String EIMD5;

    @SuppressWarnings("unused")
    public TSImageMapServiceOfflineLayer(TSImageMapServiceDefinition layerDefinition, OnStatusChangedListener listener) {
        super(layerDefinition.serviceURL);

        this.layerDefinition = layerDefinition;

        this.setMaxScale(layerDefinition.maxScale);
        this.setMinScale(layerDefinition.minScale);
        this.setContrast(layerDefinition.contrast);
        this.setBrightness(layerDefinition.brightness);
        this.setInitialExtent(layerDefinition.initialExtent);
        // The definition's spatialReference id becomes the default reference. Its fullExtent,
        // which getServiceDefinition stores in Web Mercator, is also kept separately to bound the
        // tile grid below.
        SpatialReference sr = SpatialReference.create(layerDefinition.spatialReference);
        this.setDefaultSpatialReference(sr);
        fullExtentWebMercator = layerDefinition.fullExtent;


        this.setName(layerDefinition.name);
        this.setGamma(layerDefinition.gamma);
        this.setOpacity(layerDefinition.opacity);
        this.setFullExtent(layerDefinition.fullExtent);
        this.isGMU = layerDefinition.isGMU;

        // The grid starts from TSDefaultTileInfo and is bounded by the saved full extent;
        // getTSTileInfo later builds its own wrapper from whatever getTileInfo returns.
        this.setTileInfo(new TSTileInfo(TSDefaultTileInfo.getDefaultTileInfo(), fullExtentWebMercator));

        this.EIMD5 = layerDefinition.EIMD5;

        this.setOnStatusChangedListener(listener);

    }

    //region ITSImageMapServiceLayer

    /**
     * Every sublayer is treated as visible
     *
     * @param name The name of the sublayer
     * @return Always true
     */
    @Override
    public boolean isSublayerVisible(String name) {
        return true;
    }
    //endregion

    //region ICacheableLayer

    @Override
    public TSLayerCache getLayerCache() {
        return layerCache;
    }

    @Override
    public void setLayerCache(TSLayerCache layerCache) {
        this.layerCache = layerCache;
    }

    @Override
    public void cancelCaching() {
    }

    @Override
    public List<PendingRequestForTile> cachingWillStart(TSLayerEngine tsLayerEngine) {
        // A new empty list on each call, so caching produces no pending tile requests for this
        // layer.
        return new ArrayList<PendingRequestForTile>();
    }

    @Override
    public boolean isCachingCompleted() {
        return false;
    }

    //endregion

    //region ILazyInitiable

    @Override
    public void lazyInit() {
        if (this.isInitialized()) {
            return;
        }

        // Unlike the online layer, there is no network check and no executor: initLayer runs on
        // the calling thread.
        Log.i("Layer", "Initializing offline image service %s", this.getUrl());
        this.initLayer();
    }

    //endregion

    /**
     * Get Layer Observer Delegate
     *
     * @return observerDelegate
     */
    @Override
    public TSLayerObserverDelegate getObserverDelegate() {
        return observerDelegate;
    }

    /**
     * Set delegate that should by notified during certain events
     * (e.g. Layer has been initialized)
     *
     * @param observerDelegate
     */
    @Override
    public void setObserverDelegate(TSLayerObserverDelegate observerDelegate) {
        this.observerDelegate = observerDelegate;
    }


    @Override
    public void onLowMemory() {
        // Under memory pressure, queued tile tasks are dropped through the superclass's
        // cancelPendingTasks.
        cancelPendingTasks();
    }

    @Override
    protected void cancelPendingTasks() {
        super.cancelPendingTasks();
    }

    /**
     * Remove map service delegate reference
     */
    @Override
    public void removeReferences() {
        this.mapServiceDelegate = null;
    }

    /**
     * Set map service delegate reference
     *
     * @param mapServiceDelegate
     */
    @Override
    public void setMapServiceDelegate(TSMapServiceDelegate mapServiceDelegate) {
        this.mapServiceDelegate = mapServiceDelegate;
    }


    /**
     * Returns null rather than throwing when the tile is unwanted, the layer is invalid, there is
     * no cache, the cache lacks the tile, or the tile matches the EIMD5 hash. The map service
     * delegate must be set before any request; after removeReferences the delegate is null and
     * this call throws.
     */
    @Override
    protected byte[] getTile(int level, int col, int row)
            throws Exception {

        byte[] bytes = null;

        boolean isLayerValid = this.mapServiceDelegate.isLayerValid();
        boolean shouldLoad = shouldLoadTile(level, col, row);

        // only load tiles that are wanted and present in the cache
        if (shouldLoad && isLayerValid) {
            // The cache lookup takes row before column, while TSTileCache takes column before row,
            // so the argument order differs between these two calls.
            if (layerCache != null && layerCache.cacheContainsTile(level, row, col, false, false, false)) {
                TSTileCache tile = new TSTileCache(true, level, col, row);
                bytes = layerCache.getTileFromCache(tile);
            }
        }

        // Thread.interrupted also clears the flag; an interrupted tile task throws here instead of
        // returning data, even when bytes were already read.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        if (bytes != null) {
            // a tile matching the EIMD5 hash is discarded
            if (this.haveEIMD5() && this.isEqualEIMD5(TSUtils.md5HexDigest(bytes))) {
                bytes = null;
            } else {
                android.util.Log.d("TILE", "Loaded tile data " + bytes.length);
            }
        }

        return bytes;

    }


    /**
     * Background layers skip the zoom check. Other layers refuse tiles whose level is below the
     * display zoom level: with display level 12, level 10 is rejected while 12 or 14 go on. Every
     * layer then requires the tile's envelope, taken from getTSTileInfo, to intersect the current
     * map envelope.
     */
    protected boolean shouldLoadTile(int level, int col, int row) throws TSLayerView.InvalidLayerViewStatusException {

        boolean shouldLoad = true;

        if (this.mapServiceDelegate.getLayerType() != TSLayerType.TSLayerTypeBackground) {
            int displayZoomLevel = this.mapServiceDelegate.getZoomLevel(this.isRenderNativeResolution());
            if (level < displayZoomLevel) {
                return false;
            }
        }
        Envelope tilePerimeter = this.getTSTileInfo().envelopeForTileAtLevel(level, row, col);
        Envelope mapEnvelope = this.mapServiceDelegate.getMapEnvelope();
        if (!mapEnvelope.isIntersecting(tilePerimeter)) {
            shouldLoad = false;
        }

        return shouldLoad;
    }


    /**
     * Built once from the current tile info and full extent, then reused for all later tile
     * envelopes.
     */
    public TSTileInfo getTSTileInfo() {
        if (_tsTileInfo == null) {
            _tsTileInfo = new TSTileInfo(this.getTileInfo(), this.getFullExtent());
        }
        return _tsTileInfo;
    }

    @Override
    public boolean haveEIMD5() {
        return EIMD5 != null;
    }

    @Override
    public boolean isEqualEIMD5(String compareMD5) {
        // True only when both hashes are non-null and equal as strings, letter case included.
        return this.haveEIMD5() && compareMD5 != null && this.EIMD5.compareTo(compareMD5) == 0;
    }

}
