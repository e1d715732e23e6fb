/*
 * Callbacks that report markup editing events: entering sketch mode, cancelling, property or photo
 * image changes, saves, deletions and their failures, and missing icons.
 */
package com.galrotra.xgps.markupsshare;

import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;

public interface ONXMarkupManagerDelegate {
    void didEnterSketchMode();
    void didCancelMarkup();
    void didUpdateMarkupProperty();
    void onChangePhotoMarkupImage();
    void didSaveElement(String couldTrack);
    void didDeleteElement(TSMarkupElement element);
    void didFailToDeleteElement(String couldTrack);
    void didFailToSaveElement(ONXSaveMarkupError error);
    void onNoIconsDownloaded();
}
