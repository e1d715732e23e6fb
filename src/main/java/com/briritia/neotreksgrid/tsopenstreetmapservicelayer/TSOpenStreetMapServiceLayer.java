/*
 * Fetches OpenStreetMap tiles for both on-screen display and offline tile caching, sending both
 * kinds of request through one download path. Display requests arrive in requestTile, which skips
 * keys already pending and records each live future in requestsMap so the observer delegate can be
 * told how many operations remain. Cache requests are built by createTileForCache, then queued by
 * submitRequest into cacheRequests and run on their own executor, which calls processRequest. Both
 * paths end in getTile, which downloads the bytes, completes, retries or cancels any matching
 * cache request, and drops tiles whose digest matches EIMD5. mapServiceDelegate and layerCache
 * must be set before tiles are fetched, because these paths dereference them.
 */
package com.briritia.neotreksgrid.tsopenstreetmapservicelayer;

import android.content.Context;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSRequestAlreadySubmittedException;
import com.briritia.neotreksgrid.tslayers.ICacheableLayer;
import com.briritia.neotreksgrid.tslayers.ICancelableLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.IObservableLayer;
import com.briritia.neotreksgrid.tslayers.IOnLowMemoryListener;
import com.briritia.neotreksgrid.tslayers.PendingRequestForTile;
import com.briritia.neotreksgrid.tslayers.TSLayerObserverDelegate;
import com.briritia.neotreksgrid.tslayers.TSLayerUtil;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegateCaller;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.SingleLayerTileCacheRequest;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.tsofflinelayer.TileCacheRequest;
import com.briritia.neotreksgrid.tstiledmapservicelayer.IEIMD5Layer;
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

