/*
 * Groups a named icon type with its icons as a Gson-mapped delta object, carrying both the full
 * ONXIcon list and a separate list of icon IDs. The request class walks getIcons to download,
 * generate markup and clean up files.
 */
package com.galrotra.coredata.icontypes;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;

import java.util.Date;
import java.util.List;

public class ONXIconType extends ONXAbstractDeltaObject {
    @SerializedName("IconTypeID")
    private int iconTypeID;

    @SerializedName("Name")
    private String name;

    @SerializedName("Icons")
    private List<ONXIcon> icons;

    @SerializedName("IconIDs")
    private List<Integer> iconIDs;

    /**
     * Leaves icons and iconIDs null until Gson or a setter fills them.
     */
    public ONXIconType() {
    }

    /**
     * The update date goes through the inherited setter, and both lists are kept as the same
     * references that were passed in.
     */
    public ONXIconType(int iconTypeID, String name, Date dateUpdated, List<ONXIcon> icons,
                       List<Integer> iconIDs) {
        this.iconTypeID = iconTypeID;
        this.name = name;
        this.setDateUpdated(dateUpdated);
        this.icons = icons;
        this.iconIDs = iconIDs;
    }

    public int getIconTypeID() {
        return iconTypeID;
    }

    public void setIconTypeID(int iconTypeID) {
        this.iconTypeID = iconTypeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, so changing an element's state here changes it for every
     * holder of this type.
     */
    public List<ONXIcon> getIcons() {
        return icons;
    }

    public void setIcons(List<ONXIcon> icons) {
        this.icons = icons;
    }

    public List<Integer> getIconIDs() {
        return iconIDs;
    }

    public void setIconIDs(List<Integer> iconIDs) {
        this.iconIDs = iconIDs;
    }
}
