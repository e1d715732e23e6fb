package com.briritia.neotreksgrid.tstiledmapservicelayer;

import android.content.Context;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSRequestAlreadySubmittedException;
import com.briritia.neotreksgrid.tslayers.ICacheableLayer;
import com.briritia.neotreksgrid.tslayers.ICancelableLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.IObservableLayer;
import com.briritia.neotreksgrid.tslayers.IOnLowMemoryListener;
import com.briritia.neotreksgrid.tslayers.PendingRequestForTile;
import com.briritia.neotreksgrid.tslayers.TSCredentials;
import com.briritia.neotreksgrid.tslayers.TSLayerInfo;
import com.briritia.neotreksgrid.tslayers.TSLayerObserverDelegate;
import com.briritia.neotreksgrid.tslayers.TSLayerUtil;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegateCaller;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.SingleLayerTileCacheRequest;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.tsofflinelayer.TileCacheRequest;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.briritia.utils.datetime.DurationUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Tiled map service layer with support for tile caching.
 */
public class TSTiledMapServiceLayer extends ArcGISTiledMapServiceLayer implements ITSTiledMapServiceLayer,
        TSMapServiceDelegateCaller, ICacheableLayer, IObservableLayer, ILazyInitiable, TileCacheRequest.ITileCacheRequestHandler,
        IOnLowMemoryListener, ICancelableLayer, IEIMD5Layer {

    /**
     * Map containing tasks which have not been started or are currently being executed
     */
    protected Map<Future<?>, String> requestsMap = Collections.synchronizedMap(new WeakHashMap<Future<?>, String>());

    /**
     * Map containing tile requests for caching
     */
    protected ConcurrentHashMap<String, SingleLayerTileCacheRequest> cacheRequests =
            new ConcurrentHashMap<String, SingleLayerTileCacheRequest>();

    /**
     * When null, empty-tile detection by hash is off.
     */
    private final String EIMD5;
    private ITSCacheGenerator generator;
    private Context appContext;

    private Envelope internalInitialExtent;

    protected String password;
    protected String userName;

    /**
     * Constructor.
     *
     * @param url                   URL of the ArcGIS REST resource entry-points.
     * @param onStatusChangedListener Listener for handling status changed events
     * @param credentials           Credentials of the account
     * @param generator             Cache generator
     */
    public TSTiledMapServiceLayer(final String url, final OnStatusChangedListener onStatusChangedListener,
                                  final UserCredentials credentials, final String EIMD5,
                                  final ITSCacheGenerator generator, final Context context) {
        super(url, credentials, false);
        this.EIMD5 = EIMD5;
        this.setOnStatusChangedListener(onStatusChangedListener);
        this.generator = generator;
        this.appContext = context;
    }

    /**
     * Constructor without credentials.
     *
     * @param url                   URL of the ArcGIS REST resource entry-points.
     * @param onStatusChangedListener Listener for handling status changed events
     * @param generator             Cache generator
     */
    public TSTiledMapServiceLayer(final String url, final OnStatusChangedListener onStatusChangedListener,
                                  final String EIMD5, final ITSCacheGenerator generator, final Context context) {
        this(url, onStatusChangedListener, (UserCredentials) null, EIMD5, generator, context);
    }

    @Override
    public List<String> getAvailableLayerKeys() {
        return null;
    }

    public Map<String, Integer> getAvailableLayers() {
        return null;
    }

    public Envelope getFullEnvelopeWebMercator() {
        return super.getFullExtent();
    }

    @Override
    protected Envelope getInitialExtent() {
        return internalInitialExtent != null
                ? internalInitialExtent
                : super.getInitialExtent();
    }

    @Override
    protected void setInitialExtent(Envelope e) {
        // Null or NaN coordinates fall back to the full extent in the default spatial reference.
        // The result is stored locally so getInitialExtent returns it instead of the superclass
        // value.
        if (e == null
                || Double.isNaN(e.getXMin())
                || Double.isNaN(e.getYMin())
                || Double.isNaN(e.getXMax())
                || Double.isNaN(e.getYMax())) {
            e = this.getFullExtent();
        }
        this.internalInitialExtent = e;
        super.setInitialExtent(e);
    }

    public String serviceHash() {
        return TSUtils.md5HexDigest(getUrl());
    }

    public Envelope getEnvelopeForSublayer(String sublayer) {
        return getFullEnvelopeWebMercator();
    }

    @Override
    public boolean isSublayerVisible(String sublayer) {
        return true;
    }

    @Override
    public boolean isSublayerVisibleForScale(String sublayer, double scale) {
        return true;
    }

    // IObservableLayer interface
    protected TSLayerObserverDelegate observerDelegate;
    @Override
    public TSLayerObserverDelegate getObserverDelegate() {
        return observerDelegate;
    }
    @Override
    public void setObserverDelegate(final TSLayerObserverDelegate delegate) {
        observerDelegate = delegate;
    }

    // ICacheableLayer interface
    protected TSLayerCache layerCache;
    @Override
    public TSLayerCache getLayerCache() {
        return layerCache;
    }
    @Override
    public void setLayerCache(final TSLayerCache layerCache) {
        this.layerCache = layerCache;
    }

    /**
     * Builds the description object for the service
     *
     * @return description object for the service
     */
    public TSTiledMapServiceDefinition getServiceDefinition() {

        TSTiledMapServiceDefinition definition = new TSTiledMapServiceDefinition();

        definition.serviceURL = getUrl();
        definition.maxScale = getMaxScale();
        definition.minScale = getMinScale();
        definition.contrast = getContrast();
        definition.brightness = getBrightness();

        definition.initialExtent = getInitialExtent();
        definition.fullExtent = getFullExtent();
        SpatialReference sr = getSpatialReference();
        // A layer without a spatial reference is described as Web Mercator.
        if (sr == null) {
            sr = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
        }
        definition.spatialReference = sr.getID();
        definition.defaultSpatialReference = getDefaultSpatialReference().getID();

        // Extents in the definition are always in Web Mercator, projected from the default spatial
        // reference when that is something else.
        if (getDefaultSpatialReference().isAnyWebMercator() == false) {
            definition.fullExtent = (Envelope) GeometryEngine.project(definition.fullExtent,
                    getDefaultSpatialReference(), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
            definition.initialExtent = (Envelope) GeometryEngine.project(definition.initialExtent,
                    getDefaultSpatialReference(), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
        }
        definition.name = getName();

        definition.gamma = getGamma();
        definition.opacity = getOpacity();

        definition.allLayers = TSLayerInfo.fromLayers(getAllLayers());

        // Fill in tile parameters
        TiledServiceLayer.TileInfo tileInfo = getTileInfo();
        definition.tileDPI = tileInfo.getDPI();
        definition.tileLevels = tileInfo.getLevels();
        definition.tileHeight = tileInfo.getTileHeight();
        definition.tileWidth = tileInfo.getTileWidth();
        definition.tileOrigin = tileInfo.getOrigin();
        definition.tileResolutions = tileInfo.getResolutions();
        definition.tileScales = tileInfo.getScales();

        // Fill in credentials
        definition.credentials = getCredentials() != null ? new TSCredentials(getCredentials()) : null;

        definition.EIMD5 = this.EIMD5;
        return definition;

    }

    // Internal key for cache requests
    private String getTileKey(final int level, final int col, final int row) {
        // The key joins the URL hash code with level, column and row. For example, hash 987, level
        // 3, column 4 and row 5 give "987,3.4.5". Layers with different URLs therefore do not
        // share keys.
        String s = "" + getUrlHashCode();
        return s + "," + level + "." + col + "." + row;
    }


    /**
     * Creates tile request suitable for caching
     *
     * @param isBaseTile is this map base tile
     * @param sublayerId ID of the sublayer
     * @return object that should be submitted to cache engine
     * @throws TSRequestAlreadySubmittedException if same request was submitted before and is not canceled
     */
    public SingleLayerTileCacheRequest createTileForCache(final int level, final int col, final int row,
             final boolean isBaseTile, final int sublayerId, final ExecutorService executor)
            throws TSRequestAlreadySubmittedException {

        // The request is only registered when it is submitted. Until then another call for the
        // same tile is not rejected.
        String tileKey = getTileKey(level, col, row);

        if (cacheRequests.containsKey(tileKey)) {
            SingleLayerTileCacheRequest request = cacheRequests.get(tileKey);
            // A cancelled entry is replaced, but a live one for the same level, column and row is
            // rejected.
            if (!request.isCanceled()) {
                throw new TSRequestAlreadySubmittedException(getClass().getSimpleName(),
                        tileKey, isBaseTile, sublayerId);
            } else {
                cacheRequests.remove(tileKey);
            }
        }
        SingleLayerTileCacheRequest request = new SingleLayerTileCacheRequest(this, executor,
                isBaseTile, level, col, row, sublayerId);
        request.setLayerName(mapServiceDelegate.name());
        request.setLayerId(mapServiceDelegate.getInternalID());
        request.addDebugEvent("Created");
        return request;
    }

    /**
     * The request is registered before it is executed so getTile, running on the executor, finds
     * it by key.
     */
    private void requestTileForCache(SingleLayerTileCacheRequest request) {
        String tileKey = getTileKey(request.getTileLevel(), request.getTileColumn(), request.getTileRow());
        cacheRequests.put(tileKey, request);
        if (pending.containsKey(tileKey)) {
            // Same tile is already requested by ArcGIS engine
            pending.remove(tileKey);
        }

        // Submit the request
        request.getExecutor().execute(request);
    }

    private void onRequestCanceled(SingleLayerTileCacheRequest request) {
        request.setCallbackHandled(true);
        String tileKey = getTileKey(request.getTileLevel(), request.getTileColumn(), request.getTileRow());
        cacheRequests.remove(tileKey);
    }

    private void onRequestFailed(SingleLayerTileCacheRequest request) {
        String tileKey = getTileKey(request.getTileLevel(), request.getTileColumn(), request.getTileRow());
        request.addDebugEvent(String.format("Download failed, number of repeats %d", request.getNumberOfRepeats()));
        // Repeat counts 0, 1 and 2 resubmit, so a tile gets the first attempt plus three retries
        // before it is finally reported as failed. tileCacheFailed is called on every failure,
        // including ones that are retried.
        if (request.getNumberOfRepeats() < 3) {
            getLayerCache().tileCacheFailed(request);
            request.setNumberOfRepeats(request.getNumberOfRepeats() + 1);
            // While offline, waits one second before retrying so the retries are not used up at
            // once. An interrupt during the sleep cancels the request.
            if (!TSNetworkMonitor.isCurrentlyConnected()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    onRequestCanceled(request);
                    return;
                }
            }

            // The pending entry is dropped before resubmitting, because requestTile skips any key
            // still in pending.
            pending.remove(tileKey);
            request.setCallbackHandled(true);

            if (!request.submitToTarget()) {
                // Request could not be submitted again, cancel operation
                request.setNumberOfRepeats(3);
                request.setCallbackHandled(true);
                getLayerCache().tileCacheFailed(request);
                cacheRequests.remove(tileKey);
            }
        } else {
            request.setCallbackHandled(true);
            getLayerCache().tileCacheFailed(request);
            cacheRequests.remove(tileKey);
        }
    }

    private void onRequestComplete(SingleLayerTileCacheRequest request, final String tileKey) {
        request.setDownloaded(true);
        request.setCallbackHandled(true);
        if (request.isSaveToCache()) {
            getLayerCache().writeTileToCache(request);
        }
        cacheRequests.remove(tileKey);
    }

    @Override
    public void processRequest(final TileCacheRequest request) {
        try {
            long start = System.nanoTime();
            // Cleared before the download so the finally block can tell whether getTile reached a
            // completion, failure or cancel handler. If it returned or threw without one, for
            // example because the key was not in cacheRequests, the request counts as failed.
            request.setCallbackHandled(false);
            getTile(request.getTileLevel(), request.getTileColumn(), request.getTileRow());
            long end = System.nanoTime();
            request.setDuration(DurationUtils.nanoToSeconds(start, end));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!request.isCallbackHandled()) {
                onRequestFailed((SingleLayerTileCacheRequest)request);
            }
        }
    }

    @Override
    protected void cancelPendingTasks() {
        super.cancelPendingTasks();
        requestsMap.clear();
        if (getObserverDelegate() != null) {
            // The operation count is reset to zero because requestsMap has just been emptied.
            getObserverDelegate().numberOfOperationsChanged(0);
        }
    }

    @Override
    protected void cancelRequest(final int level, final int col, final int row) {
        // The future is read from pending before the superclass call, so it is taken as it stood
        // before cancellation and removed from the operation count.
        final Future<?> localFuture = pending.get(getTileKey(level, col, row));
        requestsMap.remove(localFuture);
        super.cancelRequest(level, col, row);
        if (getObserverDelegate() != null) {
            getObserverDelegate().numberOfOperationsChanged(requestsMap.size());
        }
    }

    @Override
    protected void requestTile(final int level, final int col, final int row) {

        if (isVisible()) {
            String tileKey = getTileKey(level, col, row);
            if (!pending.containsKey(tileKey)) {
                super.requestTile(level, col, row);
                // A tile already being cached is flagged for display so getTile returns its data
                // to the map instead of null.
                if (cacheRequests.containsKey(tileKey)) {
                    // Mark the caching request for display
                    SingleLayerTileCacheRequest request = cacheRequests.get(tileKey);
                    request.setDisplay(true);
                }
                // Track the pending request
                final Future<?> localFuture = pending.get(tileKey);
                // Only running futures are counted. The map holds them weakly, so finished futures
                // that are no longer referenced drop out of the count on their own.
                if ((localFuture != null) && (localFuture.isDone() == false) && (localFuture.isCancelled() == false)) {
                    requestsMap.put(localFuture, tileKey);
                }
            }
        }
    }

    /**
     * Exceptions, including the one rethrown further down, propagate to the caller. A caching
     * request is completed, retried or cancelled here, and null is returned when the tile was
     * fetched only for the cache and not for display.
     */
    @Override
    protected byte[] getTile(final int level, final int col, final int row) throws Exception {

        Log.i("Layer", "Loading image for Tiled layer %s, Thread: %d", getUrl(), Thread.currentThread().getId());
        byte[] tileData = null;
        boolean isCaching = false;

        try {
            final String tileKey = getTileKey(level, col, row);
            Exception tileDataError = null;

            // When the layer is hidden at this zoom level nothing is downloaded. A caching request
            // then takes the "no data, no error" path and is recorded as an empty completed tile.
            final boolean isVisibleOnZoomLevel = mapServiceDelegate.isLayerVisibleForZoomLevel(level);
            if (isVisibleOnZoomLevel) {
                try {
                    tileData = super.getTile(level, col, row);
                } catch (Exception e) {
                    // An unknown host while caching is running and the URL monitor reports offline
                    // pauses the generator instead of letting every remaining tile fail.
                    if (e instanceof UnknownHostException && (generator.isInProgress()) && !TSNetworkMonitor.getInstance(appContext).UrlOnlineMonitor()) {
                        generator.pauseCachingAndProgress();
                    }
                    tileDataError = e;
                }
            }

            final Future<?> localFuture = pending.get(tileKey);

            if (cacheRequests.containsKey(tileKey)) {
                isCaching = true;
                SingleLayerTileCacheRequest request = cacheRequests.get(tileKey);

                if (request.isCanceled()) {
                    onRequestCanceled(request);
                } else {
                    if (tileData == null) {
                        if (tileDataError == null) {
                            request.setDataSize(0);
                            request.setTileIsEmpty(true);
                            onRequestComplete(request, tileKey);

                            if (request.isDisplay() == false) {
                                return null;
                            }
                        } else {
                            onRequestFailed(request);
                        }
                    } else {
                        // A tile whose MD5 hex digest equals EIMD5 is recorded as empty, with size
                        // 0 and no data, instead of being stored.
                        if (haveEIMD5() && tileData != null && isEqualEIMD5(TSUtils.md5HexDigest(tileData))) {
                            request.setDataSize(0);
                            request.setTileIsEmpty(true);
                        } else {
                            request.setData(tileData);
                            request.setDataSize(tileData.length);
                        }
                        onRequestComplete(request, tileKey);
                    }
                }

                if (!request.isDisplay()) {
                    return null;
                }
            }

            // Update number of operations
            if (localFuture != null) {
                this.requestsMap.remove(localFuture);
            }

            if (getObserverDelegate() != null) {
                getObserverDelegate().numberOfOperationsChanged(requestsMap.size());
            }

            // Download errors are only propagated when no caching request owns the tile, since
            // onRequestFailed has already handled them.
            if ((tileDataError != null) && (isCaching == false)) {
                throw tileDataError;
            }

            // Thread.interrupted clears the interrupt flag as it tests it.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // The same EIMD5 rule applies to display, so an empty tile is drawn as no tile.
            if (haveEIMD5() && tileData != null && isEqualEIMD5(TSUtils.md5HexDigest(tileData))) {
                tileData = null;
            } else {
                if (!isVisibleOnZoomLevel) {
                    tileData = null;
                }
            }

        } catch (Exception e) {
            throw e;
        }

        return tileData;
    }

    protected TSMapServiceDelegate mapServiceDelegate;

    @Override
    public void setMapServiceDelegate(final TSMapServiceDelegate delegate) {
        this.mapServiceDelegate = delegate;
    }

    public TSMapServiceDelegate getMapServiceDelegate() {
        return mapServiceDelegate;
    }

    @Override
    public void removeReferences() {
        // Remove all references to TSMapServiceDelegate
        this.mapServiceDelegate = null;
    }

    // Cancels all caching requests and pending tasks
    @Override
    public void cancelCaching() {
        try {

            if (cacheRequests.size() > 0) {
                Log.i("CANCELCACHE", "Tiled layer %s. Remaining tile requests %d", getUrl(), cacheRequests.size());

                // Logs at most twelve requests, indices 0 to 11. The try block makes sure a
                // logging failure cannot stop the cancellation below.
                int requestIndex = 0;
                for (String request : cacheRequests.keySet()) {
                    SingleLayerTileCacheRequest tileCacheRequest = cacheRequests.get(request);
                    Future<?> future = pending.get(request);
                    Log.i("CANCELCACHE", "Request %d Level :%d, Col: %d, Row: %d, Repeats: %d, Date: %s, Display: %b, Future exists: %b, Future canceled: %b, Future done: %b",
                            requestIndex, tileCacheRequest.getTileLevel(), tileCacheRequest.getTileColumn(), tileCacheRequest.getTileRow(), tileCacheRequest.numberOfRepeats,
                            tileCacheRequest.getRequestDate().toString(), tileCacheRequest.isDisplay(), future != null, future != null && future.isCancelled(), future != null && future.isDone());
                    if (requestIndex > 10) {
                        break;
                    }
                    requestIndex++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pending tasks are cancelled before the cache map is cleared.
        cancelPendingTasks();
        cacheRequests.clear();
    }

    @Override
    public void lazyInit() {
        if (!isInitialized()) {
            //Attempting to initialize the tiled layer only if internet connection is available
            if (!TSUtils.isNetworkAvailable(appContext)) {
                changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED.getValue(), GridConstants.ESRI_DISCONNECTED_EXCEPTION));
            } else {
                try {
                    getPoolExecutor().submit(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("Layer", "Initializing online tiled service %s", getUrl());
                            TSTiledMapServiceLayer.this.initLayer();
                        }
                    });
                } catch (RejectedExecutionException ignored) {}
            }
        }
    }

    public ExecutorService getExecutorService() {
        return super.getPoolExecutor();
    }

    public String getTileForSublayer(String sublayer) {
        return null;
    }

    @Override
    public String getTitleForSubLayer(String sublayer) {
        return null;
    }

    @Override
    public String getDescriptionForSubLayer(String sublayer) {
        return null;
    }

    public String getThumbnailLinkForSublayer(String sublayer) {
        return null;
    }

    @Override
    public String getThumbnailLinkForSubLayer(String sublayer, String tapSpatialServerURL) {
        return null;
    }

    @Override
    public Envelope getEnvelopeForSubLayer(String sublayer) {
        return getFullExtent();
    }

    @Override
    public void submitRequest(TileCacheRequest request) {
        requestTileForCache((SingleLayerTileCacheRequest)request);
    }

    @Override
    public void onLowMemory() {
        // Pending tasks are only cancelled when no cache delegate is attached, so caching in
        // progress is not interrupted.
        if (layerCache == null || layerCache.getDelegate() == null) {
            // This tiled layer is not cached now, cancel remaining operations
            cancelPendingTasks();
        }
    }

    @Override
    public List<PendingRequestForTile> cachingWillStart(final TSLayerEngine engine) {
        // Collect pending cache requests that should be saved
        ArrayList<PendingRequestForTile> retVal = new ArrayList<>();
        for (Map.Entry<String, SingleLayerTileCacheRequest> entry : cacheRequests.entrySet()) {
            SingleLayerTileCacheRequest value = entry.getValue();
            // Only requests meant to be saved are handed over, with row passed before column. The
            // map is then cleared so isCachingCompleted reports true.
            if (value.isSaveToCache()) {
                retVal.add(new PendingRequestForTile(engine, this, value.getTileLevel(),
                        value.getTileRow(), value.getTileColumn(), value.getSublayerId()));
            }
        }
        cacheRequests.clear();
        return retVal;
    }

    @Override
    public boolean isCachingCompleted() {
        return cacheRequests.size() == 0;
    }

    // Stops all ongoing operations of the layer
    @Override
    public void cancelAllOperations() {
        cancelPendingTasks();
    }

    @Override
    public boolean haveEIMD5() {
        return EIMD5 != null;
    }

    @Override
    public boolean isEqualEIMD5(String hash) {
        // Never equal when EIMD5 or the hash is null.
        return haveEIMD5() && hash != null && EIMD5.compareTo(hash) == 0;
    }

    @Override
    protected void initLayer() {
        // Tile info is rewritten after the superclass has loaded it, using the initial extent. The
        // scales are then set to match the rewritten tile info.
        super.initLayer();

        TSTileInfo newTileInfo = TSLayerUtil.overwriteLODStuff(getTileInfo(), getInitialExtent());
        setTileInfo(newTileInfo);
        // Set scales matching the overwritten tile info
        TSLayerUtil.setScales(this, newTileInfo);
    }
}
