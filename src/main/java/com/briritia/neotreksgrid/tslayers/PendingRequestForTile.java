/*
 * Stores one tile address (level, row, column), the layer engine, the layer, sublayer ids and
 * earlier tile requests, so that a TileCacheRequest can be built later through getRequest.
 * getRequest picks a branch by engine, casts the layer to the matching service layer class and
 * calls that class's factory. It then marks the result as pending and adds a "pending" debug
 * event. If the request was already submitted, or the engine matches no branch, getRequest returns
 * null, so callers must check for null.
 */
package com.briritia.neotreksgrid.tslayers;

import android.util.Log;

import com.esri.android.map.Layer;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSRequestAlreadySubmittedException;
import com.briritia.neotreksgrid.tsofflinelayer.TileCacheRequest;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceLayer;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Special class, wrapping one caching tile pending request.
 *
 * It can be attached to TSLayerView, etc. after object is carried to another thread.
 *
 * Usually contains enough information to re-create creato TileCacheRequest.
 *
 *
 */
public class PendingRequestForTile {

    public static final String TAG = "PendingRequestForTile";

    /**
     * The first constructor stores exactly one id; the second copies the array in order.
     */
    private final ArrayList<Integer> sublayers;
    /**
     * Only the dynamic-layer factory receives these requests; the list is empty when the caller
     * passes none.
     */
    private final ArrayList<TileCacheRequest> layerTiles;
    private final int level;
    private final int row;
    private final int column;
    private final TSLayerEngine engine;
    /**
     * Must be an instance of the class that matches engine, because getRequest casts it without a
     * check; a mismatch throws ClassCastException.
     */
    private final Layer layer;

    public PendingRequestForTile(TSLayerEngine engine, Layer layer, int level,
                                 int row, int column, int sublayerId) {
        this.sublayers = new ArrayList<>();
        this.layerTiles = new ArrayList<>();
        this.level = level;
        this.row = row;
        this.column = column;
        this.sublayers.add(sublayerId);
        this.engine = engine;
        this.layer = layer;
    }

    public PendingRequestForTile(TSLayerEngine engine, Layer layer, int level,
                                 int row, int column,
                                 List<TileCacheRequest> layerTiles, int[] sublayerId) {
        this.sublayers = new ArrayList<>();
        this.layerTiles = new ArrayList<>();
        this.level = level;
        this.row = row;
        this.column = column;

        // A null array throws NullPointerException here; an empty array leaves sublayers empty, so
        // tiled and OpenStreetMap requests then get -1 as the sublayer id.
        for (int sublayerID : sublayerId) {
            this.sublayers.add(sublayerID);
        }

        this.engine = engine;
        this.layer = layer;

        // A null list is allowed and leaves layerTiles empty; because the items go into a new
        // list, adding to or removing from the caller's list later has no effect here.
        if (layerTiles != null ){
            for (TileCacheRequest item : layerTiles) {
                this.layerTiles.add(item);
            }
        }
    }

    /* Converts request to TileCacheRequest */

    public TileCacheRequest getRequest(ThreadPoolExecutor executor) {
        // Engine values are compared by identity; an engine that no branch handles falls through
        // to return null.
        if (this.engine == TSLayerEngine.TSDynamicLayer) {
            TSDynamicMapServiceLayer ms = (TSDynamicMapServiceLayer) this.layer;
            try {
                // Dynamic layers receive column before row, plus every sublayer id and the stored
                // tile requests.
                TileCacheRequest request = ms.createTilesForCache(this.level, this.column,
                        this.row, false, this.layerTiles, this.sublayers);

                // Marking the request pending and adding a pending event lets its debug history
                // show that it came from a pending entry.
                request.setIsPending(true);
                request.history.add(new TileCacheRequest.CacheDebugEvent("pending"));
                return request;
            } catch (TSRequestAlreadySubmittedException ex) {
                Log.e(TAG, "Cannot create request for TSDynamicLayer", ex);
                return null;
            }
        }

        else if (this.engine == TSLayerEngine.TSOpenStreetMap) {
            TSOpenStreetMapServiceLayer ms = (TSOpenStreetMapServiceLayer) this.layer;
            try {
                // OpenStreetMap layers receive row before column, only the first sublayer id (or
                // -1 when there is none), and the executor.
                TileCacheRequest request = ms.createTileForCache(this.level,
                        this.row, this.column, false,
                        this.sublayers.size()>0 ? this.sublayers.get(0) : -1, executor);

                request.setIsPending(true);
                request.history.add(new TileCacheRequest.CacheDebugEvent("pending"));
                return request;
            } catch (TSRequestAlreadySubmittedException ex) {
                Log.e(TAG, "Cannot create request for TSOpenStreetMap", ex);
                return null;
            }
        }

        else if (this.engine == TSLayerEngine.TSLayerTiled) {
            TSTiledMapServiceLayer ms = (TSTiledMapServiceLayer) this.layer;
            try {
                // Tiled layers receive column before row, as in the dynamic case, plus the first
                // sublayer id or -1.
                TileCacheRequest request = ms.createTileForCache(this.level,
                        this.column, this.row, false,
                        this.sublayers.size()>0 ? this.sublayers.get(0) : -1, executor);
                request.setIsPending(true);
                request.history.add(new TileCacheRequest.CacheDebugEvent("pending"));
                return request;
            } catch (TSRequestAlreadySubmittedException ex) {
                Log.e(TAG, "Cannot create request for TSLayerTiled", ex);
                return null;
            }
        }


        return null;
    }

}
