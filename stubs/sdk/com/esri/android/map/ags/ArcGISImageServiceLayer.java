// Stands in for the ArcGIS Runtime SDK for Android: images exported from an ArcGIS image service (exportImage).
package com.esri.android.map.ags;

import com.esri.android.map.DynamicLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.Http;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonNode;

public class ArcGISImageServiceLayer extends DynamicLayer {

    private final int[] bandIds;

    /** bandIds: the bands to render, or null for the service's default. */
    public ArcGISImageServiceLayer(String url, int[] bandIds, UserCredentials credentials, boolean initialize) {
        super(url);
        this.bandIds = bandIds;
        this.credentials = credentials;
        if (initialize) {
            initLayer();
        }
    }

    /** Reads url?f=json: spatial reference, extent, scales; then INITIALIZED. */
    @Override
    protected void initLayer() {
        try {
            JsonNode service = Http.json(getUrl(), credentials);
            JsonNode extent = service.has("fullExtent") ? service.path("fullExtent") : service.path("extent");
            JsonNode sr = service.has("spatialReference") ? service.path("spatialReference") : extent.path("spatialReference");
            setDefaultSpatialReference(Rest.spatialReference(sr));
            setFullExtent(Rest.envelope(extent));
            setInitialExtent(Rest.envelope(service.has("initialExtent") ? service.path("initialExtent") : extent));
            Rest.describe(this, service);
            super.initLayer();
        } catch (Exception e) {
            changeStatus(Rest.failure(e));
        }
    }

    /** GET url/exportImage of the extent as PNG. */
    @Override
    protected byte[] getImage(int width, int height, Envelope extent) throws Exception {
        SpatialReference sr = getSpatialReference();
        StringBuilder url = new StringBuilder(getUrl()).append("/exportImage?f=image&format=png")
                .append("&bbox=").append(Rest.bbox(extent)).append("&bboxSR=").append(sr.getID())
                .append("&imageSR=").append(sr.getID()).append("&size=").append(width).append(',').append(height);
        if (bandIds != null) {
            url.append("&bandIds=");
            for (int i = 0; i < bandIds.length; i++) {
                url.append(i > 0 ? "," : "").append(bandIds[i]);
            }
        }
        return Http.get(url.toString(), credentials);
    }
}
