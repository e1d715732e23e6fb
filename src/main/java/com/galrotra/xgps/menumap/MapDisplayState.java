/*
 * Lists the map's display modes, each paired with an integer id from 0 to 7 that getId exposes and
 * fromValue converts back.
 */
package com.galrotra.xgps.menumap;

public enum MapDisplayState {
    Full (0),
    TopOnly (1),
    None (2),
    Search (3),
    EditMarkup (4),
    EditTrack (5),
    Caching(6),
    LayerSettings (7);

    private final int id;

    private MapDisplayState(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Inverse of getId for 0 through 7, so 6 gives Caching; any other value, such as 8, yields
     * Full.
     */
    public static MapDisplayState fromValue(int value) {
        switch (value) {
            case 0:
                return Full;
            case 1:
                return TopOnly;
            case 2:
                return None;
            case 3:
                return Search;
            case 4:
                return EditMarkup;
            case 5:
                return EditTrack;
            case 6:
                return Caching;
            case 7:
                return LayerSettings;
        }
        return Full;
    }
}
