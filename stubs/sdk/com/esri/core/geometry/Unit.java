// Stands in for the ArcGIS Runtime SDK for Android: a unit of length or area known by its code.
package com.esri.core.geometry;

public abstract class Unit {

    private final int code;
    private final double factor;
    private final String abbreviation;

    /** factor: metres (or square metres) in one unit. */
    Unit(int code, double factor, String abbreviation) {
        this.code = code;
        this.factor = factor;
        this.abbreviation = abbreviation;
    }

    public static Unit create(int code) {
        return AreaUnit.knows(code) ? new AreaUnit(code) : new LinearUnit(code);
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    double getFactor() {
        return factor;
    }

    /** Converts between two units of the same kind (length or area). */
    public static double convertUnits(double value, Unit from, Unit to) {
        if (from.getClass() != to.getClass()) {
            throw new IllegalArgumentException("units of different kinds: " + from.code + ", " + to.code);
        }
        return value * from.factor / to.factor;
    }
}
