// Stands in for the ArcGIS Runtime SDK for Android: the tiles of an ArcGIS map service (MapServer/tile).
package com.esri.android.map.ags;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Point;
import com.esri.core.internal.io.Http;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonNode;

public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {

    private volatile ArcGISLayerInfo[] layers = new ArcGISLayerInfo[0];
    private volatile MapServiceCapabilities capabilities;

    /** With initialize false the layer waits for initLayer, which reads the service over HTTP. */
    public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials, boolean initialize) {
        super(url);
        this.credentials = credentials;
        if (initialize) {
            initLayer();
        }
    }

    /** Reads url?f=json: spatial reference, extents, tiling scheme, scales, sublayers; then INITIALIZED. */
    @Override
    protected void initLayer() {
        try {
            JsonNode service = Http.json(getUrl(), credentials);
            setDefaultSpatialReference(Rest.spatialReference(service.path("spatialReference")));
            setFullExtent(Rest.envelope(service.path("fullExtent")));
            setInitialExtent(Rest.envelope(service.path("initialExtent")));
            JsonNode tiling = service.path("tileInfo");
            JsonNode lods = tiling.path("lods");
            double[] scales = new double[lods.size()];
            double[] resolutions = new double[lods.size()];
            for (int i = 0; i < lods.size(); i++) {
                scales[i] = lods.get(i).path("scale").asDouble();
                resolutions[i] = lods.get(i).path("resolution").asDouble();
            }
            setTileInfo(new TileInfo(new Point(tiling.path("origin").path("x").asDouble(), tiling.path("origin").path("y").asDouble()),
                    scales, resolutions, lods.size(), tiling.path("dpi").asInt(96), tiling.path("cols").asInt(256),
                    tiling.path("rows").asInt(256)));
            Rest.describe(this, service);
            if (getMinScale() == 0 && getMaxScale() == 0 && scales.length > 0) {
                setMinScale(scales[0]);
                setMaxScale(scales[scales.length - 1]);
            }
            layers = ArcGISLayerInfo.all(service.path("layers"));
            capabilities = new MapServiceCapabilities(service.path("capabilities").getTextValue());
            super.initLayer();
        } catch (Exception e) {
            changeStatus(Rest.failure(e));
        }
    }

    /** GET url/tile/level/row/col; null where the service has no tile (404). */
    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        try {
            return Http.get(getUrl() + "/tile/" + level + "/" + row + "/" + col, credentials);
        } catch (EsriServiceException e) {
            if (e.getCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    public ArcGISLayerInfo[] getAllLayers() {
        return layers;
    }

    public MapServiceCapabilities getCapabilities() {
        return capabilities;
    }
}
