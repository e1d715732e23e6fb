/*
 * Holds the string keys under which the app stores and reads settings in UserDefaults; the class
 * has only public static final String constants and no behavior. The string value, not the
 * constant name, is what is saved. Renaming a constant is harmless, but editing a string means
 * values saved under the old string are no longer found. Two constants must never share a string,
 * or their settings would overwrite each other.
 */
package com.galrotra.xgps;

/**
 * Keys for accessing UserDefaults.
 */

public class UserDefaultsKeys {

    /**
     * User ID.
     */
    public final static String USER_ID_KEY = "UserIDKey";

    /**
     * User display name.
     */

    public final static String USER_DISPLAY_NAME_KEY    = "UserDisplayNameKey";

    /**
     * User login name.
     */
    public final static String USER_LOGIN_NAME_KEY      = "UserLoginNameKey";
    public final static String PROFILE_PICTURE_URI      = "ProfilePictureURI";

    /**
     * Indicates if user wants to use his location for center of the map on app launch, after getting
     * location permission.
     */
    public final static String SHOW_LOCATION_DIALOG      = "ShowLocationDialog";

    public final static String SHOW_MENU_OVERLAY = "ShowMenuOverlay";

    public final static String SHOW_SEARCH_OVERLAY = "ShowSearchOverlay";

    public final static String SELECTED_SEARCH_TYPE = "SelectedSearchType";
    public final static String SEARCH_BY_LANDOWNER = "SearchByLandowner";
    public final static String SEARCH_BY_PLACE = "SearchByPlace";
    public final static String SEARCH_BY_ADDRESS = "SearchByAddress";
    public final static String SEARCH_BY_LONG_LAT = "SearchByLongLat";

    /**
     * Indicates if user needs trial extension.
     */
    public final static String NEED_TRIAL_EXTENSION = "NeedTrialExtension";

    public final static String PREVIOUS_USER_ID         = "PreviousUserID";
    /**
     * The stored string, "ShowLongPressHint", does not match the constant name; keep it as is so
     * flags already saved are still found.
     */
    public final static String SHOW_FIRST_RUN_HINT      = "ShowLongPressHint";
    public final static String SHOW_LAYER_SETTINGS_HINT = "ShowLayerSettingsHint";
    public final static String SHOW_LANDOWNER_HINT = "ShowLandownerHint";
    public final static String SHOW_REGION_HINT = "ShowRegionHint";

    /**
     * This key stores the last sync time for basemaps.
     */
    public static final String LAST_ACCESS_UPDATE         = "PreviousRefresh";

    /**
     * ID of the chosen basemap.
     */
    public static final String BASEMAP_ID_KEY             = "BasemapIDKey";

    /** Stores favorite basemaps. */
    public static final String FAVORITE_BASEMAPS          = "FavoriteBasemaps";

    public static final String SHOW_REMOVE_FAVORITE_WARNING          = "ShowRemoveFavoriteWarning";

    public static final String SHOW_PERMISSION_FOR_EXTERNAL_APP = "ExternalAppPermission";
    public static final String SHOW_SAVED_MAPS_INFO = "ShowSavedMapsInfo";

    public static final String FIRST_ZOOM_DONE = "FirstZoomDone";

    /**
     * A string key with the same name as the int ONXAppConstants.DEFAULT_REGION (1091); the two
     * are unrelated, and code that uses both must qualify each by its class.
     */
    public static final String DEFAULT_REGION = "DefaultRegion";

    public static final String ADD_LAYER_REGION_ID_KEY = "AddLayerRegionID";

    public static final String PINCH_TO_ROTATE = "PinchToRotate";

    public static final String kTSUnits = "kTSUnits";

    /**
     * One of four keys, MinX, MinY, MaxX and MaxY, whose strings equal their constant names, as do
     * the other kTS keys here except kTSScaleBarEnabled.
     */
    public static final String kTSLastMapMinX = "kTSLastMapMinX";

    public static final String kTSLastMapMinY = "kTSLastMapMinY";

    public static final String kTSLastMapMaxX = "kTSLastMapMaxX";

