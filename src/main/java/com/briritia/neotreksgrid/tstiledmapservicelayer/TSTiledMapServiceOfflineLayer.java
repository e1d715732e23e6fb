/*
 * Provides an offline tiled map layer that reads tiles only from a local layer cache and never
 * from the service URL it is built with. The constructor copies scale limits, appearance, extents,
 * spatial reference and the tile scheme from a TSTiledMapServiceDefinition. The map service
 * delegate, layer cache and observer are injected later through setters. When a tile is requested,
 * requestTile filters out invisible layers, and the base layer then runs getTile on the shared
 * offline executor. getTile asks the delegate whether the layer is valid and whether the level is
 * deep enough, reads the cached bytes, and discards tiles whose MD5 matches the definition's EI
 * MD5. The sublayer queries return fixed answers because a tiled service has no sublayers.
 */
package com.briritia.neotreksgrid.tstiledmapservicelayer;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceOfflineLayer;
import com.briritia.neotreksgrid.tslayers.ICacheableLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.IObservableLayer;
import com.briritia.neotreksgrid.tslayers.IOnLowMemoryListener;
import com.briritia.neotreksgrid.tslayers.PendingRequestForTile;
import com.briritia.neotreksgrid.tslayers.TSLayerInfo;
import com.briritia.neotreksgrid.tslayers.TSLayerObserverDelegate;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegateCaller;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.utilities.TSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Implements Tiled MapService layer.
 */
public class TSTiledMapServiceOfflineLayer extends TiledServiceLayer implements ITSTiledMapServiceLayer, TSMapServiceDelegateCaller, ICacheableLayer, IObservableLayer, ILazyInitiable, IOnLowMemoryListener, IEIMD5Layer {

    /**
     * Source of all tile bytes; while it is null, getTile returns null for every tile.
     */
    protected TSLayerCache layerCache;
    /**
     * Must be set before any tile is fetched, because getTile and shouldLoadTile call it without a
     * null check; removeReferences sets it back to null.
     */
    protected TSMapServiceDelegate mapServiceDelegate;
    protected TSLayerInfo[] allLayers;
    protected TSLayerObserverDelegate observerDelegate;

    protected TSTiledMapServiceDefinition layerDefinition;

    /**
     * Copied from the definition and never changed; when it is null, getTile skips the MD5
     * comparison and keeps every cached tile.
     */
    private final String EIMD5;

    public TSLayerInfo[] getAllLayers() {
        return allLayers;
    }

    protected void setAllLayers(TSLayerInfo[] allLayers) {
        this.allLayers = allLayers;
    }

    /**
     * The status listener is attached first, then every display and tiling property is taken from
     * the definition, so the layer carries no defaults of its own.
     */
    public TSTiledMapServiceOfflineLayer(TSTiledMapServiceDefinition layerDefinition, OnStatusChangedListener onStatusChangedListener) {
        super(layerDefinition.serviceURL);
        setOnStatusChangedListener(onStatusChangedListener);

        this.layerDefinition = layerDefinition;
        this.setMaxScale(layerDefinition.maxScale);
        this.setMinScale(layerDefinition.minScale);
        this.setContrast(layerDefinition.contrast);
        this.setBrightness(layerDefinition.brightness);
        this.setInitialExtent(layerDefinition.initialExtent);
        this.setDefaultSpatialReference(SpatialReference.create(layerDefinition.spatialReference));
        this.setName(layerDefinition.name);
        this.setGamma(layerDefinition.gamma);
        this.setOpacity(layerDefinition.opacity);
        this.setFullExtent(layerDefinition.fullExtent);
        // Origin, scales, resolutions, levels, DPI and tile size are passed through exactly as the
        // definition holds them.
        TiledServiceLayer.TileInfo lod_desc = new TiledServiceLayer.TileInfo(layerDefinition.tileOrigin, layerDefinition.tileScales, layerDefinition.tileResolutions, layerDefinition.tileLevels, layerDefinition.tileDPI, layerDefinition.tileWidth, layerDefinition.tileHeight);
        this.setTileInfo(lod_desc);

        this.setAllLayers(layerDefinition.allLayers);

        // remember the EI MD5 of the layer definition
        EIMD5 = layerDefinition.EIMD5;

    }

    /**
     * Hex MD5 of the URL, so any two layers with the same URL get the same hash.
     */
    public String serviceHash() {
        return TSUtils.md5HexDigest(this.getUrl());
    }

    /**
     * Built lazily on the first call from the tile info and full extent as they are at that
     * moment; changes to either afterwards are not reflected in the stored object.
     */
    TSTileInfo _tsTileInfo;
    public TSTileInfo getTSTileInfo() {
        if (_tsTileInfo == null) {
            _tsTileInfo = new TSTileInfo(getTileInfo(), getFullExtent());
        }
        return _tsTileInfo;
    }

    @Override
    protected void cancelPendingTasks() {
        super.cancelPendingTasks();
    }

    @Override
    protected void cancelRequest(int level, int col, int row) {
        super.cancelRequest(level, col, row);
    }

    /**
     * Requests for an invisible layer are dropped completely, so neither the pending map nor the
     * base layer sees them.
     */
    @Override
    protected void requestTile(int level, int col, int row) {
        if( isVisible() ) {
            final String tileKey = getTileKey(level, col, row);
            // Test if the tile is already waiting, if yes, remove it from the pending list so it will
            // not be cancelled in the rendering process.
            if( pending.containsKey(tileKey) ) {
                pending.remove(tileKey);
            }
            // call ancestor
            super.requestTile(level, col, row);
        }
    }

