// Stands in for the ArcGIS Runtime SDK for Android: a unit of area.
package com.esri.core.geometry;

public class AreaUnit extends Unit {

    private static final int ACRE = 109403;
    private static final int SQUARE_METER = 109404;
    private static final int SQUARE_FOOT = 109406;
    private static final int SQUARE_KILOMETER = 109414;

    /**
     * Only acres, square metres, square feet and square kilometres are known here; other codes
     * throw, while the SDK's AreaUnit has many more.
     */
    public AreaUnit(int code) {
        super(code, factor(code), abbreviation(code));
    }

    static boolean knows(int code) {
        return code == ACRE || code == SQUARE_METER || code == SQUARE_FOOT || code == SQUARE_KILOMETER;
    }

    private static double factor(int code) {
        double foot = LinearUnit.FOOT_US_M;
        switch (code) {
            case ACRE: return 43560 * foot * foot;
            case SQUARE_METER: return 1;
            case SQUARE_FOOT: return foot * foot;
            case SQUARE_KILOMETER: return 1e6;
            default: throw new IllegalArgumentException("unknown area unit " + code);
        }
    }

    private static String abbreviation(int code) {
        switch (code) {
            case ACRE: return "ac";
            case SQUARE_METER: return "sq m";
            case SQUARE_FOOT: return "sq ft";
            default: return "sq km";
        }
    }
}
