/*
 * Lists the three line styles for drawing a track and maps each to an int id, a short lowercase
 * name and an ArcGIS simple-line-style string. The lookups work in both directions: getName pairs
 * with fromName, getGraphicJsonValue with fromGraphicJsonValue, and getId with fromValue. Every
 * reverse lookup falls back to Dot when its input matches nothing.
 */
package com.galrotra.coredata.tracks;

public enum ONXTrackSketchStyle {

    // Available Sketch Styles
    /** Line is drawn as a solid line. */
    Solid (0),
    /** Line is drawn as a dashed line. */
    Dash (1),
    /** Line is drawn as a dotted line. */
    Dot (2);

    /**
     * Numeric code returned by getId and accepted by fromValue; 0, 1 and 2 follow declaration
     * order.
     */
    private final int id;

    private ONXTrackSketchStyle(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        String name = "esriSLSDot";
        switch (id) {
            case 0:
                name = "solid";
                break;
            case 1:
                name = "dash";
                break;
            case 2:
                name = "dot";
                break;
        }

        return name;
    }

    /**
     * JSON value that can be used by ArcGIS
     * @return String - JSON value
     */
    public String getGraphicJsonValue() {
        String name = "esriSLSDot";
        switch (id) {
            case 0:
                name = "esriSLSSolid";
                break;
            case 1:
                name = "esriSLSDash";
                break;
            case 2:
                name = "esriSLSDot";
                break;
        }

        return name;
    }

    /**
     * Case-insensitive, so "SOLID" gives Solid; any other text, such as "dotted", yields Dot, and
     * a null name throws.
     */
    public static ONXTrackSketchStyle fromName(String name) {

        if(name.equalsIgnoreCase("solid")){
            return Solid;
        }else if(name.equalsIgnoreCase("dash")) {
            return Dash;
        }

        return Dot;
    }

    /**
     * Matches the ArcGIS style strings case-insensitively, so "ESRISLSDASH" gives Dash; any other
     * style string yields Dot.
     */
    public static ONXTrackSketchStyle fromGraphicJsonValue(String name) {

        if(name.equalsIgnoreCase("esriSLSSolid")){
            return Solid;
        }else if(name.equalsIgnoreCase("esriSLSDash")) {
            return Dash;
        }

        return Dot;
    }

    /**
     * Maps 0 to Solid and 1 to Dash; 2 and every other value, for example -1 or 7, give Dot.
     */
    public static ONXTrackSketchStyle fromValue(int id) {
        ONXTrackSketchStyle sketchStyle = Dot;

        switch (id) {
            case 0:
                sketchStyle = Solid;
                break;
            case 1:
                sketchStyle = Dash;
                break;
            case 2:
                sketchStyle = Dot;
                break;
        }

        return sketchStyle;
    }
}
