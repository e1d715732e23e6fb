/*
 * Holds the style chosen for a sketch element: line and fill colors, line width and type, point
 * size, text settings, image path, icon id and a name. Fields are nullable wrappers, and in
 * getStyledGraphic a null field leaves that part of the symbol untouched. Default builds a
 * starting style. getSketchConfiguration reads a style back from an existing Graphic by geometry
 * type, and getStyledGraphic writes a configuration onto a graphic's symbol by markup element
 * type.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.graphics.Color;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.LineSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.io.Serializable;
import java.util.Date;

public class SketchConfiguration implements Serializable {

    /**
     * Colors are Android ARGB ints, as with Color.RED in Default; null means getStyledGraphic does
     * not set that color.
     */
    private Integer lineColor;
    private Integer fillColor;
    private MarkupsConstants.TSSketchLineWidth width;
    private MarkupsConstants.TSSketchLineType lineType;
    private MarkupsConstants.TSSketchPointWidth pointWidth;
    private String elementName;
    private Float textSize;
    private Integer textColor;
    private Float textAngle;
    private String text;
    private String imagePath;
    private Integer iconID;

    public Integer getLineColor() {
        return lineColor;
    }

    public void setLineColor(Integer lineColor) {
        this.lineColor = lineColor;
    }

    public Integer getFillColor() {
        return fillColor;
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    public MarkupsConstants.TSSketchLineWidth getWidth() {
        return width;
    }

    public void setWidth(MarkupsConstants.TSSketchLineWidth width) {
        this.width = width;
    }

    public MarkupsConstants.TSSketchLineType getLineType() {
        return lineType;
    }

    public void setLineType(MarkupsConstants.TSSketchLineType lineType) {
        this.lineType = lineType;
    }

    public MarkupsConstants.TSSketchPointWidth getPointWidth() {
        return pointWidth;
    }

    public void setPointWidth(MarkupsConstants.TSSketchPointWidth pointWidth) {
        this.pointWidth = pointWidth;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public void setTextSize(Float size) {
        textSize = size;
    }

    public Float getTextSize() {
        return textSize;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;

    }

    public Integer getTextColor() {
        return this.textColor;
    }

    public Float getTextAngle() {
        return textAngle;
    }

    public void setTextAngle(Float textAngle) {
        this.textAngle = textAngle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setIconID(Integer id) {
        iconID = id;
    }

    public Integer getIconID() { return iconID; }

    /**
     * Text, image and icon fields stay null, so getStyledGraphic leaves text symbols unchanged
     * unless those fields are set afterwards.
     */
    public static SketchConfiguration Default() {
        SketchConfiguration retVal = new SketchConfiguration();

        retVal.setWidth(MarkupsConstants.TSSketchLineWidth.NormalWidth);
        retVal.setLineColor(Color.RED);
        // A TRANSPARENT fill is swapped for a faint black fill when applied to polygons, but is
        // set as given on point markers.
        retVal.setFillColor(Color.TRANSPARENT);
        retVal.setLineType(MarkupsConstants.TSSketchLineType.Solid);
        // Each default name is the current time, so defaults made at different times get different
        // names.
        retVal.setElementName(SketchConfiguration.getDefaultElementName());
        retVal.setPointWidth(MarkupsConstants.TSSketchPointWidth.Normal);
        return retVal;
    }

    public static String getDefaultElementName(){
        // Date.toString formats in the default time zone, so the name depends on the device's zone
        // setting.
        return  (new Date(System.currentTimeMillis())).toString();
    }

    /**
     * Starts from Default and overwrites only what the symbol supplies, so everything else keeps
     * its default: a polyline keeps fill TRANSPARENT and point width Normal. A null graphic, or
     * one with no geometry, throws NullPointerException before the switch completes.
     */
    public static SketchConfiguration getSketchConfiguration(Graphic graphic) {
        SketchConfiguration conf = SketchConfiguration.Default();

        Geometry geometry = graphic.getGeometry();
        Symbol symbol = graphic.getSymbol();

        switch (geometry.getType()) {
            case POINT:

                // Picture markers carry no line or fill styling here, so those fields are cleared
                // to null, and getStyledGraphic then skips them.
                if (symbol instanceof PictureMarkerSymbol) {
                    conf.setFillColor(null);
                    conf.setLineColor(null);
                    conf.setLineType(null);
                    conf.setWidth(null);
                    conf.setPointWidth(null);
                } else if (symbol instanceof TextSymbol) {
                    TextSymbol textStyle = (TextSymbol)symbol;

                    conf.setTextSize((float)textStyle.getSize());
                    conf.setTextColor(textStyle.getColor());
                    conf.setTextAngle((float)textStyle.getAngle());
                    conf.setText(textStyle.getText());
                } else { /// is simple marker symbol
                    // Any other point symbol is treated as a SimpleMarkerSymbol, whose outline
                    // supplies the line color and width.
                    SimpleMarkerSymbol markerStyle = (SimpleMarkerSymbol)symbol;
                    SimpleLineSymbol lineStyle = markerStyle.getOutline();

                    conf.setFillColor(markerStyle.getColor());
                    conf.setLineColor(lineStyle.getColor());
                    conf.setLineType(null);
                    // Widths are truncated before lookup: 2.9 becomes 2, which is Thin, and
                    // anything outside 1 to 6 gives NormalWidth.
                    conf.setWidth(MarkupsConstants.TSSketchLineWidth.fromValue((int)lineStyle.getWidth()));
                    // A marker size of 15 maps to Normal (12), not to a nearby size, because only
                    // exact values match.
                    conf.setPointWidth(MarkupsConstants.TSSketchPointWidth.fromValue((int)markerStyle.getWidth()));
                }
                break;
            case POLYGON:

                SimpleFillSymbol fillStyle = (SimpleFillSymbol)symbol;
                LineSymbol lineStyle =  fillStyle.getOutline();
                SimpleLineSymbol simpleLineStyle = null;

                // The outline may be any LineSymbol; line type is read only for a SimpleLineSymbol
                // and is otherwise set to null so it is not reapplied.
                if (lineStyle instanceof  SimpleLineSymbol) {
                    simpleLineStyle = (SimpleLineSymbol)lineStyle;
                }

                conf.setFillColor(fillStyle.getColor());
                conf.setLineColor(lineStyle.getColor());

                if (simpleLineStyle != null) {
                    conf.setLineType(MarkupsConstants.TSSketchLineType.fromValue(simpleLineStyle.getStyle()));
                } else {
                    conf.setLineType(null);
                }

                conf.setWidth(MarkupsConstants.TSSketchLineWidth.fromValue((int)lineStyle.getWidth()));
                break;
            case POLYLINE:

                lineStyle = (SimpleLineSymbol)symbol;
                simpleLineStyle = (SimpleLineSymbol) symbol;

                conf.setLineColor(lineStyle.getColor());

                conf.setLineType(MarkupsConstants.TSSketchLineType.fromValue(simpleLineStyle.getStyle()));
                conf.setWidth(MarkupsConstants.TSSketchLineWidth.fromValue((int)lineStyle.getWidth()));
                break;
            // Any other geometry type returns the Default values unchanged.
            default:
                break;
        }

        return conf;
    }

    /**
     * Sets properties on the symbol obtained from graphic.getSymbol() and returns a new Graphic
     * built from the same geometry and that symbol. The symbol cast is chosen by the type
     * argument, not the geometry, so the type has to match the symbol's class.
     */
    public static Graphic getStyledGraphic(SketchConfiguration config, Graphic graphic, TSMarkupElementType type){
        Geometry geometry = graphic.getGeometry();
        Symbol symbol = graphic.getSymbol();

        SimpleFillSymbol fillStyle = null;
        SimpleLineSymbol simpleLineStyle = null;
        LineSymbol lineStyle = null;
        SimpleMarkerSymbol markerStyle = null;
        TextSymbol textStyle = null;

        // For any type without a case here, every style variable stays null and none of the
        // settings below apply.
        switch (type) {
            case TSMarkupPoint:
                markerStyle = (SimpleMarkerSymbol)symbol;
                lineStyle =  markerStyle.getOutline();
                break;
            case TSMarkupText:
                textStyle = (TextSymbol)symbol;
                break;
            case TSMarkupPolygon:
                fillStyle = (SimpleFillSymbol)symbol;
                lineStyle =  fillStyle.getOutline();

                if (lineStyle instanceof  SimpleLineSymbol) {
                    simpleLineStyle = (SimpleLineSymbol)lineStyle;
                }

                break;
            case TSMarkupPolyline:
                lineStyle = (SimpleLineSymbol)symbol;
                simpleLineStyle = (SimpleLineSymbol) symbol;
                break;
        }

        // The line width id becomes the outline or line width for points, polygons and polylines;
        // Thick sets width 4.
        if ((config.getWidth() != null) && (lineStyle != null)) {
            lineStyle.setWidth(config.getWidth().id);
        }

        // The line width id is first set as marker size; the point width block below runs later
        // and overrides it whenever pointWidth is set.
        if ((config.getWidth() != null) && (markerStyle != null))
        {
            markerStyle.setSize(config.getWidth().id);
        }

        if ((config.getLineColor() != null) && (lineStyle != null)) {
            lineStyle.setColor(config.getLineColor());
        }

        // Line type applies only where a SimpleLineSymbol was found, so point outlines keep their
        // style.
        if ((config.getLineType() != null) && (simpleLineStyle != null)) {
            simpleLineStyle.setStyle(config.getLineType().toType());
        }

        if (( config.getFillColor() != null) && ( fillStyle != null)) {
            int color = config.getFillColor();

            // TRANSPARENT, the Default fill, becomes black at alpha 66 of 255, so the polygon
            // keeps a faint visible fill; any other color is used as given.
            if (color == Color.TRANSPARENT) {
                color = Color.argb(66, 0, 0, 0);
            }

            fillStyle.setColor(color);
            // Setting any fill color also forces the fill style to SOLID.
            fillStyle.setStyle(SimpleFillSymbol.STYLE.SOLID);
        }

        // Point width wins over line width as marker size: width Thick (4) with pointWidth Normal
        // (12) leaves size 12.
        if ((config.getPointWidth() != null) && (markerStyle != null)) {
            markerStyle.setSize(config.getPointWidth().id);
        }

        // Points use fillColor as the marker color, and TRANSPARENT is applied unchanged here,
        // unlike for polygons.
        if ((config.getFillColor() != null) && (markerStyle != null)) {
            markerStyle.setColor(config.getFillColor());
        }

        // The text settings below apply only to TSMarkupText symbols, and each one is skipped
        // while its field is null.
        if ((config.getTextColor() != null) && (textStyle != null)) {
            textStyle.setColor(config.getTextColor());
        }

        if ((config.getTextAngle() != null) && (textStyle != null)) {
            textStyle.setAngle(config.getTextAngle());
        }

        if ((config.getTextSize() != null) && (textStyle != null)) {
            textStyle.setSize(config.getTextSize());
        }

        if ((config.getText() != null) && (textStyle != null)) {
            textStyle.setText(config.getText());
        }

        return new Graphic(geometry, symbol);
    }
}