    public static final String kTSLastMapMaxY = "kTSLastMapMaxY";

    public static final String kTilesNeedConversion = "kTilesNeedConversion";

    public static final String kTSFieldModeEnabled = "kTSFieldModeEnabled";

    public static final String kTSCrosshairEnabled = "kTSCrosshairEnabled";

    /**
     * Unlike its kTS neighbours, this key drops the prefix in its string, so it is saved as
     * "ScaleBarEnabled".
     */
    public static final String kTSScaleBarEnabled = "ScaleBarEnabled";

    /**
     * Stores timestamp of first start of the app.
     */
    public final static String FIRST_RUN_TIMESTAMP      = "FirstRunTimestamp";

    public final static String SELECTED_REGIONS = "SelectedRegions";

    public final static String DROP_POINT_ID = "DropPointID";
    /**
     * Indicates if user sees onboarding screen for first time
     */
    public final static String FIRST_TIME_RUN   = "FirstTimeRun";

    public final static String SHOW_TWO_LEVEL_CACHE_POPUP = "ShowTwoLevelCachePopup";

    /**
     * Indicates whether the menu options should display measurements setting or not
     */
    public final static String SHOW_MARKUPS_MEASUREMENTS = "ShowMarkupsMeasurements";

    public static final String AUTO_PLAY_TUTORIAL = "AutoPlayTutorial";
    public static final String LAST_TUTORIAL_LOAD     = "LastTutorialLoad";
    /**
     * Saved as "TutorialsDisplayed", without the kONX prefix of the constant.
     */
    public static final String kONXTutorialsDisplayed = "TutorialsDisplayed";

    public static final String SHOW_CURRENT_LOCATION = "ShowCurrentLocation";

    public static final String PREVIOUS_WAYPOINT_ID = "PreviousWaypointID";

    public static final String COORDINATE_TYPE = "CoordinateType";

    /**
     * Saved under the shorter string "EliteInitialSelect".
     */
    public static final String ELITE_MEMBER_INITIAL_STATE_SELECT_COMPLETE = "EliteInitialSelect";

    public static final String SKIP_ELITE_SELECTOR = "SkipEliteSelector";

    public static final String DEVICE_LOGIN_PENDING = "DeviceLoginPending";
    /**
     * Despite the _USER_ID suffix on the constant, the stored string is "DeviceLogoutPending"; the
     * type of value kept under it is set by the callers, not here.
     */
    public static final String DEVICE_LOGOUT_PENDING_USER_ID = "DeviceLogoutPending";

    public static final String LAYER_QUERY_NOTICE              = "LayerQueryNotice";
    public static final String SHOW_DETAIL_LEVEL_CHANGED_NOTICE              = "ShowDetailLevelChanged";

    public static final String SHOW_PHOTO_MARKUP_NOTICE      = "ShowPhotoMarkupNotice";
    public static final String SHOW_TOGGLE_OFFLINE_NOTICE          = "ShowToggleOfflineNotice";
    public static final String SHOW_TILE_LIMIT_NOTICE          = "ShowTileLimitNotice";

    // Server sync
    public static final String TRACK_SYNCHRONIZATION_START_DATE        = "ONXTracksSynchronizationStartDate";
    /**
     * Tracks and markups each have a start-date key and an update-date key, and these strings
     * carry an ONX prefix that the constant names lack.
     */
    public static final String TRACK_UPDATE_DATE        = "ONXTracksUpdateDate";
    public static final String MARKUP_SYNCHRONIZATION_START_DATE = "ONXMarkupSynchronizationStartDate";
    public static final String MARKUP_UPDATE_DATE        = "ONXMarkupUpdateDate";
    /**
     * Saved as "MigrationEnvelopeExists", a string that differs from the constant name.
     */
    public static final String USE_MIGRATION_ENVELOPE = "MigrationEnvelopeExists";
    /**
     * Saved as "PostMigrationRegion", without the Needed suffix of the constant.
     */
    public static final String POST_MIGRATION_REGION_NEEDED = "PostMigrationRegion";

    public static final String REFRESH_LAYERS = "RefreshLayers";

}
