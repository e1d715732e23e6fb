// Stands in for the ArcGIS Runtime SDK for Android: a unit of length.
package com.esri.core.geometry;

public class LinearUnit extends Unit {

    /** US survey foot in metres. */
    static final double FOOT_US_M = 1200.0 / 3937.0;

    public static final class Code {
        public static final int METER = 9001;
        public static final int FOOT_US = 9003;
        public static final int MILE_US = 9035;
        public static final int KILOMETER = 9036;

        private Code() {
        }
    }

    public LinearUnit(int code) {
        super(code, factor(code), abbreviation(code));
    }

    private static double factor(int code) {
        switch (code) {
            case Code.METER: return 1;
            case Code.FOOT_US: return FOOT_US_M;
            case Code.MILE_US: return 5280 * FOOT_US_M;
            case Code.KILOMETER: return 1000;
            // Codes other than these four throw in this stub, whereas the SDK's LinearUnit knows
            // many more units of length.
            default: throw new IllegalArgumentException("unknown linear unit " + code);
        }
    }

    private static String abbreviation(int code) {
        switch (code) {
            case Code.METER: return "m";
            case Code.FOOT_US: return "ft";
            case Code.MILE_US: return "mi";
            default: return "km";
        }
    }
}
