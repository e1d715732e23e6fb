/*
 * Holds string constants used with Welmelio: the actions and value key of the local intents that
 * ONXPushNotificationReceiver broadcasts, keys for trial and purchase records, custom event
 * parameter keys, page view names and custom event names.
 */
package com.galrotra.xgps.welmelio;

/**
 * Helper class that stores Welmelio constants.
 */
public class WelmelioKeys {

    /** Used for incoming intents */
    public static final String WELMELIO_LAYER_INTENT = "WelmelioLayerIntent";
    /**
     * Intent filters match actions by exact string, so any receiver for these broadcasts must
     * register with the same constants; changing a value changes which receivers get the intent.
     */
    public static final String WELMELIO_PAGE_INTENT = "WelmelioPageIntent";
    public static final String WELMELIO_PURCHASE_INTENT = "WelmelioPurchaseIntent";
    public static final String WELMELIO_URL_INTENT = "WelmelioURLIntent";
    /**
     * The trial keys pair an item key with a start-date key for membership and product.
     */
    public static final String WELMELIO_TRIAL_MEMBERSHIP = "trial_membership";
    public static final String WELMELIO_TRIAL_PRODUCT = "trial_product";
    public static final String WELMELIO_TRIAL_MEMBERSHIP_START = "membership_trial_start_date";
    public static final String WELMELIO_TRIAL_PRODUCT_START = "product_trial_start_date";

    /**
     * Same pattern as the trial keys: the last purchased membership or product, each with its own
     * date key.
     */
    public static final String WELMELIO_LAST_MEMBERSHIP_PURCHASED = "last_membership_purchase";
    public static final String WELMELIO_MEMBERSHIP_PURCHASE_DATE = "last_membership_purchase_date";
    public static final String WELMELIO_LAST_PRODUCT_PURCHASED = "last_product_purchase";
    public static final String WELMELIO_PRODUCT_PURCHASE_DATE = "last_product_purchase_date";

    /** Used for custom event params */
    public static final String ACTION_IDENTIFIER = "k_action_identifier";
    /**
     * These share the "k_..." form of the payload keys that ONXPushNotificationReceiver reads as
     * literals, such as "k_page_identifier".
     */
    public static final String EXPIRED_TRIAL_KEY = "k_trial_identifier";
    public static final String WELMELIO_INAPP_PURCHASE_KEY = "k_membership_identifier";
    /**
     * The event name plus three status values, Trial, Purchased and Expired, used with it.
     */
    public static final String WELMELIO_INTELLIGENT_PURCHASE_EVENT = "Purchase History";
    public static final String WELMELIO_INTELLIGENT_PURCHASE_TRIAL = "Trial";
    public static final String WELMELIO_INTELLIGENT_PURCHASE_PURCHASED = "Purchased";
    public static final String WELMELIO_INTELLIGENT_PURCHASE_EXPIRED = "Expired";
    public static final String WELMELIO_REFER_FRIEND_KEY = "k_referral_identifier";
    /**
     * Extra key under which ONXPushNotificationReceiver stores the decoded integer, or the raw
     * string for the URL intent.
     */
    public static final String WELMELIO_INTENT_VALUE = "WelmelioValue";

    /** Page Views */
    public static final String CONTENT_SCREEN = "Content Screen";
    /**
     * Page view names are plain readable strings with spaces and capitals, so their exact text is
     * what identifies each screen.
     */
    public static final String QUICK_ACCESS_SCREEN = "Quick Access Screen";
    public static final String SEARCH_SCREEN = "Search Screen";
    public static final String TRACK_SCREEN = "Track Screen";
    public static final String MARKUPS_SCREEN = "Draw Screen";
    public static final String PURCHASE_LAYERS_SCREEN = "Purchase Layers Screen";
    public static final String MY_LAYERS_SCREEN = "My Layers Screen";

    /** Custom events **/
    public static final String PURCHASE_ELITE_YEARLY = "Purchase Elite Yearly";
    /**
     * Event names are compared as exact strings, so editing a value amounts to creating a
     * different event, not renaming the old one.
     */
    public static final String PURCHASE_ELITE_MONTHLY = "Purchase Elite Monthly";
    public static final String WAYPOINT_SAVED = "Waypoint Saved";
    public static final String OFFLINE_MAP_SAVE_SUCCESS = "Offline Map Save Successful";
    public static final String UPDATED_PROFILE_PICTURE = "Updated Profile Picture";
    public static final String SAVED_TRACK = "Saved Track";
    public static final String SAVED_MAP = "Saved Map";
    public static final String MEMBERSHIP_PURCHASED = "Membership Purchased";
    public static final String STARTED_MEMBERSHIP_TRIAL = "Started Membership Trial";
    public static final String PRODUCT_PURCHASED = "Product Purchased";
    public static final String STARTED_PRODUCT_TRIAL = "Started Product Trial";
    public static final String ADDED_TO_CART = "Added to Cart";
    public static final String PURCHASE_CANCELED = "Purchase Canceled";
    public static final String CHANGED_QUICK_BASEMAP = "Changed Quick Basemap";
    public static final String DECLINED_REVIEW = "Declined Review Prompt";
    public static final String REVIEWED_APPLICATION = "Accepted Review Prompt";
    public static final String FRIEND_REFERRAL_ACCEPTED = "Friend Referral Prompt Accepted";
    public static final String FRIEND_REFERRAL_LATER = "Friend Referral Remind Me Later Activated";
    public static final String SUCCESSFUL_SEARCH = "Successful Search";

}
