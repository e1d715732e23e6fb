package com.briritia.neotreksgrid;

import com.esri.android.map.event.OnStatusChangedListener;

public class GridConstants {
	
	public enum NavigationType{OFF, NAVIGATION, COMPASS};
	public static final int DefaultTileSize = 256;
	public static final int GRIDTileSize = 1024;
	public static final String AppOsVersion = "Android";
	public static final String kTSSettingsCurrentUserID = "kTSSettingsCurrentUserID";
	public static final String kTSSelectedStorageType = "kTSSelectedStorageType";
	public static final String kTSFieldModeEnabled = "kTSFieldModeEnabled";
	public static final String kTSUnits = "kTSUnits";
	public static final String ExternalStoragePathId = "ExternalStoragePathId";
	/**
	 * These special user ids are negative and must stay distinct from each other.
	 */
	public static final int kTSAnonymousUserID = -1;
    public static final int kTSAllUsersID = -2;
    public static final int kTSBundleUserID = -3;
    /**
     * Both timeouts are in milliseconds: 1000 * 120 = 120000, which is two minutes.
     */
    public static final int kESRIGlobalRequestTimeout = 1000 * 120;
    public static final int kESRIGlobalSocketTimeout = 1000 * 120;
	
	public static final TSStorageType TSDefaultStorageType = TSStorageType.TSExternalStorage;
	
	public static final int NumberOfTileDownloadRepeats = 3;
	
	public static final int NumberOfMilisecondsBeforeDownloadRepeats = 1000;
	
	public static final String kBririTiaGRIDServicesSecret = "YOUR_SERVICES_SECRET";
	
	//application settings
	public static boolean DEBUG = false;
	
    /**
     * Holds only static members and is never instantiated.
     */
    private GridConstants(){
    	
    }
    
    public static final int ERROR_CODE_DISCONNECTED = -1404;
    /**
     * This single instance is created at class load and carries ERROR_CODE_DISCONNECTED as its
     * code.
     */
    public static final OnStatusChangedListener.EsriStatusException ESRI_DISCONNECTED_EXCEPTION =	new OnStatusChangedListener.EsriStatusException(GridConstants.ERROR_CODE_DISCONNECTED);
    
}
