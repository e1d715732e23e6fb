/*
 * Places a picture icon on a map layer and lets the user pick which icon it shows. The first tap
 * on an object with no location asks the menu delegate to show an icon dialog, then records the
 * tap and draws. Confirming the dialog swaps in the chosen picture, name and icon id. Drawing goes
 * through the private update method, which adds a graphic when none exists or when forced, and
 * otherwise only moves the existing one. The icon id decides the drawn picture and whether
 * validation passes, and it is copied into a sketch configuration on request.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.briritia.neotreksgrid.R;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

public class TSSketchSymbol extends TSSketchBase implements ITSSketchGraphic {
    private Point point;
    /**
     * Transient, so the delegate is left out of serialized state; setMenuDelegate can supply it
     * again.
     */
    private transient MarkupMenuDelegate menuDelegate;
    private Integer iconID;


    /**
     * Stores icon and start location without drawing. A null start point keeps the location unset,
     * so the first tap opens the icon dialog.
     */
    public TSSketchSymbol(String name, MapView mapView, GraphicsLayer layer,
                          Integer iconID, Point startPoint, MarkupMenuDelegate menuDelegate) {
        super(name, layer, mapView);

        this.iconID = iconID;
        this.menuDelegate = menuDelegate;

        if (startPoint != null) {
            this.point = startPoint;
        }
    }

    /**
     * Draws at once with the given picture and keeps the new graphic id. The picture is used as
     * given, without the half-height offset that update applies.
     */
    public TSSketchSymbol(String name, MapView mapView, GraphicsLayer layer, Point pnt,
                          PictureMarkerSymbol pms, MarkupMenuDelegate menuDelegate, Integer iconID) {
        super(name, layer, mapView);
        this.point = pnt;
        this.iconID = iconID;

        this.menuDelegate = menuDelegate;

        super.setGraphicId(super.getLayer().addGraphic(new Graphic(pnt, pms)));
    }

    @Override // from ITSSketchGraphic
    public void onClick(Point point) {
        // Only the first tap, while no location is set, offers the icon dialog; later taps just
        // move the icon. With no delegate, the icon is placed with the empty placeholder picture.
        if (this.point == null) {
            if (this.menuDelegate != null) {

                menuDelegate.showIconDialog(getName(), new TSDialogCallBack<TSSymbolDialogCallBack>() {

                    @Override
                    public void onOk(TSSymbolDialogCallBack retVal) {
                        UpdateSymbol(retVal);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
        // The location is set and drawn whether or not a dialog was shown. A cancel leaves the
        // icon with its current picture.
        this.point = point;
        Update();
    }

    @Override // from ITSSketchGraphic
    public void onClickUp(Point point) {
    }

    @Override // from ITSSketchGraphic
    public void onMove(Point point) {
        this.point = point;
        Update();
    }

    @Override // from ITSSketchGraphic
    public void updateGraphic() {
        this.update(false);
    }

    @Override
    public Graphic getGraphic() {
        return (getGraphicId() >= 0) ? getLayer().getGraphic(getGraphicId()) : null;
    }

    @Override // from ITSSketchGraphic
    public void setDrawingMode(SketchMode mode) {

    }

    @Override // from ITSSketchGraphic
    public void setMeasureVisible(boolean show) {

    }

    @Override // from ITSSketchGraphic
    public boolean isMeasureVisible() {
        return false;
    }

    @Override // from ITSSketchGraphic
    public void setMeasureUnitType(TSUnits units) {

    }

    @Override // from ITSSketchGraphic
    public void setSketchConfiguration(SketchConfiguration config) {
        config.setIconID(this.iconID);
    }

    /**
     * Replaces the current graphic with one using the chosen picture at the current location, then
     * takes the dialog's name and icon id.
     */
    public void UpdateSymbol(TSSymbolDialogCallBack retVal) {
        if (getGraphicId() >= 0) {
            getLayer().removeGraphic(getGraphicId());
        }
        setGraphicId(getLayer().addGraphic(new Graphic(this.point, retVal.getSymbol())));
        setName(retVal.getSymbolName());
        this.iconID = retVal.getIconID();
    }

    public void Update() {
        update(false);
    }

    /**
     * Forces a rebuild because moving a graphic keeps its old picture, so a new icon id needs the
     * graphic removed and added again.
     */
    public void updateIconID(Integer iconID) {

        this.iconID = iconID;
        this.update(true);
    }


    @Override
    public boolean validate(IMessageBoxGenerator messageBox, SketchConfiguration geometryPointEditor) {
        // Checks location first, then icon, so only the first missing item is reported. Returns
        // true only when both are set.
        boolean isValid = false;
        if (this.point == null) {
            messageBox.displayMessageDialog("Missing geometry", "Geometry of the markup is required, tap on the map to draw the geometry", Toast.LENGTH_SHORT);
        } else if (this.iconID == null) {
            messageBox.displayMessageDialog("Missing symbol", "Symbol icon is required, tap on Symbol icon to select a symbol", Toast.LENGTH_SHORT);
        } else {
            isValid = true;
        }

        return isValid;
    }

    @Override
    public boolean validate(SketchConfiguration geometryPointEditor) {
        // Same checks as the overload above, without any message.
        boolean isValid = false;
        if (this.point != null && this.iconID != null) {
            isValid = true;

        }

        return isValid;
    }

    @Override
    public void clearMarkupIds() {
        this.setGraphicId(-1);
    }

    @Override
    public void reassignToLayer(GraphicsLayer markupFeatureLayer, MapView mapView) {
        super.reassign(markupFeatureLayer, mapView);
    }

    public void setMenuDelegate(MarkupMenuDelegate tsSketchSymbolActivity) {
        this.menuDelegate = tsSketchSymbolActivity;
    }

    /**
     * When forced, removes any existing graphic first; a negative id also means add. When adding,
     * the picture comes from the icon id, or from the empty mark drawable if no icon is chosen.
     * With no map view nothing is added and the id stays negative, so a later call tries again.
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
            MapView mapView = this.getMapView();
            if (mapView != null) {
                Context context = mapView.getContext();

                PictureMarkerSymbol pms = null;
                if (this.iconID != null) {
                    BitmapDrawable bmpDrawable = SymbolHelper.getInstance()
                            .getIcon(TSIconHelper.markPath(this.iconID, context), context);
                    pms = new PictureMarkerSymbol(context, bmpDrawable);
                } else {
                    BitmapDrawable bmpDrawable = SymbolHelper.getInstance()
                            .getIcon(R.drawable.grid_sketch_symbol_empty_mark, context);
                    pms = new PictureMarkerSymbol(context, bmpDrawable);
                }
                // Offsets the picture vertically by half its height instead of centring it on the
                // point; for example, an icon 40 high is shifted by 20.
                pms.setOffsetY(pms.getHeight() / 2f);
                super.setGraphicId(super.getLayer().addGraphic(new Graphic(this.point, pms)));
            }
        } else {
            // A geometry-only update: the graphic keeps its current picture and just moves to the
            // point.
            super.getLayer().updateGraphic(super.getGraphicId(), this.point);
        }
    }

}
