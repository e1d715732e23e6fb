/*
 * Holds the string constants used as Google Analytics screen names, event actions and event
 * labels, plus two identifiers for how a track was recorded. Every member is a public static final
 * String, so callers pass these values directly to tracking calls, and each value is the text that
 * appears in reports. Some values differ from their constant names, so search reports by the
 * value, not the name.
 */
package com.galrotra.xgps.googleanalytics;

/**
 * Google Analytics keys for screens, events, etc.
 */
public class GoogleAnalyticsKeys {

    /**
     * Sent when recording of a track begins; it sits apart from the other event actions below.
     */
    public final static String kGAEventTrackStarted = "Track Started";

    //Screen Names
    public static final String kGAScreenLogin = "Login Screen";
    /**
     * Screen names are the labels reported for screen views. kGAScreenCaching reports as "Save
     * Maps Screen".
     */
    public static final String kGAScreenMap = "Map Screen";
    public static final String kGAScreenFeaturesIdentify = "Features Identify Screen";
    public static final String kGAScreenContent = "Content Screen";

    public static final String kGAScreenProfile = "Profile Screen";
    public static final String kGAScreenStore = "Store Screen";
    public static final String kGAScreenLayerSettings = "Layer Settings Screen";
    public static final String kGAScreenPurchaseLayers = "Purchase Layers Screen";
    public static final String kGAScreenPurchaseDetails = "Purchase Details Screen";
    public static final String kGAScreenAddLayers = "Add Layers Screen";
    public static final String kGAScreenMarkups = "Markups Screen";
    public static final String kGAScreenTrack = "Track Screen";
    public static final String kGAScreenCaching = "Save Maps Screen";
    public static final String kGAScreenShare = "Share Screen";
    public static final String kGAScreenMyLayers = "My Layers Screen";

    //Event Actions
    public static final String kGAEventUserLogin = "User Login";
    /**
     * Account and layer events. The ignored-login constant reports "User Ignored Login", not text
     * matching its name.
     */
    public static final String kGAEventUserExitedLoginPage = "User Ignored Login";
    public static final String kGAEventFieldModeChanged = "Field Mode Changed";
    public static final String kGAEventLayerSelected = "Layer Selected";
    public static final String kGAEventLayerDeselected = "Layer Deselected";
    public static final String kGAEventLayerTransparencyChanged = "Layer Transparency Changed";

    /**
     * Purchase, expiry and map-content events. kGAEventUserSavedMarkup reports "Waypoint Saved",
     * and caching reports "Caching Finished".
     */
    public static final String kGAEventProductPurchased = "Product Purchased";
    public static final String kGAEventMembershipPurchased = "Membership Purchased";
    public static final String kGAEventMembershipExpired = "Membership Expired";
    public static final String kGAEventProductExpired = "Product Expired";
    public static final String kGAEventUserSavedMarkup = "Waypoint Saved";
    public static final String kGAEventUserAccountCreated = "User Account Created";
    public static final String kGAEventCachingFinished = "Caching Finished";
    public static final String kGAEventSublayerSelected = "Sublayer Selected";
    public static final String kGAEventSublayerDeselected = "Sublayer Deselected";

    // Android specific event Actions
    public final static String PurchaseStarted = "Purchase Started";
    /**
     * Success stages of an in-app purchase: started, flow launched and finished, acquire started
     * and finished, then consumed.
     */
    public final static String PurchaseFlowLaunched = "Purchase Flow Launched";
    public final static String PurchaseFlowFinished = "Purchase Flow Finished";
    public final static String PurchaseAcquireStarted = "Purchase Acquire Started";
    public final static String PurchaseAcquireFinished = "Purchase Acquire Finished";
    public final static String PurchaseConsumed = "Purchase Consumed";

    /**
     * Outcomes where a purchase ended without success but without an error: cancelled, SKU
     * mismatch, or an unsuccessful flow.
     */
    public final static String PurchaseCancelled = "Purchase Cancelled";
    public final static String PurchaseSKUMismatch = "Purchase SKU Mismatch";
    public final static String PurchaseFlowUnsuccessful = "Purchase Flow Unsuccessful";

