package com.galrotra.xgps.subscription;

/**
 * Purchasing steps for GA values
 */
public enum ONXPurchaseStep {
    /**
     * Ids are sent as Google Analytics checkout steps, so changing them changes the reported
     * funnel.
     */
    PurchaseNewProduct(1),
    /**
     * Reported when a purchase is handed to the store.
     */
    AddedToCart(2),
    /**
     * Reported after the store confirms the purchase.
     */
    PurchaseFinished(3);

    private final int id;

    ONXPurchaseStep(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Get PurchaseStep from its id
     * @param enumVal id of the step
     * @return PurchaseStep for the id, PurchaseNewProduct if the id is unknown
     */
    public static ONXPurchaseStep fromValue(final int enumVal) {
        switch (enumVal) {
            case 1:
                return ONXPurchaseStep.PurchaseNewProduct;

            case 2:
                return ONXPurchaseStep.AddedToCart;

            case 3:
                return ONXPurchaseStep.PurchaseFinished;
            // Unknown ids fall back to the first step instead of throwing.
            default:
                return ONXPurchaseStep.PurchaseNewProduct;
        }
    }
}
