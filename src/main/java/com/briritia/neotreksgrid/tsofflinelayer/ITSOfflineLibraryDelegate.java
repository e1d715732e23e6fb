package com.briritia.neotreksgrid.tsofflinelayer;

/**
 * Delegate for TSOfflineLibraryFragment.
 */

public interface ITSOfflineLibraryDelegate {

    /**
     * ID of the user whose caches the library works with.
     */
    int getCurrentUserId();

    /**
     * Notifies the delegate that user clicked on "Back" button
     */
    void didClickOfflineLibraryBack();

    void didClickOfflineLibraryNew();

    /**
     * Called with the cache histories chosen for removal.
     */
    void removeCaches(TSCacheHistory[] caches);

    void didSelectCacheHistory(TSCacheHistory cacheHistory);
}
