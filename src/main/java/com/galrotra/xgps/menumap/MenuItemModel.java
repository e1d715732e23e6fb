package com.galrotra.xgps.menumap;

/**
 * Model of a single menu item
 */
public class MenuItemModel {
    /**
     * Immutable. Without equals, list lookups and removal go by reference.
     */
    private final String title;
    private final int iconId;
    private final MenuItem itemType;

    /**
     * Constructor
     * @param title menu item title
     * @param iconId icon id
     * @param itemType menu item type
     */
    public MenuItemModel(String title, int iconId, MenuItem itemType) {
        this.title = title;
        this.iconId = iconId;
        this.itemType = itemType;
    }

    /**
     * Getters
     */
    public String getTitle()     { return title;  }
    public int getIconId()       { return iconId; }
    public MenuItem getItemType() { return itemType; }
}
