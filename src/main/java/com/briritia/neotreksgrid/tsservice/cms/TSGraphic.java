/*
 * ArcGIS graphic that carries four markup fields (element type, name, icon id and selected flag)
 * alongside its geometry, symbol and attributes. The copying constructor takes those fields from
 * another TSGraphic, which projectTo relies on so that a reprojected copy keeps its markup data.
 */
package com.briritia.neotreksgrid.tsservice.cms;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * Graphic implementation used to store markup elements
 */
public class TSGraphic extends Graphic {

	private static final long serialVersionUID = 7930070057009189571L;

    private int _TSElementType;
    private String _TSElementName;
    /**
     * An Integer rather than an int, so an element may have no icon and this stays null.
     */
    private Integer _TSElementIconID;
    private boolean _TSElementSelected;


    public TSGraphic(final Geometry geometry, final Symbol symbol) {
        super(geometry, symbol);
    }

    /**
     * With a null source graphic, the markup fields keep their defaults: type 0, name null, icon
     * null, not selected.
     */
    public TSGraphic(final Geometry geometry, final Symbol symbol, final Map<String, Object> attributes, final TSGraphic tsGraphic) {
        super(geometry, symbol, attributes);

        if (tsGraphic != null) {

            setTSElementIconID(tsGraphic._TSElementIconID);
            setTSElementName(tsGraphic._TSElementName);
            setTSElementSelected(tsGraphic._TSElementSelected);
            setTSElementType(tsGraphic._TSElementType);
        }
    }

    public int getTSElementType() {
        return _TSElementType;
    }

    public void setTSElementType(int _TSElementType) {
        this._TSElementType = _TSElementType;
    }

    public String getTSElementName() {
        return _TSElementName;
    }

    public void setTSElementName(String _TSElementName) {
        this._TSElementName = _TSElementName;
    }

    public Integer getTSElementIconID() {
        return _TSElementIconID;
    }

    public void setTSElementIconID(Integer _TSElementIconID) {
        this._TSElementIconID = _TSElementIconID;
    }

    public boolean isTSElementSelected() {
        return _TSElementSelected;
    }

    public void setTSElementSelected(boolean _TSElementSelected) {
        this._TSElementSelected = _TSElementSelected;
    }

    /**
     * The graphic's own spatial reference is used when present, otherwise fromSR. The method
     * returns this object unchanged when the geometry or either reference is null or the two ids
     * match. For example, with no own reference, fromSR 4326 and toSR 3857, it returns a new
     * graphic projected from 4326 into 3857.
     */
    public TSGraphic projectTo(final SpatialReference fromSR, final SpatialReference toSR) {
        TSGraphic result = this;

        SpatialReference thisSRS = this.getSpatialReference() != null ? this.getSpatialReference() : fromSR;

        if (this.getGeometry() != null
                && thisSRS != null
                && toSR != null
                && thisSRS.getID() != toSR.getID()) {
            final Geometry g = GeometryEngine.project(this.getGeometry(), thisSRS, toSR);
            result = new TSGraphic(g, this.getSymbol(), this.getAttributes(), this);
        }

        return result;
    }
}
