/*
 * Kinds of object change with ids 1 to 4 (create, update, delete and partial) that fromValue turns
 * back into constants.
 */
package com.galrotra.coredata;

public enum ONXObjectUpdateType {
    ONXObjectUpdateTypeCreate (1),
    ONXObjectUpdateTypeUpdate (2),
    ONXObjectUpdateTypeDelete (3),
    ONXObjectUpdateTypePartial (4);

    private int id;

    ONXObjectUpdateType(int val) {
        id = val;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids 2 to 4 map to their own constants; 1 and any other value, e.g. 0 or 9, give
     * ONXObjectUpdateTypeCreate, so an unknown id is treated as a create.
     */
    public static ONXObjectUpdateType fromValue(int val) {
        ONXObjectUpdateType type;

        switch(val) {
            case 1:
                type = ONXObjectUpdateTypeCreate;
                break;
            case 2:
                type = ONXObjectUpdateTypeUpdate;
                break;
            case 3:
                type = ONXObjectUpdateTypeDelete;
                break;
            case 4:
                type = ONXObjectUpdateTypePartial;
                break;
            default:
                type = ONXObjectUpdateTypeCreate;
        }

        return type;
    }
}
