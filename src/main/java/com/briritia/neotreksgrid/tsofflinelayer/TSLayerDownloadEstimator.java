package com.briritia.neotreksgrid.tsofflinelayer;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSCacheDetailLevel;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSRequestAlreadySubmittedException;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceLayer;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceLayer;
import com.briritia.neotreksgrid.utilities.ITSDownloadSpeedMeter;
import com.briritia.utils.Log;
import com.briritia.utils.collections.CollectionUtils;
import com.briritia.utils.datetime.DurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Estimates download size and time for the selected grid tiles by sending a small set of probe
 * requests, recording their statistics, and scaling them over every tile request. Each instance
 * serves one estimate, because the executor is shut down at the end or on cancel and is never
 * recreated.
 */
public class TSLayerDownloadEstimator {

  private static final String TAG = "TSLayerDownloadEstimator";

  /**
   * Added to the slicing time when slicing outweighs downloading.
   */
  private static final int SLICING_THREAD_COUNT = 2;

  /**
   * Limit on waiting for probe callbacks, counted in one-second rounds of the wait loop.
   */
  private static final int ESTIMATE_LIMIT_SECONDS = 120;

  /**
   * Cost charged for each layer tile that must be sliced from a 1024 image.
   */
  private final double TILE_SLICING_TIME = 0.5; //seconds
  private final int TILE_DOWNLOAD_THREAD_COUNT = 4;
  /**
   * Runs both the probe requests and the OSM or tiled tile requests created during the estimate.
   */
  private ExecutorService synchronousExecutor =
          Executors.newFixedThreadPool(TILE_DOWNLOAD_THREAD_COUNT);// a synchronous layer download estimate

  private ITSRequestStatisticsProvider statisticsProvider;

  private List<TSLayerView> layerViews;
  private TSGrid grid;
  private TSCacheHistory[] cacheHistory;

  /**
   * Probe requests actually sent during the estimate. Each is also in requestsArray.
   */
  private final List<TileCacheRequest> statisticsRequestsArray = Collections.synchronizedList(new ArrayList<TileCacheRequest>());
  /**
   * Every tile request the download would need. Only their statistics are looked up and nothing
   * from this list is submitted. setCanceled can run while estimateDownload is working, so both
   * lists are synchronized and the flag is atomic.
   */
  private final List<TileCacheRequest> requestsArray = Collections.synchronizedList(new ArrayList<TileCacheRequest>());

  private AtomicBoolean canceled = new AtomicBoolean(false);

  public TSLayerDownloadEstimator() {

  }

  public void initialize(List<TSLayerView> layerViews, TSGrid grid, TSCacheHistory cacheHistory, ITSRequestStatisticsProvider statisticsProvider) {
    this.layerViews = layerViews;
    this.grid = grid;
    this.cacheHistory = new TSCacheHistory[] { cacheHistory };
    this.statisticsProvider = statisticsProvider;
  }

  /**
   * @deprecated use the method without the download speed meter
   */
  @Deprecated
  public void initialize( List<TSLayerView> layerViews, TSGrid grid, TSCacheHistory cacheHistory, ITSRequestStatisticsProvider statisticsProvider, ITSDownloadSpeedMeter downloadSpeedMeter) {
    this.layerViews = layerViews;
    this.grid = grid;
    this.cacheHistory = new TSCacheHistory[] { cacheHistory };
    this.statisticsProvider = statisticsProvider;
  }

  /**
   * Marks the estimate cancelled, cancels probes still pending and stops the executor.
   * estimateDownload notices the flag at its next check and returns the cancelled result.
   */
  public void setCanceled() {

    Log.d( TAG, "Cancelling download estimation for tile: %s", CollectionUtils.getSize(this.grid.getSelectedTiles()) );

    this.canceled.set(true);

    // Cancel unprocessed requests
    for (TileCacheRequest request : new ArrayList<TileCacheRequest>(this.statisticsRequestsArray)) {
      if( !request.isCanceled() && !request.isProcessed()) {
        request.cancel();
      }
    }

    // Halt thread pool
    this.synchronousExecutor.shutdownNow();

  }

