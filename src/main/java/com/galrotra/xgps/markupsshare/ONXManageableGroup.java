/*
 * Groups manageable items under a header text, starting with an empty list.
 */
package com.galrotra.xgps.markupsshare;

import java.util.ArrayList;
import java.util.List;

public class ONXManageableGroup {

    private String headerText;
    private List<ONXManageableItem> manageMarkupItems;

    public ONXManageableGroup(String headerText) {
        this.headerText = headerText;
        // Starts with an empty list so callers can add items without a null check.
        this.manageMarkupItems = new ArrayList<ONXManageableItem>();
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public List<ONXManageableItem> getManageMarkupItems() {
        // Returns the stored list itself, so adding to it changes this group's items.
        return manageMarkupItems;
    }

    public void setManageMarkupItems(List<ONXManageableItem> manageMarkupItems) {
        this.manageMarkupItems = manageMarkupItems;
    }
}
