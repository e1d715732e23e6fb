/*
 * Collects timing and data-size statistics per layer and zoom level. The second addStatistics
 * overload also records how many sublayers the layer has. Stored entries are read back as
 * ITileRequestStatistics.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public interface ITSRequestStatisticsProvider {
    public void addStatistics(Integer layerId, int level, double contentSizeMB, long duration);
    public void addStatistics(Integer layerId, int currentLevel, double layerDataSizeMB,
                         long layerProcessingTime, int layerSublayersCount);
    public boolean containsStatistics(Integer layerId, int level);
    public ITileRequestStatistics getRequestStatistics(Integer layerId, int level);

    void clear();
}
