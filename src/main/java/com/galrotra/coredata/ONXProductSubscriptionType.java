/*
 * Subscription sources with ids 0 to 7 in the same order as the constants, so each id equals the
 * constant's ordinal; fromValue maps an id back.
 */
package com.galrotra.coredata;

public enum ONXProductSubscriptionType {
    ONXProductSubscriptionTypeNone(0),
    ONXProductSubscriptionTypeIAPApple(1),
    ONXProductSubscriptionTypeTrial(2),
    ONXProductSubscriptionTypeWebApple(3),
    ONXProductSubscriptionTypeTest(4),
    ONXProductSubscriptionTypeWebAndroid(5),
    ONXProductSubscriptionTypeIAPAndroid(6),
    ONXProductSubscriptionTypeWeb(7);

    /**
     * Set once per constant by the constructor and read through getId; fromValue is its inverse
     * for 0 to 7.
     */
    private int id;

    ONXProductSubscriptionType(int val) {
        id = val;
    }

    public int getId() {
        return id;
    }

    /**
     * Each id 0 to 7 returns its own constant; negatives and values above 7 give
     * ONXProductSubscriptionTypeNone, the same constant as id 0, so an unknown id 12 comes back
     * through getId as 0.
     */
    public static ONXProductSubscriptionType fromValue(int val) {
        ONXProductSubscriptionType type;

        switch(val) {
            case 0:
                type = ONXProductSubscriptionTypeNone;
                break;
            case 1:
                type = ONXProductSubscriptionTypeIAPApple;
                break;
            case 2:
                type = ONXProductSubscriptionTypeTrial;
                break;
            case 3:
                type = ONXProductSubscriptionTypeWebApple;
                break;
            case 4:
                type = ONXProductSubscriptionTypeTest;
                break;
            case 5:
                type = ONXProductSubscriptionTypeWebAndroid;
                break;
            case 6:
                type = ONXProductSubscriptionTypeIAPAndroid;
                break;
            case 7:
                type = ONXProductSubscriptionTypeWeb;
                break;
            default:
                type = ONXProductSubscriptionTypeNone;
        }

        return type;
    }
}
