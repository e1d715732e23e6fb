package com.galrotra.xgps.popupwindows;

/**
 * Simple interface to mimic AlertView
 */
public interface IONXPopupWindow {

    /**
     * True shows the popup below the anchor; false uses the implementation's own placement.
     */
    void showPopup(boolean isDropdownMode);

}
