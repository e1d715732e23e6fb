/*
 * Holds one tile request for a single sublayer. It keeps the downloaded tile bytes and a flag
 * marking the tile as empty. run passes the request to the handler, so the request can be
 * submitted straight to an executor.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import java.util.concurrent.ExecutorService;

/**
 * Single layer tile caching request
 */

public class SingleLayerTileCacheRequest extends TileCacheRequest implements Runnable {
    /**
     * Starts at -1, but the constructor always overwrites it with the given ID.
     */
    protected int sublayerId = -1;
    protected byte[] data;
    /**
     * Set by whoever processes the request. It stays false until setTileIsEmpty is called.
     */
    protected boolean tileIsEmpty = false;

    public SingleLayerTileCacheRequest(ITileCacheRequestHandler requestHandler,
                                       ExecutorService executor,
                                       boolean isBaseMap,
                                       int tileLevel,
                                       int tileColumn,
                                       int tileRow,
                                       int sublayerId) {
        super(requestHandler, executor, isBaseMap, tileLevel, tileColumn, tileRow );
        this.setSublayerId(sublayerId);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getSublayerId() {
        return sublayerId;
    }

    public void setSublayerId(int sublayerId) {
        this.sublayerId = sublayerId;
    }

    public boolean isTileIsEmpty() {
        return tileIsEmpty;
    }

    public void setTileIsEmpty(boolean tileIsEmpty) {
        this.tileIsEmpty = tileIsEmpty;
    }

    @Override
    public void run() {
        // Processing happens in the handler, on whichever thread executes this runnable.
        handler.processRequest(this);
    }
}
