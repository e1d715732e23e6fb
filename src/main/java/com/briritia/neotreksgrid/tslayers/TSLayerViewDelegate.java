package com.briritia.neotreksgrid.tslayers;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.briritia.neotreksgrid.tsservice.objects.ITSUser;

/**
 * Map-side state a layer view queries: extent, zoom, resolution, scale and current user. It is
 * also notified when the cache history is updated.
 */
public interface TSLayerViewDelegate {

    /**
     * Return MapExtend without swapping to canvas scree.
     * @return
     */
    Polygon getMapExtent();

    /**
     * Returns rectangle from proportionally canvas size.
     *
     * @return
     */
    Envelope getCurrentMapExtent();

    ITSUser currentUser();

    /**
     * Return zoom level
     *
     * @return
     */
    int getCurrentMapZoomLevel(boolean onCanvas);

    void updatedCacheHistory();

    boolean isLayerViewValid(TSLayerView view);

    double getCurrentMapResolution(boolean forSLD, boolean canvasResolution);

    double getCurrentMapScale(boolean forSLD, boolean canvasScale);
}
