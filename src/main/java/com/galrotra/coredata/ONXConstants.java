package com.galrotra.coredata;

/**
 * Constant values
 */
public class ONXConstants {

    // Default currency
    public static String DEFAULT_CURRENCY = "USD";

    // ONXUsers
    public static final int INVALID_DATABASE_ID = -1;
    /**
     * This equals INVALID_DATABASE_ID (-1), so the two cannot be told apart by value. All three
     * user sentinels are negative and distinct from each other.
     */
    public static final int kONXAnonymousUserID = -1;
    public static final int kONXAllUsersID = -2;
    public static final int kONXBundleUserID = -3;

    // The default heartbeat interval in seconds
    public static final int DEFAULT_HEARTBEAT_SECONDS = 300;

    // Secret for the webservice
    public static final String kONXServerSecret = "YOUR_SERVER_SECRET";
    // Key for login user id
    public static final String kONXUserIdKey = "UserIDKey";

    // Notification used to signal that the map layers have changed
    public static final String ONXNotificationMapLayersChanged = "com.galrotra.coredata.ONXNotificationMapLayersChanged";

    // Key used for the StoreHelper
    public final static String kONXStoreHelperKey = "ONXStoreHelperKey";

    public final static String kONXICDLoaded = "ONXICDLoaded";

    public final static String kONXTrialCount = "ONXTrialCount";
    public final static String kONXTrialExpiration = "ONXTrialExpiration";

    // The selected bundle
    public final static String kTSSelectedBundle = "kTSSelectedBundle";

    // the name of the STATE layers group
    public final static String STATE_LAYER = "State Layers";

    // The maximum number of states that can be selected
    public final static int STATE_LIMIT = 5;

    /**
     * Only static members are used, so instances are blocked.
     */
    private ONXConstants() {
        // Hiding the constructor
    }
}
