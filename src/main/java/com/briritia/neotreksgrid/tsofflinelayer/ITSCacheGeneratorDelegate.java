package com.briritia.neotreksgrid.tsofflinelayer;

import android.content.Context;

/**
 * Receives progress, finish and timeout callbacks from a caching run, and supplies the context,
 * user ID and total cache size.
 */
public interface ITSCacheGeneratorDelegate {
    void cacheFinalizationProgressUpdate(int leftTiles, int completeTiles);

    void cacheGeneratorServiceStarted();

    /**
     * callback caching progress update
     *
     * @param progress float (0 - 1) progress percentage
     * @param message  String Progress message
     */
    void cacheProgressUpdate(float progress, String message);

    void didFinishCaching();

    void didFinishCaching(Double sizeMB, Double durationSeconds);

    void didFinishTilesSlicing();

    void didTimeOutCaching();

    Context getContext();

    double getTotalCacheSizeMB();

    int getUserId();
}
