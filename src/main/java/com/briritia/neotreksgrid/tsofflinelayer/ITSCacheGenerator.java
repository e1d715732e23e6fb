/*
 * Declares the contract for a tile-cache generation job. initialize supplies the layers, the grid,
 * the action and either one cache history or an array of them. The job is then started, paused,
 * resumed or cancelled. finishCaching closes it and takes an OnFinishCaching callback.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import com.briritia.neotreksgrid.TSCacheAction;
import com.briritia.neotreksgrid.tslayers.TSLayerView;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public interface ITSCacheGenerator {
    boolean anyTileFailedToCache();

    void cancel();

    void finishCaching(boolean success, OnFinishCaching closure);

    TSCacheAction getActionType();

    TSCacheHistory getCacheHistory();

    /**
     * Get executor for current caching operation
     *
     * @return {ThreadPoolExecutor}
     */
    ThreadPoolExecutor getExecutor();

    void initialize(List<TSLayerView> mapLayers, TSGrid grid, TSCacheAction action, TSCacheHistory cacheHistory);

    void initialize(List<TSLayerView> mapLayers, TSGrid grid, TSCacheAction action, TSCacheHistory[] cacheHistoryArray);


    boolean isInProgress();


    boolean isPaused();

    boolean isPausedByUser();

    /**
     * fromUser marks a user-initiated pause, which isPausedByUser reports separately from
     * isPaused.
     */
    boolean pauseCaching(boolean fromUser);

    void pauseCachingAndProgress();

    boolean resumeCaching(boolean fromUser);

    /**
     * start caching process
     */
    int start();

    //region OnFinishCaching Closure
    public static interface OnFinishCaching {
        /**
         * Invoked when finishCaching has completed its work.
         */
        void onFinish();
    }
    //endregion
}
