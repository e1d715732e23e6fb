/*
 * Maps eleven manage actions to fixed integer ids 0 through 10 and back.
 */
package com.galrotra.xgps.markupsshare;

/**
 * Represents integer IDs to map enum values
 */
public enum ONXManageableType {

    ChangeName(0),
    ChangeColor(1),
    ChangeStyle(2),
    ChangeWeight(3),
    ShowUnits(4),
    Delete(5),
    Save(6),
    MoveWaypoint(7),
    ChangeWaypoint(8),
    ElementName(9),
    ChangePhoto(10);

    private final int id;
    public int getId() { return id; }
    ONXManageableType(int id) { this.id = id; }

    public static ONXManageableType fromValue(int id) {
        for (ONXManageableType manageableType : ONXManageableType.values()) {
            if (manageableType.getId() == id){
                return manageableType;
            }
        }
        // Unknown ids, such as 11, yield null, unlike MarkupMenuItem which falls back to Back;
        // callers must handle null.
        return null;
    }
}
