/*
 * Product models with ids 1 to 5, where fromValue turns a stored or received id back into a
 * constant.
 */
package com.galrotra.coredata;

public enum ONXProductModel
{
    ONXProductModelBasic(1),
    ONXProductModelPremium(2),
    ONXProductModelFree(3),
    ONXProductModelFreeForAccount(4),
    ONXProductModelFreeForSubscriber(5);

    private int id;

    ONXProductModel(int val) {
        id = val;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids 2 to 5 map to their own constants; 1 and anything outside 1 to 5, such as 0 or 6, give
     * ONXProductModelBasic, so an unrecognized model reads as basic rather than raising an error.
     */
    public static ONXProductModel fromValue(int val) {
        ONXProductModel type;

        switch(val) {
            case 1:
                type = ONXProductModelBasic;
                break;
            case 2:
                type = ONXProductModelPremium;
                break;
            case 3:
                type = ONXProductModelFree;
                break;
            case 4:
                type = ONXProductModelFreeForAccount;
                break;
            case 5:
                type = ONXProductModelFreeForSubscriber;
                break;
            default:
                type = ONXProductModelBasic;
        }

        return type;
    }
}
