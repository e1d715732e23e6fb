/*
 * Holds one tile request for a layer that has several sublayers, and tracks the temporary data
 * each sublayer produces. With processEachSublayer set, every sublayer gets its own slot in data,
 * and slicing progress counts against the sublayer total. Otherwise a single fused result is kept
 * in fusedData. A request may be cloned for a retry. Clones form a chain: originalRequest points
 * to the first request and each clone field points to the next one. processed, downloaded and
 * canceled are set on every request in that chain at once. run hands the request to the handler,
 * so the request can be submitted straight to an executor.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import com.briritia.neotreksgrid.utilities.TSUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tile cache request that holds IDs of layer sublayers.
 * The request can either generate single tile for all the sublayers
 * or generate each sublayer separately and then fuse them together to one tile.
 */

public class MultiLayerTileCacheRequest extends TileCacheRequest implements Runnable {
    public static final String TAG = "TileRequest";


    /**
     * Null on the first request; on every clone it points to that first request, never to an
     * intermediate clone.
     */
    protected MultiLayerTileCacheRequest originalRequest;
    /**
     * The most recent clone made from this request. Cloning again replaces this link.
     */
    protected MultiLayerTileCacheRequest clone;

    protected List<TileCacheRequest> layerTiles;
    protected String url;
    // temp file paths of the sublayer tile data
    protected String[] data;

    protected String fusedData;

    /**
     * Atomic because sublayer slices may complete on different threads.
     */
    protected AtomicInteger slicedTiles = new AtomicInteger();


    //sublayer IDs
    protected int[] sublayerIds = null;

    // True for processing of merging of sublayers and creating the single fused result image data.
    // False if there is only one sublayer or no merging needs to happen.
    protected boolean processEachSublayer = false;

    public MultiLayerTileCacheRequest(ITileCacheRequestHandler requestHandler,
                                      ExecutorService executor,
                                      String url,
                                      boolean isBaseMap,
                                      int tileLevel,
                                      int tileColumn,
                                      int tileRow,
                                      List<TileCacheRequest> layerTiles,
                                      int[] sublayerIds,
                                      boolean processEachSublayer) {
        super(requestHandler, executor, isBaseMap, tileLevel, tileColumn, tileRow );

        setSublayerIds(sublayerIds);
        // Allocates one slot per sublayer, index-aligned with sublayerIds. A null sublayerIds
        // array throws here.
        this.data = new String[sublayerIds.length ];
        this.layerTiles = layerTiles;
        this.processEachSublayer = processEachSublayer;
        setUrl(url);
    }

    public MultiLayerTileCacheRequest getClone() {
        return clone;
    }


    @Override
    public void setProcessed(boolean processed) {
        this.addDebugEvent("Processed");
        // Starts from the first request so the flag reaches the whole chain, whichever member is
        // called.
        MultiLayerTileCacheRequest origRequest = originalRequest != null
                ? originalRequest : this;
        // Example: first request A, with A.clone = B and B.clone = C. The loop sets the flag on A,
        // then B, then C, and stops when C.clone is null.
        while (origRequest != null) {
            origRequest.processed = processed;
            origRequest = origRequest.clone;
        }
    }

    @Override
    public void setDownloaded(boolean downloaded) {
        this.addDebugEvent("Downloaded");
        MultiLayerTileCacheRequest origRequest = originalRequest != null
                ? originalRequest : this;
        while (origRequest != null) {
            origRequest.downloaded = downloaded;
            origRequest = origRequest.clone;
        }
    }


    @Override
    public void cancel() {
        this.addDebugEvent("Canceled");
        MultiLayerTileCacheRequest origRequest = originalRequest != null
                ? originalRequest : this;
        while (origRequest != null) {
            origRequest.canceled = true;
            origRequest = origRequest.clone;
        }
    }

    public MultiLayerTileCacheRequest getOriginalRequest() {
        return originalRequest;
    }

    public float getSlicingProgress() {
        // Example: with processEachSublayer set, 3 sublayers and 2 sliced, the result is 2/3,
        // about 0.667. When it is not set the divisor is 1, so a single slice gives 1.0.
        int sublayersCount = processEachSublayer
                ? getSublayerIds().length
                : 1;
        // No sublayers counts as fully sliced, which also avoids dividing by zero.
        if (sublayersCount == 0) {
            return 1;
        } else {
            return ((float)slicedTiles.get()) / sublayersCount;
        }
    }

    public void tilesSliced() {
        slicedTiles.addAndGet(1);
    }

