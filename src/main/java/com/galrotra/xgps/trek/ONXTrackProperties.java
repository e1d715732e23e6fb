/*
 * Holds the fixed option lists shown in the track manager's property picker. Each entry pairs a
 * label, an int value and a preview drawable. ONXManageTrackFragment compares these values with
 * the helper's current color, weight and style to preselect a row. It also reads the value at the
 * tapped position to update the track, so each array's order is also its on-screen order.
 */
package com.galrotra.xgps.trek;

import android.graphics.Color;

import com.galrotra.coredata.tracks.ONXTrackSketchStyle;
import com.galrotra.coredata.tracks.ONXTrackSketchWidth;

import galrotra.xgps.R;

public class ONXTrackProperties {

    /**
     * The values are ARGB color ints. Built-in Color constants are mixed with Color.rgb values,
     * which are always fully opaque.
     */
    public static final ONXTrackPropertyItem[] COLORS = {new ONXTrackPropertyItem("Black", Color.BLACK, R.drawable.picker_value_black),
            new ONXTrackPropertyItem("Blue", Color.BLUE, R.drawable.picker_value_blue),
            new ONXTrackPropertyItem("Brown", Color.rgb(139, 69, 19), R.drawable.picker_value_brown),
            new ONXTrackPropertyItem("Cyan", Color.CYAN, R.drawable.picker_value_cyan),
            new ONXTrackPropertyItem("Dark Grey", Color.DKGRAY, R.drawable.picker_value_dark_gray),
            new ONXTrackPropertyItem("Grey", Color.GRAY, R.drawable.picker_value_gray),
            new ONXTrackPropertyItem("Green", Color.GREEN, R.drawable.picker_value_green),
            new ONXTrackPropertyItem("Light Grey", Color.LTGRAY, R.drawable.picker_value_light_gray),
            new ONXTrackPropertyItem("Magenta", Color.MAGENTA, R.drawable.picker_value_magenta),
            new ONXTrackPropertyItem("Orange", Color.rgb(255, 165, 0), R.drawable.picker_value_orange),
            new ONXTrackPropertyItem("Purple", Color.rgb(128, 0, 128), R.drawable.picker_value_purple),
            new ONXTrackPropertyItem("Red", Color.RED, R.drawable.picker_value_red),
            new ONXTrackPropertyItem("White", Color.WHITE, R.drawable.picker_value_white),
            new ONXTrackPropertyItem("Yellow", Color.YELLOW, R.drawable.picker_value_yellow),
    };

    /**
     * The values are the widths from ONXTrackSketchWidth. The fragment matches them against the
     * track symbol's width truncated to an int.
     */
    public static final ONXTrackPropertyItem[] WIDTHS = {new ONXTrackPropertyItem("Thinnest", ONXTrackSketchWidth.Thinnest.getWidth(), R.drawable.picker_value_thinnest),
            new ONXTrackPropertyItem("Thin", ONXTrackSketchWidth.Thin.getWidth(), R.drawable.picker_value_thin),
            new ONXTrackPropertyItem("Normal Width", ONXTrackSketchWidth.Normal.getWidth(), R.drawable.picker_value_normal_width),
            new ONXTrackPropertyItem("Thick", ONXTrackSketchWidth.Thick.getWidth(), R.drawable.picker_value_thick),
            new ONXTrackPropertyItem("Thicker", ONXTrackSketchWidth.Thicker.getWidth(), R.drawable.picker_value_thicker),
            new ONXTrackPropertyItem("Thickest", ONXTrackSketchWidth.Thickest.getWidth(), R.drawable.picker_value_thickest),
    };

    /**
     * The values are ONXTrackSketchStyle ids, which are the same ids onCreateView stores as the
     * current track style.
     */
    public static final ONXTrackPropertyItem[] STYLES = {new ONXTrackPropertyItem("Solid", ONXTrackSketchStyle.Solid.getId(), R.drawable.picker_value_solid),
            new ONXTrackPropertyItem("Dashed", ONXTrackSketchStyle.Dash.getId(), R.drawable.picker_value_dashed),
            new ONXTrackPropertyItem("Dotted", ONXTrackSketchStyle.Dot.getId(), R.drawable.picker_value_dotted),
    };
}