  private boolean isCanceled() {
    return this.canceled.get();
  }

  public TSLayerDownloadEstimate getCanceledResult() {

    Log.d( TAG, "Returning download estimate cancellation" );

    return TSLayerDownloadEstimate.getInstanceCancelled();
  }

  /**
   * Returns the cancelled result at any check once setCanceled was called, and a zero estimate
   * when no grid tiles are selected.
   */
  public TSLayerDownloadEstimate estimateDownload() {

    long start = System.nanoTime();

    if( isCanceled() ) {
      return getCanceledResult();
    }

    List<TSLayerView> layersToCache = new ArrayList<TSLayerView>();

    // try to find out if selected basemap layer supports caching
    boolean isSelectedBasemapCacheable = isSelectedBasemapCacheable();

    // determine required layer caches from selected layers
    for (TSLayerView layerView : layerViews) {
      // stop if user wants it
      if( isCanceled() ) {
        return getCanceledResult();
      }

      // skip invalid layers
      if (layerView.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusFailed) {
        continue;
      }

      // exclude non-cacheable and non-selected layers
      if ((grid.getCacheDetailLevel() == TSCacheDetailLevel.TSCacheDetailLevelBasemapScale && layerView.getLayerType() !=
          TSLayerType.TSLayerTypeBackground) ||
          (layerView.getLayerType() == TSLayerType.TSLayerTypeBackground &&
              (isSelectedBasemapCacheable ? !layerView.isSelected() : !layerView.isDefaultCachedBasemap()) ||
              (layerView.getLayerType() != TSLayerType.TSLayerTypeBackground && !layerView.isSelected()))) {
        continue;
      }

      try {
        if (layerView.hasCache()) {
          // add this layer to cached layers array
          layersToCache.add(layerView);
        }
      } catch (TSLayerView.InvalidLayerViewStatusException e) {
        Log.e(TAG, "Problem with layer view cache: ", e);
      }
    }

    // stop if user wants it
    if( isCanceled() ) {
      return getCanceledResult();
    }

    int startLevel = 0;

    int endLevelOnTile = 0;
    int endLevelBaseTile = 0;

    HashSet<TSTileCache> childBaseTilesArray = new HashSet<>();
    List<TSTileCache> selectedTiles = new ArrayList<>(this.grid.getSelectedTiles());

    if( CollectionUtils.isEmpty(selectedTiles) ) {
      // No tiles selected => zero estimate
      return TSLayerDownloadEstimate.getInstanceZero();
    }

    for (TSTileCache gridTile : selectedTiles) {

      // Country tiles take subtiles at levels 2-6 plus base tiles at levels 0-1. City tiles take
      // levels 10-12 plus 7-9. Area tiles take 15-17 plus 13-14.
      switch (gridTile.getLevel()) {
        case 2: // country scale

          startLevel = 2;
          endLevelOnTile = 6;
          endLevelBaseTile = 0;
          break;

        case 10: // city scale

          startLevel = 10;
          endLevelOnTile = 12;
          endLevelBaseTile = 7;
          break;

        case 15: // area scale

          startLevel = 15;
          endLevelOnTile = 17;
          endLevelBaseTile = 13;
          break;
      }

      // get list of sub tiles
      HashSet<TSTileCache> childrenTiles = getSubtilesOnTileAtLevel(startLevel, endLevelOnTile, gridTile.getCol(),
          gridTile.getRow());

      // get list of base tiles
      HashSet<TSTileCache> baseTiles = getBaseTilesForTileAtLevel(startLevel, endLevelBaseTile, gridTile.getCol(),
          gridTile.getRow());

      childBaseTilesArray.addAll(childrenTiles);
      childBaseTilesArray.addAll(baseTiles);
    }

    // stop if user wants it
    if( isCanceled() ) {
      return getCanceledResult();
    }

    ArrayList<TSTileCache> tiles = new ArrayList<TSTileCache>(childBaseTilesArray);

    // add layer zoom level here, so we don't have to recalculate it later
    // the same layer zoom level may repeat at different grid zoom level!
    Set<String> layerZoomMemory = new HashSet<>();

    // clear any previous estimate results
    this.statisticsRequestsArray.clear();
    this.requestsArray.clear();

    // Layers whose tiles are fetched as 1024 images and then sliced. Slicing time is counted only
    // for them.
    Set<Integer> layers1024 = new HashSet<>();

    for (TSTileCache gridTile : tiles) {

      for (TSLayerView layerView : layersToCache) {
        // we have to use appropriate tile size in requests
        int tileSizeRatio = 1;

        if (( layerView.getLayerEngine() == TSLayerEngine.TSLayerWMSTiled ) || ( layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer )) {
          layers1024.add(layerView.getInternalID());
        }

        int layerViewTileLevel = 0;
        try {
          layerViewTileLevel = layerView.getZoomLevelForCurrentTileInfo(gridTile.getLevel());

          if( layerViewTileLevel != -1 ) {

            // don't estimate for levels above 16 in OStreetMap
            if( ( layerView.getLayerEngine() != TSLayerEngine.TSOpenStreetMap ) || ( layerViewTileLevel <= 16 ) ) {

              String key = layerView.getInternalID() + "|" + layerViewTileLevel;

              boolean createStatisticsRequest;
              if (layerZoomMemory.contains(key) || this.statisticsProvider.containsStatistics(layerView.getInternalID(), layerViewTileLevel)) {
                // we don't need to ping the server for this layer/level again in this run
                createStatisticsRequest = false;
              } else {
                // we should create the request, but not before tile info...
                createStatisticsRequest = true;
              }
              layerZoomMemory.add(key);


              if( layerView == null || layerView.getTileInfo() == null ) {
                // layerView.tileInfo was already cleared, the estimation was most likely cancelled
                return getCanceledResult();
              }

              // Grid tiles are treated as 1024 wide. With 256-wide layer tiles the ratio is 4, so
              // one grid tile maps to a 4x4 block of 16 layer tiles.
              tileSizeRatio = GridConstants.GRIDTileSize / layerView.getTileInfo().getTileWidth();

              AGSLOD currentLod = layerView.getTileInfo().getLods().get(layerViewTileLevel);

              if (currentLod.scale < layerView.getMaxScale()) {
                // too big zoom for this layer
                continue;
              }

              ArrayList<TileCacheRequest> layerTiles = new ArrayList<>();

              for (int tsX = 0; tsX < tileSizeRatio; tsX++) {
                // Grid column 3 with ratio 4 covers layer columns 12-15. Columns only grow with
                // tsX, so past the end nothing more fits, while columns below the start are
                // skipped one by one.
                if (gridTile.getCol() * tileSizeRatio + tsX > currentLod.endTileColumn) {
                  // tile is out of current zoom level bounds - don't create it
                  break;
                }

                if (gridTile.getCol() * tileSizeRatio + tsX < currentLod.startTileColumn) {
                  // tile is out of current zoom level bounds - don't create it
                  continue;
                }

                for (int tsY = 0; tsY < tileSizeRatio; tsY++) {
                  if (gridTile.getRow() * tileSizeRatio + tsY > currentLod.endTileRow) {
                    // tile is out of current zoom level bounds - don't create it
                    break;
                  }

                  if (gridTile.getRow() * tileSizeRatio + tsY < currentLod.startTileRow) {
                    // tile is out of current zoom level bounds - don't create it
                    continue;
                  }

                  // The constructor copies grid coordinates, and the lines below rescale them to
                  // the layer's tile grid and level.
                  TileCacheRequest layerTile = new TileCacheRequest(gridTile, this.synchronousExecutor);
                  layerTile.setTileColumn(layerTile.getTileColumn() * tileSizeRatio + tsX);
                  layerTile.setTileRow(layerTile.getTileRow() * tileSizeRatio + tsY);
                  layerTile.setTileLevel(layerViewTileLevel);
                  layerTiles.add(layerTile);
                }
              }

              if (layerTiles.isEmpty()) {
                // tile is out of current zoom level bounds - don't create it
                continue;
              }

              // create request from tiles
              if (layerView.isOffLine()) {
                Log.e("CACHE_DOWNLOAD", "network not available !!!");
              } else {

                if (layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                  TSDynamicMapServiceLayer dynamicLayer = (TSDynamicMapServiceLayer) layerView.getCurrentLayer();

                  if (dynamicLayer.getMapServiceDelegate() != null) {
                    // The first layer tile is used to check the cache. The whole block goes out as
                    // one multi-layer request.
                    TileCacheRequest baseLayerTile = layerTiles.get(0);
                    List<Integer> cachedSublayers = new ArrayList<>();

                    // find out if all of required sublayers are already in the cache - this will provide more precise estimate of the incomplete cache
                    if (this.isCanceled()) {
                      return getCanceledResult();
                    }

                    // A request is made unless the tile is cached and either sublayers are not
                    // displayed separately, sublayers are fused, or every visible sublayer is
                    // already cached.
                    if (!(layerView.getCache().cacheContainsTile(baseLayerTile.getTileLevel(), baseLayerTile.getTileRow(), baseLayerTile.getTileColumn(), baseLayerTile.isBaseTile(), false, layerView.displaySublayers() && !layerView.isFuseSublayerCache() ? dynamicLayer.getSelectedLayers() : null, false, null, cachedSublayers)
                        && (!dynamicLayer.getMapServiceDelegate().displaySublayers()
                            || dynamicLayer.getMapServiceDelegate().isFuseSublayersCache()
                            || cachedSublayers.containsAll(dynamicLayer.getVisibleLayers())))) {
                      // cache doesn't contain crucial data (required sublayers)
                      try {
                        // The already cached sublayers are passed along so the request covers only
                        // what is missing.
                        MultiLayerTileCacheRequest request = dynamicLayer.createTilesForCache(gridTile.getLevel(), gridTile.getCol(), gridTile.getRow(), gridTile.isBaseTile(), layerTiles, cachedSublayers);

                        // this request must go to the network - store it in requests array
                        this.requestsArray.add(request);

                        // A dynamic layer makes one request per grid tile, so only the first
                        // request for a layer and level becomes a probe.
                        if (createStatisticsRequest) {
                          // request is needed for statistics too
                          this.addRequestToArray(request);
                        }
                      } catch (TSRequestAlreadySubmittedException e) {
                        Log.e(TAG, "Cannot create tile request for TSDynamicLayer.", e);
                      }
                    }
                  }
                } else if (layerView.getLayerEngine() == TSLayerEngine.TSOpenStreetMap) {

                  TSOpenStreetMapServiceLayer osmLayer = (TSOpenStreetMapServiceLayer) layerView.getCurrentLayer();

                  if (osmLayer.getMapServiceDelegate() != null) {
                    for (TileCacheRequest layerTile : layerTiles) {
                      if (this.isCanceled()) {
                        return getCanceledResult();
                      }

                      // hop to next tile if this tile is in cache
                      if (!osmLayer.getLayerCache().cacheContainsTile(layerTile.getTileLevel(), layerTile.getTileRow(), layerTile.getTileColumn(), layerTile.isBaseTile(), false, null, false, null, null)) {
                        try {
                          SingleLayerTileCacheRequest request = osmLayer.createTileForCache(layerTile.getTileLevel(), layerTile.getTileColumn(), layerTile.getTileRow(), layerTile.isBaseTile(), -1, this.synchronousExecutor);

                          this.requestsArray.add(request);

                          // statistics are taken only from the first request of the layer
                          if (createStatisticsRequest) {
                            this.addRequestToArray(request);
                            createStatisticsRequest = false;
                          }
                        } catch (TSRequestAlreadySubmittedException e) {
                          Log.e(TAG, "Cannot create tile request for TSOpenStreetMap.", e);
                        }
                      }
                    }
                  }
                }
                else if (layerView.getLayerEngine() == TSLayerEngine.TSLayerTiled) {

                  TSTiledMapServiceLayer tiledLayer = (TSTiledMapServiceLayer) layerView.getCurrentLayer();

                  if (tiledLayer.getMapServiceDelegate() != null) {
                    for (TileCacheRequest layerTile : layerTiles) {
                      if (this.isCanceled()) {
                        return getCanceledResult();
                      }

                      // hop to next tile if this tile is in cache
                      if (!tiledLayer.getLayerCache().cacheContainsTile(layerTile.getTileLevel(), layerTile.getTileRow(), layerTile.getTileColumn(), layerTile.isBaseTile(), false, null, false, null, null)) {
                        try {
                          SingleLayerTileCacheRequest request = tiledLayer.createTileForCache(layerTile.getTileLevel(), layerTile.getTileColumn(), layerTile.getTileRow(), layerTile.isBaseTile(), -1, this.synchronousExecutor);

                          this.requestsArray.add(request);

                          // statistics are taken only from the first request of the layer
                          if (createStatisticsRequest) {
                            this.addRequestToArray(request);
                            createStatisticsRequest = false;
                          }
                        } catch (TSRequestAlreadySubmittedException e) {
                          Log.e(TAG, "Cannot create tile request for TSLayerTiled.", e);
                        }
                      }
                    }

                  }
                }
              }
            }
          }

        } catch (TSLayerView.InvalidLayerViewStatusException e) {
          Log.e(TAG, "Error while estimating download time: ", e);
        }
      }
    }

    Log.d( TAG, "Number of statistics requests: %s", this.statisticsRequestsArray.size() );
    Log.d( TAG, "Number of tile requests: %s", this.requestsArray.size() );

    long endOfPreDetection = System.nanoTime();

    if( this.isCanceled() ) {
      return getCanceledResult();
    }

    // run some of the requests and check how long it takes
    for (TileCacheRequest request : this.statisticsRequestsArray) {

      // Probes only measure. They are not stored in the cache and are not retried, so their timing
      // reflects a single attempt.
      request.setSaveToCache(false);
      request.setNumberOfRepeats(0);
      request.submitToTarget();// we will wait for callbacks
    }



    // Wait for result - with time limit
    try {
      if (CollectionUtils.isNotEmpty(this.statisticsRequestsArray)) {
        // Wait for callback - checking every second and max 120s
        int counter = 0;
        // The executor terminates only after shutdown, so awaitTermination works as a one-second
        // pause that ends early once setCanceled shuts the pool down. The counter is checked last,
        // so it reaches ESTIMATE_LIMIT_SECONDS only when the time limit ended the loop.
        while ( !this.isCanceled() && hasUnprocessedRequest(this.statisticsRequestsArray) &&
            !synchronousExecutor.awaitTermination(1, TimeUnit.SECONDS) &&
            counter++ < ESTIMATE_LIMIT_SECONDS ) {

          Log.d(TAG, "Waiting for result + %s [s]", counter);
        }

        if( GridConstants.DEBUG ) {
          if( counter >= ESTIMATE_LIMIT_SECONDS ) {
            // Log all unprocessed requests
            for (TileCacheRequest requests : this.statisticsRequestsArray) {
              if( !requests.isProcessed() ) {
                Log.w(TAG, "Unprocessed estimate request: " + requests.toString() );
              }
            }
          }
        }
      }
    } catch (InterruptedException e) {
      Log.e(TAG, "Error while downloading tiles for estimates.", e);
    } finally {
      try {
        // Also stops tasks still running after a timeout. No request can be run by this instance
        // afterwards.
        synchronousExecutor.shutdownNow();
      } catch (Exception e) {
        Log.e(TAG, "Error while shutting down the estimate synchronous executor.", e);
      }
    }

    // Probes cancelled by setCanceled or not finished within the limit add no statistics.
    for (TileCacheRequest request : this.statisticsRequestsArray) {
      if( !request.isCanceled() && ( request.isCallbackHandled() || request.isProcessed() ) ) {
        int numberOfLayerTilesToBeSliced = 0;

        // A multi-layer request counts its non-empty sublayer tiles. A single-layer request counts
        // 1 only for a 1024 layer whose tile is not empty, and 0 otherwise.
        if (request instanceof MultiLayerTileCacheRequest) {
          numberOfLayerTilesToBeSliced = ( (MultiLayerTileCacheRequest) request ).getNumberOfNonEmptySublayersTiles();
        } else if (request instanceof SingleLayerTileCacheRequest) {
          if (layers1024.contains(request.getLayerId())) {
            SingleLayerTileCacheRequest singleLayerRequest = (SingleLayerTileCacheRequest) request;
            if( singleLayerRequest.isTileIsEmpty() ) {
              numberOfLayerTilesToBeSliced = 0;
            } else {
              numberOfLayerTilesToBeSliced = 1;
            }
          }
        }

        this.statisticsProvider.addStatistics(request.getLayerId(), request.getTileLevel(), request.getDuration(), request.getDataSize(), numberOfLayerTilesToBeSliced);
      }
    }

    if( this.isCanceled() ) {
      return getCanceledResult();
    }

    double kbytes = 0.0;
    double timeInSecondsDownload = 0.0;
    double timeInSecondsSlicing = 0.0;

    for (TileCacheRequest request : this.requestsArray) {
      // Statistics come from this run's probes or from earlier runs. A request with no statistics
      // adds nothing to size or time.
      ITileRequestStatistics statistics = this.statisticsProvider.getRequestStatistics(request.getLayerId(), request.tileLevel);

      if (statistics != null) {
        // Only a positive data size adds size and slicing time. Processing time is added either
        // way.
        if (statistics.getTileDataSize() > 0.0) {
          // add tile size to total estimated size
          kbytes += statistics.getTileDataSize();

          if (layers1024.contains(request.getLayerId())) {
            // image has to be sliced - this isn't part of the known tile processing duration in statistics
            timeInSecondsSlicing += TILE_SLICING_TIME * statistics.getNumberOfLayerTilesToBeSliced();
          }
        }

        // add to process duration
        timeInSecondsDownload += statistics.getTileProcessingDuration() / TILE_DOWNLOAD_THREAD_COUNT;
      }
    }

    if( this.isCanceled() ) {
      return getCanceledResult();
    }

    double recommendedPreparationTimeInSeconds = 5;

    long end = System.nanoTime();

    double timeEstimate;
    // The larger of download and slicing time decides the estimate. 20 s of download against 8 s
    // of slicing gives 20 + 5 = 25 s. 30 s of slicing against 20 s of download gives 30 + 2 = 32
    // s. With nothing to do, no preparation time is added.
    if( timeInSecondsDownload == 0 && timeInSecondsSlicing == 0 ) {
      timeEstimate = 0;
    } else if( timeInSecondsDownload > timeInSecondsSlicing ) {
      timeEstimate = (timeInSecondsDownload + recommendedPreparationTimeInSeconds);
    } else {
      timeEstimate = (timeInSecondsSlicing + SLICING_THREAD_COUNT);
    }

    Log.d( TAG, "Selected tiles\tEstimated size\tEst. download time\tEst. slicing time\tFinal time estimate\tPredetection duration\tEstimate duration\tStatistics requests\tTile requests\n" +
            "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
            CollectionUtils.getSize(selectedTiles), kbytes / 1000, timeInSecondsDownload, timeInSecondsSlicing, timeEstimate, DurationUtils.nanoToSeconds(start, endOfPreDetection), DurationUtils.nanoToSeconds(start, end), this.statisticsRequestsArray.size(), this.requestsArray.size() );

    // intValue truncates, so 25.9 s becomes 25.
    return new TSLayerDownloadEstimate( kbytes, Double.valueOf(timeEstimate).intValue() );
  }