    public boolean processEachSublayer() {
        return processEachSublayer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String[] getData() {
        return data;
    }

    public List<TileCacheRequest> getLayerTiles() { return layerTiles; }

    public String getFusedData() {
        return fusedData;
    }

    public void setFusedData(String dataTempPath) {
        this.fusedData = dataTempPath;
    }

    /**
     * Every slot whose ID matches is set, so duplicate IDs all receive the path. An unknown ID
     * changes nothing.
     */
    public void setDataForSublayer(int layerId, String dataTempPath) {
        for(int i = 0; i < sublayerIds.length; i++) {
            if (sublayerIds[i] == layerId) {
                data[i] = dataTempPath;
            }
        }
    }

    /**
     * Returns the first matching slot, or null for an unknown ID or a slot that has not been
     * filled.
     */
    public String getDataFileForSublayer(int layerId) {
        for(int i = 0; i < sublayerIds.length; i++) {
            if (sublayerIds[i] == layerId) {
                return data[i];
            }
        }
        return null;
    }

    public int[] getSublayerIds() {
        return sublayerIds;
    }

    public void setSublayerIds(int[] sublayerIds) {
        this.sublayerIds = sublayerIds;
    }

    /**
     * Counts results that TSUtils.isEmptyTile does not report as empty. In fused mode only
     * fusedData is checked, giving 0 or 1. Otherwise every sublayer slot is checked.
     */
    public int getNumberOfNonEmptySublayersTiles() {
        int counter = 0;
        if (!this.processEachSublayer()) {
            counter = TSUtils.isEmptyTile(fusedData) ? 0 : 1;
        } else {
            for(String item : data) {
                counter += TSUtils.isEmptyTile(item) ? 0 : 1;
            }
        }
        return counter;
    }

    @Override
    public MultiLayerTileCacheRequest clone() {
        // layerTiles and sublayerIds are passed by reference, so the clone shares them. The
        // constructor gives it a fresh data array. fusedData and the slice count are not copied.
        MultiLayerTileCacheRequest cloned = new MultiLayerTileCacheRequest(
                this.handler,
                this.getExecutor(),
                this.url,
                this.isBaseTile,
                this.tileLevel,
                this.tileColumn,
                this.tileRow,
                this.layerTiles,
                this.sublayerIds,
                this.processEachSublayer);
        cloned.numberOfRepeats = this.numberOfRepeats;
        cloned.display = this.display;
        cloned.pending = this.pending;
        cloned.layerName = this.layerName;
        cloned.addDebugEvent( "Cloned");

        // Cloning a clone still points back to the first request, which keeps the chain walk in
        // setProcessed starting at the head.
        if (this.originalRequest != null) {
            cloned.originalRequest = this.originalRequest;
        } else {
            cloned.originalRequest = this;
        }

        this.clone = cloned;
        return cloned;
    }

    public String getKey() {
        // Row comes before column here, while the constructor takes column before row. Example:
        // url u, level 5, row 10, column 3 gives "u.5.10.3".
        return url + "." + tileLevel + "." + tileRow + "." + tileColumn;
    }

    @Override
    public void run() {
        // All processing happens in the handler, on whichever thread runs this.
        handler.processRequest(this);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("======== TILE REQUEST DEBUG ========\n");
        sb.append("Type = 1024\n");
        sb.append(String.format("Layer = %s\n", this.layerName));
        sb.append(String.format("Layer ID = %s\n", this.getLayerId()));
        sb.append(String.format("Level = %d\n", this.tileLevel));
        sb.append(String.format("Row = %d\n", this.tileRow));
        sb.append(String.format("Col = %d\n", this.tileColumn));
        sb.append(String.format("Submitted = %s\n", this.submitted ? "Yes" : "No"));
        sb.append(String.format("Canceled = %s\n",  this.canceled ? "Yes" : "No"));
        sb.append(String.format("Downloaded = %s\n",  this.downloaded ? "Yes" : "No"));
        sb.append(String.format("Processed = %s\n", this.processed ? "Yes" : "No"));
        sb.append(String.format("Failed = %s\n",  this.failed ? "Yes" : "No"));
        sb.append(String.format("Display = %s\n",  this.display ? "Yes" : "No"));
        sb.append(String.format("Pending = %s\n", this.pending ? "Yes" : "No"));
        sb.append(String.format("SaveToCache = %s\n", this.isSaveToCache() ? "Yes" : "No"));
        sb.append(String.format("Number of repeats = %d\n", this.numberOfRepeats));
        sb.append(String.format("HasClone = %s\n",  this.clone != null ? "Yes" : "No"));
        sb.append(String.format("IsClone = %s\n", this.originalRequest != null ? "Yes" : "No"));
        sb.append(String.format("Slicing progress = %f\n", this.getSlicingProgress()));
        sb.append(String.format("SubLayers count = %d\n", this.getSublayerIds().length));
        // Iterates while holding the history list's monitor, so writers that lock the same list
        // cannot change it during the loop.
        synchronized (this.history) {
            for (TileCacheRequest.CacheDebugEvent event : this.history) {
                sb.append(String.format("History %s => %s\n", event.date.toString(),  event.name));
            }
        }
        return sb.toString();
    }
}
