/*
 * Gives per-layer averages for response time and tile size, and the slicing time for a 1024 tile,
 * all as Double.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import com.briritia.neotreksgrid.tslayers.TSLayerView;

import java.util.List;

public interface ITSLayerStatisticsProvider {
    public Double getAverageResponseTime(Integer layerId, List<TSLayerView> layers);
    public Double getAverageTileSize(Integer layerId, List<TSLayerView> layers);
    public Double getTile1024SlicingTime(Integer layerId, List<TSLayerView> layers);
}
