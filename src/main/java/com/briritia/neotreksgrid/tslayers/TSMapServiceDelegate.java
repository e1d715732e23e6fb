package com.briritia.neotreksgrid.tslayers;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.briritia.neotreksgrid.TSLayerType;

/**
 * Map extent, resolution, zoom and layer identity that a map service layer needs.
 */
public interface TSMapServiceDelegate {

    Envelope getMapEnvelope();

    Polygon getMapExtent();

    double getResolution(boolean forSLD, boolean isIOS);

    // at which zoom we currently are
    int getZoomLevel(boolean warnDisableOfflineMapIfCurZoomLevelIsBelowOfflineMinLevel)
                    throws TSLayerView.InvalidLayerViewStatusException;

    boolean displaySublayers();

    /**
     * Can throw InvalidLayerViewStatusException, like getZoomLevel, so callers must handle it for
     * both.
     */
    boolean isLayerVisibleForZoomLevel(int level)
                    throws TSLayerView.InvalidLayerViewStatusException;

    // another caching way: if true, sublayers from group are fused to one layer, etc.
    boolean isFuseSublayersCache();

    // String representation of layer
    String name();

    int getInternalID();

    TSLayerType getLayerType();

    /**
     * Valid for tiled dynamic
     *
     * @return
     */
    boolean isLayerValid();
}
