/*
 * Gives each menu entry a fixed integer id and lets an int be turned back into an entry through
 * fromValue.
 */
package com.galrotra.xgps.menumap;

/**
 * List of menu items
 */
public enum MenuItem {
    Map(0),
    Layers(1),
    Basemaps(2),
    MyContent(3),
    SavedMaps(4),
    Store(5),
    Settings(6),
    Help(7),
    LoadTrek(8),
    Account(9),
    StartTrek(10),
    TurnWeatherOn(11),
    ScreenShare(12),
    UserProfile(13),
    ReportError(14),
    Blog(15),
    PrivateParcels(16),
    FacebookInvite(17);

    MenuItem(int id) {
        this.id = id;
    }

    /**
     * Set once from the value written beside each constant; getId returns it unchanged.
     */
    private final int id;
    public int getId() { return this.id; }

    /**
     * Only ids 0 to 7 and 13 to 17 have their own case. Ids 8 through 12 (LoadTrek to ScreenShare)
     * and any other value, such as -1 or 99, reach default and return Map.
     */
    public static MenuItem fromValue(int value) {
        switch (value) {
            case 0:
                return MenuItem.Map;
            case 1:
                return MenuItem.Layers;
            case 2:
                return MenuItem.Basemaps;
            case 3:
                return MenuItem.MyContent;
            case 4:
                return MenuItem.SavedMaps;
            case 5:
                return MenuItem.Store;
            case 6:
                return MenuItem.Settings;
            case 7:
                return MenuItem.Help;
            case 13:
                return MenuItem.UserProfile;
            case 14:
                return MenuItem.ReportError;
            case 15:
                return MenuItem.Blog;
            case 16:
                return MenuItem.PrivateParcels;
            case 17:
                return MenuItem.FacebookInvite;
            default:
                return MenuItem.Map;
        }
    }
}
