/*
 * Extends the base tile request statistics provider. When the base class has no statistics for a
 * layer and zoom level, it builds some from the layer's stored average download size and a fixed
 * processing time. Layer statistics are cached by ID in a synchronized map after the first
 * successful database read. A layer with no stored row yields null.
 */
package com.galrotra.coredata.layerstatistics;

import com.briritia.neotreksgrid.tsofflinelayer.ITileRequestStatistics;
import com.briritia.neotreksgrid.tsofflinelayer.TSRequestStatisticsProvider;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileRequestStatistics;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayerStatistic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ONXRequestStatisticsProvider extends TSRequestStatisticsProvider {

    //region Fields
    private static final double DEFAULT_PROCESS_TIME = 2.0;
    private Map<Integer, ONXLayerStatistic> layerStatisticsCache;
    private ONXDBHelper coreDB = ONXDBHelper.getInstance();
    //endregion

    //region Setup
    public ONXRequestStatisticsProvider() {
        this.layerStatisticsCache = Collections.synchronizedMap(new HashMap<Integer, ONXLayerStatistic>());
    }
    //endregion

    @Override
    public ITileRequestStatistics getRequestStatistics(Integer layerID, int zoomLevel) {
        // The base provider's own statistics always take precedence; the database is consulted
        // only when it returns null.
        ITileRequestStatistics tileRequestStatistics = super.getRequestStatistics(layerID, zoomLevel);
        if (tileRequestStatistics == null) {
            ONXLayerStatistic layerStatistic = getOnxLayerStatisticFromCacheOrDB(layerID);
            if(layerStatistic != null) {
                // The download size getter turns a null size into 0.5, so a stored row with no
                // size still gives a usable statistic.
                tileRequestStatistics = new TSTileRequestStatistics(layerID, zoomLevel, DEFAULT_PROCESS_TIME, layerStatistic.getDownloadSize());
            }
        }
        // Stays null when neither the base provider nor the database knows the layer.
        return tileRequestStatistics;
    }

    /**
     * Same cache-then-database pattern as the other statistics provider, but with its own separate
     * cache. Only non-null results are stored, so missing layers are queried again each time.
     */
    private ONXLayerStatistic getOnxLayerStatisticFromCacheOrDB(Integer layerID) {
        ONXLayerStatistic stats;
        stats = layerStatisticsCache.get(layerID);
        if(stats == null) {
            stats = ONXDBLayerStatistic.getLayerStatistics(layerID, coreDB);
            if(stats != null) {
                layerStatisticsCache.put(layerID, stats);
            }
        }
        return stats;
    }

}