public class TSOpenStreetMapServiceLayer extends OpenStreetMapLayer
		implements ITSOpenStreetMapServiceLayer, TSMapServiceDelegateCaller, ICacheableLayer, IObservableLayer, ILazyInitiable,
        TileCacheRequest.ITileCacheRequestHandler, IOnLowMemoryListener, ICancelableLayer, IEIMD5Layer {

	/**
	 * Hex MD5 digest compared with each downloaded tile; a match marks a cache request as empty
	 * and keeps the tile from being drawn. When null, no comparison is made.
	 */
	private final String EIMD5;

	/**
	 * In-flight cache requests keyed by getTileKey. An entry leaves the map on completion, on
	 * cancellation, or after its final failure. While a key is present, getTile handles that
	 * download as a cache task.
	 */
	protected ConcurrentHashMap<String, SingleLayerTileCacheRequest> cacheRequests = new ConcurrentHashMap<String, SingleLayerTileCacheRequest>();

	protected TSMapServiceDelegate mapServiceDelegate;

	protected TSLayerObserverDelegate observerDelegate;

	protected TSLayerCache layerCache;

	private Envelope internalInitialExtent;

	public String serviceURL;

	/**
	 * Futures of display downloads mapped to their tile key, and its size is reported to the
	 * observer as the operation count. Weak keys let an entry disappear once nothing else holds
	 * its future. The map is synchronized because download threads and cancel calls both change
	 * it.
	 */
	protected Map<Future<?>, String> requestsMap = Collections.synchronizedMap(new WeakHashMap<Future<?>, String>());

	ITSCacheGenerator generator;

	private Context appContext;

	public TSOpenStreetMapServiceLayer(String[] url, OnStatusChangedListener listener, String EIMD5, ITSCacheGenerator generator, Context context) {
		super(url, 0, 18, "<a href=\"http://www.openstreetmap.org/\">Map tiles from OpenStreetMap</a>", false);
		// The first URL, or null for a null or empty array, becomes the layer URL that appears in
		// the logs and the service definition.
		super.setUrl(url != null && url.length > 0 ? url[0] : null);
		setOnStatusChangedListener(listener);
		this.EIMD5 = EIMD5;
		this.generator = generator;
		// Only the application context is kept, so the layer does not hold on to a shorter-lived
		// context passed by the caller.
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Builds the key shared by cacheRequests, requestsMap and the inherited pending map, so all
	 * three must use this format; e.g. URL hash 12345, level 5, column 10, row 7 gives
	 * "12345,5.10.7".
	 */
	private String getTileKey(int level, int col, int row) {
		String s = "" + getUrlHashCode();
		s += ("," + level + "." + col + "." + row);
		return s;
	}

	@Override
	public String getName() {
		return "OSM";
	}

	@Override
	protected void requestTile(int level, int col, int row) {
		// A hidden layer queues nothing, and a key that is already pending is not queued twice.
		if (this.isVisible()) {
			String key = getTileKey(level, col, row);
            if (!this.pending.containsKey(key)) { // do not request a tile that is already pending
                super.requestTile(level, col, row);
                // Marking an existing cache request as displayed makes getTile return its bytes
                // for drawing instead of null.
                if (this.cacheRequests.containsKey(key)) {
                    this.cacheRequests.get(key).setDisplay(true);
                }
                // The future is read after the inherited request has queued it, and it is tracked
                // only while it is still live.
                Future<?> task = this.pending.get(key);
                if (task!=null && !task.isDone() && !task.isCancelled()){
                    this.requestsMap.put(task, key);
                }
            }
		}
	}

	/**
	 * A live request for the same key raises TSRequestAlreadySubmittedException, while a canceled
	 * one is discarded and replaced. The new request is not stored here; it enters cacheRequests
	 * only when it is passed to submitRequest.
	 */
	public SingleLayerTileCacheRequest createTileForCache(int level, int col, int row, boolean saveToCache, int sublayerId, ExecutorService executor) throws TSRequestAlreadySubmittedException {
		String key = getTileKey(level, col, row);

		if (cacheRequests.containsKey(key))
		{
			SingleLayerTileCacheRequest existingRequest = cacheRequests.get(key);
			if (!existingRequest.isCanceled()) {
				// request for this tile already submitted
				throw new TSRequestAlreadySubmittedException(getClass().getSimpleName(), key, saveToCache, sublayerId);
			} else {
				// remove old request
				cacheRequests.remove(key);
			}
		}

		SingleLayerTileCacheRequest request = new SingleLayerTileCacheRequest(this, executor, saveToCache, level, col, row, sublayerId);

		request.setLayerName(mapServiceDelegate.name());
		request.setLayerId(mapServiceDelegate.getInternalID());
		request.addDebugEvent("Created");

		return request;
	}

	/**
	 * Dropping the pending entry, without cancelling its future, means a later requestTile for
	 * this key queues a display download again.
	 */
	private void requestTileForCache(SingleLayerTileCacheRequest request) {
		String key = getTileKey(request.getTileLevel(), request.getTileColumn(), request.getTileRow());
		cacheRequests.put(key, request);
        if (this.pending.containsKey(key)) {
            this.pending.remove(key);
        }
		request.getExecutor().execute(request);
	}

	@Override
	public void processRequest(TileCacheRequest request) {
        try {
            long startTime = System.nanoTime();

            // The flag is cleared so that only a completion, failure or cancel handler reached
            // inside getTile can set it. If getTile throws first, or the key was not in
            // cacheRequests, the finally block routes the request to onRequestFailed.
            request.setCallbackHandled(false);
            getTile(request.getTileLevel(), request.getTileColumn(), request.getTileRow());
            long estimatedTime = System.nanoTime();
            request.setDuration(DurationUtils.nanoToSeconds(startTime, estimatedTime));
        }catch (Exception ex){
            ex.printStackTrace();
        } finally{
            if (!request.isCallbackHandled()) {
                onRequestFailed((SingleLayerTileCacheRequest)request);
            }
        }
	}

    @Override
    protected void cancelPendingTasks() {
        // All display futures are gone after the inherited cancel, so the tracked count is reset
        // to zero.
        super.cancelPendingTasks();
        this.requestsMap.clear();
        if (this.getObserverDelegate() != null){
            this.getObserverDelegate().numberOfOperationsChanged(0);
        }

    }

    @Override
    protected void cancelRequest(int level, int col, int row) {
        String key = getTileKey(level, col, row);
        // The future is looked up before the inherited cancel runs, so it can still be found and
        // removed from requestsMap.
        Future<?> task = this.pending.get(key);
        this.requestsMap.remove(task);
        super.cancelRequest(level, col, row);
        if (this.getObserverDelegate() != null){
            this.getObserverDelegate().numberOfOperationsChanged(this.requestsMap.size());
        }
    }

    private void onRequestCanceled(SingleLayerTileCacheRequest request) {
        request.setCallbackHandled(true);
        String key = getTileKey(request.getTileLevel(), request.getTileColumn(), request.getTileRow());
        cacheRequests.remove(key);
    }

	/**
	 * Retries a cache download. Repeats go 0→1→2→3 across three resubmissions, and a failure at 3
	 * is final, so there are at most four attempts. tileCacheFailed is called on every failure,
	 * including those that are retried.
	 */
	private void onRequestFailed(SingleLayerTileCacheRequest request) {
		String key = getTileKey(request.getTileLevel(), request.getTileColumn(), request.getTileRow());
		request.addDebugEvent(String.format("Download failed, number of repeats %d", request.getNumberOfRepeats()));

		if (request.getNumberOfRepeats() >= 3) {
			request.setCallbackHandled(true);
			getLayerCache().tileCacheFailed(request);
			cacheRequests.remove(key);
		} else {
			request.setNumberOfRepeats(request.getNumberOfRepeats() + 1);
			getLayerCache().tileCacheFailed(request);
            // While offline, waits one second before resubmitting. An interrupt during the wait
            // treats the request as canceled.
            if (!TSNetworkMonitor.isCurrentlyConnected()){
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    onRequestCanceled(request);
                    return;
                }
            }
			pending.remove(key);
			request.setCallbackHandled(true);
			// Add request back into queue
			if (!request.submitToTarget()) {
				// If resubmission is refused, the repeat count is forced to the limit and the
				// failure is handled as final.
				request.setNumberOfRepeats(3);
				request.setCallbackHandled(true);
				getLayerCache().tileCacheFailed(request);
				cacheRequests.remove(key);
			}
		}
	}

	private void onRequestComplete(SingleLayerTileCacheRequest request, String key) {
		request.setDownloaded(true);
		request.setCallbackHandled(true);

		// The tile is written to the cache only when the request asked for it, but the entry is
		// removed either way.
		if (request.isSaveToCache()) {
			getLayerCache().writeTileToCache(request);
		}
		cacheRequests.remove(key);
	}

	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		Log.i("Layer", "Loading image for OSM layer %s, Thread: %d", getUrl(), Thread.currentThread().getId());
		byte[] bytes = null;
        try {
            String key = getTileKey(level, col, row);

            Exception ex = null;

            // 1. Download the tile
            boolean isLayerVisibleForZoom = mapServiceDelegate.isLayerVisibleForZoomLevel(level);

            // Tiles at zoom levels the delegate hides are not downloaded, so bytes stays null.
            if (isLayerVisibleForZoom) {
                try {
                    bytes = super.getTile(level, col, row);
                } catch(Exception e) {
                    // An unknown host while generation is running and the URL monitor reports
                    // offline pauses the generator. The exception is kept rather than thrown at
                    // once, so any matching cache request is still handled.
                    if (e instanceof UnknownHostException){
                        if (generator.isInProgress() && !TSNetworkMonitor.getInstance(appContext).UrlOnlineMonitor()){
                            generator.pauseCachingAndProgress();
                        }
                    }
                    ex = e;
                }
            }

            // See if there was a pending task
            Future<?> task = this.pending.get(key);
            boolean wasTask = false;
            // 2. Handle caching requests - if any are currently in queue
            if (cacheRequests.containsKey(key)) {
                wasTask = true;
                SingleLayerTileCacheRequest request = cacheRequests.get(key);
                if (request.isCanceled()) {
                    onRequestCanceled(request);
                } else {
                    if (bytes == null) {
                        onRequestFailed(request);
                    } else {
                        // A digest match records the tile as empty with size 0, and no data is
                        // attached.
                        if (haveEIMD5() && bytes != null && isEqualEIMD5(TSUtils.md5HexDigest(bytes))) {
                            request.setDataSize(0);
                            request.setTileIsEmpty(true);
                        } else {
                            request.setData(bytes);
                            request.setDataSize(bytes.length);
                        }
                        onRequestComplete(request, key);
                    }
                }

                // A request that is not displayed returns null here, before the future is removed
                // from requestsMap and before the count is reported.
                if (!request.isDisplay()) {
                    return null;
                }
            }

            // remove executed task from monitored collection
            if (task!=null){
                this.requestsMap.remove(task);
            }
            if (this.getObserverDelegate() != null){
                this.getObserverDelegate().numberOfOperationsChanged(this.requestsMap.size());
            }

            // This was a 'download' thread and imagery could not be downloaded
            if (ex != null && !wasTask) {
                throw ex;
            }

            // 3. Stop if the thread was interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Do not draw blank
            if (haveEIMD5() && bytes != null && isEqualEIMD5(TSUtils.md5HexDigest(bytes))) {
                bytes = null;
            }
            else if (!isLayerVisibleForZoom) {
                bytes = null;
            }
        } catch(Exception ex){

            throw ex;
        }

		return bytes;
	}

	@Override
	public String[] getTileServerURLs() {
		return super.getTileServerURLs();
	}

	@Override
	public TSLayerObserverDelegate getObserverDelegate() {
		return observerDelegate;
	}

	@Override
	public void setObserverDelegate(TSLayerObserverDelegate observerDelegate) {
		this.observerDelegate = observerDelegate;
	}

	@Override
	public TSLayerCache getLayerCache() {
		return layerCache;
	}

	@Override
	public void setLayerCache(TSLayerCache cache) {
		this.layerCache = cache;
	}

	@Override
	public void setMapServiceDelegate(TSMapServiceDelegate delegate) {
		this.mapServiceDelegate = delegate;
	}

	public TSMapServiceDelegate getMapServiceDelegate() {
		return mapServiceDelegate;
	}

	@Override
	public void removeReferences() {
		this.mapServiceDelegate = null;
	}

	@Override
	public Map<String, Integer> getAvailableLayers() {
		return null;
	}

	@Override
	public List<String> getAvailableLayerKeys() {
		return null;
	}

	@Override
	public boolean isSublayerVisible(String layerKey) {
		return true;
	}

	@Override
	public boolean isSublayerVisibleForScale(String sublayerKey, final double currentMapScale) {
		return true;
	}

	@Override
	public void cancelCaching() {

        // Logs up to twelve remaining requests for diagnosis. The try block keeps a logging error
        // from stopping the cancellation below.
        try {
            if (cacheRequests.size() > 0) {
                Log.i("CANCELCACHE", "OSM layer %s. Remaining tile requests %d", getUrl(), cacheRequests.size());
                int cnt = 0;
                for (String key : cacheRequests.keySet()) {
                    SingleLayerTileCacheRequest request = cacheRequests.get(key);
                    Future<?> task = this.pending.get(key);
                    Log.i("CANCELCACHE", "Request %d Level :%d, Col: %d, Row: %d, Repeats: %d, Date: %s, Display: %b, Future exists: %b, Future canceled: %b, Future done: %b",
                            cnt, request.getTileLevel(), request.getTileColumn(), request.getTileRow(), request.numberOfRepeats, request.getRequestDate().toString(), request.isDisplay(), task != null, task != null && task.isCancelled(), task != null && task.isDone());
                    cnt++;
                    if (cnt > 11) {
                        break;
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        this.cancelPendingTasks();
        cacheRequests.clear();
	}

	@Override
	public void lazyInit() {
		// When offline, the status is set to initialization failed with the disconnected error,
		// and a later call tries again while the layer is still uninitialized.
		if (!isInitialized())
		{
			boolean online = TSUtils.isNetworkAvailable(appContext);
			if (!online) {
				this.changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED.getValue(),
						GridConstants.ESRI_DISCONNECTED_EXCEPTION));
			}
			else
			{
				Log.i("Layer",  "Initializing online OSM service %s, Thread: %d", getUrl(),  Thread.currentThread().getId());
				initLayer();
			}
		}
	}

	@Override
	public String getTitleForSubLayer(String sublayerKey)
	{
		return null;
	}

	@Override
	public String getDescriptionForSubLayer(String sublayerKey)
	{
		return null;
	}

	@Override
	public String getThumbnailLinkForSubLayer(String sublayerKey, String tapspaceServerURL)
	{
		return null;
	}

	@Override
	public Envelope getEnvelopeForSubLayer(String sublayerKey) {
		return getFullExtent();
	}

	public TSOpenStreetMapServiceDefinition getServiceDefinition() {
		// Copies the layer's current settings into a definition. getTileInfo is dereferenced, so
		// tile info must already exist, and the spatial reference falls back to the default when
		// none is set.
		TSOpenStreetMapServiceDefinition definition = new TSOpenStreetMapServiceDefinition();

		definition.serviceURL = getUrl();
		definition.maxScale = getMaxScale();
		definition.minScale = getMinScale();
		definition.contrast = getContrast();
		definition.brightness = getBrightness();
		definition.initialExtent = getInitialExtent();
		definition.spatialReference = getSpatialReference() == null ? getDefaultSpatialReference().getID() : getSpatialReference().getID();

		definition.name = getName();

		definition.gamma = getGamma();
		definition.opacity = getOpacity();
		definition.fullExtent = getFullExtent();

		TiledServiceLayer.TileInfo tileInfo = getTileInfo();
		definition.tileDPI = tileInfo.getDPI();
		definition.tileLevels = tileInfo.getLevels();
		definition.tileHeight = tileInfo.getTileHeight();
		definition.tileWidth = tileInfo.getTileWidth();
		definition.tileOrigin = tileInfo.getOrigin();
		definition.tileResolutions = tileInfo.getResolutions();
		definition.tileScales = tileInfo.getScales();

		definition.EIMD5 = EIMD5;

		return definition;
	}

	@Override
	protected Envelope getInitialExtent() {		
		// The extent validated by setInitialExtent takes priority over the inherited one.
		return internalInitialExtent != null ? internalInitialExtent : super.getInitialExtent();
	}
	
	@Override
	protected void setInitialExtent(Envelope extent) {
		// An extent with any NaN corner is replaced by the full extent in the default spatial
		// reference.
		if (extent != null && !(Double.isNaN(extent.getXMin()) || Double.isNaN(extent.getYMin()) || Double.isNaN(extent.getXMax()) || Double.isNaN(extent.getYMax()))){
			internalInitialExtent = extent;
		}
		else{
			// A null extent is also replaced by the full extent.
			extent = getFullExtent();
			internalInitialExtent = extent;
		}
		
		super.setInitialExtent(extent);
	}

    @Override
    public void submitRequest(TileCacheRequest request) {
        this.requestTileForCache((SingleLayerTileCacheRequest)request);
    }

    @Override
    public void onLowMemory() {
        // Display downloads are cancelled only when no cache with a delegate is attached, so
        // caching in progress keeps its requests.
        if (this.layerCache == null || this.layerCache.getDelegate() == null){
            this.cancelPendingTasks();
        }
    }

    @Override
    public List<PendingRequestForTile> cachingWillStart(TSLayerEngine layerEngine) {
        // Converts requests marked saveToCache into PendingRequestForTile entries and drops
        // display-only ones. It clears the map and returns the entries to the caller.
        List<PendingRequestForTile> retVal = new ArrayList<PendingRequestForTile>();
        for (Map.Entry<String, SingleLayerTileCacheRequest> ent : this.cacheRequests.entrySet()){
            SingleLayerTileCacheRequest value = ent.getValue();
            if (value.isSaveToCache()) {
                PendingRequestForTile newRequest = new PendingRequestForTile(layerEngine, this, value.getTileLevel(), value.getTileRow(), value.getTileColumn(), value.getSublayerId());
                retVal.add(newRequest);
            }
        }
        cacheRequests.clear();
        return retVal;
    }

    @Override
    public boolean isCachingCompleted() {
        // Caching counts as complete once every cache request has completed, failed for good or
        // been canceled.
        return this.cacheRequests.size() == 0;
    }

    @Override
    public void cancelAllOperations() {
        this.cancelPendingTasks();
    }

    @Override
    public boolean haveEIMD5() {
        return EIMD5 != null;
    }

    @Override
    public boolean isEqualEIMD5(String EIMD5) {
        // Compares the two digests exactly and case-sensitively, and returns false when either
        // side is null.
        return haveEIMD5() && EIMD5 != null && this.EIMD5.compareTo(EIMD5) == 0;
    }

    @Override
    protected void initLayer() {
        super.initLayer();

        // Runs after the inherited initialization, because it rewrites the tile info that
        // initialization produced using the initial extent. The scales are then taken from the
        // edited copy.
        TSTileInfo editedTileInfo = TSLayerUtil.overwriteLODStuff(getTileInfo(), this.getInitialExtent());

        setTileInfo(editedTileInfo);

        TSLayerUtil.setScales(this, editedTileInfo);
    }

}