    /**
     * Failure events, one per stage above, plus a failed inventory query.
     */
    public final static String PurchaseStartFailed = "Purchase Start Failed";
    public final static String PurchaseFlowFailed = "Purchase Flow Failed";
    public final static String PurchaseAcquireFailed = "Purchase Acquire Failed";
    public final static String PurchaseConsumeFailed = "Purchase Consume Failed";
    public final static String PurchaseQueryInventoryFailed = "Purchase Query Inventory Failed";

    /**
     * Reported once activity result data for a purchase has been processed.
     */
    public final static String PurchaseActivityDataHandled = "Purchase Activity Data Handled";

    /**
     * Finished-with-error variants for the flow and acquire stages, separate from the plain Failed
     * events above.
     */
    public final static String PurchaseFlowFinishedWithError = "Purchase Flow Finished with Error";
    public final static String PurchaseAcquireFinishedWithError = "Purchase Acquire Finished with Error";

    //Purchase Screen Labels
    public static final String PURCHASE_LAYER_FRAGMENT_LABEL = "Store";
    /**
     * Labels that tell which screen a purchase came from. The layer and details labels are both
     * "Store", so reports cannot separate these two sources by label.
     */
    public static final String PURCHASE_DETAILS_FRAGMENT_LABEL = "Store";
    public static final String LAYER_SETTINGS_FRAGMENT_LABEL = "My Layers";
    public static final String LAYER_DETAILS_FRAGMENT_LABEL = "Add Layers";
    public static final String EXPIRED_DIALOG_PURCHASE_LABEL = "Map";

    //FriendReferral Actions & Labels
    public static final String kFriendReferralSendInviteAction = "Pressed Send Invite";
    /**
     * Friend-referral constants come in pairs: an Action naming the button pressed and a Label
     * naming what was activated, e.g. "Pressed Send Invite" with "Send Invite Activated".
     */
    public static final String kFriendReferralSendInviteLabel = "Send Invite Activated";
    public static final String kFriendReferralDeclineContactAction = "Pressed Decline Contact Access";
    public static final String kFriendReferralDeclineContactLabel = "Contact Access Declined";
    public static final String kFriendReferralAllowContactAction = "Pressed Allow Contact Access";
    public static final String kFriendReferralAllowContactLabel = "Allow Contact Access Activated";
    public static final String kFriendReferralMaybeLaterAction = "Pressed Invite Maybe Later Button";
    public static final String kFriendReferralMaybeLaterLabel = "Maybe Later Button Activated";
    public static final String kFriendReferralInviteButtonAction = "Pressed Invite Friends Button";
    public static final String kFriendReferralInviteButtonLabel = "Invite Friends Button Activated";

    //Purchase Flow Prompt Actions & Labels
    public static final String kPurchaseFlowPromptReadMoreAction = "Pressed Purchase Prompt Read More Button";
    /**
     * Purchase prompt pairs follow the same Action and Label pattern for the read-more, prompt and
     * exit buttons.
     */
    public static final String kPurchaseFlowPromptReadMoreLabel = "Purchase Prompt Read More Activated";
    public static final String kPurchaseFlowPromptPopupButtonAction = "Pressed Purchase Prompt Button";
    public static final String kPurchaseFlowPromptPopupButtonLabel = "Purchase Prompt Button Activated";
    public static final String kPurchaseFlowPromptExitButtonAction = "Pressed Purchase Prompt Exit Button";
    public static final String kPurchaseFlowPromptExitButtonLabel = "Purchase Prompt Exit Button Activated";

    //Track Data
    public final static String kTrackMethodFusedLocation = "FusedLocationTrack";
    /**
     * Track-method identifiers name the location source that recorded a track, fused location or
     * LocationManager. Unlike the other values, they contain no spaces.
     */
    public final static String kTrackMethodLocationManager = "LocationManagerTrack";
}
