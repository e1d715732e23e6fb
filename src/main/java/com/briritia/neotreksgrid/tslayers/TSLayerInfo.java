package com.briritia.neotreksgrid.tslayers;

import com.esri.android.map.ags.ArcGISLayerInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class TSLayerInfo implements Serializable {

    private static final long serialVersionUID = 809194023968853032L;


    public String name;

    public boolean isVisible;
    public boolean isVisibleByDefault;// used for offline layers (not already offline avail),
    public int layerId;
    public int parentId;

    // used for *Map service layers.
    // they do not have a true model in the CMS
    public ArrayList<Integer> sublayers;

    public double minScale, maxScale;

    public TSLayerInfo() {

    }

    /**
     * Takes a snapshot of the layer. isVisible and isVisibleByDefault both start from the layer's
     * current visibility.
     */
    public TSLayerInfo(ArcGISLayerInfo layer) {

        this.layerId = layer.getId();
        // -1 when the layer has no parent
        this.parentId = layer.getParentLayer() != null ?layer.getParentLayer().getId() : -1;
        this.isVisible = layer.isVisible();
        this.isVisibleByDefault = layer.isVisible();
        this.minScale = layer.getMinScale();
        this.maxScale = layer.getMaxScale();
        this.sublayers = new ArrayList<>();
        // Stores child ids only, not child objects; the list may be empty.
        for (ArcGISLayerInfo sublayer : layer.getLayers()) {
            this.sublayers.add(sublayer.getId());
        }

        this.name = layer.getName();
    }

    /**
     * Converts element by element, so output index i matches input i. An empty input gives an
     * empty array.
     */
    public static TSLayerInfo[] fromLayers(ArcGISLayerInfo[] layers) {
        TSLayerInfo[] infos = new TSLayerInfo[layers.length];
        for (int i=0; i< layers.length; i++) {
            ArcGISLayerInfo l = layers[i];
            infos[i] = new TSLayerInfo(l);
        }
        return infos;
    }
}
