/*
 * Request lifecycle states with ids 0 to 3 that fromValue converts back into constants.
 */
package com.galrotra.coredata;

public enum ONXRequestStatus {
    ONXRequestStatusUnknown (0),
    ONXRequestStatusFinished (1),
    ONXRequestStatusInProgress (2),
    ONXRequestStatusCanceled (3);

    private int id;

    ONXRequestStatus(int Val) {
        id = Val;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids 1 to 3 map to their own constants; 0 and everything else, e.g. -1 or 4, give
     * ONXRequestStatusUnknown, so fromValue(x.getId()) returns x for every constant.
     */
    public static ONXRequestStatus fromValue(int val) {
        ONXRequestStatus status;

        switch(val) {
            case 0:
                status = ONXRequestStatusUnknown;
                break;
            case 1:
                status = ONXRequestStatusFinished;
                break;
            case 2:
                status = ONXRequestStatusInProgress;
                break;
            case 3:
                status = ONXRequestStatusCanceled;
                break;
            default:
                status = ONXRequestStatusUnknown;
        }

        return status;
    }
}
