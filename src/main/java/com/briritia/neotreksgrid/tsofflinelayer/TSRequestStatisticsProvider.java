/*
 * Keeps per-layer, per-zoom tile timing and size samples in a thread-safe map, keyed as
 * "layerId|zoom". Lookups fall back to any zoom of the same layer. clear only empties the map once
 * it is over a minute old, so repeated clears within that window keep the samples.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TSRequestStatisticsProvider implements ITSRequestStatisticsProvider {

    private static final long CACHE_DURATION  = 1 * 60 * 1000;// 1min

    private Map<String, ITileRequestStatistics> statisticsMap;

    private long cacheInitDate;

    public TSRequestStatisticsProvider() {
        statisticsMap = Collections.synchronizedMap( new HashMap<String, ITileRequestStatistics>() );
        Log.d("RequestStatProvider", "New instance of TSRequestStatisticsProvider created");
        setCacheInitDate();
    }

    @Override
    public boolean containsStatistics(Integer layerId, int zoomLevel) {
        // Checks only the exact layer and zoom pair, not the fallback used by
        // getRequestStatistics.
        return statisticsMap.containsKey( createMapKey(layerId,zoomLevel) );
    }

    @Override
    public void addStatistics(Integer layerId, int zoomLevel, double tileProcessingDuration, long tileDataSize) {
        addStatistics(layerId,zoomLevel,tileProcessingDuration,tileDataSize, 1);
    }

    @Override
    public void addStatistics(Integer layerId, int zoomLevel, double tileProcessingDuration, long tileDataSize, int numberOfLayerTilesToBeSliced) {
        // A new sample replaces any earlier one for the same key. The size is divided by 1000 in
        // long arithmetic before the cast, so 2999 bytes becomes 2.0 kB.
        statisticsMap.put( createMapKey(layerId, zoomLevel), new TSTileRequestStatistics( layerId, zoomLevel, tileProcessingDuration, (double) (tileDataSize / 1000L), numberOfLayerTilesToBeSliced));
    }

    @Override
    public ITileRequestStatistics getRequestStatistics(Integer layerId, int zoomLevel) {
        //Returns zoom lvl if exists, otherwise returns any zoom lvl
        ITileRequestStatistics res = statisticsMap.get( createMapKey(layerId,zoomLevel) );

        if(res == null)
        {
            // The prefix ends in "|", so layer 5 ("5|") never matches keys of layer 15 ("15|3").
            String key = createMapKey(layerId);
            // Iterating a synchronized map needs a lock on the map itself, or a concurrent put can
            // break the loop.
            synchronized (statisticsMap) {
            for(Map.Entry<String,ITileRequestStatistics> entry : statisticsMap.entrySet())
            {
                // The first matching entry wins, and HashMap order is unspecified, so any stored
                // zoom of the layer may be returned.
                if(entry.getKey().startsWith(key))
                {
                    res = entry.getValue();
                    break;
                }
            }
            }
        }

        return res;
    }

    @Override
    public void clear() {
        // For example, a clear 30 seconds after the last reset does nothing, while one 61 seconds
        // after empties the map and restarts the timer.
        if (isCacheExpired()) {
            statisticsMap.clear();
            setCacheInitDate();
        }
    }

    private boolean isCacheExpired() {
        return (System.currentTimeMillis() - cacheInitDate > CACHE_DURATION);
    }

    private void setCacheInitDate() {
        cacheInitDate = System.currentTimeMillis();
    }

    private String createMapKey(Integer layerId, int zoomLevel) {
        return layerId + "|" + zoomLevel;
    }

    private String createMapKey(Integer layerId) {
        return layerId + "|";
    }
}
