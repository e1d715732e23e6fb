package com.galrotra.xgps;

/**
 * Global constants
 */
@SuppressWarnings("unused")
public class ONXAppConstants
{
    /**
     * Billing switch.
     */
    public static final boolean ONXEnableRecurringBilling = true;

    public static final boolean DEBUG = false;
    public static final boolean DEVELOPER = false;

    /**
     * True whenever DEVELOPER is false, so with the values here the app connects to production.
     */
    public static final boolean CONNECT_TO_PRODUCTION = !ONXAppConstants.DEVELOPER;
    public static final boolean CONNECTOR_USE_SSL = true;

    public static final String SERVER_URL = "https://server.example";
    /**
     * Built from SERVER_URL plus "/CoreData", so changing SERVER_URL moves this URL as well.
     */
    public static final String CONNECTION_URL = SERVER_URL + "/CoreData";

    /** This broadcast is sent when the user's region is changed.
     * intent.getIntExtra(ONXAppConstants.REGION_WAS_ADDED, 0) gives -1 if region was removed or 1 if added.
     * intent.getIntExtra(ONXAppConstants.REGION_IDS, 0)) gives ID of changed region.
     */
    public final static String REGION_CHANGED_BROADCAST      = "RegionChanged";

    public final static String REPORT_ERROR_BROADCAST      = "ReportErrorBroadcast";
    public final static String REPORT_ERROR_LAT_LONG = "ReportErrorLatLong";
    public final static String REPORT_ERROR_VALUES = "ReportErrorValues";
    public final static String REGION_WAS_ADDED = "RegionAdded";
    public final static String REGION_IDS = "RegionIDs";
    public final static String PURCHASE_ID_KEY = "PurchaseID";
    public final static String PURCHASE_SUCCESS_KEY = "PurchaseSuccess";
    public final static String PURCHASE_COMPLETE_INTENT = "PurchaseComplete";
    public final static String NATIONWIDE_LAYER = "Nation";
    public final static String STATE_LAYER = "State Layers";
    public final static String COMPLIMENTARY_LAYER = "Complimentary Layers";
    public final static String LAYER_INFOS_LOADED_BROADCAST = "LayerInfosLoaded";

    public final static String ACCOUNT_STATUS_KEY = "AccountStatusKey";
    public final static String ACCOUNT_STATUS_CHANGED = "AccountStatusChanged";

    /**
     * Request code used when trying to get location.
     */
    public static final int USE_LOCATION_INTENT_RESULT = 0;

    /**
     * Request code used after subscribe button is clicked.
     */
    public final static int SUBSCRIPTION_ACTIVITY_RESULT = 3;

    /**
     * Request code used to ask user for permission to send a text message.
     */
    public final static int SMS_INTENT_CODE = 10;

    public static final String TEMP_TAG = "TEMP_TRACE";

    public final static int HUNT_MARKUP_LIMIT = 50;
    public final static int MAX_TRIALS = 3;

    public final static int ROAM_MEMBERSHIP_ID = 2;
    public final static int ROAM_TILE_LIMIT = 3;
    public final static int ROAM_MARKUP_LIMIT = 3;
    public final static int ROAM_TRACK_LIMIT = 1;

    public static final boolean WRAP_AROUND_ENABLED = false;

    /**
     * Default map bounds. Each minimum stays below its maximum: MIN_X -14710384 < MAX_X -6476497
     * and MIN_Y 1322368.6 < MAX_Y 7497783.5.
     */
    public final static float  DEFAULT_MIN_X = -14710384.0f;
    public final static float  DEFAULT_MAX_Y = 7497783.5f;
    public final static float  DEFAULT_MAX_X = -6476497.0f;
    public final static float  DEFAULT_MIN_Y = 1322368.6f;

    public final static String STOP_TRACK_ACTION               = "StopTrackAction";
    public final static int    STOP_TRACK_VALUE                = 5;

    /**
     * A region ID number. It is unrelated to the String key UserDefaultsKeys.DEFAULT_REGION, which
     * has the same name.
     */
    public static final int DEFAULT_REGION = 1091;

    // Offline stuff
    // Number of layer loading errors to be sure before showing error msg
    public static final int MAX_LAYER_LOADING_ERRORS = 5;
    public static final int TSDownloadSpeedMeterOperations = 2;
    /**
     * Derived value: 2 * 90 = 180. It scales with TSDownloadSpeedMeterOperations.
     */
    public static final int TSDownloadSpeedMeterCacheValidity = TSDownloadSpeedMeterOperations * 90;

    public final static int[] VALID_CERTIFICATE_RAW_IDS = null;

}
