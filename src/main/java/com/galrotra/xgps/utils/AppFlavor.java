/*
 * Two app flavors with numeric ids, plus lookups from an id or from a name matched ignoring case.
 */
package com.galrotra.xgps.utils;

public enum AppFlavor {
    Hunt(0),
    Roam(1);

    private final int id;

    AppFlavor(int id) { this.id = id; }

    public int getId() { return id; }

    /**
     * Any unknown id falls back to Hunt, so 5 gives Hunt.
     */
    public static AppFlavor fromValue(final int value) {
        switch (value) {
            case 0:
                return AppFlavor.Hunt;
            case 1:
                return AppFlavor.Roam;
            default:
                return AppFlavor.Hunt;
        }
    }

    /**
     * Unknown names also give Hunt; a null value throws on the equalsIgnoreCase call.
     */
    public static AppFlavor fromValue(final String value) {

        if (value.equalsIgnoreCase("Hunt")) {
            return AppFlavor.Hunt;
        } else if (value.equalsIgnoreCase("Roam")) {
            return AppFlavor.Roam;
        } else {
            return AppFlavor.Hunt;
        }
    }
}
