/*
 * Processing states of a user content item with ids 0 to 5, converted to and from ints for JSON by
 * the adapters in ONXServiceJsonParser.
 */
package com.galrotra.coredata;

public enum ONXUserContentStatus {

    ONXUserContentStatusUnknown(0),
    ONXUserContentStatusWaiting(1),
    ONXUserContentStatusProcessing(2),
    ONXUserContentStatusSucceeded(3),
    ONXUserContentStatusFailed(4),
    ONXUserContentStatusCanceled(5);

    private int id;

    ONXUserContentStatus(int id) {
        this.id = id;
    }

    /**
     * Never throws. An id outside 0..5, for example 6 or -1, returns ONXUserContentStatusUnknown,
     * the same as id 0.
     */
    public static ONXUserContentStatus fromValue(int id) {
        switch(id) {
            case 0: return ONXUserContentStatusUnknown;
            case 1: return ONXUserContentStatusWaiting;
            case 2: return ONXUserContentStatusProcessing;
            case 3: return ONXUserContentStatusSucceeded;
            case 4: return ONXUserContentStatusFailed;
            case 5: return ONXUserContentStatusCanceled;
            default: return ONXUserContentStatusUnknown;
        }
    }

    public int getId() { return id; }

}
