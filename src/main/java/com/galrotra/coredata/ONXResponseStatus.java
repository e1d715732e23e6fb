/*
 * Outcome categories for a service call, each carrying an int id that getId exposes and fromValue
 * reverses.
 */
package com.galrotra.coredata;

public enum ONXResponseStatus {
    ONXResponseStatusUnknown(0),
    ONXResponseStatusSuccess(1),
    ONXResponseStatusConnectionError(2),
    ONXResponseStatusParserError(3),
    ONXResponseStatusAPIError(4),
    ONXResponseStatusInternalError(5),
    ONXResponseStatusSecurityError(6);

    private int id;

    ONXResponseStatus(int id) {
        this.id = id;
    }

    /**
     * Never throws. Any id outside 0..6, such as 7 or -1, becomes ONXResponseStatusUnknown, the
     * same result as id 0, so an unrecognised code reads as an unknown outcome.
     */
    public static ONXResponseStatus fromValue(int id) {
        switch(id) {
            case 0: return ONXResponseStatusUnknown;
            case 1: return ONXResponseStatusSuccess;
            case 2: return ONXResponseStatusConnectionError;
            case 3: return ONXResponseStatusParserError;
            case 4: return ONXResponseStatusAPIError;
            case 5: return ONXResponseStatusInternalError;
            case 6: return ONXResponseStatusSecurityError;
            default: return ONXResponseStatusUnknown;
        }
    }

    public int getId() { return id; }

}
