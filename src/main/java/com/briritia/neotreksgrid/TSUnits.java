package com.briritia.neotreksgrid;

public enum TSUnits {
    TSUnitsImperial(1),
    TSUnitsMetric(2);

    int id;
    private TSUnits(int id)
    {
        this. id = id;
    }

    public static TSUnits fromValue(int i) {

        TSUnits returnValue;
        switch (i) {
            case 1:
                returnValue = TSUnitsImperial;
                break;
            case 2:
                returnValue = TSUnitsMetric;
                break;

            // Unknown ids resolve through getDefault, so changing the default changes this
            // fallback too.
            default:
                returnValue = TSUnits.getDefault();
        }

        return returnValue;
    }

    /**
     * This is the single place that sets the default units. fromValue relies on it for unknown
     * ids.
     */
    public static TSUnits getDefault() {
        return TSUnitsImperial;
    }

    public int getId() {
        return id;
    }
}
