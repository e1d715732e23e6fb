/*
 * Holds fixed option lists for the markup pickers: colors, line styles and line widths, each entry
 * pairing a display label with a value and a picker drawable. The value's meaning depends on the
 * list: an ARGB color int in COLORS, a line type id in STYLES and a line width in WIDTHS. Code
 * reading a picked item must therefore know which list it came from.
 */
package com.galrotra.xgps.markupsshare;

import android.graphics.Color;

import com.briritia.neotreksgrid.tsmarkups.MarkupSelectDialogItem;
import com.briritia.neotreksgrid.tsmarkups.MarkupsConstants;

import galrotra.xgps.R;

public class ONXMarkupsUtils {
    /**
     * Fourteen entries in alphabetical label order. Colors without a Color constant are built with
     * Color.rgb, which makes them fully opaque; for example, Brown rgb(139, 69, 19) is 0xFF8B4513
     * and Orange rgb(255, 165, 0) is 0xFFFFA500.
     */
    public static final MarkupSelectDialogItem[] COLORS = new MarkupSelectDialogItem[]{
            new MarkupSelectDialogItem("Black", Color.BLACK, R.drawable.picker_value_black),
            new MarkupSelectDialogItem("Blue", Color.BLUE, R.drawable.picker_value_blue),
            new MarkupSelectDialogItem("Brown", Color.rgb(139, 69, 19), R.drawable.picker_value_brown),
            new MarkupSelectDialogItem("Cyan", Color.CYAN, R.drawable.picker_value_cyan),
            new MarkupSelectDialogItem("Dark Grey", Color.DKGRAY, R.drawable.picker_value_dark_gray),
            new MarkupSelectDialogItem("Grey", Color.GRAY, R.drawable.picker_value_gray),
            new MarkupSelectDialogItem("Green", Color.GREEN, R.drawable.picker_value_green),
            new MarkupSelectDialogItem("Light Grey", Color.LTGRAY, R.drawable.picker_value_light_gray),
            new MarkupSelectDialogItem("Magenta", Color.MAGENTA, R.drawable.picker_value_magenta),
            new MarkupSelectDialogItem("Orange", Color.rgb(255, 165, 0), R.drawable.picker_value_orange),
            new MarkupSelectDialogItem("Purple", Color.rgb(128, 0, 128), R.drawable.picker_value_purple),
            new MarkupSelectDialogItem("Red", Color.RED, R.drawable.picker_value_red),
            new MarkupSelectDialogItem("White", Color.WHITE, R.drawable.picker_value_white),
            new MarkupSelectDialogItem("Yellow", Color.YELLOW, R.drawable.picker_value_yellow)

    };
    /**
     * Values are the ids of the sketch line type constants, not positions in this array.
     */
    public static final MarkupSelectDialogItem[] STYLES = new MarkupSelectDialogItem[]{
            new MarkupSelectDialogItem("Solid", MarkupsConstants.TSSketchLineType.Solid.getId(), R.drawable.picker_value_solid),
            new MarkupSelectDialogItem("Dashed", MarkupsConstants.TSSketchLineType.Dashed.getId(), R.drawable.picker_value_dashed),
            new MarkupSelectDialogItem("Dotted", MarkupsConstants.TSSketchLineType.Dotted.getId(), R.drawable.picker_value_dotted)
    };
    /**
     * Six entries ordered by label from thinnest to thickest; the widths themselves come from the
     * line width constants.
     */
    public static final MarkupSelectDialogItem[] WIDTHS = new MarkupSelectDialogItem[]{
            new MarkupSelectDialogItem("Thinnest", MarkupsConstants.TSSketchLineWidth.Thinnest.getWidth(), R.drawable.picker_value_thinnest),
            new MarkupSelectDialogItem("Thin", MarkupsConstants.TSSketchLineWidth.Thin.getWidth(), R.drawable.picker_value_thin),
            new MarkupSelectDialogItem("Normal Width", MarkupsConstants.TSSketchLineWidth.NormalWidth.getWidth(), R.drawable.picker_value_normal_width),
            new MarkupSelectDialogItem("Thick", MarkupsConstants.TSSketchLineWidth.Thick.getWidth(), R.drawable.picker_value_thick),
            new MarkupSelectDialogItem("Thicker", MarkupsConstants.TSSketchLineWidth.Thicker.getWidth(), R.drawable.picker_value_thicker),
            new MarkupSelectDialogItem("Thickest", MarkupsConstants.TSSketchLineWidth.Thickest.getWidth(), R.drawable.picker_value_thickest)
    };
}