  /**
   * After cancellation no further probes are recorded, so none are submitted or waited on.
   */
  private void addRequestToArray(TileCacheRequest request) {
    if( !this.isCanceled() ) {
      this.statisticsRequestsArray.add(request);
    }
  }

  /**
   * A request counts as finished once its callback was handled or it was processed.
   */
  private boolean hasUnprocessedRequest(List<TileCacheRequest> statisticsRequestsArray) {

    // Check starting from the last => they are likely to be unprocessed longer
    int size = CollectionUtils.getSize(statisticsRequestsArray);
    for (int i = size - 1; i >= 0; i--) {
      TileCacheRequest request = statisticsRequestsArray.get(i);

      if( !request.isCallbackHandled() && !request.isProcessed() ) {
        return true;
      }

    }

    return false;
  }

  /**
   * Collects tiles at levels startLevel through endLevel, both included, inside the envelope of
   * the grid tile at startLevel.
   */
  private HashSet<TSTileCache> getSubtilesOnTileAtLevel( int startLevel, int endLevel, int col, int row ) {

    HashSet<TSTileCache> tiles = new HashSet<>();

    Envelope envelope = this.grid.getTileInfo().envelopeForTileAtLevel(startLevel, row, col);

    TSTileInfo tileInfo = TSGrid.getTilesIntersectingEnvelope(envelope,
        TSGrid.getLodForLevel(startLevel,  this.grid.getTileInfo()),
        this.grid.getTileInfo(),
        true);

    for (int i = tileInfo.getLods().size() - 1; i >= 0 ; i--) {

      AGSLOD clipLod = tileInfo.getLods().get(i);

      // The clipped tile info may list levels outside the requested range.
      if( clipLod.level < startLevel || clipLod.level > endLevel ) {
        continue;
      }

      // collect all tiles of this level within the clipped range
      for (int c = clipLod.startTileColumn; c <= clipLod.endTileColumn; c++) {
        for (int r = clipLod.startTileRow; r <= clipLod.endTileRow; r++) {

          TSTileCache tile = new TSTileCache(false, clipLod.level, c, r);
          tiles.add( tile );
        }
      }
    }

    return tiles;
  }

