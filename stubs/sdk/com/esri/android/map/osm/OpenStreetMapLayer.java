// Stands in for the ArcGIS Runtime SDK for Android: OpenStreetMap tiles (web Mercator, base + z/x/y.png).
package com.esri.android.map.osm;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.Http;

import java.util.concurrent.atomic.AtomicInteger;

public class OpenStreetMapLayer extends TiledServiceLayer {

    /** Half the width of the web Mercator world, in metres. */
    private static final double HALF_WORLD = Math.PI * 6378137;

    private final String[] urls;
    private final int minZoom;
    private final int maxZoom;
    private final AtomicInteger next = new AtomicInteger();

    /** urls: tile servers used in turn; levels minZoom to maxZoom are drawn. */
    public OpenStreetMapLayer(String[] urls, int minZoom, int maxZoom, String attribution, boolean initialize) {
        super(urls != null && urls.length > 0 ? urls[0] : null);
        this.urls = urls;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        if (initialize) {
            initLayer();
        }
    }

    /** The world in web Mercator, 256-pixel tiles at 96 dpi, levels 0 to maxZoom; then INITIALIZED. */
    @Override
    protected void initLayer() {
        double[] resolutions = new double[maxZoom + 1];
        double[] scales = new double[maxZoom + 1];
        for (int z = 0; z <= maxZoom; z++) {
            resolutions[z] = 2 * HALF_WORLD / 256 / Math.pow(2, z);
            scales[z] = resolutions[z] * 96 / 0.0254;
        }
        Envelope world = new Envelope(-HALF_WORLD, -HALF_WORLD, HALF_WORLD, HALF_WORLD);
        setDefaultSpatialReference(SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
        setFullExtent(world);
        setInitialExtent(world);
        setTileInfo(new TileInfo(new Point(-HALF_WORLD, HALF_WORLD), scales, resolutions, maxZoom + 1, 96, 256, 256));
        setMinScale(scales[minZoom]);
        setMaxScale(scales[maxZoom]);
        super.initLayer();
    }

    public String[] getTileServerURLs() {
        return urls;
    }

    /** GET base + level/col/row.png from the next server in turn. */
    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        String[] servers = getTileServerURLs();
        String base = servers[Math.floorMod(next.getAndIncrement(), servers.length)];
        return Http.get(base + (base.endsWith("/") ? "" : "/") + level + "/" + col + "/" + row + ".png", null);
    }
}