    @Override
    public void clearTiles() {
        // Cancel pending tasks before clearing the tiles
        cancelPendingTasks();
        super.clearTiles();
    }


    /**
     * Combines the URL hash with the tile address; for example, URL hash 12345, level 3, col 5 and
     * row 7 give the key "12345,3.5.7".
     */
    private String getTileKey(int level, int col, int row) {

        String key = "" + this.getUrlHashCode();

        return key + "," + level + "." + col + "." + row;
    }


    /**
     * Returns the static executor of TSDynamicMapServiceOfflineLayer, so tiled and dynamic offline
     * layers compete for the same threads.
     */
    @Override
    public ExecutorService getPoolExecutor() {
        return TSDynamicMapServiceOfflineLayer.offlineExecutorService;
    }

    /**
     * Background layers load at every level, while other layers load only at levels at or above
     * the delegate's zoom level; for example, with a minimum of 10, level 9 is skipped and level
     * 10 is loaded.
     */
    protected boolean shouldLoadTile(int level, int col, int row) throws TSLayerView.InvalidLayerViewStatusException {
        if (mapServiceDelegate.getLayerType() != TSLayerType.TSLayerTypeBackground) {
            int min_level = mapServiceDelegate.getZoomLevel(isRenderNativeResolution());
            if (level < min_level) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetch the tile from the cache.
     */
    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {

        byte[] data = null;
    
        // The cache is read only when the delegate reports the layer valid and the level passes
        // shouldLoadTile.
        boolean checkNetRequest = mapServiceDelegate.isLayerValid();
        boolean useThisLayer = shouldLoadTile(level, col, row);

        if(useThisLayer && checkNetRequest) {
            // if current tile has been cached, retrieve it from cache
            if (layerCache != null && layerCache.cacheContainsTile(level, row, col, false, false, false)) {
                data = layerCache.getTileFromCache(new TSTileCache(true, level, col, row));
            }
        }
        
        // Thread.interrupted also clears the flag; throwing here lets a cancelled task stop after
        // the cache read instead of returning data nobody wants.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        if (data != null) {
            // check EI MD5
            if (haveEIMD5() && isEqualEIMD5(TSUtils.md5HexDigest(data))) {
                data = null;
            } else {
                Log.d("TILE", "Loaded tile data " + data.length);
            }
        }

        return data;
    }

    @Override
    public void setMapServiceDelegate(TSMapServiceDelegate mapServiceDelegate) {
        this.mapServiceDelegate = mapServiceDelegate;
    }

    /**
     * Only the delegate is released; the cache and observer references stay.
     */
    @Override
    public void removeReferences() {
        this.mapServiceDelegate = null;
    }
    
    @Override
    public TSLayerCache getLayerCache() { return this.layerCache; }

    @Override
    public void setObserverDelegate(TSLayerObserverDelegate observerDelegate) {
        this.observerDelegate = observerDelegate;
    }

    @Override
    public TSLayerObserverDelegate getObserverDelegate() {
        return this.observerDelegate;
    }

    // IOnLowMemoryListener implementation
    @Override
    public void onLowMemory() {
        // release all pending requests
        cancelPendingTasks();
    }

    @Override
    public void setLayerCache(TSLayerCache cache) {
           this.layerCache = cache;
    }

    // ITSMapService implementation (scanty)

     public Map<String,Integer> getAvailableLayers() {
         // tiled service layer has no sublayers
         return null;
    }

    /**
     * Returns null rather than an empty list, so callers have to handle null.
     */
    @Override
    public List<String> getAvailableLayerKeys() {
            // tiled service layer has no sublayers
         return null;
    }

    /**
     * Always returns true, so any name, including an unknown one, counts as visible.
     */
    @Override
    public boolean isSublayerVisible(String layerName) {
        // Tiled service layer has no sublayers
        return true;
    }

    @Override
    public boolean isSublayerVisibleForScale(String layerName, double scale) {
        // Tiled service layer has no sublayers
        return true;
    }

    @Override
    public void cancelCaching() {
        // no caching for this type of layer
    }

    @Override
    public String getTitleForSubLayer(String sublayerKey) {
        return null;
    }

    @Override
    public String getDescriptionForSubLayer(String sublayerKey) {
        return null;
    }

    @Override
    public String getThumbnailLinkForSubLayer(String sublayerKey, String baseurl) {
        return null;
    }

    /**
     * Returns the whole layer's full extent for any key.
     */
    @Override
    public Envelope getEnvelopeForSubLayer(String sublayerKey) {
        return getFullExtent();
    }

    /**
     * Do initialization for a layer
     */
    @Override
    public void lazyInit() {

        com.briritia.utils.Log.i("Layer", "Initializing offline tiled service %s", this.getUrl());

        // The inherited layer initialization runs here rather than in the constructor.
        initLayer();
    }


    /**
     * Returns a new empty list on each call, so no tiles are queued for caching;
     * isCachingCompleted below always reports false.
     */
    @Override
    public List<PendingRequestForTile> cachingWillStart(TSLayerEngine engine) {
        return new ArrayList<PendingRequestForTile>();
    }

    @Override
    public boolean isCachingCompleted() { return false; }

    // IEIMD5Layer implementation
    @Override
    public boolean haveEIMD5() { return EIMD5 != null; }

    /**
     * Exact, case-sensitive string match; returns false when either value is null.
     */
    @Override
    public boolean isEqualEIMD5(String md5) {
        return haveEIMD5() && md5 != null && ( EIMD5.compareTo( md5) == 0) ;
    }

}
