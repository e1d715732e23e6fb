package com.galrotra.coredata.tracks;

/**
 * The id doubles as the drawn width, from 1 for Thinnest up to 6 for Thickest.
 */
public enum ONXTrackSketchWidth {

    // Available Sketch Widths
    /** Line is drawn as thinnest line. */
    Thinnest (1),
    /** Line is drawn as thin line. */
    Thin (2),
    /** Line is drawn as normal line. */
    Normal (3),
    /** Line is drawn as thick line. */
    Thick (4),
    /** Line is drawn as thicker line. */
    Thicker (5),
    /** Line is drawn as thickest line. */
    Thickest (6);

    private final int id;

    private ONXTrackSketchWidth(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * These lowercase names are what fromName expects. Its matching is case-sensitive, so "Thin"
     * gives Thickest.
     */
    public String getName() {
        String name = "thickest";
        switch (id) {
            case 1:
                name = "thinnest";
                break;
            case 2:
                name = "thin";
                break;
            case 3:
                name = "normal";
                break;
            case 4:
                name = "thick";
                break;
            case 5:
                name = "thicker";
                break;
        }

        return name;
    }

    /**
     * JSON value of this width for graphics
     * @return String - JSON value
     */
    public String getGraphicJsonValue() {
        String name = "Thickest";
        switch (id) {
            case 1:
                name = "Thinnest";
                break;
            case 2:
                name = "Thin";
                break;
            case 3:
                name = "Normal";
                break;
            case 4:
                name = "Thick";
                break;
            case 5:
                name = "Thicker";
                break;
        }

        return name;
    }

    /**
     * Return width corresponding to this enum value
     */
    public int getWidth() {
        return getId();
    }

    /**
     * Any string other than the first five names, including null-free typos, gives Thickest; a
     * null name throws.
     */
    public static ONXTrackSketchWidth fromName(String name) {

        if(name.equals("thinnest")){
            return Thinnest;
        }else if(name.equals("thin")) {
            return Thin;
        }else if(name.equals("normal")) {
            return Normal;
        }else if(name.equals("thick")) {
            return Thick;
        }else if(name.equals("thicker")) {
            return Thicker;
        }

        return Thickest;
    }

    /**
     * The cast drops the fraction, so 2.9 gives Thin. Anything that truncates outside 1 to 6, such
     * as 0.5 or 7.0, gives Thickest.
     */
    public static ONXTrackSketchWidth fromValue(float width) {
        ONXTrackSketchWidth sketchWidth = Thickest;

        int integerID = (int)width;

        switch (integerID) {
            case 1:
                sketchWidth = Thinnest;
                break;
            case 2:
                sketchWidth = Thin;
                break;
            case 3:
                sketchWidth = Normal;
                break;
            case 4:
                sketchWidth = Thick;
                break;
            case 5:
                sketchWidth = Thicker;
                break;
            case 6:
                sketchWidth = Thickest;
                break;
        }

        return sketchWidth;
    }

}
