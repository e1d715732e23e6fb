// Stands in for the ArcGIS Runtime SDK for Android: images exported from an ArcGIS map service (MapServer/export).
package com.esri.android.map.ags;

import android.graphics.BitmapFactory;

import com.esri.android.map.DynamicLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.Http;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Legend;

import org.codehaus.jackson.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;

public class ArcGISDynamicMapServiceLayer extends DynamicLayer {

    private final int[] visibleLayers;
    private volatile ArcGISLayerInfo[] layers = new ArcGISLayerInfo[0];
    private volatile MapServiceCapabilities capabilities;

    /** visibleLayers: the sublayer ids to show, or null for the service's default visibility. */
    public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers, UserCredentials credentials, boolean initialize) {
        super(url);
        this.visibleLayers = visibleLayers;
        this.credentials = credentials;
        if (initialize) {
            initLayer();
        }
    }

    /** Reads url?f=json: spatial reference, extents, scales, sublayers; then INITIALIZED. */
    @Override
    protected void initLayer() {
        try {
            JsonNode service = Http.json(getUrl(), credentials);
            setDefaultSpatialReference(Rest.spatialReference(service.path("spatialReference")));
            setFullExtent(Rest.envelope(service.path("fullExtent")));
            setInitialExtent(Rest.envelope(service.path("initialExtent")));
            Rest.describe(this, service);
            ArcGISLayerInfo[] all = ArcGISLayerInfo.all(service.path("layers"));
            if (visibleLayers != null) {
                for (ArcGISLayerInfo info : all) {
                    info.setVisible(Arrays.stream(visibleLayers).anyMatch(id -> id == info.getId()));
                }
            }
            layers = all;
            capabilities = new MapServiceCapabilities(service.path("capabilities").getTextValue());
            super.initLayer();
        } catch (Exception e) {
            changeStatus(Rest.failure(e));
        }
    }

    /** GET url/export of the extent as a transparent PNG, showing the visible sublayers. */
    @Override
    protected byte[] getImage(int width, int height, Envelope extent) throws Exception {
        SpatialReference sr = getSpatialReference();
        StringBuilder url = new StringBuilder(getUrl()).append("/export?f=image&format=png32&transparent=true")
                .append("&bbox=").append(Rest.bbox(extent)).append("&bboxSR=").append(sr.getID())
                .append("&imageSR=").append(sr.getID()).append("&size=").append(width).append(',').append(height)
                .append("&dpi=").append(getDpi());
        if (layers.length > 0) {
            StringJoiner shown = new StringJoiner(",", "&layers=show:", "");
            for (ArcGISLayerInfo info : layers) {
                if (info.isVisible() && info.getLayers().length == 0) {
                    shown.add(Integer.toString(info.getId()));
                }
            }
            url.append(shown);
        }
        return Http.get(url.toString(), credentials);
    }

    /** All sublayers, in the service's order; empty before initialization. */
    public ArcGISLayerInfo[] getAllLayers() {
        return layers;
    }

    /** The top-level sublayers. */
    public ArcGISLayerInfo[] getLayers() {
        List<ArcGISLayerInfo> top = new ArrayList<ArcGISLayerInfo>();
        for (ArcGISLayerInfo info : layers) {
            if (info.getParentLayer() == null) {
                top.add(info);
            }
        }
        return top.toArray(new ArcGISLayerInfo[0]);
    }

    public MapServiceCapabilities getCapabilities() {
        return capabilities;
    }

    /** Reads url/legend into each sublayer's legend; false when that fails. */
    public boolean retrieveLegendInfo() {
        try {
            JsonNode legend = Http.json(getUrl() + "/legend", credentials);
            for (JsonNode entry : legend.path("layers")) {
                List<Legend> items = new ArrayList<Legend>();
                for (JsonNode item : entry.path("legend")) {
                    byte[] png = Base64.getMimeDecoder().decode(item.path("imageData").asText());
                    items.add(new Legend(item.path("label").getTextValue(), BitmapFactory.decodeByteArray(png, 0, png.length)));
                }
                for (ArcGISLayerInfo info : layers) {
                    if (info.getId() == entry.path("layerId").asInt()) {
                        info.setLegend(items);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