  /**
   * Collects base tiles at levels from startLevel, included, up to endLevel, excluded, inside the
   * envelope of the tile at endLevel. The tiles are flagged as base tiles.
   */
  private HashSet<TSTileCache> getBaseTilesForTileAtLevel( int endLevel, int startLevel, int col, int row ) {

    HashSet<TSTileCache> tiles = new HashSet<>();

    if( endLevel == 0 ) {
      // Level 0 has no base tiles
      return tiles;
    }

    Envelope envelope = this.grid.getTileInfo().envelopeForTileAtLevel(endLevel, row, col);

    TSTileInfo tileInfo = TSGrid.getTilesIntersectingEnvelope(envelope,
        TSGrid.getLodForLevel(endLevel,  this.grid.getTileInfo()),
        this.grid.getTileInfo(),
        true);

    for (int i = tileInfo.getLods().size() - 1; i >= 0 ; i--) {

      AGSLOD clipLod = tileInfo.getLods().get(i);

      // base tiles are always level less than the endLevel
      if( clipLod.level < endLevel && clipLod.level >= startLevel) {

        // collect all tiles of this level within the clipped range
        for (int c = clipLod.startTileColumn; c <= clipLod.endTileColumn; c++) {
          for (int r = clipLod.startTileRow; r <= clipLod.endTileRow; r++) {

            TSTileCache tile = new TSTileCache(false, clipLod.level, c, r);
            // mark this tile as base tile
            tile.setBaseTile(true);
            tiles.add(tile);
          }
        }

      }

    }

    return tiles;
  }

  // MARK: Private methods

  private boolean isSelectedBasemapCacheable() {

    for(TSLayerView layerView : layerViews) {
      try {
        if( layerView.getLayerType() == TSLayerType.TSLayerTypeBackground && layerView.isSelected() ) {
          if( layerView.hasCache() ) {
            return true;
          }
        }
      } catch (TSLayerView.InvalidLayerViewStatusException e) {
        Log.d( TAG, "Issue with invalid layer view status: ", e );
      }
    }

    return false;
  }

}
