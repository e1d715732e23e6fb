/*
 * Membership kinds with integer ids 1 and 2, decoded by fromValue.
 */
package com.galrotra.coredata;

public enum ONXMembershipType
{
    ONXMembershipTypeBasic(1),
    ONXMembershipTypeUltimate(2);

    private int id;

    ONXMembershipType(int val) {
        id = val;
    }

    public int getId() {
        return id;
    }

    /**
     * Only 2 maps to ONXMembershipTypeUltimate; 1 and every unknown id, such as 0 or 3, fall back
     * to ONXMembershipTypeBasic rather than failing.
     */
    public static ONXMembershipType fromValue(int val) {
        ONXMembershipType type;

        switch(val) {
            case 1:
                type = ONXMembershipTypeBasic;
                break;
            case 2:
                type = ONXMembershipTypeUltimate;
                break;
            default:
                type = ONXMembershipTypeBasic;
        }

        return type;
    }
}
