/*
 * Enumerates sort list kinds with numeric codes; fromValue maps codes 0 to 2 to their constants
 * and every other value to ONXSortListTypeUnknown.
 */
package com.galrotra.coredata.sortlists;

public enum ONXSortListType {
    ONXSortListTypeUnknown(0),
    ONXSortListTypeListSort(1),
    ONXSortListTypeMapDraw(2);

    private int id;

    ONXSortListType(int id) {
        this.id = id;
    }

    public static ONXSortListType fromValue(int value) {
        ONXSortListType v;
        // The switch matches literal codes rather than each constant's id, so the two must be kept
        // equal by hand.
        switch (value){
            case 0:
                v = ONXSortListTypeUnknown;
                break;
            case 1:
                v = ONXSortListTypeListSort;
                break;
            case 2:
                v = ONXSortListTypeMapDraw;
                break;
            default:
                v = ONXSortListTypeUnknown;
        }
        return v;
    }

    public int getId() {
        return id;
    }
}
