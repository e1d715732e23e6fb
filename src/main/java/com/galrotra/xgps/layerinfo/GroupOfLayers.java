/*
 * Holds one named category of layer data objects for display, with its position, whether it can be
 * filtered, whether it is expanded, and a needs-refresh flag. The list is stored and returned by
 * reference, so changes made through getDataObjects and changes made by whoever passed the list in
 * are seen by both.
 */
package com.galrotra.xgps.layerinfo;

import com.galrotra.xgps.layersbasemaps.ONXDataObject;

import java.util.List;

public class GroupOfLayers {

    /**
     * Name and list have no setters, so they are fixed after construction, although the list
     * contents can still change.
     */
    private String categoryName;
    private List<ONXDataObject> dataObjects;
    /**
     * Starts false because the constructor never sets it, and only setNeedsRefresh changes it.
     */
    private boolean needsRefresh;
    private int index;
    private boolean filterable;
    private boolean expanded;

    public GroupOfLayers(String categoryName, List<ONXDataObject> dataObjects, int index, boolean filterable) {
        this.categoryName = categoryName;
        this.dataObjects = dataObjects;
        this.index = index;
        this.filterable = filterable;
        this.expanded = true; // by default everything is expanded; user can then update it
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<ONXDataObject> getDataObjects() {
        return dataObjects;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public void setFilterable(boolean filterable) {
        this.filterable = filterable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
