/*
 * Receives a callback after a cache history entry's row has been deleted.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

interface TSCacheHistoryDelegate {
    void didDeleteCacheHistory(TSCacheHistory cacheHistory);
}
