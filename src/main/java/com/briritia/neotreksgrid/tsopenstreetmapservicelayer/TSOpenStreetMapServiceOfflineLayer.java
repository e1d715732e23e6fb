/*
 * Serves tiles for an offline tiled layer from a local layer cache rather than from the network.
 * The constructor copies scales, extents, display settings and the tile grid from the layer
 * definition onto the ArcGIS tiled layer. The framework then calls requestTile and getTile for
 * each tile. getTile asks the map service delegate whether the layer is valid and what the zoom
 * level is, so setMapServiceDelegate must run before tiles are fetched. Tiles whose MD5 digest
 * equals the definition's EIMD5 value are returned as null. The sublayer and caching methods
 * return fixed values.
 */
package com.briritia.neotreksgrid.tsopenstreetmapservicelayer;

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
import com.briritia.neotreksgrid.tslayers.TSLayerObserverDelegate;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegateCaller;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.tstiledmapservicelayer.IEIMD5Layer;
import com.briritia.neotreksgrid.utilities.TSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Offline map service layer
 */
public class TSOpenStreetMapServiceOfflineLayer extends TiledServiceLayer implements ITSOpenStreetMapServiceLayer, TSMapServiceDelegateCaller, ICacheableLayer, IObservableLayer, ILazyInitiable, IOnLowMemoryListener, IEIMD5Layer {

    /**
     * Built on first call to getTSTileInfo and kept from then on, so later changes to the tile
     * info or full extent are not reflected in it.
     */
    TSTileInfo _tsTileInfo;

    protected TSLayerObserverDelegate observerDelegate;

    protected TSOpenStreetMapServiceDefinition layerDefinition;
    protected TSMapServiceDelegate mapServiceDelegate;
    protected TSLayerCache layerCache;
    /**
     * Hex MD5 digest taken from the definition; when non-null, getTile discards any cached tile
     * whose bytes hash to exactly this value.
     */
    private final String EIMD5;

    public TSOpenStreetMapServiceOfflineLayer(final TSOpenStreetMapServiceDefinition layerDefinition, final OnStatusChangedListener onStatusChangedListener) {
        // The service URL becomes the layer URL, which serviceHash digests and lazyInit logs.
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

        // The tile grid comes entirely from the definition; this layer never derives scales or
        // resolutions itself.
        final TileInfo tileInfo = new TileInfo(
                layerDefinition.tileOrigin,
                layerDefinition.tileScales,
                layerDefinition.tileResolutions,
                layerDefinition.tileLevels,
                layerDefinition.tileDPI,
                layerDefinition.tileWidth,
                layerDefinition.tileHeight
        );

        this.setTileInfo(tileInfo);

        EIMD5 = layerDefinition.EIMD5;
    }

    /**
     * MD5 hex digest of the layer URL, so layers with the same URL produce the same hash.
     */
    public String serviceHash() {
        return TSUtils.md5HexDigest(this.getUrl());
    }

    @Override
    public ExecutorService getPoolExecutor() {
        // Returns the static executor of TSDynamicMapServiceOfflineLayer, so both offline layer
        // kinds queue their work on one shared pool.
        return TSDynamicMapServiceOfflineLayer.offlineExecutorService;
    }

    @Override
    public void onLowMemory() {
        // On low memory only queued tile work is dropped; tiles already shown are not cleared
        // here.
        cancelPendingTasks();
    }

    @Override
    protected void cancelPendingTasks() {
        super.cancelPendingTasks();
    }

    @Override
    protected void cancelRequest(int level, int col, int row) {
        super.cancelRequest(level, col, row);
    }

    public TSTileInfo getTSTileInfo() {
        if (_tsTileInfo == null) {
            _tsTileInfo = new TSTileInfo(this.getTileInfo(), this.getFullExtent());
        }
        return _tsTileInfo;
    }

    @Override
    public void clearTiles() {
        // Queued requests are cancelled first, and only then does the base class clear the tiles.
        this.cancelPendingTasks();
        super.clearTiles();
    }

    /**
     * Key is the URL hash code followed by level, column and row; for example hash 12345, level 3,
     * column 7, row 2 gives "12345,3.7.2".
     */
    private String getTileKey(int level, int col, int row) {
        String key = "" + getUrlHashCode();
        key += "," + level + "." + col + "." + row;

        return key;
    }

    @Override
    protected void requestTile(int level, int col, int row) {
        // A hidden layer ignores tile requests entirely, so nothing is queued for it.
        if (TSOpenStreetMapServiceOfflineLayer.this.isVisible()) {
            String tileKey = getTileKey(level, col, row);
            // Any entry under this tile's key in the inherited pending map is removed before the
            // base class handles the request.
            if (pending.containsKey(tileKey)) {
                pending.remove(tileKey);
            }

            super.requestTile(level, col, row);
        }
    }

