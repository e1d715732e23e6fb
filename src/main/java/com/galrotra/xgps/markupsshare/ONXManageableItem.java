/*
 * Holds an item's text, optional icon resource ID and action type; no setters exist, so fields are
 * fixed once built.
 */
package com.galrotra.xgps.markupsshare;

public class ONXManageableItem {

    private Integer itemIconResourceID;
    private String itemText;
    private ONXManageableType itemType;

    public ONXManageableItem(Integer itemIconResourceID, String itemText, ONXManageableType itemType) {
        this.itemIconResourceID = itemIconResourceID;
        this.itemText = itemText;
        this.itemType = itemType;
    }

    /**
     * Leaves the icon resource ID null, so callers must check before using it.
     */
    public ONXManageableItem(String itemText, ONXManageableType itemType) {
        this.itemText = itemText;
        this.itemType = itemType;
    }

    /**
     * Leaves both the icon resource ID and the item type null.
     */
    public ONXManageableItem(String itemText) {
        this.itemText = itemText;
    }

    public Integer getItemIconResourceID() {
        return itemIconResourceID;
    }

    public String getItemText() {
        return itemText;
    }

    public ONXManageableType getItemType() { return itemType; }
}
