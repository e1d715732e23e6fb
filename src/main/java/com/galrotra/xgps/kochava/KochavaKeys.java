/*
 * Defines fixed, human-readable event-name strings for purchase, cart, account and saving actions;
 * the spaces and capitals are part of each value, so any code comparing against them must match
 * exactly.
 */
package com.galrotra.xgps.kochava;

public class KochavaKeys {

    public static final String PRODUCT_PURCHASED = "Purchase";

    public static final String ACCOUNT_CREATED = "Account Created";

    public static final String ADDED_TO_CART = "Added to Cart";

    public static final String PRODUCT_PURCHASE_PAGE = "Product Purchase Page";

    public static final String PURCHASE_CANCELED = "Purchase Canceled";

    public static final String PURCHASE_LAYER_VIEW = "Purchase Layer View";

    public static final String SAVED_MAP = "Saved Map";

    public static final String SAVED_TRACK = "Saved Track";

}