    /**
     * Checks whether we need to load this tile (or whether it is in correct zoom level)
     */
    protected boolean shouldLoadTile(final int level, final int col, final int row) throws TSLayerView.InvalidLayerViewStatusException {
        // Background layers load every level. Other layers skip levels coarser than the delegate's
        // current zoom level: at zoom 12, a tile at level 10 is skipped, while levels 12 and 13
        // load. The delegate call can throw InvalidLayerViewStatusException.
        boolean shouldLoadTile = true;

        if (this.mapServiceDelegate.getLayerType() != TSLayerType.TSLayerTypeBackground) {
            final int zoomLevel = mapServiceDelegate.getZoomLevel(isRenderNativeResolution());
            if (level < zoomLevel) {
                shouldLoadTile = false;
            }
        }

        return shouldLoadTile;
    }

    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        byte[] tileData = null;

        // This dereferences mapServiceDelegate directly, so getTile requires that the delegate was
        // set and not since removed by removeReferences.
        final boolean layerIsValid = mapServiceDelegate.isLayerValid();
        final boolean shouldLoadTile = this.shouldLoadTile(level, col, row);
        if (shouldLoadTile && layerIsValid && this.layerCache != null) {
            // The containment check takes (level, row, col), while TSTileCache takes (level, col,
            // row), so keep the argument order when editing.
            if (this.layerCache.cacheContainsTile(level, row, col, false, false, false)) {
                tileData = this.layerCache.getTileFromCache(new TSTileCache(true, level, col, row));
            }
        }

        // If the worker was interrupted while reading, the method throws instead of returning
        // data; Thread.interrupted also clears the flag.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        // tileData is still null when the tile was skipped, the layer is invalid, there is no
        // cache or the tile is not cached.
        if(tileData!=null) {
            if ( this.haveEIMD5() && this.isEqualEIMD5(TSUtils.md5HexDigest(tileData)) ) {
                tileData = null;
            } else {
                Log.d("TILE", "Loaded tile data " + tileData.length);
            }
        }

        return tileData;
    }

    @Override
    public void setMapServiceDelegate(final TSMapServiceDelegate mapServiceDelegate) {
        this.mapServiceDelegate = mapServiceDelegate;
    }

    @Override
    public void removeReferences() {
        this.mapServiceDelegate = null;
    }

    @Override
    public TSLayerCache getLayerCache() {
        return this.layerCache;
    }

    @Override
    public void setObserverDelegate(TSLayerObserverDelegate delegate) {
        this.observerDelegate = delegate;
    }

    @Override
    public TSLayerObserverDelegate getObserverDelegate() {
        return this.observerDelegate;
    }

    @Override
    public void setLayerCache(TSLayerCache cache) {
        this.layerCache = cache;
    }

    /**
     * The layer has no sublayers. The layer list and keys are null, every sublayer counts as
     * visible at any scale, titles and links are null, and a sublayer's envelope is the layer's
     * full extent.
     */
    @Override
    public Map<String, Integer> getAvailableLayers() {
        return null;
    }

    @Override
    public List<String> getAvailableLayerKeys() {
        return null;
    }

    @Override
    public boolean isSublayerVisible(String sublayer) {
        return true;
    }

    @Override
    public boolean isSublayerVisibleForScale(String sublayer, double scale) {
        return true;
    }

    /**
     * Does nothing, because this layer never starts caching.
     */
    @Override
    public void cancelCaching() {

    }

    @Override
    public String getTitleForSubLayer(String sublayer) {
        return null;
    }

    @Override
    public String getDescriptionForSubLayer(String subLayer) {
        return null;
    }

    @Override
    public String getThumbnailLinkForSubLayer(String sublayer, String tapSpatialServerURL) {
        return null;
    }

    @Override
    public Envelope getEnvelopeForSubLayer(String sublayer) {
        return this.getFullExtent();
    }

    @Override
    public void lazyInit() {
        com.briritia.utils.Log.i("Layer", "Initializing offline OSM service %s", this.getUrl());
        // initLayer runs here instead of in the constructor, so the layer is only initialised when
        // lazyInit is called.
        initLayer();
    }

    /**
     * No tile requests are queued for caching, and caching is never reported as complete.
     */
    @Override
    public List<PendingRequestForTile> cachingWillStart(final TSLayerEngine layerEngine) {
        return new ArrayList<PendingRequestForTile>();
    }

    @Override
    public boolean isCachingCompleted() {
        return false;
    }

    @Override
    public boolean haveEIMD5() {
        return this.EIMD5 != null;
    }

    @Override
    public boolean isEqualEIMD5(final String md5sum) {
        // compareTo == 0 requires an exact, case-sensitive match, so the stored digest must use
        // the same hex case as TSUtils.md5HexDigest.
        return this.haveEIMD5() && md5sum != null && this.EIMD5.compareTo(md5sum) == 0;
    }

}
