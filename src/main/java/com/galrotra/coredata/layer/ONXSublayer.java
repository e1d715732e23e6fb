/*
 * Holds one sublayer's metadata as Gson fills it from the JSON keys named in its annotations, and
 * exposes it through the ITSSubLayer getters and setters; an ONXLayer carries a list of these
 * under "SubLayers". The class has no logic of its own, and its setters change only this in-memory
 * object.
 */
package com.galrotra.coredata.layer;

import com.google.gson.annotations.SerializedName;
import com.briritia.neotreksgrid.tsservice.objects.ITSSubLayer;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;

/**
 * Sublayer of a layer.
 */
@SuppressWarnings("unused")
public class ONXSublayer extends ONXAbstractDeltaObject implements ITSSubLayer {

    /**
     * Unique layer identifier.
     */
    @SerializedName("LayerID")
    private int layerID;

    /**
     * Unique sublayer identifier.
     */
    @SerializedName("SublayerID")
    private int sublayerID;

    /**
     * Sublayer name.
     */
    @SerializedName("Name")
    private String name;

    /**
     * Sublayer unique definition comprised of sublayer metadata.
     */
    @SerializedName("UID")
    private String UID;

    /**
     * Sublayer description.
     */
    @SerializedName("Description")
    private String desc;

    /**
     * Should sublayer be shown on the map?
     */
    @SerializedName("Display")
    private boolean display;

    /**
     * Is sublayer hidden from the client side?
     */
    @SerializedName("Hidden")
    private boolean hidden;

    /**
     * Indicates if the sublayer is visible by default.
     */
    @SerializedName("DefaultVisibility")
    private Boolean defaultVisibility;

    /**
     * Thumbnail URL.
     */
    @SerializedName("ThumbnailLink")
    private String thumbnailLink;

    /**
     * Minimal scale.
     */
    @SerializedName("MinScale")
    private double minScale;

    /**
     * Maximal scale.
     */
    @SerializedName("MaxScale")
    private double maxScale;

    /**
     * Returns the "LayerID" value read with the sublayer, which is expected to match the parent
     * ONXLayer's own layerID.
     */
    @Override
    public int getLayerID() {
        return this.layerID;
    }

    @Override
    public void setLayerID(int layerID) {
        this.layerID = layerID;
    }

    @Override
    public int getSublayerID() {
        return sublayerID;
    }

    @Override
    public void setSublayerID(int sublayerID) {
        this.sublayerID = sublayerID;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The string UID is kept apart from the numeric sublayerID, and neither setter changes the
     * other.
     */
    @Override
    public String getUID() {
        return this.UID;
    }

    @Override
    public void setUID(String UID) {
        this.UID = UID;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }

    @Override
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public boolean isDisplay() {
        return this.display;
    }

    @Override
    public void setDisplay(boolean display) {
        this.display = display;
    }

    /**
     * Hidden and display are read from separate JSON keys and are not checked against each other,
     * so a sublayer can carry both flags as true.
     */
    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * This is a boxed Boolean, so it stays null when the JSON has no "DefaultVisibility" key, and
     * a caller that unboxes it must handle null.
     */
    @Override
    public Boolean getDefaultVisibility() {
        return this.defaultVisibility;
    }

    @Override
    public void setDefaultVisibility(Boolean defaultVisibility) {
        this.defaultVisibility = defaultVisibility;
    }

    @Override
    public String getThumbnailLink() {
        return this.thumbnailLink;
    }

    @Override
    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    /**
     * Scales are stored as received; when the JSON omits "MinScale" or "MaxScale", the primitive
     * field keeps its Java default of 0.
     */
    @Override
    public double getMinScale() {
        return this.minScale;
    }

    @Override
    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    @Override
    public double getMaxScale() {
        return this.maxScale;
    }

    @Override
    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }
}
