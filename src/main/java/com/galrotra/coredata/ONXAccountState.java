/*
 * Account levels with integer ids 0 to 5, where fromValue turns a stored or received id back into
 * a constant.
 */
package com.galrotra.coredata;

public enum ONXAccountState {
    ONXTrial (0),
    ONXBasic(1),
    ONXPremium (2),
    ONXUltimate (3),
    ONXElite(4),
    ONXUnknown (5);

    private int id;

    ONXAccountState(int Val) {
        id = Val;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids 0 to 4 map to their own constants; every other value, including 5 and negatives, gives
     * ONXUnknown.
     */
    public static ONXAccountState fromValue(int val) {
        ONXAccountState state;

        switch(val) {
            case 0:
                state = ONXTrial;
                break;
            case 1:
                state = ONXBasic;
                break;
            case 2:
                state = ONXPremium;
                break;
            case 3:
                state = ONXUltimate;
                break;
            case 4:
                state = ONXElite;
                break;
            default:
                state = ONXUnknown;
        }

        return state;
    }
}
