/*
 * Places a magenta text label on a map layer and lets the user edit its text. The first tap on a
 * label with no location asks the dialog delegate for a name and text, then records the tap and
 * draws. Confirming the dialog replaces the drawn graphic with one showing the new text. Other
 * drawing goes through the private update method, which adds a graphic when none exists or when
 * forced and otherwise moves the existing one, so text changes need a forced rebuild. Every symbol
 * uses the fixed size of 16, which is also reported to the sketch configuration.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.graphics.Color;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.TextSymbol;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

public class TSSketchText extends TSSketchBase implements ITSSketchGraphic {
    private Point point;

    private String text;

    /**
     * Transient, so the delegate is left out of serialized state and must be set again with
     * setTextDialogDelegate.
     */
    private transient ITSSketchTextDialogDelegate textDialogDelegate;
    public static final int DEFAULT_TEXT_SIZE = 16;

    /**
     * Stores the text and start location without drawing. A null start point keeps the location
     * unset, so the first tap opens the text dialog. The geometryType argument is passed to the
     * base class in the name position.
     */
    public TSSketchText(MapView mapView, GraphicsLayer layer, String geometryType, String text, Point startPoint) {
        super(geometryType, layer, mapView);

        this.text = text;
        if (startPoint != null) {
            this.point = startPoint;
        }
    }

    /**
     * Takes its text from the given symbol and sets that symbol's size to 16 before drawing it, so
     * the passed symbol object itself is changed.
     */
    public TSSketchText(String geometryType, MapView mapView, GraphicsLayer layer, Point pnt, TextSymbol textSymbol) {
        super(geometryType, layer, mapView);

        this.point = pnt;
        this.text = textSymbol.getText();

        textSymbol.setSize(DEFAULT_TEXT_SIZE);
        super.setGraphicId(super.getLayer().addGraphic(new Graphic(pnt, textSymbol)));
    }

    public void setTextDialogDelegate(ITSSketchTextDialogDelegate textDialogDelegate) {
        this.textDialogDelegate = textDialogDelegate;
    }



    /**
     * Builds every label's symbol. Only the text varies; size is 16 and colour is magenta.
     */
    private TextSymbol createSymbol(String symbolName) {
	    return new TextSymbol(DEFAULT_TEXT_SIZE, symbolName, Color.MAGENTA);
    }

    @Override // from ITSSketchGraphic
    public void onClick(Point point) {
        // Only the first tap, while no location is set, offers the text dialog. Without a map view
        // the tap is ignored and the location stays unset. Without a delegate, the label is placed
        // with its current text.
        if (this.point == null) {
            final ITSSketchTextDialogDelegate dialogDelegate = textDialogDelegate;

            final MapView map = getMapView();

            if (null == map) {
                return;
            }
            if (null != dialogDelegate) {
                TSDialogCallBack<TSTextDialogCallback> dialogCallback = new TSDialogCallBack<TSTextDialogCallback>() {

                    @Override
                    public void onOk(TSTextDialogCallback retVal) {

                        // Removes whatever graphic is drawn at that moment and adds one at the
                        // tapped location with the confirmed text.
                        if (getGraphicId() >= 0) {
                            getLayer().removeGraphic(getGraphicId());
                        }
                        setGraphicId(getLayer().addGraphic(new Graphic(point, createSymbol(retVal.getSymbolText()))));
                        setName(retVal.getSymbolName());
                        text = retVal.getSymbolText();
                    }

                    @Override
                    public void onCancel() {
                    }
                };

                dialogDelegate.showDialog(map.getContext(), getName(), text, dialogCallback);
            }
        }
        // Set and drawn whether or not a dialog was shown. A cancel leaves the label with its
        // current text.
        this.point = point;
        update(false);
    }

    @Override // from ITSSketchGraphic
    public void onClickUp(Point point) {
    }

    @Override // from ITSSketchGraphic
    public void onMove(Point point) {
        this.point = point;
        update(false);
    }

    @Override // from ITSSketchGraphic
    public void updateGraphic() {
        update(false);
    }

    /**
     * When forced, removes any existing graphic first; a negative id also leads to adding one
     * built from the current text. Otherwise only the geometry changes, so the label keeps its old
     * text.
     */
    private void update(boolean forced) {
        boolean shouldAdd = false;

        if (forced && getGraphicId() >= 0) {
            getLayer().removeGraphic(getGraphicId());
            setGraphicId(-1);
            shouldAdd = true;
        }

        if (getGraphicId() < 0) {
            shouldAdd = true;
        }

        if (shouldAdd) {
            super.setGraphicId(super.getLayer().addGraphic(new Graphic(this.point, createSymbol(this.text))));
        } else {
            super.getLayer().updateGraphic(super.getGraphicId(), this.point);
        }
    }

    @Override
    public Graphic getGraphic() {
        return (super.getGraphicId() >= 0) ? super.getLayer().getGraphic(super.getGraphicId()) : null;
    }

    @Override // from ITSSketchGraphic
    public void setDrawingMode(SketchMode mode) {

    }

    @Override
    public void setMeasureVisible(boolean show) {

    }

    @Override // from ITSSketchGraphic
    public boolean isMeasureVisible() {
        return false;
    }

    @Override
    public void setMeasureUnitType(TSUnits units) {

    }

    @Override // from ITSSketchGraphic
    public void setSketchConfiguration(SketchConfiguration config) {
        // Reports the fixed size of 16 as a float, along with the current text.
        config.setTextSize((float) DEFAULT_TEXT_SIZE);
        config.setText(this.text);
    }


    @Override // from ITSSketchGraphic
    public boolean validate(IMessageBoxGenerator messageBox, SketchConfiguration geometryPointEditor) {
        boolean isValid = false;
        // Only the location is required; a null or empty text still passes.
        if (this.point == null) {
            messageBox.displayMessageDialog("Missing geometry", "Geometry of the markup is required, tap on the map to draw the geometry", Toast.LENGTH_SHORT);
        } else {
            isValid = true;
        }

        return isValid;
    }


    @Override // from ITSSketchGraphic
    public boolean validate(SketchConfiguration geometryPointEditor) {
        return this.point != null;
    }


    @Override // from ITSSketchGraphic
    public void clearMarkupIds() {
        setGraphicId(-1);
    }

    @Override
    public void reassignToLayer(GraphicsLayer markupFeatureLayer, MapView mapView) {
        super.reassign(markupFeatureLayer, mapView);
    }

    /**
     * Forces a rebuild because the geometry-only update would keep the old text. For example,
     * changing the text from A to B removes the old graphic and adds a new one at the same point.
     */
    public void setText(String text) {
        this.text = text;
        update(true);
    }
}
