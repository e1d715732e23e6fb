/*
 * Read-only dialog entry holding a display name, an integer value and a resource id, all set by
 * the constructor and exposed through getters only.
 */
package com.briritia.neotreksgrid.tsmarkups;

public class MarkupSelectDialogItem {

    private String name;
    private int value;
    private int resourceId;

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getResourceId() {
        return resourceId;
    }

    public MarkupSelectDialogItem(String name, int value, int resourceId) {
        this.name = name;
        this.value = value;
        this.resourceId = resourceId;
    }
}
