/*
 * Tiled layer that returns one fixed placeholder image for each tile intersecting the delegate's
 * current map extent, after an artificial delay, and null for other tiles. Without a delegate
 * every tile is null. Tile info, full extent and spatial reference come from the default tile info
 * before initLayer runs in the constructor, and the layer starts hidden.
 */
package com.briritia.neotreksgrid.tsdummylayer;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TSDummyLayer extends TiledServiceLayer {

    private ITSDummyLayerDelegate delegate;
    private byte[] noMapData;
    TSTileInfo _tsTileInfo;

    public TSDummyLayer(byte[] noMapDataImage, ITSDummyLayerDelegate delegate) {
        super("Dummy");
        this.delegate = delegate;
        noMapData = noMapDataImage;
        setTileInfo(TSDefaultTileInfo.getDefaultTileInfo());
        setFullExtent(TSDefaultTileInfo.getDefaultTileInfo().getEnvelope());
        setDefaultSpatialReference(TSDefaultTileInfo.getDefaultTileInfo().getSpatialReference());
        setVisible(false);

        super.initLayer();
    }

    public void setNoMapDataImage(byte[] noMapDataImage) {
        noMapData = noMapDataImage;
    }

    /**
     * Fixed pool of five threads handed to the base class through getPoolExecutor.
     */
    ExecutorService executor = Executors.newFixedThreadPool(5);

    @Override
    protected ExecutorService getPoolExecutor() {
        return executor;
    }

    public TSTileInfo getTSTileInfo() {
        // Built on first use from the tile info and full extent set in the constructor, then
        // reused for every tile.
        if (_tsTileInfo == null) {
            _tsTileInfo = new TSTileInfo(this.getTileInfo(), this.getFullExtent());
        }
        return _tsTileInfo;
    }

    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {

        byte[] data = null;
        Envelope envelope = getTSTileInfo().envelopeForTileAtLevel(level, row, col);
        // Reading the field once keeps a concurrent setDelegate(null) from turning the check below
        // into a null dereference.
        final ITSDummyLayerDelegate localDelegate = this.delegate;
        if (localDelegate != null) {

            // The delegate must return a non-null extent, otherwise the intersection test throws.
            Envelope mapEnv = localDelegate.getCurrentMapExtent();

            if (mapEnv.isIntersecting(envelope)) {
                //simulate network delay(a bit longer when the network is availible to suggest that there is
                //no data on server. A bit shorter when the network is NOT availible, to simulate some timeouts
                //etc.
                Thread.sleep(localDelegate.getLastTimeNetworkAvailable() ? 5000 : 2500);
                data = noMapData;
            }
        }
        // return image data
        return data;
    }

    /**
     * Passing null makes every later tile request return null at once.
     */
    public void setDelegate(ITSDummyLayerDelegate delegate) {
        this.delegate = delegate;
    }
}
