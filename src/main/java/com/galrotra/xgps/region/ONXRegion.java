package com.galrotra.xgps.region;

/**
 * A region of the bundled regions geodatabase: its REGION id, LEVEL and NAME. Regions sort by
 * name, so state lists come out alphabetical.
 */
public class ONXRegion implements Comparable<ONXRegion> {

    /**
     * The LEVEL value of a state. Other levels (country, smaller areas) are left out of the state
     * lists.
     */
    private static final int STATE_LEVEL = 1;

    private final int regionUID;
    private final int level;
    private final String regionName;
    private final boolean selected;

    public ONXRegion(int regionUID, int level, String regionName, boolean selected) {
        this.regionUID = regionUID;
        this.level = level;
        this.regionName = regionName;
        this.selected = selected;
    }

    public int getRegionUID() {
        return regionUID;
    }

    public String getRegionName() {
        return regionName;
    }

    public boolean isState() {
        return level == STATE_LEVEL;
    }

    /**
     * Case-insensitive by name; a missing name sorts first.
     */
    @Override
    public int compareTo(ONXRegion other) {
        String a = regionName == null ? "" : regionName;
        String b = other.regionName == null ? "" : other.regionName;
        return a.compareToIgnoreCase(b);
    }
}
