/*
 * Answers the tile engine's questions about tile size and response time for a layer. It looks
 * first in an in-memory cache keyed by layer ID, then in the database. If that fails, it borrows
 * the statistics of another layer view that runs on the same engine. If nothing is found, it
 * returns fixed defaults. Both caches are synchronized maps, and only found values are stored, so
 * layers with no data go back to the database on every call.
 */
package com.galrotra.coredata.layerstatistics;

import android.support.annotation.Nullable;

import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsofflinelayer.ITSLayerStatisticsProvider;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayerStatistic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXLayerStatisticsProvider implements ITSLayerStatisticsProvider {

    //region Fields
    private ONXDBHelper coreDB = ONXDBHelper.getInstance();
    /**
     * Layer ID to statistics; filled only by successful database lookups.
     */
    private Map<Integer, ONXLayerStatistic> statisticsCache;
    /**
     * Engine to the first statistics found for any view on that engine, so later layers on the
     * same engine skip the view scan.
     */
    private Map<TSLayerEngine, ONXLayerStatistic> engineStatisticsCache;
    //endregion

    //region Setup
    public ONXLayerStatisticsProvider() {
        this.statisticsCache = Collections.synchronizedMap(new HashMap<Integer, ONXLayerStatistic>());
        this.engineStatisticsCache = Collections.synchronizedMap(new HashMap<TSLayerEngine, ONXLayerStatistic>());
    }
    //endregion

    //region ITSLayerStatisticsProvider implementation
    @Override
    public Double getAverageTileSize(Integer layerID, List<TSLayerView> layerViews) {
        // Never null here, because the helper always ends with a default object.
        ONXLayerStatistic stats = getLayerStatisticsForEngine(layerID, layerViews);
        return stats.getDownloadSize();
    }

    @Override
    public Double getAverageResponseTime(Integer layerID, List<TSLayerView> layerViews) {
        ONXLayerStatistic stats = getLayerStatisticsForEngine(layerID, layerViews);
        return stats.getResponseTime();
    }

    @Override
    public Double getTile1024SlicingTime(Integer layerID, List<TSLayerView> layerViews) {
        // A fixed value, whatever the layer or views.
        return 1.35;
    }
    //endregion

    //region Helper methods
    private ONXLayerStatistic getLayerStatisticsForEngine(Integer layerID, List<TSLayerView> layerViews) {

        ONXLayerStatistic stats;
        // The layer's own statistics take priority over anything borrowed from its engine.
        stats = getOnxLayerStatisticFromCacheOrDB(layerID);

        if(stats == null) {
            // Only a view whose internal ID equals `layerID` can lead to an engine. With no
            // matching view, the chain skips straight to the defaults.
            TSLayerView view = getView(layerID, layerViews);
            if(view != null) {
                // Calls the engine overload, not this method again.
                stats = getLayerStatisticsForEngine(view.getLayerEngine(), layerViews);
            }
        }

        if(stats == null) {
            // Example: a layer with no row and no sibling data gets 0.5 and 0.2. This object is
            // not cached, so the lookup repeats on every call.
            stats = new ONXLayerStatistic(layerID, 0.5, 0.2);
        }

        return stats;
    }

    @Nullable
    private ONXLayerStatistic getOnxLayerStatisticFromCacheOrDB(Integer layerID) {
        ONXLayerStatistic stats;
        // A cache miss and a stored null look the same, so absent layers always trigger a database
        // read.
        stats = statisticsCache.get(layerID);
        if(stats == null) {
            stats = ONXDBLayerStatistic.getLayerStatistics(layerID, coreDB);
            if(stats != null) {
                // Only non-null results are cached. A layer gaining a row later will still be
                // found on its next lookup.
                statisticsCache.put(layerID, stats);
            }
        }
        return stats;
    }

    private ONXLayerStatistic getLayerStatisticsForEngine(TSLayerEngine engine, List<TSLayerView> layerViews) {

        // Once an engine has an entry, its stats are reused for every layer on that engine and are
        // never refreshed here.
        ONXLayerStatistic stats = engineStatisticsCache.get(engine);
        if(stats == null) {
             for (TSLayerView view : layerViews) {
                // Skips views driven by other engines, so only layers sharing this engine can lend
                // their statistics.
                if(!engine.equals(view.getLayerEngine())) continue;

                // Each view's own ID goes through the same cache-or-database path, which also
                // fills the per-layer cache.
                stats = getOnxLayerStatisticFromCacheOrDB(view.getInternalID());
                if(stats != null) {
                     engineStatisticsCache.put(engine, stats);  // Put engine stats into cache
                    // The first view with data wins, so the result depends on the order of
                    // `layerViews`.
                    break;
                }
            }
        }

        return  stats;
    }

    private TSLayerView getView(Integer layerID, List<TSLayerView> layerViews) {
        TSLayerView view = null;
        for (TSLayerView v : layerViews) {
            // `equals` is called on the Integer, so a null `getInternalID` simply fails to match,
            // but a null `layerID` would throw.
            if(layerID.equals(v.getInternalID())) {
                view = v;
                break;
            }
        }
        return view;
    }

    //endregion

}
