package com.briritia.neotreksgrid.tsofflinelayer;

/**
 * Delegate for TSOfflineCacheMapControlsFragment.
 */
public interface ITSOfflineCacheMapControlsDelegate {

    /**
     * Notifies the delegate that user clicked on "Back" button
     */
    void onOfflineCacheMapControlsBack();

    /**
     * Notifies the delegate that user clicked the "Download" or "Update" button
     */
    void onOfflineCacheMapControlsDownloadOrUpdate();

    /**
     * Notifies the delegate that user clicked the "Library" button
     */
    void onOfflineCacheMapControlsLibrary();
}
