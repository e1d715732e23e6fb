/*
 * A per-user record of one map layer's state: its favorite and selected flags and its
 * transparency. It can be filled field by field, or seeded from an `ONXLayer`'s default and custom
 * values for a given user. The favorite and selected setters can write the whole record back
 * through `ONXDBUserLayer` right away, while the other setters only change memory.
 */
package com.galrotra.coredata.layer;

import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUserLayer;

public class ONXUserLayer {

    //region Fields
    private int userID;
    private int layerID;
    private boolean favorite;
    private boolean selected;
    private double transparency;
    //endregion

    //region Setup
    public ONXUserLayer() {
    }

    public ONXUserLayer(int userID, int layerID, boolean favorite, boolean selected, double transparency) {
        this.userID = userID;
        this.layerID = layerID;
        this.favorite = favorite;
        this.selected = selected;
        this.transparency = transparency;
    }

    /**
     * Seeds a user's record from the layer: favorite comes from the layer's default, while
     * selected and transparency come from its custom values.
     */
    public ONXUserLayer(ONXLayer layer, int userID) {
        this.userID = userID;
        this.layerID = layer.getLayerID();
        this.favorite = layer.isDefaultFavorite();
        this.selected = layer.isCustomSelected();
        this.transparency = layer.getCustomTransparency();

    }
    //endregion

    //region Getters / Setters
    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getLayerID() {
        return layerID;
    }

    public void setLayerID(int layerID) {
        this.layerID = layerID;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * With `updateDB` true, the record is persisted at once under this object's `userID`, so
     * `userID` and `layerID` must already be set. With false, only memory changes until a later
     * save.
     */
    public void setFavorite(boolean favorite, boolean updateDB) {
        this.favorite = favorite;
        // The whole object is passed in, so any unsaved transparency change is written along with
        // the favorite flag.
        if(updateDB) ONXDBUserLayer.updateUserLayer(userID, this, ONXDBHelper.getInstance());
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Same pattern as `setFavorite`: the field is assigned first, so the database write sees the
     * new value.
     */
    public void setSelected(boolean selected, boolean updateDB) {

        this.selected = selected;
        if(updateDB) ONXDBUserLayer.updateUserLayer(userID, this, ONXDBHelper.getInstance());
    }

    public double getTransparency() {
        return transparency;
    }

    /**
     * Unlike the two flag setters, this never touches the database; the value is persisted only
     * when a later update writes the record.
     */
    public void setTransparency(double transparency) {
        this.transparency = transparency;
    }


    //endregion
}
