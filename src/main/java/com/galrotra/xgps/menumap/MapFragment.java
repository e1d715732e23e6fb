package com.galrotra.xgps.menumap;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.GraphicsLayerSketchState;
import com.briritia.neotreksgrid.tsmarkups.MarkupMenuDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSDialogCallBack;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSSymbolDialogCallBack;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.ITSRequestStatisticsProvider;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimate;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimatorTask;
import com.briritia.neotreksgrid.tsofflinelayer.TSRequestStatisticsProvider;
import com.briritia.utils.Log;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.regions.ONXRegionsLayer;
import com.galrotra.coredata.tracks.ONXLocationPoint;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.dialogs.CheckableOptionDialogFragment;
import com.galrotra.xgps.dialogs.ConversionDecisionDialog;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.ExpiredPurchasableDialogFragment;
import com.galrotra.xgps.dialogs.ExpiringTrialDialogFragment;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.OverlayDialogFragment;
import com.galrotra.xgps.dialogs.ReportErrorDialog;
import com.galrotra.xgps.dialogs.SelectStateDialogFragment;
import com.galrotra.xgps.dialogs.SelectTrialDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.region.ONXRegion;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.ONXPurchaseHelperDelegate;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utilities.TSScalebar;
import com.galrotra.xgps.utils.CompassRotationManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import galrotra.xgps.R;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBIcon;
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.ONXMarkupManagerDelegate;
import com.galrotra.xgps.markupsshare.ONXSaveMarkupError;
import com.galrotra.xgps.markupsshare.SymbolLoadTaskDelegate;
import com.galrotra.xgps.trek.ONXTrackService;
import com.galrotra.xgps.utils.DrawerManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import com.briritia.neotreksgrid.GridConstants;
import com.galrotra.xgps.popupwindows.ONXPopupWindow;
import com.galrotra.xgps.search.SearchType;
import com.galrotra.xgps.utils.GPSButtonController;
import com.galrotra.xgps.utils.Utils;
import java.util.LinkedHashMap;
import java.util.Map;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.briritia.neotreksgrid.tsofflinelayer.AGSLOD;
import com.briritia.neotreksgrid.tsofflinelayer.TSGrid;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.coredataloader.HeartBeat;
import com.galrotra.xgps.search.SearchResultModel;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.PermissionHandler;
import com.esri.android.map.event.OnPinchListener;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.search.ITSSearchLayer;
import com.briritia.neotreksgrid.search.TSSearchLayer;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsmarkups.ITSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.TSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSSketchGraphicsLayer;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.access.ONXAccessRequest;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.regions.ONXRegionsOperationType;
import com.galrotra.xgps.coredataloader.CoreDataUpdateType;
import com.galrotra.xgps.tsmarkups.TSGraphicsLayerCalloutShower;
import java.util.EnumSet;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsservice.objects.ITSDataset;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResolveConflictStrategy;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.regions.ONXRegionsOperation;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentOperation;
import java.util.HashSet;
import java.util.Set;
import android.support.v4.app.FragmentTransaction;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmelio.sdk.EventBuilder;
import com.welmelio.sdk.Welmelio;
import com.galrotra.coredata.ONXProductModel;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBBundle;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentManager;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.memberships.ONXAcquireMembershipRequest;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.products.ONXAcquireProductRequest;
import com.galrotra.xgps.coredataloader.RequestInfo;
import com.galrotra.xgps.dialogs.SelectTrialDialogFragment.PurchasableType;
import static com.galrotra.coredata.ONXResolveConflictStrategy.ONXResolveConflictAskUser;
import static com.galrotra.coredata.ONXResponseStatus.ONXResponseStatusSuccess;
import android.os.Build;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.briritia.utils.collections.CollectionUtils;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.db.ONXDBTrack;
import com.galrotra.coredata.tracks.ONXSynchronizeUserTrackOperation;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.coredata.usercontent.ONXUserContent;
import com.galrotra.xgps.utils.UserUniquePreferences;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import java.util.Iterator;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.briritia.neotreksgrid.TSCacheDetailLevel;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsservice.objects.ITSBundle;
import com.briritia.neotreksgrid.tsservice.objects.ITSUser;
import com.galrotra.xgps.layerpopup.LayerPopupController;
import com.galrotra.xgps.tsofflinelayer.TSRoamCacheGenerator;
import com.esri.core.geometry.Polyline;
import com.briritia.neotreksgrid.TSCacheAction;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.tsdummylayer.TSDefaultTileInfo;
import com.briritia.neotreksgrid.tsofflinelayer.TSDownloadEstimatorListener;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimator;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.utilities.NTUpdate;
import com.galrotra.coredata.tracks.ONXTrackPoint;
import com.galrotra.xgps.ONXUIService;
import java.text.DecimalFormat;
import android.graphics.Bitmap;
import com.esri.android.map.LocationDisplayManager;
import com.briritia.neotreksgrid.tsmarkups.MarkupsConstants;
import com.galrotra.coredata.icontypes.ONXIcon;
import com.galrotra.xgps.markupsshare.ShareUtils;
import android.support.annotation.NonNull;
import android.view.Gravity;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceLayer;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.coredata.db.ONXDBSublayer;
import com.galrotra.coredata.layer.ONXSublayer;
import com.galrotra.coredata.utils.Holder;
import com.galrotra.xgps.utils.ONXBundleInfo;
import com.galrotra.xgps.utils.ONXSublayerInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import com.welmelio.sdk.EmptyCredentialsException;
import com.welmelio.sdk.IWelmelioUserCredentials;
import com.galrotra.xgps.region.SelectedRegions;
import galrotra.xgps.XgpsActivity;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import com.galrotra.coredata.regions.ONXUserState;
import com.galrotra.xgps.dialogs.StateListItem;
import com.galrotra.xgps.markupsshare.SymbolLoadTask;
import java.io.File;
import java.util.UUID;
import com.esri.android.map.MapView;
import com.galrotra.coredata.db.ONXDBUserLayer;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentProgressDelegate;
import com.galrotra.xgps.layersbasemaps.ITagUpdateListener;
import com.galrotra.coredata.ONXObjectUpdateType;
import com.galrotra.coredata.ONXTagGroup;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.db.ONXDBTag;
import com.galrotra.coredata.layer.ONXTagsDto;
import com.galrotra.coredata.tag.ONXUserTag;
import com.galrotra.xgps.layersbasemaps.UpdateTagVisibilityTask;

/**
 * Displays the map portion of the app.
 */
/**
 * Hosts the main map view. It reacts to lifecycle changes by pausing and resuming the map,
 * location, heartbeats and sync timers, and it receives callbacks from the many dialogs and
 * helpers it implements.
 */
/**
 * The application Map
 */
/**
 * Map screen fragment. It is the listener for the map view, the regions layer, core data loading,
 * purchases, track logging and many dialogs, so most methods are callbacks whose calling thread is
 * decided elsewhere.
 */
/**
 * Support-library fragment that owns the TSMapView and receives callbacks for it, for the map SDK,
 * for purchase and track helpers and for every dialog it opens. Most methods use the map field
 * directly, so they expect it to be set before they are called.
 */
/**
 * Hosts the map and receives results from the dialogs it opens on its child fragment manager, plus
 * cache, purchase, track and map callbacks.
 */
/**
 * This is the core Fragment for the app.
 */
/**
 * Map screen fragment that receives callbacks from the map view, the data loaders, purchase and
 * search controllers and many dialogs. Its chrome is set per MapDisplayState through three
 * ViewFlippers and a set of overlay views.
 */
@SuppressWarnings("UnusedParameters")
public class MapFragment extends Fragment
    implements TSMapView.ITSMapViewListener, MessageDialogFragment.MessageDialogListener, ONXRequestDelegate,
    ONXRegionsDelegate, CoreDataLoaderDelegate, SelectTrialDialogFragment.SelectTrialDialogListener,
    EditableRetryDialog.EditableRetryDialogListener, ITSCacheGeneratorDelegate, OnStatusChangedListener, OnPanListener,
    ONXTrackHelper.TrackHelperInteractionListener, ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
    SearchTypeController.SearchTypeControllerListener, EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
    ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
    PurchaseController.PurchaseControllerListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
    ConversionDecisionDialog.ConversionDecisionInteractionListener,
    ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
    OverlayDialogFragment.OverlayDialogInteractionListener, ImageDialogFragment.ImageDialogListener,
    ImageSourceDialogFragment.ImageSourceDialogListener, ReportErrorDialog.OnReportErrorDialogInteractionListener,
    CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
    SelectStateDialogFragment.SelectStateDialogListener
{
    private static final String TAG = "MapFragment";
    private static final String ACCOUNT_STATUS = "AccountStatus";
    private static final String PURCHASES_TO_CONSUME_RETRY_DIALOG_TAG = "PurchasesToConsumeRetryDialog";
    private static final String MESSAGE_DIALOG_TAG = "MessageDialog";
    private static final int BASEMAPS_REQUEST_FAILED_DIALOG_TAG = 1;
    private static final int CORE_UPDATE_REQUEST_FAILED_DIALOG_TAG = 2;
    private static final int ACCESS_REQUEST_FAILED_DIALOG_TAG = 3;
    private static final int ACQUIRE_REQUEST_FAILED_DIALOG_TAG = 4;
    private static final int ACQUIRE_UNFINISHED_PURCHASE_FAILED_TAG = 8;
    private static final int NEW_PURCHASE_FAILED_TAG = 9;

    private static final int USE_LOCATION_KEY = 1;

    private static final int SECOND_ROW_MAIN = 0;
    private static final int SECOND_ROW_SEARCH = 1;

    private static final int TOP_BAR_MAIN = 0;
    private static final int TOP_BAR_SEARCH = 1;
    private static final int TOP_BAR_MARKUPS = 2;
    private static final int TOP_BAR_MANAGE_TRACK = 3;
    private static final int TOP_BAR_BLANK = 4;
    private static final int TOP_BAR_GONE = 5;

    private static final int BOTTOM_BAR_MAIN = 0;
    private static final int BOTTOM_BAR_MARKUPS = 1;
    private static final int BOTTOM_BAR_BLANK = 2;
    private static final int BOTTOM_BAR_GONE = 3;

    private static final String RETRY_DIALOG_TAG = "RetryDialog";
    private static final String TRIAL_ACQUIRED_TAG = "TrialAcquired";

    private static final int REPURCHASE_FAILED_TAG = 7;

    /**
     * Tag values repeat between these groups (2 and 4 each appear twice), so a tag is unique only
     * within the dialog that reports it back.
     */
    private static final int NEW_SAVED_MAP_TAG = 0;
    private static final int EDIT_SAVED_MAP_TAG = 2;
    private static final int CANCEL_MARKUP_TAG = 2;
    private static final int SAVE_MARKUP_TAG = 3;
    private static final int RETRY_PRODUCTS_TO_CONSUME_TAG = 6;

    private static final int ELITE_MEMBER_SELECT = 0;

    private static final int LAYER_QUERY_TIP_TAG = 2;

    /**
     * The receiver reads the logged point from the intent extras under this key.
     */
    public static final String EXTRA_LOCATION_POINT = "com.galrotra.coredata.tracks.EXTRA_LOCATION_POINT";
    /**
     * The broadcast action sent when a location point is logged.
     */
    public static final String LOCATION_POINT_LOGGED_EVENT = "com.galrotra.coredata.tracks.LOCATION_POINT_LOGGED_EVENT";

    private ITSRequestStatisticsProvider statisticsProvider = new TSRequestStatisticsProvider();

    private int userID;
	/**
	 * Written under the fragment's monitor in accessUpdated but read under trialLock in
	 * handleTrial; volatile keeps the latest reference visible across both.
	 */
	private volatile ONXAccess userAccess = null;
    /**
     * -1 is the starting value, and it is what gets saved as SymbolIconId if nothing changes it.
     */
    private int iconId = -1;

    private static final String SELECT_PRODUCT_TRIAL_DIALOG_FRAGMENT_TAG = "SelectProductTrialDialogFragment";
    private static final String SELECT_MEMBERSHIP_TRIAL_DIALOG_FRAGMENT_TAG = "SelectMembershipTrialDialogFragment";

    private static final String GRID_VISIBLE_KEY = "GridVisible";
    private static final String SKETCH_TYPE_KEY = "SketchType";
    private static final String GRAPHICS_LAYER_STATE = "GraphicsLayerState";
    private static final String NAV_BARS_VISIBLE = "NavBarsVisible";
    private static final String MAP_STATE_KEY = "MapState";
    private static final String MAP_DISPLAY_STATE_KEY = "MapDisplayState";

    private static final int MENU_OVERLAY_TAG = 1;
    private static final int SAVE_DROP_POINT_KEY = 0;
    private static final int SAVE_TRACK_TAG = 4;
    private static final int TEXT_MARKUP_TAG = 1;

    private static final int CANCEL_TRACK_TAG = 4;
    private static final int CONFLICT_DIALOG_RESPONSE_TAG = 5;
    private static final int TRACK_CONFLICT_DIALOG_RESPONSE_TAG = 10;
    private static final int SEARCH_OVERLAY_TAG = 0;

    private static final int READ_WRITE_UNAVAILABLE_DIALOG = 3;

    private static int MARKUPS_GALLERY_ACTIVITY_RESULT = 10;
    private static int MARKUPS_PHOTO_ACTIVITY_RESULT = 20;

    private static final int CACHE_NOTIFICATION = 2;
    private static final int CACHE_FINISHED_NOTIFICATION = 3;

    private ImageView compass;
    private TextView progressText;
    private TextView activeMarkupTitle;
    private ImageButton gpsButton;
    private TextView coordText;
    private View offlineMapsMode;
    private ViewFlipper bottomBarFlipper;
    private ViewFlipper topBarFlipper;
    private ViewFlipper secondRowFlipper;
    private TSScalebar scalebar;
    private ONXLayer basemapLayer;
    private View acquiringTrial;
    private Object trialLock = new Object(); //lock used to make productsTrialHandled and membershipTrialHandled threadsafe.

	/**
	 * Guards against starting a second restore while one is running. It is cleared only when no
	 * purchases are left to finish or when the restore fails to start.
	 */
	private volatile boolean restorePurchasesInProgress;
	/**
	 * Set once the access server has answered. It is passed on to accessUpdated whenever the
	 * purchase restore ends, fails or cannot start.
	 */
	private volatile boolean accessServerUpdated = false;

    private boolean forceSmallSynchronizationDelay = false;
    private boolean dialogShowing = false;

    // Trial
    private View trialNoticeLayout;
    private volatile boolean membershipTrialHandled = false;
    /**
     * Set once a trial query has started, or for Elite, so the trial is not requested again.
     */
    private volatile boolean productsTrialHandled = false;
    private boolean shouldCheckExpirations = true;

    /**
     * Holds the result of map.retainState() from the last onPause. It stays null until the first
     * pause.
     */
    private String mapState = null;
    private MapDisplayState mapDisplayState;

	/**
	 * Null or a list of pending purchases. The first entry is always the next one to finish, and
	 * it must be removed before the following one is attempted.
	 */
	private List<ONXPurchaseHelper.PurchasedPurchasableData> purchasesToRestore = null;

    private View centerCrosshair;
    private View saveButton;

    private ONXTrackHelper trackHelper;
    /**
     * Its synchronization timer is stopped in onPause, as is the markup synchronizer's.
     */
    private TrackSynchronizer trackSynchronizer = new TrackSynchronizer(this);

    // When set, saving updates this saved map instead of creating a new one.
    private TSCacheHistory activeCache;

    /**
     * This listener opens the chain that restores purchased items that were never consumed.
     * restorePurchasesInProgress stays true until the chain ends through an error, an empty list
     * or a cancel.
     */
    private ONXPurchaseHelper.ONXPurchasedPurchasablesListener retrieveProductsToConsumeListener
        = new ONXPurchaseHelper.ONXPurchasedPurchasablesListener()
    {
        @Override
        public void onPurchasedPurchasablesRetrieved(List<ONXPurchaseHelper.PurchasedPurchasableData> PurchasedPurchasables, String errorMessage)
        {
            Log.d(TAG, "ONXPurchasedPurchasablesListener");
            // Restore all purchased Purchasables which were not removed (consumed)

            // On error, stop restoring and re-apply the current access
            if (errorMessage != null)
            {
                Log.e(TAG, "Error retrieving purchased products that should be consumed: " + errorMessage);
                // On error, restoring stops and the access already held is applied again. Nothing
                // is applied if no access has been loaded yet.
                restorePurchasesInProgress = false;

                if (null != userAccess)
                {
                    accessUpdated(userAccess, accessServerUpdated, false);
                }
            }
            else
            {
                Log.i(TAG, "Products to be consumed: " + PurchasedPurchasables.size());

                // The list is stored before checkUnfinishedItemPurchase runs, so that step works
                // from this list.
                purchasesToRestore = PurchasedPurchasables;

                // A non-empty list keeps the restore in progress. Only an empty list ends it here
                // and applies the current access.
                if (!PurchasedPurchasables.isEmpty())
                {
                    checkUnfinishedItemPurchase();
                }
                else
                {
                    restorePurchasesInProgress = false;

                    if (null != userAccess)
                    {
                        accessUpdated(userAccess, accessServerUpdated, false);
                    }
                }
            }
        }

        @Override
        public int getCurrentUserID()
        {
            return getCurrentUserId();
        }
    };

    /**
     * Each finished item leads to checkUnfinishedItemPurchase, so unfinished purchases are handled
     * one at a time until none are left.
     */
    private ONXPurchaseHelperDelegate finishConsumeDelegate = new ONXPurchaseHelperDelegate()
    {
        @Override
        public void itemPurchaseFinished(ONXPurchasable Purchasable, ONXAccess newAccess)
        {
            Log.d(TAG, "itemPurchaseFinished");
            // The item is removed before the next check. Otherwise the same purchase would be
            // picked up again.
            removeFromUnfinishedPurchases(Purchasable);
            // The access returned by the finished purchase is applied with its server-updated
            // argument set to true.
            accessUpdated(newAccess, true);
            checkUnfinishedItemPurchase();
        }

        @Override
        public void itemPurchaseFailed(ONXPurchasable Purchasable, ONXPurchaseError error)
        {
            Log.d(TAG, String.format("itemPurchaseFailed Cause: %s Message: %s", error.getCause().name(), error.getMessage()));

            if (null != error.getPurchaseErrorCode())
            {
                Log.d(TAG, "Purchase eror code: " + error.getPurchaseErrorCode());
            }

            if (null != error.getException())
            {
                Log.d(TAG, "Purchase exception.", error.getException());
            }

            // A failure shows a dialog and does not clear restorePurchasesInProgress. Only a
            // cancel, an error or an empty list clears it.
            showPurchaseFailedDialog(Purchasable, error);
        }

        @Override
        public void itemPurchaseCanceled(ONXPurchasable Purchasable)
        {
            Log.d(TAG, "itemPurchaseCanceled");
            // A cancel ends the restore without applying access again.
            restorePurchasesInProgress = false;
        }

        @Override
        public void itemPassedPlayStore()
        {

        }

        // This delegate returns the userID field. The listener above returns getCurrentUserId()
        // instead.
        @Override
        public int getCurrentUserID()
        {
            return userID;
        }
    };

    private boolean resumed = false;

    // Starts true so the first text markup asks for its text.
    private boolean showTextMarkupDialog = true;

    private int currentGridZoomLevel = 0;
    private boolean hideCompass = false;
	// controller for rotating the compass image.
	private CompassRotationManager compassRotationManager;

    /**
     * Both synchronizers are built with this fragment and are stopped only in onDestroy.
     */
    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);

    private boolean doPhotoMarkup = false;
    /**
     * Set when the Elite state selector could not be shown because the fragment's state was
     * already saved.
     */
    private boolean showEliteStateList = false;

    /*
        Holds the delayed activity result until it is handled.
     */
    private static class ActivityResultHolder{
        public int requestCode;
        public int resultCode;
        public Intent data;
    }

    /**
     * This is set in onActivityResult and consumed by handleDelayedOnActivityResult.
     */
    private ActivityResultHolder resultHolder;

    /**
     * Most of these callbacks only log. showMenuBySketchType is the only one that does anything,
     * and it forwards only when menuListener is set.
     */
    private MarkupMenuDelegate markupMenuDelegate = new MarkupMenuDelegate()
    {
        @Override
        public void rootMenu()
        {
            Log.d(TAG, "Markup menu dummy: rootMenu");
        }

        @Override
        public int getUserId()
        {
            Log.d(TAG, "Markup menu dummy: getUserId");
            // The user id is read from UserDefaults under "UserIDKey", so this call needs the
            // fragment to be attached to an activity.
            return UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
        }

        @Override
        public void Reload()
        {
            Log.d(TAG, "Markup menu dummy: reload");
        }

        @Override
        public void updateContentAdapter()
        {
            Log.d(TAG, "Markup menu dummy: updateContentAdapter");
        }

        @Override
        public void showIconDialog(String sketchName, TSDialogCallBack<TSSymbolDialogCallBack> symbolDialogCallBackTSDialogCallBack)
        {
            Log.d(TAG, "Markup menu dummy: showIconDialog");
        }

        @Override
        public void showImageDialog(String layername)
        {
            Log.d(TAG, "Markup menu dummy: showImageDialog");
        }

        @Override
        public void showMenuBySketchType(TSMarkupElementType elementType)
        {
            Log.d(TAG, "showMarkupMenuBySketchType");
            if (null != menuListener)
            {
                menuListener.showMarkupMenuBySketchType(elementType);
            }
        }
    };

    /**
     * The host activity must implement this. onAttach enforces it with a cast.
     */
    public interface OnMapFragmentInteractionListener {
        public void onMenuItemClicked(MenuItem item);

        public boolean checkPurchaseInProgress();
        public boolean locationEnabled(boolean showConfirmation);
        public void onTilesConversionFinished();
        public void onBeginPurchaseProcess(Integer layerId, boolean forPackageUnavailable);
        public void onUpdateSelectionDownloadEstimate(TSLayerDownloadEstimate estimate);
        public void onSaveMapSuccess();
        public void onAccessUpdated(ONXAccess updatedAccess, boolean firstAccess);
        public void onGridZoomLevelChanged();
        public void onNavTo();
        public void showMarkupMenuBySketchType(TSMarkupElementType type);
        public void onReceivedLocationPoint();
        public void onToggleSearch(boolean enabled);
        public void setSearchResultFragment(String displayString, boolean showControl, SpatialReference spatialReference);

        public void onMarkupsSyncComplete();
        public void onMapToolbarItemClick(MapToolbarItem item);
    }

    // interaction object
    private OnMapFragmentInteractionListener menuListener;

    /**
     * Layer IDs here mark layers as visible for the current extent when infos are built.
     */
    private List<Integer> layersInMapView = new ArrayList<>();
	/**
	 * Bundle IDs that intersect the current map extent. getBundlesInfo only reads it, through
	 * contains, to fill visibleForCurrentExtent.
	 */
	private List<Integer> bundlesInMapView = new ArrayList<>();

    private boolean restoreGrid = false;
    /**
     * This gates reading the graphics layer state in onSaveInstanceState.
     */
    private boolean mapGraphicsLayerLoaded = false;
    private boolean firstFragmentCreation = true;

    private Date lastMapDrawUpdateDate;

    private boolean notifyFailedLayers = true;

    private String imageTempFile;

    private GraphicsLayerSketchState graphicsLayerSketchState;

    /**
     * Clicking a search-type button checks it by its view id. The button's parent must be a
     * RadioGroup and the button must have an id.
     */
    private final View.OnClickListener searchTypeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ((RadioGroup) view.getParent()).check(view.getId());
        }
    };

    /**
     * Every child of the group is cast to Button, so a child of any other type throws. The checked
     * child gets white text and the others get the theme color. A check id that matches no child
     * leaves every button unselected.
     */
    private final RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i)
        {
            for (int j = 0; j < radioGroup.getChildCount(); j++)
            {
                Button view = (Button) radioGroup.getChildAt(j);
                if (view.getId() == i)
                {
                    view.setSelected(true);
                    view.setTextColor(Color.WHITE);
                }
                else
                {
                    view.setSelected(false);
                    view.setTextColor(getResources().getColor(R.color.app_theme_color));
                }
            }
        }
    };

    private LayerInfoManager layerInfoManager;

    /**
     * Receiver for incoming location points.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver()
    {
        // The buffer is created only when a point arrives with no listener set, and is null at all
        // other times.
        private List<ONXLocationPoint> savedPoints = null;

        @Override
        public void onReceive(final Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            final ONXLocationPoint point = extras.getParcelable(EXTRA_LOCATION_POINT);

            // onReceive can run off the main thread, so all work on savedPoints and trackHelper is
            // posted to the main looper. Only main-thread code touches the buffer, so it needs no
            // locking.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Points that arrive before menuListener is set are held in savedPoints
                    // instead of being dropped, in arrival order.
                    if(MapFragment.this.menuListener == null)
                    {
                        // Buffer points until the menu listener is set
                        if(savedPoints == null)
                        {
                            savedPoints = new ArrayList<>();
                        }
                        savedPoints.add(point);
                        return;
                    }

                    // Handle the tracks
                    if(savedPoints != null)
                    {
                        // The new point goes after the buffered ones, so trackHelper sees every
                        // point in the order it was received. For example, two buffered points
                        // plus this one makes three calls, oldest first.
                        savedPoints.add(point);
                        for(ONXLocationPoint locationPoint : savedPoints)
                        {
                            trackHelper.receivedLocationPoint(locationPoint);
                        }
                        // Clearing the buffer sends later points down the direct path below, so
                        // each buffered point is replayed only once.
                        savedPoints = null;
                        Log.d(TAG, "Unloaded Saved Location Points");

                        // onReceivedLocationPoint fires once for the whole flushed batch, not once
                        // per replayed point, and only while a track is being recorded.
                        if(trackHelper.isCurrentlyTracking())
                        {
                            menuListener.onReceivedLocationPoint();
                        }
                    }
                    else
                    {
                        trackHelper.receivedLocationPoint(point);
                        Log.d(TAG, "received location point");

                        if(trackHelper.isCurrentlyTracking())
                        {
                            menuListener.onReceivedLocationPoint();
                        }
                    }
                }
            });
        }
    };
    /**
     * Set when field mode changes while map is null, and cleared once the change reaches the map.
     * A later caller can use it to apply the missed update.
     */
    boolean missedFieldModeUpdate = false;
    private boolean _offlinePopupShowing = false;
    private ONXRegionsLayer regionsLayer = null;
    private TSLayerDownloadEstimatorTask estimatorTask;
    private final Object ESTIMATE_LOCK = new Object();
    private Intent cacheService;
    // Shared by the download, conversion and delete dialogs; each run replaces the previous one.
    private Dialog cachingDialog;
    /**
     * A synchronized list makes each add from the regions query callback atomic; iterating it
     * still needs a lock on the list itself.
     */
    private List<ONXRegion> allRegions = Collections.synchronizedList(new ArrayList<>());

    private TSMapView map;
    private boolean _checkifCurrentBasemapHasUpdated;
    private boolean _checkIfCurrentLayersHaveUpdated;
    private GraphicsLayer graphicsLayer;
    private ListView previousSearchList;

    private SearchTypeController currentType;

    private SearchView searchInput;

    // current Purchasable of a purchase process
    private ONXPurchasable currentPurchasable;

    // created on the first purchase with this fragment as listener - handles purchase process of Purchasables
    private PurchaseController purchaseController;

    /**
     * A Boolean rather than a boolean, so null means no value has been set yet, which is different
     * from false.
     */
    private Boolean layerQueryNotice = null;

    private int previousMapMode;

    /**
     * Saving, deleting and cancelling all leave markup mode. A failed save shows a dialog, and a
     * failed delete is ignored.
     */
    private ONXMarkupManagerDelegate markupManagerDelegate = new ONXMarkupManagerDelegate() {
        @Override
        public void didSaveElement(String elementName) {
            MapFragment.this.exitMarkupMode();
        }

        @Override
        public void didFailToSaveElement(ONXSaveMarkupError error) {
            String title = "Failed to Save Markup";
            MapFragment.this.showMessageDialog(title, error.getMessage(), "Ok");
        }

        @Override
        public void didDeleteElement(TSMarkupElement element) {
            MapFragment.this.exitMarkupMode();
        }

        @Override
        public void didFailToDeleteElement(String error) {
        }

        @Override
        public void didUpdateMarkupProperty() {
            MapFragment.this.configurePropertyButtons();
        }

        @Override
        public void didCancelMarkup() {
            MapFragment.this.exitMarkupMode();
        }

        @Override
        public void onChangePhotoMarkupImage() {
            DrawerManager.closeRightDrawer();
            // The flag is set before showImageDialog, so it is already true when that dialog
            // reports back.
            MapFragment.this.doPhotoMarkup = true;
            MapFragment.this.showImageDialog();
        }

        @Override
        public void didEnterSketchMode() {
            // The left drawer stays disabled while a markup is being sketched.
            DrawerManager.disableLeftDrawer();
            MapFragment.this.setMapDisplayState(MapDisplayState.EditMarkup);
        }

        @Override
        public void onNoIconsDownloaded() {
            MapFragment.this.showAttemptIconDownloadDialog(true);
        }
    };

    /**
     * No thread is stated for this callback, so the dialog work is posted to the UI thread. A null
     * activity means the fragment is detached, and then no message is shown.
     */
    private SymbolLoadTaskDelegate symbolLoadTaskDelegate = new SymbolLoadTaskDelegate() {
        @Override
        public void iconTypeLoadComplete() {
            Activity activity = MapFragment.this.getActivity();
            if (activity != null) {
                Log.d("MapFragment", "iconTypeLoadComplete activity not null");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tell the user whether the icon download succeeded this time
                        boolean nowThereAreIcons = ONXDBIcon.anyIconsDownloaded(ONXDBHelper.getInstance());
                        String button = "Ok";
                        String title;
                        String message;
                        if (nowThereAreIcons) {
                            title = MapFragment.this.getString(R.string.icons_downloaded_title);
                            message = MapFragment.this.getString(R.string.icons_downloaded_message);
                        } else {
                            title = MapFragment.this.getString(R.string.icons_failed_again_title);
                            message = MapFragment.this.getString(R.string.icons_failed_again_message);
                        }
                        MapFragment.this.showMessageDialog(title, message, button);
                    }
                });
            } else {
                Log.d("MapFragment", "iconTypeLoadComplete activity null");
            }
        }
    };

    private BroadcastReceiver purchaseCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getExtras().getBoolean("PurchaseSuccess");
            // Only a successful purchase hides the trial notice. A failed one leaves it as it is.
            if (success) {
                MapFragment.this.toggleTrialNoticeLayout(false);
            }
        }
    };

    private BroadcastReceiver regionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MapFragment", "Region Changed");
            List<Integer> regionIds = intent.getExtras().getIntegerArrayList("RegionIDs");
            boolean added = intent.getExtras().getBoolean("RegionAdded");
            List<Integer> layersAdded = new ArrayList<>();
            List<Integer> layersRemoved = new ArrayList<>();
            // A null layer list means no layer is updated for this broadcast. A layer with no
            // region UID never matches. With regionIds [3] and added false, layer 10 in region 3
            // goes into layersRemoved and layer 11 in region 5 is left alone.
            List<ONXLayerInfo> layerInfos = MapFragment.this.getLayersInfo(false);
            if (layerInfos != null) {
                // Collect the layers that belong to the changed regions
                for (ONXLayerInfo info : layerInfos) {
                    if (info.getLayer().getRegionUID() != null && regionIds.contains(info.getLayer().getRegionUID())) {
                        // The single RegionAdded flag applies to every listed region, so one
                        // broadcast fills only one of the two lists.
                        if (added) {
                            layersAdded.add(Integer.valueOf(info.getLayer().getLayerID()));
                            continue;
                        }
                        layersRemoved.add(Integer.valueOf(info.getLayer().getLayerID()));
                    }
                }
                // The manager is called only for a non-empty list, so a broadcast that matches no
                // layer makes no call.
                if (!layersAdded.isEmpty()) {
                    MapFragment.this.layerInfoManager.layerInfosRegionChanged(layersAdded, true);
                }
                if (!layersRemoved.isEmpty()) {
                    MapFragment.this.layerInfoManager.layerInfosRegionChanged(layersRemoved, false);
                }
            }
        }
    };

    private BroadcastReceiver reportErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraText = intent.getExtras().getString("ReportErrorValues");
            String latLongText = intent.getExtras().getString("ReportErrorLatLong");
            ReportErrorDialog dialog = ReportErrorDialog.newInstance(extraText, latLongText);
            // The dialog is shown through the child fragment manager under the tag "ReportError".
            dialog.show(MapFragment.this.getChildFragmentManager(), "ReportError");
        }
    };

    /**
     * The compass, crosshair, offline button, coordinate text and scale bar are refreshed only in
     * the Full display state. Pinch-to-rotate and field mode are applied whatever the state.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("PinchToRotate")) {
                if (MapFragment.this.mapDisplayState == MapDisplayState.Full) {
                    MapFragment.this.toggleCompass(true);
                }
                // The setting is read again from UserDefaults, with false when it is absent.
                boolean enabled = UserDefaults.getInstance(MapFragment.this.getActivity())
                        .getBoolean("PinchToRotate", false);
                MapFragment.this.togglePinchToRotate(enabled);
            } else if (key.equals("kTSCrosshairEnabled")) {
                if (MapFragment.this.mapDisplayState == MapDisplayState.Full) {
                    MapFragment.this.toggleCenterCrossHair(true);
                }
            } else if (key.equals("kTSFieldModeEnabled")) {
                MapFragment.this.toggleFieldMode();
                if (MapFragment.this.mapDisplayState == MapDisplayState.Full) {
                    MapFragment.this.toggleOfflineModeButton(true);
                }
            } else if (key.equals("ShowCurrentLocation")) {
                if (MapFragment.this.mapDisplayState == MapDisplayState.Full) {
                    MapFragment.this.toggleCoordText(true);
                }
            } else if (key.equals("ScaleBarEnabled") && MapFragment.this.mapDisplayState == MapDisplayState.Full) {
                MapFragment.this.toggleScalebar(true);
            }
        }
    };

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance() {
        // The arguments bundle is set even though it is empty.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate and onDestroy run once for the fragment's
        // whole life, not on each configuration change. Fields such as the synchronizers,
        // trackHelper and mapDisplayState therefore survive rotation, while onAttach and onDetach
        // run again for each new host.
        this.setRetainInstance(true);
        ONXPurchaseHelper.getInstance(getActivity()).setInitializedListener(MapFragment.this);
    }

    /**
     * When the helper is already initialized, the callback is invoked directly here. initializeIAP
     * is still called afterwards in both cases.
     */
    private void initializePurchaseHelper() {

        //already initialized?
        if (ONXPurchaseHelper.getInstance(getActivity()).isInitialized()) {
            this.onONXPurchaseHelperInitialized();
        }

        ONXPurchaseHelper.getInstance(getActivity()).initializeIAP();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Each receiver registered here is unregistered in onDetach. Since a retained fragment
        // attaches again after every configuration change, the two lists must stay in step or a
        // receiver is registered twice.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(regionChangedReceiver, new IntentFilter("RegionChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reportErrorReceiver, new IntentFilter("ReportErrorBroadcast"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseCompleteBroadcastReceiver, new IntentFilter("PurchaseComplete"));

        try{
            // The host activity must implement OnMapFragmentInteractionListener. Otherwise
            // attaching fails with a ClassCastException that names the host.
            menuListener = (OnMapFragmentInteractionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMapFragmentInteractionListener.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop markup and track synchronization
        markupSynchronizer.stopSynchronizationOperations();
        trackSynchronizer.stopSynchronizationOperations();

        if (trackHelper != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
            if (trackHelper.isServiceRunning() == true) {
                // stop service when fragment is destroyed
                Log.d("MapFragment", "serviceStopped");
                Activity activity = getActivity();
                // onDestroy runs before onDetach, so getActivity() still returns the host here,
                // which is needed to stop the service.
                activity.stopService(new Intent(getActivity(), ONXTrackService.class));
                trackHelper.setServiceRunning(false);
            }
        }

        // A purchase in progress keeps the helper open. The listener below is cleared either way,
        // so the helper has no route back into this destroyed fragment.
        if (!ONXPurchaseHelper.getInstance(getActivity()).isPurchaseInProgress()) {
            ONXPurchaseHelper.getInstance(getActivity()).close();
        }
        ONXPurchaseHelper.getInstance(getActivity()).setInitializedListener(null);

        // A dialog still showing is dismissed so that it does not outlive the fragment.
        if(cachingDialog != null && cachingDialog.isShowing()) {
            cachingDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped so that a detached fragment does not keep the old
        // activity.
        menuListener = null;
        // The sketcher is cancelled and its delegates cleared so that it holds no references into
        // the detached fragment.
        TSMarkupSketcher sketcher = ONXMarkupManager.getInstance(getActivity()).getMarkupSketcher();
        if(sketcher != null) {
            sketcher.cancel();
            sketcher.setMarkupsViewDelegate(null);
            sketcher.setMeasurementDelegate(null);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(regionChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reportErrorReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseCompleteBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the map state
        if(this.mapState != null) {
            outState.putString("MapState", this.mapState);
        }
        // The state is read from the live graphics layer only once it has loaded. Before that, the
        // last stored state is written, which may be null.
        if (this.mapGraphicsLayerLoaded) {
            this.graphicsLayerSketchState = map.getGraphicsLayer().getState();
        }
        outState.putSerializable("GraphicsLayerState", this.graphicsLayerSketchState);
        if(getSketcher() != null) {
            // The sketch type is saved only while a sketcher exists.
            outState.putInt("SketchType", getSketcher().getSketchType().getId());
        }
        boolean showGrid = map.getGRID().isVisible();
        outState.putBoolean("GridVisible", showGrid);
        outState.putBoolean("HideCompass", hideCompass);
        outState.putInt("SymbolIconId", iconId);
        outState.putInt("MapDisplayState", mapDisplayState.getId());

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("MapFragment", "onCreateView");

		// A non-null bundle means the fragment is being recreated, not shown for the first time.
		if(savedInstanceState != null)
		{
			firstFragmentCreation = false;
		}

		// Inflate the layout that holds the map components
		View rootLayout = inflater.inflate(R.layout.fragment_map, container, false);

		//initialize map
		initializeMap(savedInstanceState, rootLayout);

		acquiringTrial = rootLayout.findViewById(R.id.acquiring_trial_overlay);
		acquiringTrial.setVisibility(View.GONE);

		//top toolbar buttons
		View menu = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
		menu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu help overlay appears on every menu tap until the ShowMenuOverlay
				// preference becomes false; it defaults to true.
				boolean showMenuOverlay = UserDefaults.getInstance(getActivity()).getBoolean("ShowMenuOverlay", true);
				if(showMenuOverlay)
				{
					showMenuOverlay();
				}

				//open left drawer
				DrawerManager.openLeftDrawer();
			}
		});

		View startSearch = rootLayout.findViewById(R.id.map_top_navigation_bar_start_search_button);
		startSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.setUpSearch();
			}
		});

		View markupsButton = rootLayout.findViewById(R.id.map_top_navigation_bar_markups_off_button);
		markupsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// menuListener must be non-null by the time any toolbar button is clicked.
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.Markups);
			}
		});

		View layers = rootLayout.findViewById(R.id.map_top_navigation_bar_layers_button);
		layers.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMenuItemClicked(MenuItem.Layers);
			}
		});

		//search view
		searchInput = (SearchView)rootLayout.findViewById(R.id.map_search_input);
		// Keep the search field expanded rather than collapsed to an icon, both now and when it
		// would otherwise revert to its default.
		searchInput.setIconified(false);
		searchInput.setIconifiedByDefault(false);
		//look up the internal views of the search widget to restyle them
		//TODO: these ids break really easily and may be unhappy
		int searchPlateId = searchInput.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		int searchHintIconId = searchInput.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
		int searchTextId = searchInput.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

		View searchPlate = (View)searchInput.findViewById(searchPlateId);
		if(searchPlate != null)
		{
			searchPlate.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_text_background));
		}

		ImageView searchHint = (ImageView)searchInput.findViewById(searchHintIconId);
		if(searchHint != null)
		{
			searchHint.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_search));
			searchHint.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//clear focus and start searching
					String query = MapFragment.this.searchInput.getQuery().toString();
					// An empty query is ignored, so tapping the icon on a blank field does
					// nothing.
					if(query != null && !query.isEmpty())
					{
						MapFragment.this.searchInput.clearFocus();
						MapFragment.this.startSearch(query);
					}
				}
			});
		}

		TextView searchText = (TextView)searchInput.findViewById(searchTextId);
		searchInput.clearFocus();
		//set listener to handle return button press
		searchInput.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				//remove focus and start searching
				Log.d("MapFragment", "Query text submit! Query: " + query);
				MapFragment.this.searchInput.clearFocus();
				MapFragment.this.startSearch(query);
				// Returning true marks the submit as handled, so SearchView does not run its own
				// default search action.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Returning false leaves text changes to SearchView's default handling.
				return false;
			}
		});

		View searchCancel = rootLayout.findViewById(R.id.map_search_cancel);
		searchCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//leave search and clear the search text
				MapFragment.this.setMapDisplayState(MapDisplayState.Full);
				searchText.setText("");
				MapFragment.this.menuListener.onToggleSearch(false);

			}
		});

		//GPS button
		final GPSButtonController controller = GPSButtonController.getInstance(getActivity());
		GPSButtonController.GPSButtonState currentState = controller.getCurrentState();
		gpsButton = (ImageButton)rootLayout.findViewById(R.id.map_gps_toolbar_button);
		// setGPSButtonState uses the map, so initializeMap must have run first; compass and
		// compassRotationManager may still be null here, which that method checks for.
		setGPSButtonState(currentState);
		gpsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// toggleGPSState returns the next state, and setGPSButtonState may still fall back
				// to Off if no location is available.
				GPSButtonController.GPSButtonState state = controller.toggleGPSState();
				MapFragment.this.setGPSButtonState(state);
			}
		});

		View activitiesButton = rootLayout.findViewById(R.id.map_activities_toolbar_button);
		activitiesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.Activities);
			}
		});

		View accessButton = rootLayout.findViewById(R.id.map_info_toolbar_button);
		accessButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.Access);
			}
		});

		//markup text items
		View cancelMarkup = rootLayout.findViewById(R.id.active_markup_cancel_button);
		cancelMarkup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCancelMarkupDialog();
			}
		});

		View markupSettings = rootLayout.findViewById(R.id.active_markup_reconfigure_button);
		markupSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.MarkupsReconfigure);
			}
		});

		//manage track text items
		View cancelTrack = rootLayout.findViewById(R.id.manage_track_cancel_button);
		cancelTrack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCancelTrackDialog();
			}
		});

		View manageTrack = rootLayout.findViewById(R.id.manage_track_reconfigure_button);
		manageTrack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.ManageTrack);
			}
		});


		//search view
		final RadioGroup searchOptions = (RadioGroup)rootLayout.findViewById(R.id.search_type_radiogroup);
		searchOptions.setOnCheckedChangeListener(toggleListener);

		Button placeSearch = (Button)rootLayout.findViewById(R.id.search_type_button_place);
		SearchTypeController searchController = new SearchTypeController(getActivity(), "SearchByPlace", getResources().getString(R.string.search_place_hint), placeSearch, SearchType.Place, this);

		Button addressSearch = (Button)rootLayout.findViewById(R.id.search_type_button_address);
		SearchTypeController addressController = new SearchTypeController(getActivity(), "SearchByAddress", getResources().getString(R.string.search_address_hint), addressSearch, SearchType.Address, this);

		Button longLatSearch = (Button)rootLayout.findViewById(R.id.search_type_button_long_lat);
		SearchTypeController longLatController = new SearchTypeController(getActivity(), "SearchByLongLat", getResources().getString(R.string.search_long_lat_hint), longLatSearch, SearchType.LongLat, this);

		Button landownerSearch = (Button)rootLayout.findViewById(R.id.search_type_button_landowner);
		SearchTypeController landownerController = new SearchTypeController(getActivity(), "SearchByLandowner", getResources().getString(R.string.search_landowner_hint), landownerSearch, SearchType.Landowner, this);

		previousSearchList = (ListView)rootLayout.findViewById(R.id.previous_search_list);

		// The saved search type is stored as an int and defaults to 0; any value not matched below
		// falls back to Place search.
		int selectedSearchType = UserDefaults.getInstance(getActivity()).getInt("SelectedSearchType", 0);
		SearchType type = SearchType.fromValue(selectedSearchType);
		switch(type)
		{
			case Place:
				searchOptions.check(placeSearch.getId());
				currentType = searchController;
				searchInput.setQueryHint(searchController.getSearchHint());
				break;
			case Address:
				searchOptions.check(addressSearch.getId());
				currentType = addressController;
				searchInput.setQueryHint(addressController.getSearchHint());
				break;
			case LongLat:
				searchOptions.check(longLatSearch.getId());
				currentType = longLatController;
				searchInput.setQueryHint(longLatController.getSearchHint());
				break;
			case Landowner:
				searchOptions.check(landownerSearch.getId());
				currentType = landownerController;
				searchInput.setQueryHint(landownerController.getSearchHint());
				break;
			default:
				searchOptions.check(placeSearch.getId());
				currentType = searchController;
				searchInput.setQueryHint(searchController.getSearchHint());
				break;
		}

		// The list shows the previous searches of the type chosen above.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,android.R.id.text1, currentType.getPreviousSearchesArray());
		previousSearchList.setAdapter(adapter);
		previousSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked position indexes the current type's array, so that array must keep
				// the same order and length as the adapter's items. Passing false fills in the
				// text without submitting it.
				MapFragment.this.searchInput.setQuery(currentType.getPreviousSearchesArray()[position], false);
				MapFragment.this.searchInput.requestFocus();
			}
		});

		coordText = (TextView)rootLayout.findViewById(R.id.map_center_coords);
		showCurrentLocation();
		topBarFlipper = (ViewFlipper)rootLayout.findViewById(R.id.map_top_bar_flipper);
		bottomBarFlipper = (ViewFlipper)rootLayout.findViewById(R.id.map_bottom_bar_flipper);
		scalebar = (TSScalebar)rootLayout.findViewById(R.id.map_scalebar);

		Utils.initialize(getActivity());

		//set up compass to reset orientation on click
		compass = (ImageView)rootLayout.findViewById(R.id.map_compass);
		compass.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reset both the map rotation and the compass icon so the two stay in step.
				MapFragment.this.map.setRotationAngle(0);
				MapFragment.this.compass.setRotation(0.0f);
			}
		});

		secondRowFlipper = (ViewFlipper)rootLayout.findViewById(R.id.second_row_flipper);
		saveButton = rootLayout.findViewById(R.id.floating_save_button);
		centerCrosshair = rootLayout.findViewById(R.id.map_center_crosshair);
		trialNoticeLayout = rootLayout.findViewById(R.id.trial_notice);
		offlineMapsMode = rootLayout.findViewById(R.id.fragment_map_offline_maps_mode);


		if(savedInstanceState != null)
		{
			// restoreGrid only records whether the grid was visible; getInt falls back to 0 if the
			// key is missing.
			restoreGrid = savedInstanceState.getBoolean("GridVisible");
			setMapDisplayState(MapDisplayState.fromValue(savedInstanceState.getInt("MapDisplayState")));
		}
		else
		{
			setMapDisplayState(MapDisplayState.Full);
		}

		activeMarkupTitle = (TextView)rootLayout.findViewById(R.id.active_markup_title);

		//register observer for preference changes
		SharedPreferences prefs = getActivity().getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
		// SharedPreferences holds change listeners only weakly, so the listener must stay
		// referenced by a field to keep receiving callbacks.
		prefs.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

		//offline maps
		offlineMapsMode = rootLayout.findViewById(R.id.fragment_map_offline_maps_mode);
		offlineMapsMode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignore taps while a popup is already open, so repeated taps do not stack popups;
				// the flag is cleared when the user answers.
				if(MapFragment.this._offlinePopupShowing)
				{
					return;
				}

				MapFragment.this._offlinePopupShowing = true;

				String titleText = MapFragment.this.getString(R.string.offline_mode_on_title);
				String messageText = MapFragment.this.getString(R.string.offline_mode_on_message);
				String positiveButtonText = MapFragment.this.getString(R.string.offline_mode_on_positive_button);
				String negativeButtonText = MapFragment.this.getString(R.string.offline_mode_on_negative_button);
				ONXPopupWindow.ONXPopupWindowInteractionListener listener = new ONXPopupWindow.ONXPopupWindowInteractionListener()
				{
					@Override
					public void onPopupWindowInteraction(int dialogTag, boolean positiveResponse)
					{
						MapFragment.this._offlinePopupShowing = false;
						if(!positiveResponse)
						{
							// Declining the popup turns field mode off; accepting leaves it on.
							UserDefaults.getInstance(MapFragment.this.getActivity()).setBoolean("kTSFieldModeEnabled", false);
						}
					}
				};
				// 1 is the dialogTag passed back to onPopupWindowInteraction.
				ONXPopupWindow dialog = new ONXPopupWindow(MapFragment.this.getActivity(), MapFragment.this.offlineMapsMode, listener, 1, titleText, messageText, positiveButtonText, negativeButtonText);
				dialog.showPopup(true);
			}
		});

		return rootLayout;
	}

	/**
	 * Switches the map into search mode, focuses the field, and either shows the help overlay or
	 * forces the keyboard open.
	 */
	public void setUpSearch()
	{
		setMapDisplayState(MapDisplayState.Search);
		searchInput.requestFocus();
		//TODO: need to open the keyboard, but searchview doesn't seem to support it directly?
		menuListener.onToggleSearch(true);
		sendWelmelioEvent("Search Screen");
		//if the preference is specified to show the search help overlay, then show it, otherwise, just open up search
		boolean showSearchHelp = UserDefaults.getInstance(getActivity()).getBoolean("ShowSearchOverlay", true);
		if(showSearchHelp)
		{
			String cityHint = getString(R.string.search_by_city_hint);
			String cityExample = getString(R.string.search_by_city_example);
			String latLongHint = getString(R.string.search_by_lat_long_hint);
			String latLongExample = getString(R.string.search_by_lat_long_example);
			// LinkedHashMap keeps insertion order, so the city hint is shown before the lat/long
			// hint.
			Map<String, String> overlayContent = new LinkedHashMap<String, String>();
			overlayContent.put(cityHint, cityExample);
			overlayContent.put(latLongHint, latLongExample);
			OverlayDialogFragment dialog = OverlayDialogFragment.newInstance(0, overlayContent);
			dialog.show(getChildFragmentManager(), "SearchOverlay");
		}
		else
		{
			//show the keyboard
			InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}


	/**
	 * Applies a GPS button state: the icon, selection and colour, the map navigation type, and
	 * compass rotation. It then stores the state in the shared controller, so the next toggle and
	 * a recreated view start from it.
	 */
	private void setGPSButtonState(GPSButtonController.GPSButtonState state)
	{
		Log.d("MapFragment", "setGPSButtonState " + state.name());

		boolean settings_pinchToRotate = UserDefaults.getInstance(getActivity()).getBoolean("PinchToRotate", true);
		final boolean firstTimeRun = UserDefaults.getInstance(getActivity()).getBoolean("FirstTimeRun", true);

		//get the controller
		GPSButtonController controller = GPSButtonController.getInstance(getActivity());

		switch(state)
		{
			case Off:
				gpsButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_location));
				gpsButton.clearColorFilter();
				gpsButton.setSelected(false);
				map.changeNavigationType(GridConstants.NavigationType.OFF);
				// The compass icon and rotation manager are only reset when pinch-to-rotate is
				// enabled.
				if(compass != null && settings_pinchToRotate)
				{
					compass.setRotation(0.0f);
				}
				if(compassRotationManager != null && settings_pinchToRotate)
				{
					compassRotationManager.cancel();
				}
				break;
			case MyLocation:

				//check if location is still valid
				if(!map.getLocationDisplayManager().isStarted() && !firstTimeRun)
				{
					//if not, show a toast saying no location yet
					if(this.isAdded())
					{
						Toast.makeText(getActivity(), "Location Unavailable", Toast.LENGTH_SHORT).show();
					}

					//set the state back to off, otherwise, nothing will happen because the button is already pushed!
					this.setGPSButtonState(GPSButtonController.GPSButtonState.Off);
					return;
				}

				gpsButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_location));
				gpsButton.setColorFilter(Color.WHITE);
				gpsButton.setSelected(true);
				map.changeNavigationType(GridConstants.NavigationType.NAVIGATION);
				break;
			case Compass:
				//check if location is available
				if(!map.getLocationDisplayManager().isStarted())
				{
					//if not, show a toast saying no location yet
					if(this.isAdded())
					{
						Toast.makeText(getActivity(), "Location Unavailable", Toast.LENGTH_SHORT).show();
					}

					//set the state back to off, otherwise, nothing will happen because the button is already pushed!
					this.setGPSButtonState(GPSButtonController.GPSButtonState.Off);
					return;
				}

				gpsButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_compass_mode));
				map.changeNavigationType(GridConstants.NavigationType.COMPASS);

				if(compassRotationManager != null && settings_pinchToRotate)
				{
					// Compass rotation is only driven when pinch-to-rotate is enabled and the
					// manager exists.
					compassRotationManager.startRotationManagement(map);
				}

				gpsButton.setSelected(true);
				break;
			default:
				break;
		}

		//update coordinates

		try
		{
			// Building the coordinate string can throw when there is no location yet; that case is
			// only logged.
			coordText.setText(Utils.getCoordString(map, true));
		}
		catch(Exception e)
		{
			Log.e("MapFragment", "no location");
		}

		controller.setCurrentState(state);
	}

    /**
     * Returns an empty string until the map exists and is initialized.
     */
    public String getCoordString(boolean mapCenter) {
        if (map == null || !map.isInitialized()) {
            return "";
        } else {
            return Utils.getCoordString(map, mapCenter);
        }
    }

    // region Fragment Lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MapFragment", "MapFragment onResume()");
        resumed = true;

        // Check for location permission
        PermissionHandler permissionHandler = PermissionHandler.getInstance(getActivity());
        PermissionHandler.PermissionState locationState =permissionHandler.getLocationPermission();
        // Location counts as enabled only when the permission is granted and the listener also
        // reports location enabled. Otherwise the denied path runs.
        if (locationState == PermissionHandler.PermissionState.Granted && menuListener.locationEnabled(false)) {
            locationPermissionGranted();
        } else {
            locationPermissionDenied();
        }


        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(this.getActivity());


        // Resume heartbeats
        for (HeartBeat heartBeat : CoreDataLoader.getInstance(getActivity()).getHeartbeats().values()) {
            heartBeat.resumeHeartBeat();
        }

        // Clear the window background
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setBackgroundDrawable(null);
        }

        // One-shot flag, cleared before the permission check so the image dialog is offered at
        // most once per request. Any permission state other than the three handled leaves the
        // markup as it is.
        if (doPhotoMarkup) {
            doPhotoMarkup = false;
            PermissionHandler.PermissionState readWriteState = permissionHandler.getReadWritePermission();
            if (readWriteState == PermissionHandler.PermissionState.Granted) {
                showImageDialog();
            } else if (readWriteState == PermissionHandler.PermissionState.Denied) {
                markupManager.cancelMarkup();
            } else if (readWriteState == PermissionHandler.PermissionState.DeniedForever) {
                markupManager.cancelMarkup();
            }
        }

        // One-shot. Showing the elite state list also records EliteInitialSelect as true.
        if (this.showEliteStateList) {
            SelectStateDialogFragment stateDialog = SelectStateDialogFragment.newInstance(0, SelectStateDialogFragment.SelectStateMode.Elite);
            stateDialog.show(getChildFragmentManager(), "EliteStateSelect");
            UserDefaults.getInstance(getActivity()).setBoolean("EliteInitialSelect", true);
            showEliteStateList = false;
        }

        // Failures here are only logged, so the markup delegate below is still set on every
        // resume.
        try {
            handleDelayedOnActivityResult();
        }
        catch(Exception ex) {
            Log.e(MapFragment.class.getSimpleName(), "handleDelayedOnActivityResult produced " + ex.getMessage());
        }

        markupManager.setDelegate(markupManagerDelegate);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Location display is stopped on pause, and the GPS button is set to Off to match.
        setGPSButtonState(GPSButtonController.GPSButtonState.Off);
        map.getLocationDisplayManager().stop();

        // The map state is captured before the map and its layer loading are paused.
        mapState = map.retainState();


        map.pauseLayersLoading();
        map.stopConnectionTimer();
        map.pause();

        // Stop heartbeats
        for (HeartBeat heartBeat : CoreDataLoader.getInstance(getActivity()).getHeartbeats().values()) {
            // Paired with resumeHeartBeat in onResume, so heartbeats run only while the fragment
            // is resumed.
            heartBeat.pauseHearBeat();
        }

        markupSynchronizer.stopMarkupSynchronizationTimer();
        trackSynchronizer.stopMarkupSynchronizationTimer();
    }

    @Override
    public void onDestroyView() {
        Log.d("MapFragment", "onDestroyView");
        // Unregister this as a delegate for loading events from the core data loader
        CoreDataLoader.getInstance(getActivity()).setDelegate(null);
        basemapLayer = null;
        // GRID layers are unloaded before the map is recycled. After map is set to null,
        // getGridZoomLevel returns 0.
        map.unloadGRIDLayers();
        map.recycle();
        map = null;

        topBarFlipper = null;
        bottomBarFlipper = null;
        secondRowFlipper = null;
        searchInput = null;
        coordText = null;
        gpsButton = null;
        compass = null;
        previousSearchList = null;
        acquiringTrial = null;

        scalebar = null;

        saveButton = null;

        offlineMapsMode = null;
        trialNoticeLayout = null;
        centerCrosshair = null;

        mapDisplayState = null;

        // A select-trial dialog still showing when the view is destroyed resets the matching
        // trial-handled flag to false.
        if (isSelectTrialDialogShowing("SelectProductTrialDialogFragment")) {
            setProductsTrialHandled(false);
        }

        if (isSelectTrialDialogShowing("SelectMembershipTrialDialogFragment")) {
            setMembershipTrialHandled(false);
        }

        // Called last, after all view references are cleared.
        super.onDestroyView();
    }

    public void setBackNavigationState(boolean enable) {
    }

    // endregion

    // region Search

    private void startSearch(String searchInput) {

        // The network is checked first, so no previous search is recorded and no purchase flow
        // starts while offline.
        if (! TSUtils.isNetworkAvailable(getActivity())) {
            this.showFeatureRequiresNetworkDialog();
            return;
        }

        boolean isLandownerSearch = currentType.getSearchType() == SearchType.Landowner;

        // In the Hunt app, a Basic account starts the purchase process instead of a landowner
        // search.
        if (Utils.getCurrentApp() == AppFlavor.Hunt && isLandownerSearch) {
            ONXAccountState accountType = ONXUserHelper.getInstance().getAccountStateForUser(getUserId());
            if (accountType == ONXAccountState.ONXBasic) {
                menuListener.onBeginPurchaseProcess(null, false);
                return;
            }
        }

        if (menuListener != null) {
            // The stored previous search is trimmed, but the untrimmed input is passed to the
            // search result fragment.
            currentType.addPreviousSearch(searchInput.trim()); // Add to previous searches list.
            if (previousSearchList != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        getActivity(),
                        android.R.layout.simple_list_item_1, android.R.id.text1,
                        currentType.getPreviousSearchesArray());
                previousSearchList.setAdapter(adapter);
            }

            boolean showHint = false;
            if (isLandownerSearch && showHint) {
                showLandownerHintDialog(searchInput);
                return;
            }


            setMapDisplayState(MapDisplayState.TopOnly);
            menuListener.setSearchResultFragment(searchInput, isLandownerSearch, map.getSpatialReference());
        }
    }

    /**
     * Both the positive and neutral buttons run the landowner search in the Full display state.
     * The neutral button also stores ShowLandownerHint as false. The negative button dismisses
     * without searching.
     */
    private void showLandownerHintDialog(final String queryInput) {
        String message = getString(R.string.landowner_search_dialog_message);
        String title = getString(R.string.landowner_search_dialog_title);
        String pos = getString(R.string.landowner_search_dialog_positive);
        String neg = getString(R.string.landowner_search_dialog_negative);
        String neu = getString(R.string.landowner_search_dialog_neutral);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(title)
                .setMessage(message)
                .setPositiveButton(pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setMapDisplayState(MapDisplayState.Full);
                        menuListener.setSearchResultFragment(queryInput, true, map.getSpatialReference());
                    }
                })
                .setNegativeButton(neg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(neu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UserDefaults.getInstance(getActivity()).setBoolean("ShowLandownerHint", false);
                        setMapDisplayState(MapDisplayState.Full);
                        menuListener.setSearchResultFragment(queryInput, true, map.getSpatialReference());
                    }
                })
                .create().show();
    }

    public void displaySearchResult(final SearchResultModel result) {
        if (result != null) {

            // The search result should automatically turn off auto-location
            setGPSButtonState(GPSButtonController.GPSButtonState.Off);

            map.centerAt(getCenterPointFromGeometry(result.getLocation()), false);
            map.setResolution(getZoomResolutionFromResult(result.getLocation()));

            // The graphic is drawn 250 ms after the center and zoom change. displaySearchResults
            // reads currentType when it runs, not when it is posted, so the symbol follows the
            // search type at that moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displaySearchResults(result);
                }
            }, 250);

            // Loads dynamic layers right after the recenter, without waiting for the delayed
            // graphic.
            executeDynamicLayersLoad();
        }
        else { // result is null

            // Remove any previous search results
            int[] resultIds = map.getSearchLayer().getGraphicIDs();
            if (resultIds != null && resultIds.length > 0) {
                map.getSearchLayer().removeAll();
            }
        }
    }

    private ONXAccountState getAccountState() {
        return ONXUserHelper.getInstance().getAccountStateForUser(getUserId());
    }

    /**
     * The search layer holds at most one result graphic, because it is emptied before each add.
     * Landowner results are drawn as a solid filled area, and every other type as a pushpin
     * marker.
     */
    private void displaySearchResults(SearchResultModel result) {
        if (currentType.getSearchType() != SearchType.Landowner) {
            Geometry resultGeometry = result.getLocation();
            Drawable pushpinDraw = ContextCompat.getDrawable(getActivity(), R.drawable.blue_pushpin);
            PictureMarkerSymbol pin = new PictureMarkerSymbol(getActivity(), pushpinDraw);
            // Shifts the marker by half its height and a quarter of its width from the result
            // point.
            pin.setOffsetY(pin.getHeight() / 2.0F);
            pin.setOffsetX(pin.getWidth() / 4.0F);
            Graphic g = new Graphic(resultGeometry, pin);

            int[] resultIds = map.getSearchLayer().getGraphicIDs();
            if (resultIds != null && resultIds.length > 0) {
                map.getSearchLayer().removeAll();
            }

            map.getSearchLayer().addGraphic(g);
        }
        else {

            SimpleFillSymbol symbol = new SimpleFillSymbol(ContextCompat.getColor(getActivity(), R.color.landowner_result_fill),
                    SimpleFillSymbol.STYLE.SOLID);
            Graphic g = new Graphic(result.getLocation(), symbol);

            int[] resultIds = map.getSearchLayer().getGraphicIDs();
            if (resultIds != null && resultIds.length > 0) {
                map.getSearchLayer().removeAll();
            }

            map.getSearchLayer().addGraphic(g);
        }
    }

    /**
     * Scales the current resolution by how large the result's envelope is relative to the visible
     * extent, using whichever of height or width is proportionally larger so the whole result
     * fits. For example, a 2500-wide result in a 10000-wide extent gives a ratio of 0.25; if the
     * height ratio is 0.2, 0.25 is used. At a current resolution of 40 that gives 10, and doubling
     * gives 20.
     */
    private double getZoomResolutionFromResult(Geometry result) {
        Envelope env = new Envelope();
        result.queryEnvelope(env);
        Envelope mapExtent = map.getCurrentMapExtent();
        double ratio1 = env.getHeight() / mapExtent.getHeight();
        double ratio2 = env.getWidth() / mapExtent.getWidth();

        double ratio = ratio1;
        if (ratio2 > ratio1) {
            ratio = ratio2;
        }

        double resolution = map.getCurrentMapResolution(false) * ratio;
        resolution *= 2; // Zoom out a bit
        // A point result has a zero-size envelope, so the ratio and resolution come out as 0.
        // Clamping to 1.0 keeps the zoom at a usable level.
        if (resolution < 1.0) {
            resolution = 1.0;
        }

        return resolution;
    }

    // endregion

    public int getGridZoomLevel() {
        if (map == null) {
            return 0;
        }
        else {
            return map.getGRID().getGridZoomLevel();
        }
    }

    /**
     * Only HighDetail maps to grid level 15. Every other detail level maps to level 10. The zoom
     * keeps the current center.
     */
    public void zoomToLevel(CacheFragment.DetailLevel targetLevel) {
        double targetResolution;
        if (targetLevel == CacheFragment.DetailLevel.HighDetail) {
            AGSLOD targetLod = TSGrid.getLodForLevel(15, map.getGRID().getTileInfo()); // high detail
            targetResolution = targetLod.resolution;
        }
        else {
            AGSLOD targetLod = TSGrid.getLodForLevel(10, map.getGRID().getTileInfo()); // low detail
            targetResolution = targetLod.resolution;
        }

        map.zoomToResolution(map.getCenter(), targetResolution);

        map.getGRID().getGridZoomLevel();
    }

	
    /**
     * Loader that only logs, so no online contents are loaded through it.
     */
    static private class TSGraphicsLayerOnlineContentLoaderDummy 
        implements TSGraphicsLayer.ITSGraphicsLayerOnlineContentLoader {
        @Override
        public void loadOnlineContents(MarkupMenuDelegate markupMenuDelegete,
            List<TSUserContent> allContents, List<TSMarkup> allMarkups, Context context) {
            Log.d("MapFragment", "ITSGraphicsLayerOnlineContentLoaderDummy loadOnlineContents");
        }
    }

    /**
     * Restores saved state, wires layer listeners, loads access, regions and basemaps, then
     * applies the pinch-rotate setting.
     */
    private void initializeMap(Bundle savedInstanceState, View rootLayout) {
        Log.i("MapFragment", "initializeMap()");
        // First restore state if we have one.
        if (savedInstanceState != null) {
            mapState = savedInstanceState.getString("MapState", null);
            graphicsLayerSketchState = (GraphicsLayerSketchState) savedInstanceState
                    .getSerializable("GraphicsLayerState");
            // Bundle.getInt returns 0 when the key is absent, which replaces the -1 initial value.
            iconId = savedInstanceState.getInt("SymbolIconId");
        }
        // Map initializations
        map = (TSMapView)rootLayout.findViewById(R.id.map);
        map.setBackground(null);
        // Initialize with this fragment as ITSMapViewListener
        map.initialize(this, markupMenuDelegate);


		TSSketchGraphicsLayer skLayer = map.getSketchGraphicsLayer();
		if (skLayer != null)
		{
			skLayer.setSketchTextDialogDelegate(null);
		}

        // Reset before the listener is registered; only layerLoadingFinished sets it back to true.
        this.mapGraphicsLayerLoaded = false;
        final TSGraphicsLayer grLayer = map.getGraphicsLayer();
        grLayer.setOnlineContentLoader(new TSGraphicsLayerOnlineContentLoaderDummy());
        grLayer.setCalloutShower(new TSGraphicsLayerCalloutShower(TSUtils.isTablet(getActivity())));
        grLayer.setOnLoadedListener(new ITSGraphicsLayer.OnLoadedListener() {
            @Override
            public void layerLoadingFinished() {
                Log.d("MapFragment", "TSGraphicsLayer layerLoadingFinished listener");

				// Saved sketch state means the fragment is being restored, so markups are rewired
				// to this map; otherwise the user's unit setting is applied instead.
				if (graphicsLayerSketchState != null) {
					ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
					markupManager.setMapView(map);
					markupManager.setMarkupSketcher(map.getSketcher());
				}
				else {
					// Set initial unit on graphics layer
					UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
					// Falls back to the default unit ID when the user has never stored a unit.
					TSUnits units = TSUnits.fromValue(userDefaults.getInt("kTSUnits", TSUnits.getDefault().getId()));
					grLayer.setUnit(units);
				}
				mapGraphicsLayerLoaded = true;
            }
        });

        TSSearchLayer searchLayer = map.getSearchLayer();
        searchLayer.setOnLoadedListener(new ITSSearchLayer.OnLoadedListener() {
            @Override
            public void layerLoadingFinished() {
                Log.d("MapFragment", "TSSearchLayer layerLoadingFinished listener");
            }
        });

        // If we have some state data that we previously stored, restore map to that
        if (mapState != null) {
            // Restored after the layer listeners are registered.
            map.restoreState(mapState);
        }

        // Get user ID if any
        userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey", 0);
        Log.i("MapFragment", "User ID: " + userID);

        // ID 0 is the default when no user ID is stored, so access lookup is skipped.
        if (userID == 0)
        {
            // User ID 0 means no user has logged in yet.
            Log.i("MapFragment", "User ID is 0, this should be first load and login should be already presented.");
        }
        else if (userAccess == null)
        {
            // Get current access from the DB.
			ONXAccessRequest request = new ONXAccessRequest(userID);
			userAccess = request.getFromDB(getActivity());

            // Show the trial notice if the user is on a trial
            if (userAccess != null) {
                // The trial notice is shown only in the Full display state.
                if (ONXUserHelper.getInstance().getAccountStateForUser(userAccess.getUserID()) == ONXAccountState.ONXTrial && mapDisplayState == MapDisplayState.Full) {
                    toggleTrialNoticeLayout(true);
                }
            }
		
			// Reset each time the access is reread from the DB.
			accessServerUpdated = false;
		}

        // Regions layer
        if (regionsLayer == null) {
            Log.i("MapFragment", "Loading regions layer.");
            regionsLayer = new ONXRegionsLayer(this, getActivity());
        }

        // Core data updater
        CoreDataLoader.getInstance(getActivity()).setDelegate(this);
        for (HeartBeat beat : CoreDataLoader.getInstance(getActivity()).getHeartbeats().values()) {
            // 60 * 15 = 900; every heartbeat gets the same interval.
            beat.setInterval(60 * 15);
        }

        // Check to see existing basemaps and last update
        boolean hasStoredBasemapsFromLastLogin = ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetBasemaps) != null;
        // If no basemaps have been downloaded so far, send basemap request
        if (!hasStoredBasemapsFromLastLogin) {
            Log.i("MapFragment", "No stored basemaps, sending basemaps request");
            CoreDataLoader.getInstance(getActivity()).getBasemaps(this);
        }
        // Otherwise restore basemap, and stored regions, then kick off a core data update
        else {
            displayBasemap();
            ONXDBHelper dbHelper = ONXDBHelper.getInstance();
            // Regions layer
            if (dbHelper.getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetBundles) != null) {
                // Regions are queried only when bundles were fetched before and the layer has
                // finished loading; otherwise this step is skipped.
                if (regionsLayer.isLoaded()) {
                    regionsLayer.queryInGeometry(map.getCurrentMapExtent(),
                            EnumSet.of(ONXRegionsOperationType.ONXRegionsLayerOperationTypeLayers,
                                       ONXRegionsOperationType.ONXRegionsLayerOperationTypeBundles));
                }
            }

            Log.i("MapFragment", "Update core data on-demand");
			// Runs after the stored basemap and regions are shown, so the map has content while
			// the update runs.
			CoreDataLoader.getInstance(getActivity()).updateCoreData(CoreDataUpdateType.Full);
        }


		// Pinch Rotate
		boolean allowPinchRotateMap = UserDefaults.getInstance(getActivity()).getBoolean("PinchToRotate", false);		
		togglePinchToRotate(allowPinchRotateMap);
	}	

	/**
	 * Applies the pinch-rotate setting to the map and the compass.
	 */
	private void togglePinchToRotate(boolean newValue)
	{
		map.setAllowRotationByPinch(newValue);

		// ensure map is flat
		if (!newValue) {
			// Turning rotation off also resets the angle to 0, so the map is not left rotated.
			map.setRotationAngle(0.0); 
		}

		// The compass is toggled only in the Full display state.
		if (mapDisplayState == MapDisplayState.Full) {
			toggleCompass(newValue);
		}
	}
	
	/**
	 * Keeps the compass aligned with the map while the user pinch-rotates.
	 */
	private void configureMapCompassRotation() {
		map.setOnPinchListener(new OnPinchListener() {
			@Override
			public void prePointersMove(float p1, float p2, float p3, float p4, double p5) {}
			@Override
			public void postPointersMove(float p1, float p2, float p3, float p4, double p5) {
				// Rotate the compass opposite to the map rotation
				compass.setRotation((float)(map.getRotationAngle() * -1));
			}
			@Override
			public void prePointersDown(float p1, float p2, float p3, float p4, double p5) {}
			@Override
			public void postPointersDown(float p1, float p2, float p3, float p4, double p5) {}
			@Override
			public void prePointersUp(float p1, float p2, float p3, float p4, double p5) {}
			@Override
			public void postPointersUp(float p1, float p2, float p3, float p4, double p5) {}
		});	
	}

    /**
     * Loads the chosen basemap from the DB and swaps it into the map only when a reload is needed.
     */
    private void displayBasemap() {
        Log.i("MapFragment", "displayBasemap");
        ONXLayer layer;
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        // The resource default is used when the user never chose a basemap.
        int basemapID = userDefaults.getInt("BasemapIDKey", getResources().getInteger(R.integer.default_basemap_id));

        ONXBasemapsRequest basemapsRequest = new ONXBasemapsRequest(getUserId());
        layer = basemapsRequest.getFromDB(basemapID, getActivity());

        // If we weren't able to find the previous layer, try to find any layer among the basemaps.
        // This generally shouldn't happen, but just in case ANY basemap is better than no basemap.
        if (layer == null) {
            // Fallback to the first stored basemap; its ID is saved so later calls find it
            // directly. If none is stored, layer stays null.
            List<ONXLayer> layers = basemapsRequest.getAllFromDB(getActivity());
            if (layers != null && !layers.isEmpty()) {
                layer = layers.get(0);
                // If we have a basemap, update the user defaults
                if (layer != null)
                    UserDefaults.getInstance(getActivity()).setInt("BasemapIDKey", layer.getLayerID());
            }
        }

        // Did current basemap get an update?
        boolean basemapHasUpdated = false;
        // The stored version is compared only when a check was requested and a basemap is already
        // shown.
        if (basemapLayer != null && this._checkifCurrentBasemapHasUpdated == true) {
            // Look up the stored version of the current basemap
            ONXLayer layerFromUserHelper = ONXUserHelper.getInstance().getLayerWithLayerID(basemapLayer.getLayerID(), getUserId(), ONXDBHelper.getInstance());
            // If the current basemap has been updated
            if (! basemapLayer.getDateUpdated().equals(layerFromUserHelper.getDateUpdated())) {
                basemapHasUpdated = true;
            }
        }

        boolean shouldLoadBasemap = false;

        // If the network is back on and the layer failed to initialize, we still need to reload the layer
        if (basemapLayer != null && map.getLastTimeNetworkAvailable()) {
            TSLayerView currentLayerView = map.getLayerViewForLayerID(basemapLayer.getLayerID());
            if (currentLayerView.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusLoaded &&
                    currentLayerView.getOnlineLayer().isInitialized() == false) {
                shouldLoadBasemap = true;
            }
        }
        else {
            Log.i("MapFragment", "map.getLastTimeNetworkAvailable");
        }


        // Cleared on every call, so the stored-version check runs at most once each time the flag
        // is set.
        _checkifCurrentBasemapHasUpdated = false;

        boolean layerFailedBecauseLackOfConnection = false;
        if (basemapLayer != null) {
            TSLayerView lv = map.getLayerViewForLayerID(basemapLayer.getLayerID());
            if (lv.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusFailed) {
                // Only error code -1404 counts as a failure from lack of connection; any other
                // failure code leaves the flag false.
                if (lv.getErrorCode() == GridConstants.ERROR_CODE_DISCONNECTED) {
                    layerFailedBecauseLackOfConnection = true;
                }
            }
        }

        // If we don't have the basemap layer, if the current basemap layer has been updated from a refresh, or if the id is different, then add layer, otherwise don't bother reloading it.
        if (basemapHasUpdated || shouldLoadBasemap || (map.getLastTimeNetworkAvailable() && layerFailedBecauseLackOfConnection) || basemapLayer == null || layer == null || layer.getLayerID() != basemapLayer.getLayerID()) {
            if (basemapLayer != null) {
                Log.i("MapFragment", "Unloading basemap. ID: " + basemapLayer.getLayerID());
                map.unloadGRIDLayer(basemapLayer);
            }
            Log.i("MapFragment", "Loading basemap. ID: " + (layer == null ? "null" : layer.getLayerID()));
            // Inserted at index 0 of the map's layers.
            insertLayer(layer, 0);
            if (layer != null) {
                // Persist the ID of the basemap actually loaded.
                UserDefaults.getInstance(getActivity()).setInt("BasemapIDKey", layer.getLayerID());
            }
        }
        else {
            Log.i("MapFragment", "No need to reload basemap");
        }

        // Assigned even when nothing was reloaded; if no stored basemap was found this becomes
        // null, so the next call loads again.
        basemapLayer = layer;

    }

    //region Members

    //endregion

    // region Layers

    private void displayLayers(ONXRegionsOperation sender) {

        // Runs in two passes over the map: first unload every loaded layer that should no longer
        // be shown or needs a reload, then insert the favorite layers from the result in draw
        // order. A cancelled operation returns at once, without the change broadcast.
        Log.i("MapFragment", "displayLayers()");
        // Without an access object for a positive user ID nothing is loaded or unloaded.
        if (userAccess == null || userAccess.getUserID() <= 0) {

            return;
        }

        boolean layerDidChange = false;
        int layerIndex = 0;

        boolean gridIsVisible = map.getGRID().isVisible();
        double tiledLayerScale = map.getCurrentMapScale(true);
        double dynamicLayerScale = map.getCurrentMapScale(false);
        boolean layerHasUpdated;
        boolean canUserSeeLayer;
        boolean canUserUseAccessForLayer;
        boolean isLayerFreeOnly;
        boolean isTagSelected;
        boolean isFavorite;
        boolean isVisibleForCurrentScale = false;
        boolean layerNotInit = false;
        boolean layerFailedToLoadBecauseOfConnection;
        boolean mapDrawChanged = false;

        // The lock on the layer list is held for the whole update, so code that locks the same
        // list never sees a half-finished layer set.
        synchronized (map.getGRIDLayers()) {

            // The first call only records the draw-order date, so it never unloads layers because
            // the order changed.
            if (lastMapDrawUpdateDate == null) {
                lastMapDrawUpdateDate = ONXDBSortList.getLastMapDrawUpdateDate();
            }
            else
            {
                mapDrawChanged = lastMapDrawUpdateDate.equals(ONXDBSortList.getLastMapDrawUpdateDate()) == false;
                if (mapDrawChanged) {
                    lastMapDrawUpdateDate = ONXDBSortList.getLastMapDrawUpdateDate();
                }
            }

            // Favorites are looked up with a flag that is true only in the Hunt flavor.
            Set<Integer> favoriteLayerIDs = ONXUserHelper.getInstance().getFavoriteUserLayers(getUserId(), Utils.getCurrentApp() == AppFlavor.Hunt);
            List<Integer> loadedLayerIDs = map.getCurrentLayerIDs(false, false);
            double mapScale;

            for (Integer layerID : loadedLayerIDs) {

                if (sender.isCancelled()) {
                    return;
                }

                TSLayerView layerView = map.getLayerViewForLayerID(layerID);
                ITSDataset currentLayer = layerView.getDataset();
                // Dynamic layers use the dynamic scale only while the device is online. Tiled
                // layers, and dynamic layers offline, use the tiled scale.
                if (CoreDataLoader.getInstance(getActivity()).isDeviceOnline() && currentLayer.getType() == TSLayerEngine.TSDynamicLayer) {
                    mapScale = dynamicLayerScale;
                } else {
                    mapScale = tiledLayerScale;
                }
                // A layer may be shown if the user can access it or it is free, unless it is both
                // of those and also free-only.
                canUserSeeLayer = userAccess != null && userAccess.canAccessLayerID(layerID, null, null, null, null, getActivity());
                canUserUseAccessForLayer = userAccess != null && userAccess.isLayerFree(layerID, getActivity());
                isLayerFreeOnly = userAccess != null && userAccess.isLayerFreeOnly(layerID, getActivity());
                isFavorite = favoriteLayerIDs.contains(layerID);
                isTagSelected = layerInfoManager.isTagEnabled((ONXLayer) currentLayer);
                layerHasUpdated = false;
                // When this flag is set, each loaded layer's update date is compared with the
                // stored one. A differing date forces an unload so the second pass loads it again.
                if (_checkIfCurrentLayersHaveUpdated) {
                    ONXLayer layer = ONXUserHelper.getInstance().getLayerWithLayerID(layerID, getUserId(), ONXDBHelper.getInstance());
                    layerHasUpdated = (layer.getDateUpdated().equals(currentLayer.getDateUpdated()) == false);
                }

                // A scale limit of 0 means no limit. Otherwise the layer is visible when maxScale
                // <= mapScale <= minScale. With min 100000 and max 5000, a map scale of 24000 is
                // visible and 200000 is not.
                if ((currentLayer.getMaxScale() != 0.0 && !(currentLayer.getMaxScale() <= mapScale)) || (currentLayer.getMinScale() != 0.0 && !(mapScale <= currentLayer.getMinScale()))) {
                    isVisibleForCurrentScale = false;
                } else {
                    isVisibleForCurrentScale = true;
                }

                // A layer reported as loaded whose online layer is not initialized is unloaded
                // while the network is reported available, so it is loaded again.
                if (map.getLastTimeNetworkAvailable() == true && layerView.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusLoaded && layerView.getOnlineLayer().isInitialized() == false) {
                    layerNotInit = true;
                } else {
                    layerNotInit = false;
                }

                // A failure with error code -1404 counts as a connection failure. The layer is
                // retried once the network is reported available again.
                if (layerView.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusFailed && layerView.getErrorCode() == GridConstants.ERROR_CODE_DISCONNECTED) {
                    layerFailedToLoadBecauseOfConnection = true;
                } else {
                    layerFailedToLoadBecauseOfConnection = false;
                }

                // Any single condition unloads the layer. This includes layers that are not
                // favorites, tagged layers, layers missing from the operation's result, and layers
                // the user may no longer see.
                if (layerHasUpdated || mapDrawChanged || layerNotInit || (map.getLastTimeNetworkAvailable() == true && layerFailedToLoadBecauseOfConnection == true) || (gridIsVisible == false && isVisibleForCurrentScale == false) || isFavorite == false || isTagSelected || sender.getLayersResult().contains(layerID) == false || (canUserSeeLayer == true || canUserUseAccessForLayer == true) == false || (canUserSeeLayer == true && canUserUseAccessForLayer == true && isLayerFreeOnly == true)) {
                    Log.i("MapFragment", "Removing layer with ID: " + layerID);
                    map.unloadGRIDLayerWithID(layerID);
                    layerDidChange = true;
                }
            }

            if (layerDidChange) {
                // The list is refreshed so the second pass treats layers just unloaded as not
                // loaded and inserts them again.
                loadedLayerIDs = map.getCurrentLayerIDs(false, false);
            }

            // This is cleared only after the first pass finishes. If the operation is cancelled
            // during that pass, the flag stays set for the next run.
            _checkIfCurrentLayersHaveUpdated = false;

            List<ONXLayer> sortedLayers = new ArrayList<>();

            ONXLayer layer = null;
            for (Integer layerID : sender.getLayersResult()) {
                if (sender.isCancelled()) {
                    return;
                }

                layer = ONXUserHelper.getInstance().getLayerWithLayerID(layerID, getUserId(), ONXDBHelper.getInstance());
                // Basemaps are left out here and handled by the basemap block below.
                if (layer.isBasemap() == false) {
                    sortedLayers.add(layer);
                }
            }

            ONXSortList mapSortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeMapDraw, ONXDBHelper.getInstance());
            if (mapSortList != null) {
                mapSortList.sortLayers(sortedLayers);
            }

            // The basemap, when present, occupies the first position
            if (basemapLayer != null) {
                layerIndex = 1;
            } else {
                layerIndex = 0;
            }

            Set<Integer> insertedLayersIds = new HashSet<>();

            for (ONXLayer currentLayer : sortedLayers) {

                if (sender.isCancelled()) {
                    return;
                }

                isFavorite = favoriteLayerIDs.contains(currentLayer.getLayerID());

                if (isFavorite) {
                    if (CoreDataLoader.getInstance(getActivity()).isDeviceOnline() && currentLayer.getType() == TSLayerEngine.TSDynamicLayer) {
                        mapScale = dynamicLayerScale;
                    } else {
                        mapScale = tiledLayerScale;
                    }
                    canUserSeeLayer = userAccess != null && userAccess.canAccessLayerID(currentLayer.getLayerID(), null, null, null, null, getActivity());
                    canUserUseAccessForLayer = userAccess != null && userAccess.isLayerFree(currentLayer.getLayerID(), getActivity());
                    isLayerFreeOnly = userAccess != null && userAccess.isLayerFreeOnly(currentLayer.getLayerID(), getActivity());
                    isVisibleForCurrentScale = !((currentLayer.getMaxScale() != 0.0 && !(currentLayer.getMaxScale() <= mapScale)) ||
                            (currentLayer.getMinScale() != 0.0 && !(mapScale <= currentLayer.getMinScale())));

                    // The same visibility and access rule as the removal pass, but inverted. If
                    // the grid is visible, the scale limits are ignored.
                    if ((gridIsVisible == true || isVisibleForCurrentScale == true) && (canUserSeeLayer == true || canUserUseAccessForLayer == true) && (canUserSeeLayer == false || canUserUseAccessForLayer == false || isLayerFreeOnly == false)) {
                        // The same ID can appear more than once in the result. Only its first
                        // occurrence counts toward the index.
                        if (insertedLayersIds.contains(currentLayer.getLayerID())) {
                            continue;
                        }
                        // An already loaded layer still advances the index, so later insertions
                        // land after it and follow the sort order.
                        if (loadedLayerIDs.contains(currentLayer.getLayerID())) {
                            insertedLayersIds.add(currentLayer.getLayerID());
                            layerIndex++;
                            continue;
                        }
                        // Give up on a layer after 5 failed load attempts
                        if (map.numberOfLayerLoadErrors(currentLayer.getLayerID()) < 5) {
                            layerDidChange = true;
                            map.insertGRIDLayer(currentLayer, userID, this, layerIndex);
                            insertedLayersIds.add(currentLayer.getLayerID());
                            layerIndex++;
                        }
                    }
                }
            }

            // Only when the current basemap does not allow caching, the default cached basemap is
            // added at index 0 while the grid is visible. It is removed when the grid is hidden,
            // unless it is the basemap stored under "BasemapIDKey".
            if (basemapLayer != null && !basemapLayer.isAllowCache()) {
                List<ONXLayer> basemaps = new ONXBasemapsRequest(getUserId()).getAllFromDB(getActivity());
                for (ONXLayer basemap : basemaps) {
                    if (basemap.isDefaultCachedBasemap()) {
                        boolean isBasemapInMaLayerViewContainer = map.getLayerViewForLayerID(basemap.getLayerID()) != null;
                        if (gridIsVisible) {
                            if (!isBasemapInMaLayerViewContainer && map.numberOfLayerLoadErrors(basemap.getLayerID()) < 5) {
                                // These basemap changes do not set layerDidChange, so on their own
                                // they send no broadcast.
                                basemap.setCustomSelected(false, getActivity(), true);
                                map.insertGRIDLayer(basemap, userID, this, 0);
                            }
                        } else {
                            if (isBasemapInMaLayerViewContainer && UserDefaults.getInstance(getActivity()).getInt("BasemapIDKey", getResources().getInteger(R.integer.default_basemap_id)) != basemap.getLayerID()) {
                                map.unloadGRIDLayerWithID(basemap.getLayerID());
                            }
                        }
                    }
                }
            }

            // Layer info is reloaded and listeners are notified only if the first or second pass
            // changed a layer.
            if (layerDidChange) {
                Log.i("MapFragment", "Layers has changed.");
                getLayersInfo(true);
                sendLayersChangedBroadcast();
            } else {
                Log.i("MapFragment", "Layers did not change");
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get it.
     */
    private void sendLayersChangedBroadcast() {
        Intent intent = new Intent("com.galrotra.coredata.ONXNotificationMapLayersChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onEditableDialogResult(boolean positive, Integer tag, EditableRetryDialog dialog) {

        // The dialog is dismissed and the flag cleared before any retry or restore step runs. A
        // null tag stops after that.
        dialog.dismiss();

        dialogShowing = false;

        if (tag == null) {

            return;
        }

        // Tags 1, 2, 3 and 9 are retry requests and act only on a positive answer. Declining them
        // does nothing. The tags in the two switches do not overlap, so each answer is handled
        // once.
        if (positive) {

            switch (tag) {
                case 1:
                    Log.i("MapFragment", "Repeating basemaps request.");
                    CoreDataLoader.getInstance(this.getActivity()).getBasemaps(this);
                    break;
                case 2:
                    Log.i("MapFragment", "Repeating update core data request.");
                    CoreDataLoader.getInstance(this.getActivity()).updateCoreData(CoreDataUpdateType.Full);
                    break;
                case 3:
                    Log.i("MapFragment", "Repeating access request.");
                    CoreDataLoader.getInstance(this.getActivity()).getAccess(this, userID);
                    break;
                case 9:
                    Log.i("MapFragment", "Repeating new purchase");
                    startPurchase(currentPurchasable);
                    break;
            }
        }

        switch (tag) {

            case 5:
                // The conflict is cleared right after its operation is queued. A second answer for
                // the same dialog then finds no conflict and does nothing.
                if (markupSynchronizer.getSynchronizationConflict() != null) {
                    // Confirming keeps the local changes, declining keeps the server changes
                    if (positive) {
                        ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                markupSynchronizer.getSynchronizationConflict().getMarkupToSynchronize(),
                                markupSynchronizer.getSynchronizationConflict().isMainMarkup(),
                                markupSynchronizer.getSynchronizationConflict().getUserContentToImport(),
                                ONXConnector.getInstance(),
                                ONXResolveConflictStrategy.ONXResolveConflictPreserveLocalChanges,
                                markupSynchronizer,
                                getActivity());
                        markupSynchronizer.addAndExecute(synchronizeOperation);
                        markupSynchronizer.clearSynchronizationConflict();
                    } else {
                        ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                markupSynchronizer.getSynchronizationConflict().getMarkupToSynchronize(),
                                markupSynchronizer.getSynchronizationConflict().isMainMarkup(),
                                markupSynchronizer.getSynchronizationConflict().getUserContentToImport(),
                                ONXConnector.getInstance(),
                                ONXResolveConflictStrategy.ONXResolveConflictPreserveServerChanges,
                                markupSynchronizer,
                                getActivity());
                        markupSynchronizer.addAndExecute(synchronizeOperation);
                        markupSynchronizer.clearSynchronizationConflict();
                    }
                }
                break;
            case 6:
                if (positive) {
                    restorePurchases();
                }
                break;
            case 7:
                if (positive) {
                    // Picking up purchases
                    checkUnfinishedItemPurchase();
                } else {
                    // Declining with more than one pending purchase drops only the first one and
                    // asks about the next. Declining the last one ends the restore.
                    if (this.purchasesToRestore != null && this.purchasesToRestore.size() > 1) {
                        // If we have more data, we want to skip the current item.
                        this.purchasesToRestore.remove(0);
                        checkUnfinishedItemPurchase();
                    } else {
                        // The user declined restoring
                        restorePurchasesInProgress = false;

                        if (userAccess != null) {
                            accessUpdated(userAccess, accessServerUpdated, false);
                        }
                    }
                }
                break;
            case 8:
                if (positive) {
                    checkUnfinishedItemPurchase();
                } else {
                    restorePurchasesInProgress = false;

                    if (userAccess != null) {
                        accessUpdated(userAccess, accessServerUpdated, false);
                    }
                }
                break;
        }
    }

    //endregion

    private static final String LOG_TAG = "MapFragment";
	private static final String EXPIRED_FRAGMENT_TAG = "ExpiredPurchasableDialog";

    private static final String PREF_PREVIOUS_REFRESH = "PreviousRefresh";

    /***************************************************************
     *   Trial and purchase handling
     **************************************************************/

    private void checkExpirations(){
        Log.d(LOG_TAG, "checkExpirations");
        if (userAccess != null) {
            int expiredPurchasableID = -1;
            Date expirationDate = null;
            Map<Integer, Integer> expiringTrials = new HashMap<>();
            String purchasableType = null;

            //go through products and validate expired state for the ones that show a warning
            List<ONXProductAccess> productAccessList = userAccess.getProductsAccess();
            for (ONXProductAccess access : productAccessList) {
                if (access.isExpired() && access.getProduct() != null && access.getProduct().isShowExpirationWarning()) {
                    // Each expired match overwrites the previous one and memberships are scanned
                    // after products, so only the last expired purchasable gets the dialog.
                    expiredPurchasableID = access.getProductID();
                    expirationDate = access.getExpirationDate();
                    purchasableType = "Product";

                    Tracker tracker2 = GoogleAnalyticsTrackers.getTracker(getActivity());
                    // Build and send an Event.
                    tracker2.send(new HitBuilders.EventBuilder()
                            .setCategory("event")
                            .setAction("Product Expired")
                            .setLabel("Product Expired")
                            .build());
                } else if(access.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial){
                    int daysLeft = daysUntilExpiration(access.getExpirationDate());
                    // Only trials with 1 to 3 calendar days left are collected. Products and
                    // memberships share this map by ID, so a membership with the same ID as a
                    // product overwrites its entry.
                    if(daysLeft <= 3 && daysLeft > 0){
                        expiringTrials.put(access.getProductID(), daysLeft);
                    }
                }
            }

            List<ONXMembershipAccess> membershipAccessList = userAccess.getMembershipsAccess();
            for(ONXMembershipAccess access : membershipAccessList){
                if(access.isExpired() && access.getMembership() != null && access.getMembership().isShowExpirationWarning()){
                    expiredPurchasableID = access.getMembershipID();
                    expirationDate = access.getExpirationDate();
                    purchasableType = "Membership";

                    Tracker tracker2 = GoogleAnalyticsTrackers.getTracker(getActivity());
                    // Build and send an Event.
                    tracker2.send(new HitBuilders.EventBuilder()
                            .setCategory("event")
                            .setAction("Membership Expired")
                            .setLabel("" + access.getMembershipID())
                            .build());
                }else if(access.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial){
                    int daysLeft = daysUntilExpiration(access.getExpirationDate());
                    if(daysLeft <= 3 && daysLeft > 0){
                        expiringTrials.put(access.getMembershipID(), daysLeft);
                    }
                }
            }

            // An expired purchasable takes precedence: when one exists, no expiring-trial dialogs
            // are shown in this pass.
            if(expiredPurchasableID >= 0) {
                Log.i(LOG_TAG, "Expired Purchasable: " + expiredPurchasableID);
                ExpiredPurchasableDialogFragment expiredPurchasableDialogFragment = ExpiredPurchasableDialogFragment.newInstance(1, expiredPurchasableID, purchasableType, expirationDate);
                // Not cancelable, so the user must answer and the result arrives through
                // onExpiredDialogResult.
                expiredPurchasableDialogFragment.setCancelable(false);

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.add(expiredPurchasableDialogFragment, EXPIRED_FRAGMENT_TAG);
                    // commitAllowingStateLoss lets this run after the fragment's state is saved,
                    // where commit() would throw IllegalStateException.
                    transaction.commitAllowingStateLoss();
            } else if(expiringTrials.size() > 0){
                for(int key : expiringTrials.keySet()){
                    Log.i(LOG_TAG, "Expiring Trial: " + key);
                    ExpiringTrialDialogFragment expiringTrialDialogFragment = ExpiringTrialDialogFragment.newInstance(1, key, expiringTrials.get(key));
                    expiringTrialDialogFragment.setCancelable(false);

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    // Each expiring trial gets its own dialog, tagged by ID so several can be
                    // added at once.
                    transaction.add(expiringTrialDialogFragment, "Trial: " + key);
                    transaction.commitAllowingStateLoss();
                }

            }

            // Only reached with a non-null access. A null access leaves the flag set so a later
            // call retries the check.
            shouldCheckExpirations = false;
        }
    }

    private int daysUntilExpiration(Date expirationDate){
        int days = 0;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // Formatting to yyyy-MM-dd and parsing back truncates both times to local midnight, so
            // the difference counts calendar days rather than elapsed hours. An expiry at 08:00
            // two days ahead, checked at 23:00 today, gives 172800000 / 86400000 = 2, where raw
            // times would give 1.
            long expirationTime = dateFormat.parse(dateFormat.format(expirationDate)).getTime();
            long currentTime = dateFormat.parse(dateFormat.format(new Date())).getTime();
            // Math.abs means the result is never negative.
            days = (int) Math.abs((expirationTime - currentTime) / (24 * 60 * 60 * 1000));
        } catch (Exception e){
            Log.e(LOG_TAG, "daysUntilExpiration");
        }

        return days;
    }

    public void accessUpdated(ONXAccess access, boolean fromServer){
        // Defaults useExpirations to true, which allows billing initialization and purchase
        // restore.
        accessUpdated(access, fromServer, true);
    }
    
    public synchronized void accessUpdated(ONXAccess access, boolean fromServer, boolean useExpirations){
		// Captured before the field is overwritten; the comparisons below rely on it to detect a
		// new access object or a user switch.
		ONXAccess previousAccess = userAccess;
			accessServerUpdated = fromServer;
			// An anonymous ID is only logged; processing continues with it.
			if(access.getUserID() <= 0){
				Log.e(LOG_TAG, "Anonymous ID");
			}
        userAccess = access;

		if(ONXUserHelper.getInstance().getAccountStateForUser(userAccess.getUserID()) == ONXAccountState.ONXTrial && mapDisplayState == MapDisplayState.Full){
			toggleTrialNoticeLayout(true);
		}else{
			toggleTrialNoticeLayout(false);
		}

        ONXAccountState state = ONXUserHelper.getInstance().getAccountStateForUser(userAccess.getUserID());
        if(!ONXUserHelper.getInstance().isUserLayersInitialized(userAccess.getUserID())){
            // The second argument is true for every state except Elite.
            ONXUserHelper.getInstance().initializeExistingUser(userAccess, state != ONXAccountState.ONXElite);
            if (state == ONXAccountState.ONXElite) {
                try {
                    // SkipEliteSelector is a one-shot flag: it suppresses the selector once and is
                    // cleared.
                    if (UserDefaults.getInstance(getActivity()).getBoolean("SkipEliteSelector", false)) {
                        UserDefaults.getInstance(getActivity()).setBoolean("SkipEliteSelector", false);
                    } else {
                        SelectStateDialogFragment selectStateDialogFragment = SelectStateDialogFragment.newInstance(0, SelectStateDialogFragment.SelectStateMode.Elite);
                        selectStateDialogFragment.show(getChildFragmentManager(), "EliteStateSelect");
                        // Set only after show() succeeds, so the else-if branch below offers the
                        // selector again on a later update if showing failed.
                        UserDefaults.getInstance(getActivity()).setBoolean("EliteInitialSelect", true);
                    }
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "presenting after savedInstanceState");
                    showEliteStateList = true;
                }
            }
        }else if(state == ONXAccountState.ONXElite && !UserDefaults.getInstance(getActivity()).getBoolean("EliteInitialSelect", false)){
            try {
                if (UserDefaults.getInstance(getActivity()).getBoolean("SkipEliteSelector", false)) {
                    Log.e("TEMP_TRACE", "Skip it");
                    UserDefaults.getInstance(getActivity()).setBoolean("SkipEliteSelector", false);
                } else {
                    SelectStateDialogFragment selectStateDialogFragment = SelectStateDialogFragment.newInstance(0, SelectStateDialogFragment.SelectStateMode.Elite);
                    selectStateDialogFragment.show(getChildFragmentManager(), "EliteStateSelect");
                    UserDefaults.getInstance(getActivity()).setBoolean("EliteInitialSelect", true);
                }
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "presenting after savedInstanceState");
                showEliteStateList = true;
            }
        }

        if(Utils.getCurrentApp() == AppFlavor.Roam && !ONXUserHelper.getInstance().isUserTagsInitialized(userAccess.getUserID())){
            ONXUserHelper.getInstance().initializeUserTags(userAccess.getUserID());
        }

		// Layer info is reloaded only for a new access object that came from the server or belongs
		// to a different user than before.
		if(access != previousAccess && (fromServer || (previousAccess != null && previousAccess.getUserID() != access.getUserID()))){
			getLayersInfo(true);
		}
		
		// The first access received has no previous access, so the listener notification, trial
		// cleanup and purchase history events are skipped for it.
		if(previousAccess != null && access != previousAccess){
			Log.i(LOG_TAG, "User access has updated.");
		
			menuListener.onAccessUpdated(userAccess, false);

			//remove the layers of a trial product that is no longer in the access
            ONXProduct trialProduct = null;
            List<ONXProductAccess> productsAccess = previousAccess.getProductsAccess();
            // If several trials exist, the last one in the list is used.
            for (ONXProductAccess previousProductAccess : productsAccess){
                if (previousProductAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                    trialProduct = previousProductAccess.getProduct();
                }
            }

            // Trial layers are removed only when the new access lists at least one product and
            // none of them has the trial's product ID. An empty or null list removes nothing.
            if(trialProduct != null && access.getProductsAccess() != null && access.getProductsAccess().size() > 0) {
                boolean expiredTrial = true;
                for (ONXProductAccess productAccess : access.getProductsAccess()) {
                    if(productAccess.getProductID() == trialProduct.getProductID()){
                        expiredTrial = false;
                    }
                }

                if(expiredTrial){
                    removeTrialLayers(trialProduct);
                }
            }

            List<ONXProductAccess> accessList = userAccess.getProductsAccess();
            for (ONXProductAccess productAccess : accessList) {
                ONXProduct myProduct = productAccess.getProduct();
                if(myProduct != null){
                    EventBuilder event = new EventBuilder("Purchase History");
                    if(productAccess.isExpired()){
                        event.addProperty(myProduct.getName(), "Expired");
                    }else if(productAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial){
                        event.addProperty(myProduct.getName(), "Trial");
                    }else{
                        event.addProperty(myProduct.getName(), "Purchased");
                    }
                    Welmelio.getInstance().track(event.build());
                }
            }

            List<ONXMembershipAccess> membershipList = userAccess.getMembershipsAccess();
            for(ONXMembershipAccess membershipAccess : membershipList){
                ONXMembership myMembership = membershipAccess.getMembership();
                if(myMembership != null){
                    EventBuilder event = new EventBuilder("Purchase History");
                    if(membershipAccess.isExpired()){
                        event.addProperty(myMembership.getName(), "Expired");
                    }else if(membershipAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial){
                        event.addProperty(myMembership.getName(), "Trial");
                    }else{
                        event.addProperty(myMembership.getName(), "Purchased");
                    }
                    Welmelio.getInstance().track(event.build());
                }
            }
		}
        if(fromServer){
            //If billing is not initialized, we need to initialize it and restore purchases,
            // otherwise we'll only load bundles and layers
            if(useExpirations && !ONXPurchaseHelper.getInstance(getActivity()).isInitialized()) {
                initializePurchaseHelper();
            } else {
                // A display string with no year and no AM/PM marker, stored under
                // PREF_PREVIOUS_REFRESH.
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, h:mm", Locale.US);
                String date = formatter.format(new Date());
                UserDefaults.getInstance(getActivity()).setString(PREF_PREVIOUS_REFRESH, date);

                // Skips the work while a restore is already running.
                if (!restorePurchasesInProgress){
                    if(useExpirations) {
                        restorePurchases();
                    } else {
                        if (shouldCheckExpirations) {
                            checkExpirations();
                        }
                        // A started trial query takes over this path; layers and sync timers start
                        // only when no trial was started and the regions layer is loaded.
                        if (!handleTrial() && regionsLayer.isLoaded()) {
                            // Dynamic layers load only if bundles have been fetched at least once.
                            if(ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetBundles) != null) {
                                executeDynamicLayersLoad();
                            }
                            markupSynchronizer.startContentSynchronizationTimer(forceSmallSynchronizationDelay);
                            trackSynchronizer.startContentSynchronizationTimer(forceSmallSynchronizationDelay);
                            // The small delay is one-shot and is cleared after both timers use it.
                            forceSmallSynchronizationDelay = false;
                            notifyFailedLayers = true;
                            setDefaultRegion();
                        }
                    }
                }
            }
        }
	}

    @Override
    public void onExpiredDialogResult(Integer dialogTagKey, boolean confirmed, boolean preventWarning, ONXPurchasable purchasable){
        if(confirmed){
            startPurchase(purchasable);
        }else if(preventWarning){
            // Stores the preference so isShowExpirationWarning() stops this purchasable from
            // triggering the expired dialog in checkExpirations.
            purchasable.updateShowExpirationWarning(false, getActivity());
        }
    }

    @Override
    public void onExpiringTrialDialogResult(Integer dialogTagKey, boolean confirmed, ONXPurchasable purchasable){
        if(confirmed){
            startPurchase(purchasable);
        }
    }

	private void removeTrialLayers(ONXProduct myProduct){
		List<ONXBundle> myBundles = ONXDBBundle.getBundles(ONXDBHelper.getInstance());
		List<ONXLayer> myLayers = null;
		for(ONXBundle myBundle : myBundles){
			// myLayers is reassigned on each match, so when several bundles belong to the product
			// only the last matching bundle's layers are unloaded.
			if(myProduct.getBundleIDs().contains(myBundle.getBundleId())){
				myLayers = myBundle.getLayers();
			}
		}

		if(myLayers != null){
			for(ONXLayer myLayer : myLayers){
				map.unloadGRIDLayerWithID(myLayer.getLayerID());
			}
		}
	}
	
	/**
	 * Returns true only when a trial geometry query was started. The handled flag takes that
	 * result, so a failed attempt is retried on a later call.
	 */
	private boolean handleProductTrial(){
		boolean result = false;
		if(menuListener != null && menuListener.checkPurchaseInProgress()){
			//do nothing. Don't use trial while the purchase is in progress
		} else {
			//Elite can not have trial product, if that is the case, just mark handled and move on
            if (ONXUserHelper.getInstance().getAccountStateForUser(userAccess.getUserID()) == ONXAccountState.ONXElite) {
                // Marked handled permanently for Elite, so no trial query is made for that
                // account.
                productsTrialHandled = true;
            }

			if(!productsTrialHandled){
                // Requires products to have been fetched from the server at least once.
                if (ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetProducts) == null) {
                    Log.i(LOG_TAG, "handleProductTrial(): Products not loaded.");
                } else {
                    int userProductsCount = 0;
                    List<ONXProductAccess> userProductsAccess = userAccess.getProductsAccess();

                    for (ONXProductAccess productAccess : userProductsAccess) {
                        ONXProduct product = productAccess.getProduct();
                        // Free, free-for-account and free-for-subscriber products do not count as
                        // owned, so a user holding only those can still get a trial.
                        if (product != null && product.getProductModel() != ONXProductModel.ONXProductModelFree
                                && product.getProductModel() != ONXProductModel.ONXProductModelFreeForAccount
                                && product.getProductModel() != ONXProductModel.ONXProductModelFreeForSubscriber) {
                            ++userProductsCount;
                        }
                    }

                    if (userProductsCount == 0) {
                        result = tryQueryGeometryForTrial(ONXRegionsOperationType.ONXRegionsLayerOperationTypeProducts);
                        productsTrialHandled = result;
                    } else {
                        Log.i(LOG_TAG, "handleProductTrial(): User already has a product access.");
                    }
                }
			}
		}
		
		return result;
	}
	
	private boolean handleMembershipTrial(){
		boolean result = false;

        // No trial while a purchase is in progress.
        if(!menuListener.checkPurchaseInProgress()) {
            List<ONXMembership> products = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
            // Without any memberships in the database there is nothing to trial.
            if (products != null && products.size() != 0) {
                if (!membershipTrialHandled) {
                    if (ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetMemberships) == null) {
                        Log.i(LOG_TAG, "handleMembershipTrial(): Memberships not loaded.");
                    } else {
                        int userMembershipsCount = 0;
                        List<ONXMembershipAccess> userMembershipsAccess = userAccess.getMembershipsAccess();
                        // Any membership access counts, expired ones included, and blocks the
                        // trial.
                        userMembershipsCount = userMembershipsAccess.size();

                        if (userMembershipsCount == 0) {
                            result = tryQueryGeometryForTrial(ONXRegionsOperationType.ONXRegionsLayerOperationTypeMemberships);
                            membershipTrialHandled = result;
                        } else {
                            Log.i(LOG_TAG, "handleMembershipTrial(): User already has a membership access.");
                        }
                    }
                }
            }
        }

		return result;
	}
	
	private boolean handleTrial(){
		Log.i(LOG_TAG, "handleTrial()");
		boolean result = false;
		
		// trialLock serializes trial handling so two callers cannot both start a trial query
		// before the handled flags are set.
		synchronized (trialLock) {
			if(userAccess == null){
				Log.i(LOG_TAG, "handleTrial(): Do not have user access.");
				return result;
			}
		
			// A trial is decided only from server-fresh access, never from a cached one.
			if(!accessServerUpdated){
				Log.i(LOG_TAG, "handleTrial(): Access not updated from the server.");
				return result;
			}
			
			if (!regionsLayer.isLoaded()) {
	            Log.i(LOG_TAG, "handleTrial(): Regions layer not loaded.");
	            return result;
	        } else {
	            if (!CoreDataLoader.getInstance(getActivity()).isDeviceOnline()) {
	                Log.i(LOG_TAG, "handleTrial(): No internet connection.");
	                return result;
	            }
	        }

            // The product attempt does not short-circuit the membership attempt; both run, and the
            // result is true if either started a query.
            if (handleProductTrial()) {
                result = true;
            }

            // Membership trials apply only to the Roam flavor.
            if(Utils.getCurrentApp() == AppFlavor.Roam) {
                if (handleMembershipTrial()) {
                    result = true;
                }
            }
		}
		return result;
	}

    // Prefers the device's GPS position and falls back to the visible map extent. Returns false
    // only when neither is available and no query was sent. Otherwise it returns true once the
    // query for the given operation type has been issued.
    private boolean tryQueryGeometryForTrial(ONXRegionsOperationType operationType) {

        Point currentPosition = map.getCurrentGPSPosition();
        if (currentPosition != null) {

            Log.i("MapFragment", "tryQueryGeometryForTrial(): Checking for trial - current GPS position.");
            regionsLayer.queryInGeometry(currentPosition, EnumSet.of(operationType));

        } else {

            Envelope searchArea = getMapEnvelopeFromExtent();
            if (searchArea == null) {

                Log.i("MapFragment", "tryQueryGeometryForTrial(): Envelope is not available, not checking trial");
                return false;
            }

            Log.i("MapFragment", "tryQueryGeometryForTrial(): Envelope info available.");
            regionsLayer.queryInGeometry(searchArea, EnumSet.of(operationType));
        }

        return true;
    }

    // Returns null when the map is not set yet or its extent cannot be converted to an envelope.
    // Callers treat null as "skip this query".
    private Envelope getMapEnvelopeFromExtent() {

        if (map == null) {
            return null;
        }

        Envelope envelope = TSUtils.polygonToEnvelope(map.getExtent());

        if (envelope == null) {
            Log.i("MapFragment", "getMapEnevelope() is null extent.");
        }

        return envelope;
    }
    // Does nothing until the regions layer has loaded and the map extent can be turned into an
    // envelope. Both layers and bundles are requested in one query.
    private void executeDynamicLayersLoad() {
        Log.d("MapFragment","executeDynamicLayersLoad");
        if( !regionsLayer.isLoaded() ) {
            return;
        }

        Envelope searchArea = getMapEnvelopeFromExtent();
        if (searchArea == null) {
            return;
        }

        Geometry queryGeometry = searchArea;

        // While the grid is visible, its selected tiles are added to the visible extent, so tiles
        // selected outside the current view are still covered.
        if (map.getGRID().isVisible()) {
            queryGeometry = GeometryEngine.union(new Geometry[]{queryGeometry, map.getGRID().getSelectedTilesGeometry()}, map.getSpatialReference());
        }

        regionsLayer.queryInGeometry(queryGeometry, EnumSet.of(ONXRegionsOperationType.ONXRegionsLayerOperationTypeLayers, ONXRegionsOperationType.ONXRegionsLayerOperationTypeBundles));
    }

    // A null ID list clears productsTrialHandled so the trial check can run again. When the user
    // already has access or has used up the trials, the flag is left as it is. Expects nothing of
    // the list's order; only its size and first element are used.
    private void shouldAcquireProductTrial(List<Integer> arrayOfProductsIDs) {

        if( userAccess == null ) {

            //no access yet.
            Log.i("MapFragment", "shouldAcquireProductTrial(): userAccess is null");
            return;
        }

        //check if we need to autocheck for a trial
        if (arrayOfProductsIDs != null) {

            //check user paid product access
            int userPaidProductsCount = 0;
            // Products whose model is one of the three free models do not count as paid access.
            for (ONXProductAccess pa : userAccess.getProductsAccess()) {
                ONXProduct p = pa.getProduct();
                if (p != null
                        && p.getProductModel() != ONXProductModel.ONXProductModelFree
                        && p.getProductModel() != ONXProductModel.ONXProductModelFreeForAccount
                        && p.getProductModel() != ONXProductModel.ONXProductModelFreeForSubscriber)
                    userPaidProductsCount++;
            }

            //return if user has already access to products or if user has already used 3 trials.
            if (userPaidProductsCount > 0 || userAccess.getTrialCount() >= 3)
                return;

            // An empty list passes null to the dialog instead of a list of IDs.
            if (arrayOfProductsIDs.size() == 0) {

                //No products available for the device trial - query the user to choose
                Log.i("MapFragment", "Trial autodetect failed, will present list to user.");
                showSelectTrialDialog(PurchasableType.Product, null, "SelectProductTrialDialogFragment");

            } else if (arrayOfProductsIDs.size() > 1) {

                //More than one product returned - query the user to choose from them.
                Log.i("MapFragment", "Trial autodetect failed, multiple products available, will present list to user.");
                showSelectTrialDialog(PurchasableType.Product, arrayOfProductsIDs, "SelectProductTrialDialogFragment");

            } else {

                //Only one result, automatically begin trial acquisition for that product.
                ONXProduct product = ONXDBProduct.getProductWithProductID(arrayOfProductsIDs.get(0), ONXDBHelper.getInstance());

                Log.i("MapFragment", "Trial autodetect finished, will acquire product: " + (product != null ? product.getName() : "null"));

                // A single ID that is missing from the database or points to a disabled product
                // falls back to the unfiltered selection dialog rather than acquiring it.
                if (product == null || !product.isEnabled()) {
                    showSelectTrialDialog(PurchasableType.Product, null, "SelectProductTrialDialogFragment");
                } else {
                    acquireTrial(product);
                }
            }

        } else {
            setProductsTrialHandled(false);
        }
    }

    // Any membership access at all stops the trial. Unlike products, there is no paid-model filter
    // and no trial-count limit.
    private void shouldAcquireMembershipTrial(List<Integer> arrayOfMembershipsIDs) {
        if( userAccess == null ) {

            //no access yet.
            Log.i("MapFragment","shouldAcquireProductTrial(): userAccess is null");
            return;
        }

        //check if user has membership access
        int userMembershipsCount = userAccess.getMembershipsAccess().size();

        //check if we need to autocheck for a trial
        if (arrayOfMembershipsIDs != null) {

            //return if user has already access to memberships.
            if ( userMembershipsCount > 0) {
                return;
            }

            // With no autodetected membership, a single enabled membership in the database is
            // acquired directly. Zero or several enabled memberships open the selection dialog
            // instead.
            if (arrayOfMembershipsIDs.size() == 0) {

                //No memberships available for the device trial - query the user to choose
                Log.i("MapFragment", "Trial autodetect failed, will present list to user.");
                List<ONXMembership> allMemberships = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
                List<ONXMembership> enabledMemberships = new ArrayList<>();
                for(ONXMembership m : allMemberships) {
                    if( m.isEnabled() ) enabledMemberships.add(m);
                }

                if( enabledMemberships.size() == 1 ) {
                    acquireTrial(enabledMemberships.get(0));
                } else {
                    showSelectTrialDialog(PurchasableType.Membership, null, "SelectMembershipTrialDialogFragment");
                }

            } else if (arrayOfMembershipsIDs.size() > 1) {

                //More than one membership returned - query the user to choose from them.
                Log.i("MapFragment", "Trial autodetect failed, multiple products available, will present list to user.");
                showSelectTrialDialog(PurchasableType.Membership, arrayOfMembershipsIDs, "SelectMembershipTrialDialogFragment");

            } else {

                //Only one result, automatically begin trial acquisition for that membership.
                ONXMembership membership = ONXDBMembership.getMembershipWithMembershipID(arrayOfMembershipsIDs.get(0), ONXDBHelper.getInstance());

                Log.i("MapFragment", "Trial autodetect finished, will acquire membership: " + (membership != null ? membership.getName() : "null"));

                if (membership == null || !membership.isEnabled()) {
                    showSelectTrialDialog(PurchasableType.Membership, null, "SelectMembershipTrialDialogFragment");
                } else {
                    acquireTrial(membership);
                }
            }
        } else {

            setMembershipTrialHandled(false);
        }
    }
    // If the fragment is detached, or the dialog cannot be shown after state was saved, the
    // matching handled flag is reset so a later check can try again.
    private void showSelectTrialDialog(final PurchasableType type, final List<Integer> arrayOfPurchasablesIDs, final String tag) {

        final Activity activity = getActivity();
        if (activity == null) {

            Log.e("MapFragment", "not displaying the trial selection dialog - fragment is not attached to an activity.");
            if(type == PurchasableType.Product) {

                setProductsTrialHandled(false);
            } else {

                setMembershipTrialHandled(false);
            }

            return;
        }

        //Lock screen orientation while the dialog is open.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Runs the dialog on the UI thread because this method can be reached from delegate
        // callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelectTrialDialogFragment trialDialog = SelectTrialDialogFragment.newInstance(1,type,arrayOfPurchasablesIDs);
                trialDialog.setCancelable(false);
                try {
                    trialDialog.show(getChildFragmentManager(), tag);
                } catch (IllegalStateException e) {
                    Log.e("MapFragment", "Launching SelectTrialDialog after saved instance state");
                    if(type == PurchasableType.Product) {

                        setProductsTrialHandled(false);
                    } else {

                        setMembershipTrialHandled(false);
                    }
                }
            }
        });
    }

    // Reports only whether a fragment with this tag is attached to the child FragmentManager, not
    // whether it is visible.
    private boolean isSelectTrialDialogShowing(String tag) {

        FragmentManager fm = getChildFragmentManager();

        return (fm.findFragmentByTag(tag) != null);
    }

    @Override
    public void onTrialPurchasableSelected(Integer dialogTag, ONXPurchasable purchasable, SelectTrialDialogFragment f) {

        // Releases the orientation lock taken in showSelectTrialDialog before the trial request
        // starts.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        f.dismiss();
        acquireTrial(purchasable);
    }

    @Override
    public void onTrialNotSelected(Integer dialogTag, PurchasableType type, SelectTrialDialogFragment f) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        f.dismiss();

        //No trial was chosen, so reset the matching trial handled flag.
        switch (type) {
            case Product:
                setProductsTrialHandled(false);
                break;
            case Membership:
                setMembershipTrialHandled(false);
                break;
            default:
                throw new AssertionError("Unknown PurchasableType: " + type.name());
        }
    }

    @Override
    public void onReloadFull(Integer dialogTag, SelectTrialDialogFragment f) {

        f.dismiss();
        showSelectTrialDialog(PurchasableType.Product, null, "SelectProductTrialDialogFragment");
    }

    // Writes go through trialLock; the field is also volatile, so reads elsewhere see the latest
    // value.
    private void setProductsTrialHandled (boolean value) {
        synchronized (trialLock) {
            productsTrialHandled = value;
        }
    }

    private void setMembershipTrialHandled (boolean value) {
        synchronized (trialLock) {
            membershipTrialHandled = value;
        }
    }
    // Expects userAccess to be non-null. Access is checked again here because it may have changed
    // while the selection dialog was open.
    private void acquireTrial (ONXPurchasable purchasable) {
        Log.i("MapFragment", "Acquiring Trial Purchasable: " + purchasable.getName());
        ONXAcquireProductRequest request;
        if (purchasable instanceof ONXProduct) {

            //check user paid product access
            int userPaidProductsCount = 0;
            for (ONXProductAccess pa : userAccess.getProductsAccess()) {
                ONXProduct p = pa.getProduct();
                if (p != null
                        && p.getProductModel() != ONXProductModel.ONXProductModelFree
                        && p.getProductModel() != ONXProductModel.ONXProductModelFreeForAccount
                        && p.getProductModel() != ONXProductModel.ONXProductModelFreeForSubscriber)
                    userPaidProductsCount++;
            }

            boolean userHasAccessToProducts = userPaidProductsCount > 0;

            // The default region is saved before the access check, so it is updated even when no
            // trial is acquired.
            UserDefaults.getInstance(this.getActivity()).setInt("DefaultRegion",((ONXProduct)purchasable).getRegionUID());

            if (userHasAccessToProducts) {
                //user already has access to products. Let's not acquire the trial in that case.
                Log.i("MapFragment","User already has access to products, stopping trial acquire.");
                return;
            }

            //create trial for product
            request = new ONXAcquireProductRequest();

            //Track product trial in Welmelio
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            Map<String, String> dic = new HashMap<>();
            dic.put("trial_product",purchasable.getName());
            dic.put("product_trial_start_date",sdf.format(new Date()));
            Welmelio.getInstance().setUserAttributes(dic);
            sendWelmelioEvent("Started Product Trial");
        } else if (purchasable instanceof ONXMembership) {

            //check user membership access
            int userMembershipsCount = userAccess.getMembershipsAccess().size();
            boolean userHasAccessToMemberships = userMembershipsCount > 0;

            if(userHasAccessToMemberships) {
                Log.i("MapFragment","User already has access to memberships, stopping trial acquire.");
                return;
            }

            //create trial for membership
            request = new ONXAcquireMembershipRequest();

            sendWelmelioEvent("Started Membership Trial");
        } else {
            Log.i("MapFragment", "Unknown type of purchasable, stopping trial acquire");
            return;
        }

        // A trial is sent as zero months plus getTrialDays() days, price 0.0, no receipt and the
        // trial subscription type. The result comes back through the request delegate, which is
        // this fragment.
        int trialDays = getTrialDays();

        request.setSubscriptionDays(trialDays);
        request.setSubscriptionMonths(0);
        request.setProductID(purchasable.getInAppProductIdentifier(false));
        request.setPrice(0.0);
        request.setReceiptData(null);
        request.setSubscriptionType(ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial);
        request.setUserID(this.userID);
        request.send(ONXConnector.getInstance(), this, this.getActivity());

        // Views may only be touched on the main thread. When this runs elsewhere, the progress
        // view is not shown.
        if(Looper.myLooper() == Looper.getMainLooper()) {

            acquiringTrial.setVisibility(View.VISIBLE);
        }
    }

    // Both "check for update" flags are set before any early return, so they stay set even when a
    // follow-up update is triggered.
    private void coreDataUpdated(List<RequestInfo> requestsArray) {

        Log.i("MapFragment","Update Core Data successfully finished.");

        _checkIfCurrentLayersHaveUpdated = true;
        _checkifCurrentBasemapHasUpdated = true;

        for (RequestInfo requestInfo : requestsArray) {

            //If ICD was updated, run the full core data update again.
            if (requestInfo.getRequest().getRequestType() == ONXRequestType.ONXRequestTypeGetICD) {

                Log.i("MapFragment", "Sending update core data on-demand request.");
                CoreDataLoader.getInstance(this.getActivity()).updateCoreData(CoreDataUpdateType.Full);
                return;
            }
            else if (requestInfo.getRequest().getRequestType() == ONXRequestType.ONXRequestTypeGetAccess) {
                // Access read back from the database counts only with a positive user ID.
                // Otherwise the loop keeps scanning the remaining requests.
                ONXAccessRequest accessRequest = new ONXAccessRequest(userID);
                ONXAccess access = accessRequest.getFromDB(getActivity());
                if (access!= null && access.getUserID() > 0) {
                    accessUpdated(access, true);
                    return;
                }
            }
        }

        // Reached only when neither the ICD nor a valid access update ended the method early.
        displayBasemap();
        executeDynamicLayersLoad();
    }

    private void showRetryDialog(String title, String message, Integer messageID) {

        String okButtonTitle = getResources().getString(R.string.retry);
        String cancelButtonTitle = getResources().getString(R.string.cancel);

        try{
            // dialogShowing blocks a second retry dialog. It is set only after show() returns, so
            // a failed show leaves it false and a later call can try again.
            if(!dialogShowing) {
                EditableRetryDialog f = EditableRetryDialog.newInstance(title, message, okButtonTitle, cancelButtonTitle, messageID);
                f.setCancelable(false);
                f.show(getChildFragmentManager(), "RetryDialog");
                dialogShowing = true;
            }
        } catch (Exception e){
            Log.e("MapFragment",e.getMessage());
        }
    }
    private void showMessageDialog(String title, String message, String buttonTitle) {

        showMessageDialog(title, message, buttonTitle,null);
    }
    // A null tag falls back to "MessageDialog". Several dialogs can then share that tag.
    private void showMessageDialog(String title, String message, String buttonTitle, String dialogTag) {

        MessageDialogFragment f = MessageDialogFragment.newInstance(title, message, buttonTitle);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if(dialogTag == null) {

            dialogTag = "MessageDialog";
        }

        ft.add(f, dialogTag);

        // Allowing state loss lets the dialog be added after onSaveInstanceState without an
        // exception. The dialog may then not survive a restore.
        ft.commitAllowingStateLoss();
    }
    @Override
    //May be called off the main thread; the handling is posted to the UI thread.
    public void coreDataRequestFinished(final ONXRequest request, final ONXResponse response) {

        // The thread check only affects logging; both paths post the work to the UI thread below.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            Log.i("MapFragment", "coreDataRequestFinished() is called on the main thread.");
        }
        else
        {
            Log.i("MapFragment", "coreDataRequestFinished() is called on the background thread.");
        }

        Activity activity = this.getActivity();
        // When the fragment is detached, the response is dropped and
        // coreDataRequestFinishedInternal never sees it.
        if (activity == null) {

            Log.i("MapFragment", "ignoring callback in coreDataRequestFinished() because fragment is not attached to an Activity");
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                coreDataRequestFinishedInternal(request, response);
            }
        });
    }

    /**
     * Handles a finished core data request by its type. Sync replies are matched against local
     * markups and tracks, access and basemap replies update the map, and trial replies close the
     * acquiring overlay.
     */
    private void coreDataRequestFinishedInternal(ONXRequest request, ONXResponse response) {
        // If getting basemaps fails, prompt for retry or figure out how the offline download notification will handle it
        switch (request.getRequestType()) {
            case ONXRequestTypeGetUserContents:
                // The last request is reset before the status check, so both a success and a
                // failure free the synchronizer for its next request.
                markupSynchronizer.resetLastRequest();
                if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                    markupSynchronizer.resetCounting();
                    // Operations are built and queued while holding the scheduled operations list.
                    // The executor is ensured inside the same lock, so nothing is queued before it
                    // exists.
                    synchronized (markupSynchronizer.getScheduledOperations()) {
                        markupSynchronizer.ensureExecutor();
                        List<ONXUserContent> serverContentList = (List<ONXUserContent>) response.getResult();
                        ONXUserContent serverMainContent = null;
                        // Takes the first main markup that is not deleted and belongs to this
                        // application. Any further main markups stay in the list and are handled
                        // as ordinary server content below.
                        for (ONXUserContent userContent : serverContentList) {
                            if (userContent.getContentType() == TSContentConstants.TSUserContentType.TSUserContentMainMarkup && !userContent.isDeleted() && userContent.getApplicationName().equals(ONXConnector.getInstance().getApplicationName())) {
                                serverMainContent = userContent;
                                break;
                            }
                        }

                        for (TSMarkup markup : getMarkups(false)) {
                            boolean isMainMarkup = markup.getName().equals(getResources().getString(R.string.main_markup_name));
                            // The local main markup is paired with the server main markup by role,
                            // not by content id. It is removed from the list so the loop after
                            // this one does not add it locally a second time.
                            if (isMainMarkup && serverMainContent != null) {
                                ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                        markup, true, serverMainContent, ONXConnector.getInstance(),
                                        ONXResolveConflictAskUser, markupSynchronizer, getActivity());
                                markupSynchronizer.addCountAndExecute(synchronizeOperation);
                                serverContentList.remove(serverMainContent);
                            } else if (markup.getContentId() <= 0) { // local markup doesn't exist on server yet
                                ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                        markup, isMainMarkup, null, ONXConnector.getInstance(),
                                        ONXResolveConflictAskUser, markupSynchronizer, getActivity());
                                markupSynchronizer.addCountAndExecute(synchronizeOperation);
                            } else {
                                // Local and server content are matched by GUID. A local markup
                                // that has a content id but no matching GUID on the server gets no
                                // operation.
                                TSUserContent localContent = TSUserContent.getContentFromDB(markup.getContentId(), getUserId());
                                ONXUserContent serverContent = null;
                                for (ONXUserContent userContent : serverContentList) {
                                    if (userContent.getGuid().equals(localContent.getGuid())) {
                                        serverContent = userContent;
                                        break;
                                    }
                                }
                                if (serverContent != null) {
                                    ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                            markup, isMainMarkup, serverContent, ONXConnector.getInstance(),
                                            ONXResolveConflictAskUser, markupSynchronizer, getActivity());
                                    // Each matched server entry is removed so that only unmatched
                                    // server content is left for the local-add loop.
                                    serverContentList.remove(serverContent);
                                    markupSynchronizer.addCountAndExecute(synchronizeOperation);
                                }
                            }
                        }

                        // Add remaining contents to synchronizer - all of them should be added locally
                        for (ONXUserContent serverContent : serverContentList) {
                            // Deleted content and content of other applications are never created
                            // locally.
                            if (serverContent.isDeleted() || !serverContent.getApplicationName().equals(ONXConnector.getInstance().getApplicationName())) {
                                continue;
                            }

                            ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                    null, false, serverContent, ONXConnector.getInstance(),
                                    ONXResolveConflictAskUser, markupSynchronizer, getActivity());
                            markupSynchronizer.addCountAndExecute(synchronizeOperation);
                        }
                    }
                } else {
                    // The error flag makes sure a failed response is logged and reported to the
                    // synchronizer only once.
                    if (!response.isErrorHandled()) {
                        response.setErrorHandled(true);
                        Log.e("MapFragment", "Failed to read user content, " + response.getError());
                        markupSynchronizer.notifyCouldNotStartSynchronization(response);
                    }
                }
                break; // request type getUserContents

            case ONXRequestTypeGetUserTracks:
                trackSynchronizer.resetLastRequest();
                if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                    // Counts the queued track operations. When none are queued, the synchronizer
                    // is told there is nothing to do, because no operation will report back.
                    int executedOperations = 0;
                    synchronized (trackSynchronizer.getScheduledOperations()) {
                        trackSynchronizer.ensureExecutor();
                        List<ONXUserContent> serverContentList = (List<ONXUserContent>) response.getResult();
                        // This includes tracks marked as deleted, so their deletion can be pushed
                        // to the server.
                        List<ONXTrack> localTracks = getTracksForSynchronization();
                        ONXTrack localTrack;
                        TSUserContent localContent;
                        ONXUserContent serverContent;

                        if (CollectionUtils.isNotEmpty(localTracks)) {
                            for (Iterator<ONXTrack> localTrackIterator = localTracks.iterator(); localTrackIterator.hasNext(); ) {
                                localTrack = localTrackIterator.next();
                                // A content id of zero or less means the track was never uploaded.
                                if (localTrack.getContentId() <= 0) { // local track doesn't exist on server
                                    ONXSynchronizeUserTrackOperation synchronizeOperation = new ONXSynchronizeUserTrackOperation(localTrack, null, ONXConnector.getInstance(), ONXResolveConflictAskUser, trackSynchronizer, getActivity());
                                    // Every track operation gets the same validity window, which
                                    // is slightly shorter than the sync interval.
                                    synchronizeOperation.setValidityInterval(getTrackOperationValidity());
                                    trackSynchronizer.addCountAndExecute(synchronizeOperation);
                                    executedOperations++;
                                } else {
                                    localContent = TSUserContent.getContentFromDB(localTrack.getContentId(), getUserId());
                                    serverContent = null;

                                    for (ONXUserContent userContent : serverContentList) {
                                        if (userContent.getGuid().equals(localContent.getGuid())) {
                                            serverContent = userContent;
                                            break;
                                        }
                                    }

                                    if (serverContent != null) {
                                        ONXSynchronizeUserTrackOperation synchronizeOperation = new ONXSynchronizeUserTrackOperation(localTrack, serverContent, ONXConnector.getInstance(), ONXResolveConflictAskUser, trackSynchronizer, getActivity());
                                        synchronizeOperation.setValidityInterval(getTrackOperationValidity());
                                        // The matched server track is removed so the loop below
                                        // does not create it locally again.
                                        serverContentList.remove(serverContent);
                                        trackSynchronizer.addCountAndExecute(synchronizeOperation);
                                        executedOperations++;
                                    }
                                }
                            }
                        }

                        // Add remaining contents to synchronizer - all of them should be added locally
                        for (ONXUserContent serverContent2 : serverContentList) {
                            // Deleted server tracks and tracks of other applications are never
                            // added locally.
                            if (serverContent2.isDeleted() || !serverContent2.getApplicationName().equals(ONXConnector.getInstance().getApplicationName())) {
                                continue;
                            }

                            ONXSynchronizeUserTrackOperation synchronizeOperation = new ONXSynchronizeUserTrackOperation(null, serverContent2, ONXConnector.getInstance(), ONXResolveConflictAskUser, trackSynchronizer, getActivity());
                            synchronizeOperation.setValidityInterval(getTrackOperationValidity());
                            trackSynchronizer.addCountAndExecute(synchronizeOperation);
                            executedOperations++;
                        }
                    }
                    if (executedOperations == 0) {
                        trackSynchronizer.nothingToSynchronize();
                    }
                } else {
                    if (!response.isErrorHandled()) {
                        response.setErrorHandled(true);
                        Log.e("MapFragment", "Failed to read track content, " + response.getError());
                        trackSynchronizer.notifyCouldNotStartSynchronization(response);
                    }
                }
                break; // request type getUserTracks

            case ONXRequestTypeGetAccess:
                if (response.getStatusCode() != ONXResponseStatusSuccess) {
                    Log.i("MapFragment", "GetAccess request failed. Error:" + response.getError());
                    showRetryDialog(getResources().getString(R.string.request_failed),
                            getResources().getString(R.string.access_request_failed),
                            3);
                } else {
                    Log.i("MapFragment", "GetAccess request finished");
                    accessUpdated((ONXAccess) response.getResult(), true);
                    // Force user to enable location if service is not enabled
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            && !locationEnabled(false)
                            && UserDefaults.getInstance(getActivity()).getBoolean("ShowLocationDialog", true)) {
                        showLocationDialog();
                    }
                }

                break;

            case ONXRequestTypeGetBasemaps:
                if (response.getStatusCode() != ONXResponseStatusSuccess) {
                    Log.i("MapFragment", "GetBasemaps request failed. Error: " + response.getError());
                    showRetryDialog(getResources().getString(R.string.request_failed),
                            getResources().getString(R.string.basemaps_request_failed),
                            1);
                } else {
                    Log.i("MapFragment", "GetBasemaps request finished.");

                    // No basemap is displayed yet, so request a full core data update
                    if (basemapLayer == null) {
                        Log.i("MapFragment", "Sending update core data on-demand request.");
                        CoreDataLoader.getInstance(getActivity()).updateCoreData(CoreDataUpdateType.Full);
                    }

                    displayBasemap();
                }
                break;

            case ONXRequestTypeAcquireProduct:
                if (response.getStatusCode() != ONXResponseStatusSuccess) {
                    Log.i("MapFragment", String.format("AcquireProduct request failed, %s", response.getError()));
                    // The product trial is marked as not handled again before the failure message
                    // is shown.
                    setProductsTrialHandled(false);
                    showMessageDialog(getString(R.string.request_failed),
                            getString(R.string.product_trial_request_failed), getString(R.string.cancel));
                } else {
                    Log.i("MapFragment", "AcquireProduct request finished.");
                    accessUpdated((ONXAccess) response.getResult(), true);
                    // The trial length goes to both strings, and twice to the second one. With a
                    // friend referral that is 14, otherwise 7.
                    int duration = getTrialDays();
                    showMessageDialog(
                            getString(R.string.trial_acquired, duration),
                            getString(R.string.product_trial_acquired, duration, duration),
                            getString(R.string.ok), "TrialAcquired");
                }
                // The acquiring overlay is hidden on both success and failure.
                acquiringTrial.setVisibility(View.GONE);

                break;

            case ONXRequestTypeAcquireMembership:
                if (response.getStatusCode() != ONXResponseStatusSuccess) {
                    Log.i("MapFragment", String.format("AcquireMembership request failed, %s", response.getError()));
                    // The membership trial is marked as not handled again after a failure.
                    setMembershipTrialHandled(false);
                    showMessageDialog(getString(R.string.request_failed),
                            getString(R.string.membership_trial_request_failed), getString(R.string.cancel));
                } else {
                    Log.i("MapFragment", "AcquireMembership request finished.");
                    accessUpdated((ONXAccess) response.getResult(), true);
                }
                // The acquiring overlay is hidden on both success and failure.
                acquiringTrial.setVisibility(View.GONE);

                break;
            default:
                break;
        }
    }

    /**
     * Validity is the synchronization interval minus 60, in the same unit. An interval of 900
     * gives 840.
     */
    private int getTrackOperationValidity() {
        return TrackSynchronizer.getSynchronizationInterval() - 60;
    }

    /**
     * Get user tracks for track synchronization. This list contains tracks displayed on map with not deleted status
     * and deleted tracks that should be deleted on server.
     */
    private List<ONXTrack> getTracksForSynchronization() {
        List<ONXTrack> tracksForSync = new ArrayList<>();

        // The map or its values may be null. In that case only the deleted tracks are returned.
        Map<Integer, ONXTrack> drawnTracks = getTracks(false);
        if (drawnTracks != null && drawnTracks.values() != null) {
            tracksForSync.addAll(drawnTracks.values());
        }

        // Tracks marked deleted are not drawn, so they are read from the database to push their
        // deletion.
        List<ONXTrack> deletedTracks = ONXDBTrack.getMarkDeletedTracks(ONXDBHelper.getInstance(), getUserId());
        if (CollectionUtils.isNotEmpty(deletedTracks)) {
            tracksForSync.addAll(deletedTracks);
        }

        return tracksForSync;
    }

    /**
     * Get two weeks of trial days if the user completed a friend referral, otherwise one week
     *
     * @return number of trial days
     */
    private int getTrialDays() {
        // Returns 14 if the user completed a friend referral, otherwise 7.
        boolean doubleTrial = ONXUserHelper.getInstance().didUserCompleteFriendReferral(getUserId());
        return doubleTrial ? 14 : 7;
    }

    public void userDidLogin(ONXUser user, boolean firstRun) {
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        Activity activity = getActivity();
        int basemapID;
        // The per-user saved basemap is used only while attached to an activity. Otherwise the
        // default basemap id resource is used.
        if (activity != null) {
            UserUniquePreferences preferences = new UserUniquePreferences(getActivity(), user.getUserID());
            basemapID = preferences.getSelectedBasemap();
        } else {
            basemapID = getResources().getInteger(R.integer.default_basemap_id);
        }

        handleFirstZoom(true);
        updatedCoords();

        ONXLayer basemap = ONXUserHelper.getInstance().getBasemapWithLayerID(basemapID, user.getUserID(), ONXDBHelper.getInstance());
        changeBasemap(basemap);

        if (firstRun) {
            // Locale.US keeps the month abbreviation in English on any device. The "kk" pattern
            // gives hours 1 to 24, so times just after midnight show hour 24.
            String installTimeStamp = new SimpleDateFormat("LLL d, y kk:mm", Locale.US).format(new Date());
            userDefaults.setString("FirstRunTimestamp", installTimeStamp);
        }

        updateWelmelioUser(user);
        // This flag is set just before access is requested for the new user.
        forceSmallSynchronizationDelay = true;
        // This must run before the Zendesk identity below is built. It sets the userID field that
        // the identity reads, and without it the identity would carry the previous user's id.
        getAccessForUser(user.getUserID());

        // Markups are reloaded only once the map graphics layer has loaded. Before that there is
        // nothing to reload into.
        if (mapGraphicsLayerLoaded) {
            reloadMarkups();
        }

        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.send(new HitBuilders.EventBuilder().setCategory("event").setAction("User Login")
                .setLabel(Integer.toString(getUserId())).build());

        // Identify the user for Zendesk support
        String email = userDefaults.getString("UserLoginNameKey");
        String userName = userDefaults.getString("UserDisplayNameKey");
        // The identity uses the stored login name and display name together with the userID field.
        Identity anonymousIdentity = new AnonymousIdentity.Builder().withEmailIdentifier(email)
                .withExternalIdentifier(String.valueOf(userID)).withNameIdentifier(userName).build();
        ZendeskConfig.INSTANCE.setIdentity(anonymousIdentity);

        // The track helper is initialized only if it already exists, and it is bound to the map's
        // tracks layer for the current user.
        if (trackHelper != null) {
            trackHelper.initialize(getActivity(), this, map.getTracksLayer(), getUserId());
        }
    }

    /**
     * Continues without a user. Access is requested with id -1 and both synchronizers are stopped.
     */
    public void userDidSkipLogin() {
        // With id -1, no stored access is applied and no server request is sent, because both
        // require a positive id. The -1 is still saved under UserIDKey.
        getAccessForUser(-1);
        // A missing flag counts as a first run.
        boolean firstRun = UserDefaults.getInstance(getActivity()).getBoolean("FirstTimeRun", true);
        if (!firstRun) {
            // On later runs the grid layers are unloaded and the basemap is put back at index 0,
            // below all other layers.
            map.unloadGRIDLayers();
            insertLayer(basemapLayer, 0);
        } else {
            String installTimeStamp = new SimpleDateFormat("LLL d, y kk:mm", Locale.US).format(new Date());
            UserDefaults.getInstance(getActivity()).setString("FirstRunTimestamp", installTimeStamp);
        }

        markupSynchronizer.stopSynchronizationOperations();
        trackSynchronizer.stopSynchronizationOperations();

        if (mapGraphicsLayerLoaded) {
            reloadMarkups();
        }
    }

    private void getAccessForUser(int userID) {
        // The id is saved to the field and to preferences before any access lookup, including
        // non-positive ids.
        this.userID = userID;
        UserDefaults.getInstance(getActivity()).setInt("UserIDKey", this.userID);
        ONXAccessRequest accessRequest = new ONXAccessRequest(userID);
        // Apply the stored access first, then refresh it from the server when online
        if (userID > 0) {
            ONXAccess storedAccess = accessRequest.getFromDB(getActivity());
            if (storedAccess != null) {
                accessUpdated(storedAccess, false);
            }
        }
        if (CoreDataLoader.getInstance(getActivity()).isDeviceOnline() && this.userID > 0) {
            CoreDataLoader.getInstance(getActivity()).getAccess(this, this.userID);
        }
    }

    @Override
    public void onHeartBeatUpdateFinished(final HeartBeat heartBeat, final List<RequestInfo> requestInfos) {
        // The layer loading error counters are reset at the start of every heartbeat result,
        // whether it succeeded or failed.
        map.resetLayersLoadingErrorCounters();
        boolean requestsFailed = false;


        // A single failed request marks the whole heartbeat as failed. Each failure is logged with
        // its request type.
        for (RequestInfo request : requestInfos) {
            if (request.getResponseStatus() != ONXResponseStatusSuccess) {
                Log.e("MapFragment", String.format("Heartbeat request failed. Request type: %s. Error: %s",
                        request.getRequest().getRequestType().name(), request.getError()));
                requestsFailed = true;
            }
        }

        if (requestsFailed) {
            Activity activity = getActivity();
            // If the fragment is detached, no retry happens and the retry flag is left as it was.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Retry the heart beat once with a full core data update
                        if (heartBeat.isRetry()) {
                            heartBeat.setIsRetry(false);
                        } else {
                            heartBeat.setIsRetry(true);
                            CoreDataLoader.getInstance(getActivity()).updateCoreData(CoreDataUpdateType.Full);
                        }
                    }
                });
            }
        } else {
            // On success the flag is cleared, so the next failure may retry again.
            heartBeat.setIsRetry(false);
            coreDataUpdated(requestInfos);
        }
    }

    @Override
    public boolean shouldStartHeartbeat(HeartBeat heartBeat) {
        Log.i("MapFragment", "shouldStartHeartbeat");
        // A heartbeat starts only when no cache generator exists or none is in progress.
        return getTSCacheGenerator() == null || !getTSCacheGenerator().isInProgress();
    }

    @Override
    public void didFinishRegionsQuery(ONXRegionsOperation operation, final boolean operationFinishedSuccessfully) {
        // Logs only. The callback can arrive on either thread, so nothing below assumes the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.i("MapFragment", "didFinishRegionsQuery() is called on the main thread.");
        } else {
            Log.i("MapFragment", "didFinishRegionsQuery() is called on the background thread.");
        }

        Log.i("MapFragment", "didFinishRegionsQuery");

        // A detached fragment has no activity, and the dialogs and preferences below need one, so
        // the result is dropped.
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e("MapFragment", "didFinishRegionsQuery() - ignoring result, fragment is detached.");
            return;
        }

        // Extract result
        if (operation.getLayersResult() != null) {
            // Replaces the lists rather than merging, so they always match the most recent layers
            // query. Only one result kind is handled per call, and a layers result takes
            // precedence over products and memberships.
            layersInMapView = operation.getLayersResult();
            bundlesInMapView = operation.getBundlesResult();
            displayLayers(operation);
        } else if (operation.getProductsResult() != null) {
            shouldAcquireProductTrial(operation.getProductsResult());
        } else if (operation.getMembershipsResult() != null) {
            shouldAcquireMembershipTrial(operation.getMembershipsResult());
        }

        // The check uses the requested operation types, not the results, so a failed trial query
        // clears its handled flag even when it returned no result.
        if (!operationFinishedSuccessfully) {
            if (operation.getTypes().contains(ONXRegionsOperationType.ONXRegionsLayerOperationTypeProducts)) {
                setProductsTrialHandled(false);
            }
            if (operation.getTypes().contains(ONXRegionsOperationType.ONXRegionsLayerOperationTypeMemberships)) {
                setMembershipTrialHandled(false);
            }
        }
    }

    @Override
    public void regionsLayerLoadFailed() {
        Log.e("MapFragment", "Regions layer loading failed.");
    }

    @Override
    public void regionsLayerDidLoad(final ONXRegionsLayer regionsLayer) {

        // Regions are queried only after bundles have been fetched at least once, meaning a last
        // response date is recorded.
        if (ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetBundles) != null) {
            Envelope env = getMapEnvelopeFromExtent();
            // A null envelope skips the query; the access update below still runs.
            if (env != null) {
                regionsLayer.queryInGeometry(env,
                        EnumSet.of(ONXRegionsOperationType.ONXRegionsLayerOperationTypeLayers,
                                ONXRegionsOperationType.ONXRegionsLayerOperationTypeBundles));
            }

            // Re-applies the last server-confirmed access now that the regions layer has loaded.
            if (userAccess != null && accessServerUpdated) {
                accessUpdated(userAccess, accessServerUpdated);
            }
        }
    }

    @Override
    public void featureLayerInitialized() {
        loadRegions(true);
    }

    /**
     * Does nothing unless the regions layer exists and forceReload is true. Each callback appends
     * to allRegions and nothing here clears it first.
     */
    private void loadRegions(boolean forceReload) {
        if (regionsLayer != null && forceReload) {
            synchronized (allRegions) {
                regionsLayer.getAllRegions(new CallbackListener<FeatureResult>() {
                    @Override
                    public void onCallback(FeatureResult objects) {
                        String name_key = "NAME";
                        String region_key = "REGION";
                        for (Object object : objects) {
                            final Feature feature = (Feature) object;

                            String name = (String) feature.getAttributes().get(name_key);
                            // Unboxing requires REGION and LEVEL to be present and stored as
                            // Short. A null value throws NullPointerException and another type
                            // throws ClassCastException.
                            short rid = (Short) feature.getAttributes().get(region_key);
                            short level = (Short) feature.getAttributes().get("LEVEL");
                            allRegions.add(new ONXRegion(rid, level, name, false));
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * The bounding box of the current extent polygon, so a rotated map gives a box that covers the
     * whole visible area.
     */
    private Envelope getMapEnvelope() {
        Envelope env = new Envelope();
        map.getExtent().queryEnvelope(env);
        return env;
    }

    public void zoomToLayer(ONXLayer layer) {
        // Does nothing until the regions layer has loaded.
        if (regionsLayer.isLoaded()) {
            map.getScale();
            final double currentMapScale;
            // Which scale variant is used depends on both the device being online and the layer
            // being dynamic.
            if (CoreDataLoader.getInstance(getActivity()).isDeviceOnline() && layer.getType() == TSLayerEngine.TSDynamicLayer) {
                currentMapScale = map.getCurrentMapScale(false);
            } else {
                currentMapScale = map.getCurrentMapScale(true);
            }

            if ((layer.getMaxScale() != 0 && !(layer.getMaxScale() <= currentMapScale)) ||
                    (layer.getMinScale() != 0 && !(currentMapScale <= layer.getMinScale()))) {
            }

            // Move the scale just inside the layer's visible range if it is outside
            double scale = currentMapScale;
            // A limit of 0 means unbounded. With minScale 50000 and current 100000, the new scale
            // is 49500. With maxScale 1000 and current 500, it is 1010, so the result lands just
            // inside the range.
            if (layer.getMinScale() > 0 && currentMapScale > layer.getMinScale()) {
                scale = layer.getMinScale() * 0.99;
            } else if (layer.getMaxScale() > 0 && currentMapScale < layer.getMaxScale()) {
                scale = layer.getMaxScale() * 1.01;
            }

            final double newScale = scale;
            // A null or zero region UID means there is no region to center on, so the zoom keeps
            // the current center and then fits the grid.
            if (layer.getRegionUID() == null || layer.getRegionUID().intValue() == 0) {
                map.zoomToScale(map.getCenter(), newScale);
                map.zoomToGrid();
            } else {
                this.regionsLayer.getFeaturesForRegionUID(layer.getRegionUID(), new CallbackListener<FeatureResult>() {
                    @Override
                    public void onCallback(FeatureResult results) {
                        // Collect the labelPoint from results
                        Point centerPoint = map.getCenter();
                        // Falls back to the current center when there are no features or none
                        // yields a label point.
                        if (results.featureCount() > 0) {
                            for (Object o : results) {
                                try {
                                    Feature f = (Feature) o;
                                    Polygon p = (Polygon) f.getGeometry();
                                    centerPoint = GeometryEngine.getLabelPointForPolygon(p, map.getSpatialReference());
                                    // Stops at the first feature whose polygon gives a label
                                    // point. A feature that throws is logged and the next one is
                                    // tried.
                                    break;
                                } catch (Exception e) {
                                    Log.e("MapFragment", "Error retrieving region ID.", e);
                                }
                            }
                        }
                        map.zoomToScale(centerPoint, newScale);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("MapFragment", "Zoom to layer has failed", throwable);
                    }
                });
            }
            // Runs right after the zoom is requested, before any region lookup callback has
            // returned.
            setGPSButtonState(GPSButtonController.GPSButtonState.Off);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The reload fires after 1000 ms whether or not the region zoom has
            // finished.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            executeDynamicLayersLoad();
                        }
                    },
                    1000);
        }
    }

    private Point getCenterPointFromGeometry(Geometry geo) {
        Envelope env = new Envelope();
        geo.queryEnvelope(env);
        return env.getCenter();
    }

    @Override
    public void onEnvelopeChanged(boolean changeFinished, boolean zoomLevelChanged,
                                  TSMapView.TSMapEnvelopeInfo mapEnvelopeInfo) {

        // Saved on every change, including mid-gesture ones, because changeFinished is not
        // checked.
        saveCurrentExtent(mapEnvelopeInfo.getEnvelope());

        executeDynamicLayersLoad();
        coordText.setText(Utils.getCoordString(map, true));
        if (map.isLoaded()) {
            scalebar.updateScale(map);
        }

        if (zoomLevelChanged) {
            // Read from preferences once and then cached. configureLayerQueryNotice sets both the
            // cache and the preference to false, so the notice shows at most once.
            if (layerQueryNotice == null) {
                layerQueryNotice = UserDefaults.getInstance(getActivity()).getBoolean("LayerQueryNotice", true);
            }

            // Shown only at zoom level 14 or closer, in the Full display state, and for trial or
            // paid account states.
            if (layerQueryNotice && map.getCurrentMapZoomLevel(true) >= 14 && mapDisplayState == MapDisplayState.Full) {
                ONXAccountState accountState = getAccountState();
                if (accountState == ONXAccountState.ONXTrial ||
                        accountState == ONXAccountState.ONXPremium ||
                        accountState == ONXAccountState.ONXElite ||
                        accountState == ONXAccountState.ONXUltimate) {
                    configureLayerQueryNotice();
                }
            }

            boolean showDetailChanged = UserDefaults.getInstance(getActivity()).getBoolean("ShowDetailLevelChanged", true);
            // Grid zoom changes are reported only in the Caching state. The comparison uses the
            // level that mapDidLoad seeds, so only real changes reach the listener.
            if (mapDisplayState == MapDisplayState.Caching && showDetailChanged && map.getGrid() != null) {
                int gridZoom = map.getGRID().getGridZoomLevel();
                if (gridZoom != currentGridZoomLevel) {
                    currentGridZoomLevel = map.getGRID().getGridZoomLevel();
                    menuListener.onGridZoomLevelChanged();
                }
            }
        }
    }

    private void configureLayerQueryNotice() {
        String trackableStr = getString(R.string.layer_query_hint_private_parcels);
        String layerStr = getString(R.string.layer_query_hint_other_layers);

        ArrayList<String> striingsList = new ArrayList<>();
        striingsList.add(trackableStr);
        striingsList.add(layerStr);

        // The count 2 matches the two strings added to the list.
        OverlayDialogFragment dialog = OverlayDialogFragment.newInstance(Integer.valueOf(2), striingsList);

        dialog.show(getChildFragmentManager(), "LayerQuery");

        UserDefaults.getInstance(getActivity()).setBoolean("LayerQueryNotice", false);
        layerQueryNotice = false;
    }

    protected void saveCurrentExtent(Envelope mapExtent) {
        if (mapExtent != null) {
            UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
            // Stored as float, about 7 significant digits. A coordinate near 10,000,000 is rounded
            // to a whole unit.
            userDefaults.setFloats(new String[]{"kTSLastMapMinX", "kTSLastMapMinY", "kTSLastMapMaxX", "kTSLastMapMaxY"},
                    new float[]{(float) mapExtent.getXMin(), (float) mapExtent.getYMin(),
                            (float) mapExtent.getXMax(), (float) mapExtent.getYMax()});
        }
    }

    // TODO: Remove || Replace dummy delegate methods with proper implementation.
    @Override
    public void locationListenerFailed(boolean locationCouldNotBeObtained) {
        Log.d("MapFragment", "ITSMapView dummy: locationListenerFailed");
    }

    @Override
    public void cacheDetailLevelChanged(TSCacheDetailLevel newCacheDetailLevel) {
        Log.d("MapFragment", "ITSMapView dummy: cacheDetailLevelChanged");
        // Tolerates a missing map or grid, since this can be called when neither exists.
        TSMapView map = getMapView();
        TSGrid grid = map == null ? null : map.getGRID();
        if (grid != null && grid.isVisible()) {
            // When zoomToGrid reports false, the grid is redrawn at the current view instead.
            if (!map.zoomToGrid()) {
                grid.updateGrid(false);
            }
        }
    }

    @Override
    public void layerLoadingFinished(boolean succes, TSLayerView layer) {
        if (!succes) {
            Log.e("MapFragment", "Layer loading status: " + succes);
            UserDefaults.getInstance(this.getActivity()).getBoolean("kTSFieldModeEnabled", false);
        }
    }

    @Override
    public void mapDidLoad() {
        Log.d("MapFragment", "mapDidLoad()");
        map.enableWrapAround(false);
        map.setMinScale(147914381);
        map.setOnPanListener(this);

        // Layer info is requested only for a positive user ID.
        if (getUserId() > 0) {
            getLayersInfo(false);
        }

        // The track helper is initialized once per fragment instance, and the location receiver is
        // registered only at that point, so later map loads do not register it twice.
        if (trackHelper == null) {
            trackHelper = ONXTrackHelper.getInstance();
            trackHelper.initialize(getActivity(), this, map.getTracksLayer(), getUserId());
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver, new IntentFilter("com.galrotra.coredata.tracks.LOCATION_POINT_LOGGED_EVENT"));
        }
        // On a recreated fragment, the existing helper is pointed at this map's tracks layer and
        // its tracks are redrawn.
        if (!firstFragmentCreation) {
            trackHelper.setTracksLayer(map.getTracksLayer());
            trackHelper.reDrawTracks();
        }

        handleFirstZoom(false);

        updatedCoords();
        coordText.setText(Utils.getCoordString(map, true));
        // Restore tile selection state.
        if (restoreGrid) {
            selectCacheTiles();
        }

        if (userAccess != null && accessServerUpdated) {
            accessUpdated(userAccess, accessServerUpdated);
        }

        if (graphicsLayerSketchState != null) {
            map.getGraphicsLayer().restoreState(graphicsLayerSketchState);
            graphicsLayerSketchState = null; // should be used only once
        }

        // Assumes the grid exists once the map has loaded. This seeds the baseline used by
        // onEnvelopeChanged.
        currentGridZoomLevel = map.getGRID().getGridZoomLevel();

        if (missedFieldModeUpdate) {
            toggleFieldMode();
        }
    }

    @Override
    public boolean onLongPress(float x, float y) {
        Log.d("MapFragment", "ITSMapView dummy: onLongPress");

        // Every branch returns false.
        if (mapDisplayState == MapDisplayState.LayerSettings) {
            return false;
        } else if (map.isLoadingInProgress()) {
            Toast.makeText(getActivity(), "Some layers are still loading, please wait and try the action later", Toast.LENGTH_LONG).show();
            return false;
        } else {
            // Feature identify needs the network. Offline, a dialog is shown instead.
            if (TSUtils.isNetworkAvailable(getActivity())) {
                LayerPopupController popupController = new LayerPopupController(x, y, map);
                popupController.identify();

                Tracker t = GoogleAnalyticsTrackers.getTracker(getActivity());
                t.setScreenName("Features Identify Screen");
                t.send(new HitBuilders.AppViewBuilder().build());
            } else {
                showFeatureRequiresNetworkDialog();
            }
        }
        return false;
    }

    private void showFeatureRequiresNetworkDialog() {
        Log.d("MapFragment", "showFeatureRequiresNetworkDialog");
        String title = getString(R.string.feature_requires_network_title);
        String message = getString(R.string.feature_requires_network_message);
        String button = getString(R.string.feature_requires_network_button);

        showMessageDialog(title, message, button);
    }

    @Override
    public ITSCacheGenerator getTSCacheGenerator() {
        return TSRoamCacheGenerator.GetICacheGeneratorInstance();
    }

    @Override
    public void networkChanged(boolean networkAvailable) {
        Log.d("MapFragment", "ITSMapView dummy: networkAvailable");
        // The offline graphics layer is visible only while the network is unavailable.
        map.getOfflineGraphicsLayer().setVisible(!networkAvailable);
        map.getOfflineGraphicsLayer().update();

        if (networkAvailable) {
            displayBasemap();
            executeDynamicLayersLoad();

            if (!accessServerUpdated) { // we do not have the access yet, try to update coredata
                CoreDataLoader.getInstance(getActivity()).updateCoreData(CoreDataUpdateType.Full);
            } else if (resumed) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (ONXPurchaseHelper.getInstance(getActivity()).isHelperSetup()) {
                            restorePurchases();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void firstLayerDidLoad() {
        Log.d("MapFragment", "ITSMapView dummy: firstLayerDidLoad");
    }

    @Override
    public void firstBasemapLoaded(TSLayerView layer) {
        Log.d("MapFragment", "ITSMapView dummy: firstBasemapLoaded");
    }

    @Override
    public void navigationTypeDidChange(GridConstants.NavigationType newNavigationType, boolean isGPSKnown) {
        Log.d("MapFragment", "ITSMapView dummy: navigationTypeDidChange " + newNavigationType.name());
        if (map != null) {
            Point center = map.getCenter();
            if (center != null) {
                coordText.setText(Utils.getCoordString(map, true));
            }
        }
    }

    @Override
    public int getCurrentUserId() {
        return userID;
    }

    @Override
    public void layersLoadingFinished() {
        Log.d("MapFragment", "ITSMapView dummy: layersLoadingFinished");
    }

    @Override
    public void updatedCacheHistory() {
        Log.d("MapFragment", "ITSMapView dummy: updatedCacheHistory");
    }

    @Override
    public ITSUser currentUser() {
        Log.d("MapFragment", "ITSMapView dummy: currentUser");
        return null;
    }

    @Override
    public List<? extends ITSBundle> getBundles() {
        Log.d("MapFragment", "ITSMapView dummy: getBundles");
        return null;
    }

    @Override
    public Envelope getCurrentMapExtent() {
        Log.d("MapFragment", "ITSMapView dummy: getCurrentMapExtent");
        return map.getCurrentMapExtent();
    }

    @Override
    public Polygon getMapExtent() {
        Log.d("MapFragment", "ITSMapView dummy: getMapExtent");
        return map.getExtent();
    }

    @Override
    public double getCurrentMapScale(boolean useTileInfo, boolean isRenderingNative) {
        Log.d("MapFragment", "ITSMapView dummy: getCurrentMapScale");
        double mapScale = map.getScale();
        TSTileInfo tileInfo = TSDefaultTileInfo.getDefaultTileInfo();
        if (useTileInfo) {
            // Levels are walked in order until the distance to the map scale stops shrinking
            double minDiff = Double.MAX_VALUE;
            double closestScale = Double.MAX_VALUE;
            for (AGSLOD lod : tileInfo.getLods()) {
                double diff = Math.abs(lod.scale - mapScale);
                // The walk assumes the levels are sorted so that the distance first shrinks and
                // then grows. A tie stops the walk and keeps the earlier level. For levels of
                // scale 1000, 500 and 250 and a map scale of 400, the distances are 600, 100 and
                // 150, so 500 is returned. With no levels, Double.MAX_VALUE is returned.
                if (minDiff != Double.MAX_VALUE && !(minDiff > diff)) {
                    break;
                }
                closestScale = lod.scale;
                minDiff = diff;
            }
            return closestScale;
        }
        return mapScale;
    }

    @Override
    public double getCurrentMapResolution(boolean useTileInfo, boolean isRenderingNative) {
        Log.d("MapFragment", "ITSMapView dummy: getCurrentMapResolution");
        double mapResolution = map.getResolution();
        TSTileInfo tileInfo = TSDefaultTileInfo.getDefaultTileInfo();
        if (useTileInfo) {
            // Levels are walked in order until the distance to the map resolution stops shrinking
            double minDiff = Double.MAX_VALUE;
            double closestResolution = Double.MAX_VALUE;
            int zoom_level = 0;
            for (AGSLOD lod : tileInfo.getLods()) {
                double diff = Math.abs(lod.resolution - mapResolution);
                if (minDiff != Double.MAX_VALUE && !(minDiff > diff)) {
                    // The previous level is the one kept, so this is its level number if levels
                    // are numbered consecutively. For resolutions 10, 5 and 2.5 at levels 3, 4 and
                    // 5 and a map resolution of 4, the walk stops at level 5 and logs 4. If the
                    // walk never stops early, the logged level stays 0.
                    zoom_level = lod.level - 1;
                    break;
                }
                closestResolution = lod.resolution;
                minDiff = diff;
            }
            Log.d("MapFragment", String.format(Locale.US, "Display zoom level %d", zoom_level));
            return closestResolution;
        }
        return mapResolution;
    }

    public List<TSLayerView> getAllLayers() {
        if (map == null) return null;

        return map.getGRIDLayers();
    }

    @Override
    public int getCurrentMapZoomLevel(boolean provide) {
        Log.d("MapFragment", "ITSMapView dummy: getCurrentMapZoomLevel");
        return map.getCurrentMapZoomLevel(provide);
    }

    @Override
    public boolean isLayerViewValid(TSLayerView tsLayerView) {
        boolean retVal;

        // Custom layers are always allowed. Background layers are allowed only if public. Every
        // other layer needs an access object that grants the layer ID or marks it free, and
        // without one the layer is refused.
        if (tsLayerView.isCustom()) {
            retVal = true;
        } else if (tsLayerView.getLayerType() == TSLayerType.TSLayerTypeBackground) {
            retVal = tsLayerView.isPublic();
        } else if (userAccess != null) {
            retVal = userAccess.canAccessLayerID(tsLayerView.getInternalID(), null, null, null, null, getActivity()) || userAccess.isLayerFree(tsLayerView.getInternalID(), getActivity());
        } else {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public void displayMessageDialog(String title, String message, Integer iconReference) {
        Log.d("MapFragment", "ITSMapView dummy: displayMessageDialog");
        // An IllegalStateException while showing the dialog is only logged, so a dialog shown at
        // the wrong time in the fragment's life does not crash the caller.
        try {
            showMessageDialog(title, message, null);
        } catch (IllegalStateException e) {
            Log.e("MapFragment", String.format("Illegal state for %s dialog. Exception message: %s", title, message));
        }
    }

    @Override
    public void displayMessageDialog(String title, String message, Integer iconReference, Integer okButtonId, DialogInterface.OnClickListener okButtonListener, Integer cancelButtonId, DialogInterface.OnClickListener cancelButtonListener) {
        Log.d("MapFragment", "ITSMapView dummy: displayMessageDialog");
    }

    @Override
    public void displayMessageDialog(String title, String message, Integer iconReference, Integer okButtonId, DialogInterface.OnClickListener okButtonListener, Integer cancelButtonId, DialogInterface.OnClickListener cancelButtonListener, String additionalInfoUrl) {
        Log.d("MapFragment", "ITSMapView dummy: displayMessageDialog");
    }

    @Override
    public void onMessageDialogOk(MessageDialogFragment dialog) {
        Log.d("MapFragment", "ITSMapView dummy: Message dialog OK.");
        dialog.dismiss();
        // The read/write permission request is chained to this OK tap only while a photo markup is
        // pending.
        if (doPhotoMarkup) {
            PermissionHandler permissionHandler = PermissionHandler.getInstance(getActivity());
            permissionHandler.requestReadWritePermission();
        }
    }

    @Override
    public List<TSLayerView> getLayers() {
        Log.d("MapFragment", "ITSMapView dummy: getDataObjects");
        return null;
    }

    /**
     * The speed and size arguments are not used here. Grid caching state is finalised before the
     * offline graphics are refreshed and the listener is told the save succeeded.
     */
    private void updateAfterCaching(Double downloadSpeedMBs, Double sizeMB) {
        map.getGRID().cachingFinished(getTSCacheGenerator().getActionType(), getActivity());
        map.getOfflineGraphicsLayer().update();
        menuListener.onSaveMapSuccess();
    }

    @Override
    public void cacheProgressUpdate(final float progress, final String message) {
        // Progress is a fraction that is scaled to a whole percent, so 0.456 shows as "46%".
        final DecimalFormat decFormat = new DecimalFormat();
        decFormat.setMaximumFractionDigits(0);
        final Activity activity = getActivity();
        if (activity != null) {
            // Callers may report from a worker thread, so views are only touched on the UI thread.
            // If the activity is gone, the update is dropped.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressText != null) {
                        progressText.setText(decFormat.format(progress * 100) + "%");
                    }
                    if (cachingDialog != null) {
                        // The title is kept as it is for the plain "downloading" status (any
                        // case). Other status messages replace it in upper case.
                        if (!message.equalsIgnoreCase("downloading")) {
                            cachingDialog.setTitle(message.toUpperCase());
                        }
                    }
                }
            });
        } else {
            Log.e("MapFragment", "cacheProgressUpdate: Activity Null");
        }
    }

    @Override
    public void cacheFinalizationProgressUpdate(int completed, int total) {
        updateCachingFinalizationProgressText(completed, total);
    }

    private void updateCachingFinalizationProgressText(final int completed, final int total) {
        // With no activity attached, the finalisation count is dropped without logging.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressText != null) {
                        progressText.setText(String.format(Locale.US, "Writing to device... %d/%d", completed, total));
                    } else {
                        Log.e("MapFragment", "progress text is null");
                    }
                }
            });
        }
    }

    @Override
    public void didFinishTilesSlicing() {
        Log.d("MapFragment", "didFinishTilesSlicing");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The delegate is cleared first so no further generator callbacks reach this
                // fragment. Then the orientation is unlocked and the conversion flag is cleared,
                // so conversion is not run again on the next start.
                ONXUIService.getInstance().setCacheGeneratorDelegate(null);
                if (cachingDialog != null) {
                    if (cachingDialog.isShowing()) {
                        cachingDialog.cancel();
                    }
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                UserDefaults.getInstance(getContext()).setBoolean("kTilesNeedConversion", false);
                new NTUpdate().tilesConversionFinished(getActivity());
                menuListener.onTilesConversionFinished();
            }
        });
    }

    @Override
    public void didFinishCaching(final Double downloadSpeedMBs, final Double sizeMB) {
        Log.d("MapFragment", "didFinishCaching");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both branches call finishCaching and then hop back to the UI thread, because
                // onFinish is not assumed to run there. Only the failure branch shows the warning,
                // and only the success branch offers the saved-map dialog.
                if (getTSCacheGenerator().anyTileFailedToCache()) {
                    getTSCacheGenerator().finishCaching(true, new ITSCacheGenerator.OnFinishCaching() {
                        @Override
                        public void onFinish() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ONXUIService.getInstance().setCacheGeneratorDelegate(null);
                                    if (cachingDialog != null) {
                                        if (cachingDialog.isShowing()) {
                                            cachingDialog.cancel();
                                        }
                                    }
                                    displayMessageDialog("Warning", "Not all of your map tiles were cached successfully!  Please take a look at your cache and try again if needed.", android.R.drawable.ic_dialog_alert);
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    updateAfterCaching(downloadSpeedMBs, sizeMB);
                                }
                            });
                        }
                    });
                } else {
                    getTSCacheGenerator().finishCaching(true, new ITSCacheGenerator.OnFinishCaching() {
                        @Override
                        public void onFinish() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ONXUIService.getInstance().setCacheGeneratorDelegate(null);
                                    if (cachingDialog != null) {
                                        if (cachingDialog.isShowing()) {
                                            cachingDialog.cancel();
                                        }
                                    }
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    updateAfterCaching(downloadSpeedMBs, sizeMB);
                                    try {
                                        // The success dialog is shown only for download and update
                                        // actions. getString throws IllegalStateException once the
                                        // fragment is detached, and that case is only logged.
                                        if (getTSCacheGenerator().getActionType() == TSCacheAction.TSCacheActionDownload
                                                || getTSCacheGenerator().getActionType() == TSCacheAction.TSCacheActionUpdate) {
                                            final String title = getString(R.string.saved_map_success_title);
                                            final String message = getString(R.string.saved_map_success_message);
                                            showMessageDialog(title, message, "Ok");
                                        }
                                    } catch (IllegalStateException e) {
                                        Log.e("MapFragment", "didFinishCaching");
                                    }
                                }
                            });
                        }
                    });
                }

                // These lines run immediately, without waiting for finishCaching to call back, and
                // they run in both branches.
                Tracker t = GoogleAnalyticsTrackers.getTracker(getActivity());
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("event").setAction("Caching Finished").setLabel("Caching Finished").build());
                sendWelmelioEvent("Offline Map Save Successful");
                activeCache = null;
            }
        });
    }

    @Override
    public void didTimeOutCaching() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTSCacheGenerator().finishCaching(true, new ITSCacheGenerator.OnFinishCaching() {
                    @Override
                    public void onFinish() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cachingDialog.isShowing()) {
                                    cachingDialog.cancel();
                                }
                                ONXUIService.getInstance().setCacheGeneratorDelegate(null);
                                displayMessageDialog("Warning", "Download cancelled, because it was not responding for a long time. Please try again later.", android.R.drawable.ic_dialog_alert);
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        });
                        // Cleared inside onFinish, which is not necessarily on the UI thread.
                        activeCache = null;
                    }
                });
            }
        });
    }

    @Override
    public int getUserId() {
        return userID;
    }

    @Override
    public double getTotalCacheSizeMB() {
        return 0;
    }

    @Override
    public void didFinishCaching() {
        // Finishing without statistics passes nulls, which updateAfterCaching does not read.
        didFinishCaching(null, null);
    }

    @Override
    public void cacheGeneratorServiceStarted() {
        // Started on a new thread so the generator does not run on the calling thread. Any running
        // estimate is cancelled first, so the two do not run at the same time.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                cancelDownloadEstimate();
                getTSCacheGenerator().start();
            }
        });
        t.start();
    }

    private void cancelDownloadEstimate() {
        // Copied to a local so the null and cancelled checks and the cancel call all act on the
        // same task, even if the field is replaced meanwhile.
        TSLayerDownloadEstimatorTask estimator = estimatorTask;
        if (estimator != null) {
            if (!estimator.isCancelled()) {
                synchronized (estimator) {
                    estimator.cancelEstimate();
                }
            }
        }
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void tilesSelectionChanged(final TSGrid.TSTileSelectionInfo selectionInfo) {
        Log.d("MapFragment", "ITSMapView dummy: tilesSelectionChanged");
        // When caching is not allowed and the selection needs downloads, the grid is hidden and
        // its delegate detached, so no further selection callbacks arrive.
        if (!shouldAllowCache() && selectionInfo.tilesToDownload > 0) {
            map.getGRID().setTileSelectionDelegate(null);
            map.hideGrid();
        } else {
            // Serialises selection changes, so only one estimator task is created and assigned at
            // a time.
            synchronized (ESTIMATE_LOCK) {
                List<TSTileCache> tiles = map.getGRID().getSelectedTiles();
                int selectedTiles = 0;
                for (TSTileCache tile : tiles) {
                    // Only level-15 tiles count towards the basic-plan limit. On the Roam flavour
                    // with a basic account, selecting a fourth such tile undoes that last
                    // selection and opens the purchase flow instead.
                    if (tile.getLevel() == 15) {
                        ++selectedTiles;
                    }
                }
                if (Utils.getCurrentApp() == AppFlavor.Roam && getAccountState() == ONXAccountState.ONXBasic && selectedTiles > 3){
                    map.getGRID().deselectTile(selectionInfo.lastSelectedTileLevel, selectionInfo.lastSelectedTileRow, selectionInfo.lastSelectedTileCol);
                    menuListener.onBeginPurchaseProcess(null, false);
                } else {

                    // An empty selection resets the collected request statistics, so the next
                    // estimate starts fresh.
                    if (selectionInfo.tilesToDownload + selectionInfo.tilesToUpdate == 0) {
                        statisticsProvider.clear();
                    }
                    if (selectionInfo.tilesToDownload + selectionInfo.tilesToUpdate > 0) {
                        // An in-progress estimate is published first so the listener has a value
                        // to show before the task reports.
                        menuListener.onUpdateSelectionDownloadEstimate(TSLayerDownloadEstimate.getInstanceInProgress());
                    }
                    TSLayerDownloadEstimator estimator = new TSLayerDownloadEstimator();

                    TSCacheHistory cacheLibraryItem = getTsCacheHistory(null);
                    estimator.initialize(map.getGRIDLayers(), map.getGRID(), cacheLibraryItem, statisticsProvider);
                    // The old estimate is cancelled before a new one starts. No new estimate is
                    // started while the cache generator is running.
                    cancelDownloadEstimate();
                    if (!getTSCacheGenerator().isInProgress()) {
                        estimatorTask = new TSLayerDownloadEstimatorTask(estimator);
                        estimatorTask.execute(new TSDownloadEstimatorListener() {
                            @Override
                            public void onDownloadEstimateChange(TSLayerDownloadEstimate estimate) {
                                menuListener.onUpdateSelectionDownloadEstimate(estimate);
                            }
                        });
                    }
                }
            }
        }
    }

    public void zoomToTrack(ONXTrack select_track)
    {
        Log.d("MapFragment", "zoomToTrack");
        List<Point> points = new ArrayList<Point>();
        for (int i = 0; i < select_track.getTrackPoints().size(); i++) {
            points.add(Utils.convertToMercator(((ONXTrackPoint) select_track.getTrackPoints().get(i)).getLatitude(), ((ONXTrackPoint) select_track.getTrackPoints().get(i)).getLongitude()));
        }

        // A track needs at least two points to form a polyline. With one point or none, only an
        // error is logged and the map does not move.
        if (points.size() <= 1) {
            Log.e("MapFragment", "Empty track!");
        } else {
            Polyline polyLineGeom = new Polyline();
            polyLineGeom.startPath(points.get(0));
            for (int i = 1; i < points.size(); i++) {
                polyLineGeom.lineTo(points.get(i));
            }
            // 400 is the padding passed with the track's extent.
            map.setExtent(polyLineGeom, 400 , true);
            map.changeNavigationType(GridConstants.NavigationType.OFF);
        }
    }

    @Override
    public void onServiceStatusChanged(boolean started) {
        if(started) {
            Log.d("MapFragment", "serviceStarted");
            getActivity().startService(new Intent(getActivity(), ONXTrackService.class));
        }
        else {
            Log.d("MapFragment", "serviceStopped");
            getActivity().stopService(new Intent(getActivity(), ONXTrackService.class));
        }
    }

    /**
     * Recenters only when the location display has a fix. Without a fix previousMapMode keeps its
     * last value, or 0 if no track has run, and onStopTrack restores from that. The analytics
     * event is sent either way.
     */
    @Override
    public void onStartNewTrack() {
        Log.d("MapFragment", "onStartNewTrack");

        Point currentLocation = map.getLocationDisplayManager().getPoint();

        if (currentLocation != null) {
            // Center on the current location and remember the auto pan mode to restore it later
            map.zoomTo(currentLocation, 0.0f);
            map.setScale(3000.0);
            // Read before setGPSButtonState so the stored mode is the one in effect when the track
            // started, not the one the button switches to.
            previousMapMode = map.getLocationDisplayManager().getAutoPanMode().getValue();
            setGPSButtonState(GPSButtonController.GPSButtonState.MyLocation);
        }

        // Send Google Analytics Track
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("event")
                .setAction("Track Started")
                .setLabel("Track Started")
                .build());
    }

    /**
     * Only COMPASS is restored. Every other stored mode, including the default left when the track
     * started without a fix, ends as OFF.
     */
    @Override
    public void onStopTrack() {
        // Restore the navigation type that was active before the track started
        if (previousMapMode == LocationDisplayManager.AutoPanMode.COMPASS.getValue()) {
            map.changeNavigationType(GridConstants.NavigationType.COMPASS);
        } else {
            map.changeNavigationType(GridConstants.NavigationType.OFF);
        }
    }

    @Override
    public void onRedrawActiveTrack(ONXTrack track) {
        zoomToTrack(track);
    }

    /**
     * Keeps a single basemap. A layer with the same layer ID returns early, so it is neither
     * reinserted nor saved again. A different one first unloads the current basemap, then inserts
     * the new one at position 0.
     */
    public void changeBasemap(ONXLayer layerToInsert) {

        if (this.basemapLayer != null && layerToInsert != null) {

            if (this.basemapLayer.getLayerID() == layerToInsert.getLayerID()) {
                // Same basemap does not need change
                return;
            }

            // Unload the old basemap
            map.unloadGRIDLayer(this.basemapLayer);
        }

        // Validation
        if (layerToInsert == null) {
            Log.e("MapFragment", "changeBasemap(), Basemap is null");
        }
        else {

            // Ensure that basemap is active
            if (layerToInsert.isCustomSelected() == false) {
                // Marks the layer as selected before it is inserted, so the map gets an active
                // layer.
                layerToInsert.setCustomSelected(true, getActivity(), true);
            }

            this.basemapLayer = layerToInsert;

            // Insert the new basemap
            map.insertGRIDLayer(this.basemapLayer, getCurrentUserId(), this, 0);

            // Stores the chosen basemap ID in UserDefaults under "BasemapIDKey".
            UserDefaults.getInstance(getActivity()).setInt("BasemapIDKey", this.basemapLayer.getLayerID());
        }

    }

    public Bitmap getMapBitmap(){
        return ShareUtils.takeScreenShot(map);
    }

    public Point getMapCenter() {
        return map.getCenter();
    }

    /**
     * Clears icon, image and text so the next markup does not carry over the previous one's
     * content. Line type and width are left as they are.
     */
    public void resetSketcher() {

        getSketcher().setIconID(null);
        getSketcher().setImagePath(null);
        getSketcher().setText(null);
    }

    /**
     * The sketcher belongs to the ONXMarkupManager singleton, so changes made here are seen by
     * everything else that uses the manager.
     */
    public TSMarkupSketcher getSketcher() {
        return ONXMarkupManager.getInstance(getActivity()).getMarkupSketcher();
    }

    public TSMarkupSketcher drawMarkupElement(TSMarkup markupObject, TSMarkupElementType elementType, boolean drawMidpointKnot, boolean clearKnotSketch) {
        return map.drawMarkupElement(markupObject, elementType, drawMidpointKnot, clearKnotSketch);
    }

    public TSMarkupSketcher drawMarkupElement(TSMarkup markupObject, TSMarkupElementType elementType, boolean drawMidpointKnot, boolean clearKnotSketch, boolean isCurrentLocation) {
        return map.drawMarkupElement(markupObject, elementType, drawMidpointKnot, clearKnotSketch, isCurrentLocation);
    }

    public TSMarkupSketcher drawMarkupElement(TSMarkup markupObject, TSMarkupElementType elementType, boolean drawMidpointKnot, boolean clearKnotSketch, Point initialLocation) {
        return map.drawMarkupElement(markupObject, elementType, drawMidpointKnot, clearKnotSketch, initialLocation);
    }

    public TSMarkupSketcher editMarkupElement(TSMarkup markupObject, TSMarkupElement markupElement, boolean drawMidpointKnot) {
        return map.editMarkupElement(markupObject, markupElement, drawMidpointKnot);
    }

    public boolean isInSketchMode(){
        return map.isInSketchMode();
    }

    ////////////////////// Track helpers
    public Map<Integer, ONXTrack> getTracks(boolean doNotIncludeActiveTrack){
        return trackHelper.getTrackMap();
    }

    /**
     * Returns a new list, so callers can add or remove entries without changing the map's own
     * list. The markup objects themselves are shared. Returns null while map is unset.
     */
    public List<TSMarkup> getMarkups(boolean returnOnlyMarkupsWithElements) {
        if (map != null) {

            List<TSMarkup> allMarkups = new ArrayList<>();
            allMarkups.addAll(map.getMarkups());

            // With false, the result always contains a markup named R.string.main_markup_name. One
            // created here is added only to the returned list, not to the map.
            if (!returnOnlyMarkupsWithElements) {
                // Make sure the main markup is in the list
                boolean mainMarkupExists = false;
                for(TSMarkup markup : allMarkups){
                    if(markup.getName().equals(getResources().getString(R.string.main_markup_name))){
                        mainMarkupExists = true;
                        break;
                    }
                }

                if (!mainMarkupExists) {
                    // Main Markup is missing, create a new one
                    allMarkups.add(new TSMarkup(getResources().getString(R.string.main_markup_name), true, userID, getActivity()));
                }

                return allMarkups;
            } else {
                List<TSMarkup> markupsWithElements = new ArrayList<>();

                for (TSMarkup markup : allMarkups) {
                    // Markups with no elements are left out.
                    if (markup.getElements().size() > 0) {
                        markupsWithElements.add(markup);
                    }
                }

                return markupsWithElements;
            }
        } else {
            return null;
        }
    }

    public void reloadMarkups() {
        map.loadMarkups();
    }

    /**
     * The callout is shown only when shouldShowCallout is set and a main markup is found. Because
     * getMarkups(false) always supplies a markup with the main name, one is found whenever map is
     * set. The first match by name or by stored content type wins.
     */
    public void zoomToMarkup(TSMarkupElement elementToZoom, boolean shouldShowCallout) {

        Log.d("MapFragment", "zoomToMarkup");

        map.setExtent(elementToZoom.getGeometry(), 400, true);

        TSGraphicsLayerCalloutShower calloutShower = new TSGraphicsLayerCalloutShower(TSUtils.isTablet(getActivity()));

        // Find our generic markup name
        String markupGenericName = getResources().getString(R.string.main_markup_name);

        TSMarkup markupToUse = null;

        for (TSMarkup markup : getMarkups(false)) {

            // Is it a hunt layer?
            if (markup.getName().equals(markupGenericName)) {
                markupToUse = markup;
                break;
            } else {

                // Otherwise check whether its stored content is the main markup
                if (markup.getContentId() > 0) {
                    TSUserContent uc = TSUserContent.getContentFromDB(markup.getContentId(), markup.getUserID());

                    if (uc.getContentType() == TSContentConstants.TSUserContentType.TSUserContentMainMarkup) {
                        markupToUse = markup;
                        break;
                    }
                }
            }
        }

        if (markupToUse != null && shouldShowCallout) {

            // The callout is placed at the map center read after setExtent has moved the view to
            // the element.
            calloutShower.showCallout(map.getGraphicsLayer(), map, elementToZoom, markupToUse, elementToZoom.getGraphicId(), map.getCenter(), true, false, map.getCallout());

            return;
        }
    }

    /**
     * A line type other than Dashed or Dotted is written back to the sketcher as Solid, so this
     * changes sketcher state as well as the icon.
     */
    private void setMarkupLineStyleBackground(ImageView lineStyle) {

        if (lineStyle != null) {
            // Update the styling icon
            if (getSketcher().getLineType() == MarkupsConstants.TSSketchLineType.Dashed) {
                lineStyle.setImageResource(R.drawable.picker_value_dashed);
            } else if (getSketcher().getLineType() == MarkupsConstants.TSSketchLineType.Dotted) {
                lineStyle.setImageResource(R.drawable.picker_value_dotted);
            } else {
                // Default is solid
                getSketcher().setLineType(MarkupsConstants.TSSketchLineType.Solid);
                lineStyle.setImageResource(R.drawable.picker_value_solid);
            }
        }
    }

    /**
     * A width outside the six known values is written back to the sketcher as NormalWidth, so this
     * also changes sketcher state.
     */
    private void setMarkupLineWidthBackground(ImageView lineWidth) {

        if (lineWidth != null) {
            // Update the styling icon
            if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thinnest) {
                lineWidth.setImageResource(R.drawable.picker_value_thinnest);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thin) {
                lineWidth.setImageResource(R.drawable.picker_value_thin);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.NormalWidth) {
                lineWidth.setImageResource(R.drawable.picker_value_normal_width);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thick) {
                lineWidth.setImageResource(R.drawable.picker_value_thick);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thicker) {
                lineWidth.setImageResource(R.drawable.picker_value_thicker);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thickest) {
                lineWidth.setImageResource(R.drawable.picker_value_thickest);
            } else {
                // Default is normal
                getSketcher().setWidth(MarkupsConstants.TSSketchLineWidth.NormalWidth);
                lineWidth.setImageResource(R.drawable.picker_value_normal_width);
            }
        }

    }

    private void configurePropertyButtons() {
    }

    /**
     * Only text markups need setup. The dialog opens only while showTextMarkupDialog is true, and
     * it shows the sketcher's text, or an empty string when that is null.
     */
    private void configurePropertyButtons(TSMarkupElementType thisType) {
        // Retrieve the current Sketcher Tool
        TSMarkupSketcher sketcher = getSketcher();

        Log.d("MapFragment", "configurePropertyButtons: " + thisType.toString());

        switch (thisType) {
            case TSMarkupText:
                // Only show the text dialog if it is enabled
                if (showTextMarkupDialog == true) {

                    // Pull up a dialog to prompt text entry
                    // Text entered on OK will be associated with newly created graphic
                    String markupText = sketcher.getText();
                    if (markupText == null) {
                        markupText = "";
                    }

                    EnterTextDialogFragment dialog = EnterTextDialogFragment.newInstance(1, "Enter Text", markupText, false);
                    // The dialog cannot be cancelled, so the user has to respond to it before the
                    // text element is finished.
                    dialog.setCancelable(false);

                    dialog.show(getChildFragmentManager(), "TextMarkup");
                }
                break;
            // We don't really need to configure anything else yet
            default:
                break;

        }
    }

    /**
     * A null layer is ignored. Some layer types throw InvalidLayerViewStatusException when their
     * visibility is set. For those the layer is marked selected directly, so the insert still
     * happens.
     */
    private void insertLayer(ONXLayer layerToInsert, int position) {
        Log.d("MapFragment", "insertLayer");

        if (layerToInsert != null) {
            try {
                // Ensure layer is visible
                setLayerVisibility(layerToInsert, null, true);
            } catch (TSLayerView.InvalidLayerViewStatusException e) {
                // Certain layer types throw this exception
                // Force unhide the layer.
                layerToInsert.setCustomSelected(true, getActivity(), true);
            }

            map.insertGRIDLayer(layerToInsert, userID, this, position);
        }
    }

    private void showTooManyMarkups() {
        String title = getString(R.string.markup_limit_title);
        String message = getString(R.string.markup_limit_message);
        showMessageDialog(title, message, "Ok");
    }

    private void showTooManyTiles() {
        String title = getString(R.string.tile_limit_title);
        String message = getString(R.string.tile_limit_message);
        showMessageDialog(title, message, "Ok");
    }

    /**
     * Drops a waypoint at the current location. This needs markup to be allowed, the location
     * display to be started, a current markup and a drop-point icon in the Ready state. If any of
     * these is missing, no element is created.
     */
    public void onAccessMarkClicked() {
        Log.d("MapFragment", "onAccessMarkClicked");

        // Is markup allowed?
        boolean shouldAllowMarkup = shouldAllowMarkup();

        if (shouldAllowMarkup) {


            if (map.getLocationDisplayManager().isStarted() == false) {

                // Let them know they can't do that
                String title = "No Location";
                String message = "Location must be enabled on your device to use this feature.";
                showMessageDialog(title, message, "OK");

            } else {

                int measureType = UserDefaults.getInstance(getActivity()).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());

                if (measureType == TSUnits.TSUnitsImperial.getId()) {
                }


                TSMarkup currentMarkup = getMarkup();

                if (currentMarkup != null) {

                    TSMarkupElementType elementType = TSMarkupElementType.TSMarkupSymbol;

                    // The icon ID comes from "DropPointID" and falls back to
                    // R.integer.default_waypoint_id.
                    int dropPointID = UserDefaults.getInstance(getActivity()).getInt("DropPointID", getResources().getInteger(R.integer.default_waypoint_id));

                    // Verify that Icon exists in the local DB and is downloaded and ready
                    boolean iconIsDownloadedAndReady = false;
                    ONXIcon dropPointIcon = ONXDBIcon.getIconWithIconID(dropPointID, ONXDBHelper.getInstance());
                    if (dropPointIcon != null && dropPointIcon.getIconState() == ONXIcon.ONXIconState.Ready) {
                        // Yes it is ready
                        iconIsDownloadedAndReady = true;
                    }

                    // If the icon is not ready, present message about what to do
                    if (iconIsDownloadedAndReady == false) {
                        // Show dialog offering ability to download drop point
                        boolean allUnavailable = !ONXDBIcon.anyIconsDownloaded(ONXDBHelper.getInstance());
                        showAttemptIconDownloadDialog(allUnavailable);
                    } else {


                        ONXMarkupManager manager = ONXMarkupManager.getInstance(getActivity());

                        // The element has to be started on the map before the waypoint ID is set,
                        // the point is added and the result is saved, in that order.
                        manager.initNewElementInView(
                                map,
                                currentMarkup,
                                elementType
                        );

                        manager.setWaypointID(dropPointID);
                        manager.addPointAtCurrentLocation();
                        manager.saveDropPoint();

                    }
                }
            }
        }
    }


    /**
     * A null extent does nothing. Otherwise the GPS button is turned off before the view moves to
     * the saved map.
     */
    public void zoomToSavedMap(Envelope fullExtent) {
        if (fullExtent != null) {
            setGPSButtonState(GPSButtonController.GPSButtonState.Off);
            map.setExtent(fullExtent, 200, true);
        }
    }

    public void changeUnits(int unitsID) {
        Log.d("MapFragment", "changeUnits");

        TSUnits units;

        // Any ID other than the imperial one is treated as metric.
        if (unitsID == TSUnits.TSUnitsImperial.getId()) {
            units = TSUnits.TSUnitsImperial;
        } else {
            units = TSUnits.TSUnitsMetric;
        }

        // Sync scalebar units
        boolean scaleBarEnabled = UserDefaults.getInstance(getActivity()).getBoolean("ScaleBarEnabled", true);
        if (scaleBarEnabled == true) {
            scalebar.setUnits(units);
            scalebar.updateScale(map);
        }

        // Update display units feet vs meters
        map.getGraphicsLayer().setUnit(units);
    }

    public void updatedCoords() {
        if (coordText != null) {
            coordText.setText(Utils.getCoordString(map, true));
        }
    }

    public void updateScalebar(final boolean visible){

        if (visible) {
            scalebar.setScalebarVisibility(true);
            scalebar.updateScale(map);
        } else {
            scalebar.setScalebarVisibility(false);
        }

    }

    private void toggleFieldMode() {
        Log.d("MapFragment", "toggleFieldMode");

        if (map != null) {
            map.fieldModeChanged();

            // Update it with the status
            boolean fieldModeOn = UserDefaults.getInstance(getActivity()).getBoolean("kTSFieldModeEnabled");

            missedFieldModeUpdate = false;

            // Send Google Analytics Track
            Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("event")
                    .setAction("Field Mode Changed")
                    .setLabel(fieldModeOn ? "ON" : "OFF")
                    .build());
        } else {
            missedFieldModeUpdate = true;
        }

    }

    @Override
    public void onStatusChanged(Object o, STATUS status) {
        Log.d("MapFragment", "onStatusChanged");
        Log.d("MapFragment", status.toString());
    }

    public void showCurrentLocation() {
        boolean visible = UserDefaults.getInstance(getActivity()).getBoolean("ShowCurrentLocation", true);
        if (visible == true) {
            coordText.setVisibility(View.VISIBLE);
        } else {
            coordText.setVisibility(View.GONE);
        }
    }

    public void deleteMarkupElement(TSMarkup currentMarkup, TSMarkupElement markupElement) {
        Log.d("MapFragment", "deleteMarkup");

        List<TSMarkupElement> elementsToDelete = new ArrayList<>();

        elementsToDelete.add(markupElement);

        currentMarkup.deleteElements(elementsToDelete, map);
        currentMarkup.save(true, new Date());

        map.markupUpdated(currentMarkup);
    }

    /**
     * Does nothing unless caching is allowed. The selection delegate is set before the grid is
     * shown, so the first tile taps already reach this fragment.
     */
    public void selectCacheTiles() {
        if (shouldAllowCache()) {

            // Make sure grid is choosing from tiles
            map.getGRID().setTileSelectionDelegate(this);

            // Show GRID
            map.showGrid();

            // Force execute load dynamic layers
            executeDynamicLayersLoad();
        }
    }

    public void setActiveCache(TSCacheHistory activeCache) {
        this.activeCache = activeCache;
    }

    public void resumeTilesConversion() {
        if (checkTilesConversion()) {
            convertSavedMaps();
        }
    }

    /**
     * Reads the "kTilesNeedConversion" flag. resumeTilesConversion starts conversion only while
     * this flag is true.
     */
    public boolean checkTilesConversion() {
        return UserDefaults.getInstance(getContext()).getBoolean("kTilesNeedConversion");
    }

    /**
     * The grid is updated with the new tiles while it is still present, then hidden. Dynamic
     * layers are reloaded before the display returns to Full. Selected tiles are cleared last,
     * after activeCache has been released.
     */
    public void finishedCaching() {
        Log.d("MapFragment", "finishedCaching");

        // Update GRID and redraw the new tiles, hide GRID
        map.getGRID().updateGrid(true);
        map.hideGrid();

        executeDynamicLayersLoad();
        setMapDisplayState(MapDisplayState.Full);

        activeCache = null;

        // Clears all selected tiles
        map.getGRID().clearSelectedTiles();
    }

   /* region Map Caching */

    public void beginCaching() {
        Log.d("MapFragment", "beginCaching");

        ONXAccountState accountState = getAccountState();

        // If it's not Hunt and the user is basic or trial edition, limit the number of saved maps
        if (Utils.getCurrentApp() != AppFlavor.Hunt &&
                accountState != ONXAccountState.ONXPremium &&
                accountState != ONXAccountState.ONXUltimate &&
                (accountState == ONXAccountState.ONXBasic || accountState == ONXAccountState.ONXTrial)) {

            int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
            List<TSCacheHistory> savedMapList = TSCacheHistory.getCacheHistory(userID);
            // A null history counts as zero saved maps; the third saved map is the last one
            // allowed.
            if (savedMapList != null && savedMapList.size() >= 3) {

                String title = "Too Many Saved Maps";
                String message = "You have reached your saved map limit. Please either purchase a product or delete a saved map to continue.";
                MessageDialogFragment tooManyTracks = MessageDialogFragment.newInstance(title, message, "Ok");
                tooManyTracks.show(getChildFragmentManager(), "TooManySavedMaps");
                return;
            }
        }

        // Caching is refused while layers load, so the download never starts from a partly loaded
        // grid.
        if (this.map.isLoadingInProgress()) {
            Toast.makeText(getActivity(), "Some layers are still loading, please wait and try the action later", Toast.LENGTH_LONG).show();
        } else {
            int selectedTileCount = this.map.getGRID().getSelectedTiles().size();
            if (selectedTileCount > 0) {
                EnterTextDialogFragment enterTextDialogFragment;
                // The tag passed here picks the branch in onEnterTextDialogResult: 0 creates a new
                // saved map, 2 renames and updates the active one.
                if (this.activeCache == null) {    // No active cache: a new cache gets a default name based on date and time
                    // Uses a 12-hour clock with no AM/PM marker, so two saves twelve hours apart
                    // get the same default name. Locale.US keeps the digits ASCII.
                    String defaultName = "Saved Map: " + new SimpleDateFormat("MM/dd/yyyy_hh:mm", Locale.US).format(new Date());
                    enterTextDialogFragment = EnterTextDialogFragment.newInstance(0, "Name this Saved Map", defaultName, false);
                } else {
                    String defaultName = this.activeCache.getName();
                    enterTextDialogFragment = EnterTextDialogFragment.newInstance(2, "Name this Saved Map", defaultName, false);
                }
                // Not cancelable, so the result always comes back through onEnterTextDialogResult.
                enterTextDialogFragment.setCancelable(false);
                enterTextDialogFragment.show(getChildFragmentManager(), "EnterSavedMapName");
            } else {
                Toast.makeText(getActivity(), "Please Select at least 1 Tile", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onEnterTextDialogResult(Integer dialogTag, boolean affirmative, String result) {
        // The switch unboxes the Integer tag, so a null tag throws NullPointerException.
        switch (dialogTag) {
            case 0: // new saved map name
                if (affirmative) {
                    // Empty or null input becomes "No Name" and is never stored blank.
                    executeCache(result == null || result.isEmpty() ? "No Name" : result);
                }
                break;
            case 1: // text markup
                TSMarkupSketcher sketcher = getSketcher();
                if (sketcher != null) {
                    if (affirmative) {
                        sketcher.setText(result == null || result.isEmpty() ? "text markup" : result);
                        // After a name is set, the text markup dialog is not shown again until a
                        // cancel resets this flag.
                        showTextMarkupDialog = false;
                    }
                    else {
                        this.menuListener.onMapToolbarItemClick(MapToolbarItem.MarkupsCancel);
                        showTextMarkupDialog = true;
                    }
                }
                break;
            case 2: // rename of the active saved map
                // If the active cache was cleared while the dialog was open, the result is
                // dropped.
                if (affirmative && this.activeCache != null) {
                    // An empty name keeps the old one, and only a changed name is saved before the
                    // update runs.
                    if (result == null || result.isEmpty()) {
                        this.executeCache(this.activeCache.getName());
                    } else if (result.equals(this.activeCache.getName())) {
                        executeCache(result);
                    } else {
                        this.activeCache.setName(result);
                        this.activeCache.SaveCache();
                        executeCache(result);
                    }
                }
                break;
            case 3: // markup name
                if (affirmative) {
                    ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
                    markupManager.saveElement(result);
                }
                break;
            case 4: // managed track name
                if(affirmative) {
                    ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
                    // Both outcomes end managing the track and close the drawer; a failed save
                    // only adds the error dialog.
                    if(trackHelper.saveManagedTrack()) {
                        didFinishManagingTrack();
                        DrawerManager.closeRightDrawer();
                    } else {
                        String title = "Error Saving Track";
                        String message = "Something went wrong saving your track.";
                        showMessageDialog(title, message, "Ok");

                        didFinishManagingTrack();
                        DrawerManager.closeRightDrawer();
                    }
                }
                break;
            default:
                break;
        }
    }

    // Shows a cancelable progress dialog, then starts the cache service in update mode for the
    // selected tiles.
    private void executeCache(String name) {

        TSCacheHistory cacheLibraryItem = getTsCacheHistory(name);

        // create the progress text
        this.progressText = new TextView(getActivity());
        this.progressText.setText("0%");
        this.progressText.setGravity(Gravity.CENTER);
        this.progressText.setPadding(30, 30, 30, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("DOWNLOADING")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        getTSCacheGenerator().cancel();
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        cachingDialog.cancel();
                    }
                })
                .setCancelable(false)
                .setView(this.progressText);

        // message dialog
        this.cachingDialog = builder.create();
        // A failure to show the dialog is only printed, so caching still starts.
        try {
            this.cachingDialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // start the caching process
        ONXUIService.getInstance().setCacheGeneratorDelegate(this);
        this.getTSCacheGenerator().initialize(this.map.getGRIDLayers(), this.map.getGRID(), TSCacheAction.TSCacheActionUpdate, cacheLibraryItem);
        // One Intent is created lazily and reused for every cache, conversion and delete run.
        if (cacheService == null) {
            cacheService = new Intent(getActivity(), TSRoamCacheGenerator.class);
        }
        // Rotation is locked while tiles download so the activity is not recreated and the
        // progress dialog is kept.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getActivity().startService(cacheService);
    }

    @NonNull
    private TSCacheHistory getTsCacheHistory(String name) {
        TSCacheHistory cacheLibraryItem;
        // determine if we are creating a new cache or updating an active cache
        if (this.activeCache != null) {
            cacheLibraryItem = this.activeCache;
        }  else {
            cacheLibraryItem = new TSCacheHistory();
            cacheLibraryItem.setName(name);
            cacheLibraryItem.setUserId(getUserId());
            cacheLibraryItem.setZoomLevel(this.map.getCurrentMapZoomLevel(false));
            cacheLibraryItem.setDate(new Date());
            cacheLibraryItem.setEnvelope(new Envelope());
        }
        return cacheLibraryItem;
    }

    private void confirmCancelConversion(final DialogInterface parentDialog) {
        ConversionDecisionDialog conversionDecisionDialog = ConversionDecisionDialog.newInstance(16);
        conversionDecisionDialog.show(getChildFragmentManager(), "ConversionDecision");

    }

    @Override
    public void onConversionDecisionDialogResult(Integer dialogTagKey, ConversionDecisionDialog.ConversionDecision decision) {
        switch (decision) {
            case Continue:
                // An AlertDialog button closes its dialog after the click, so the Exit button has
                // already dismissed the progress dialog and Continue has to show it again.
                this.cachingDialog.show();  // Resume the progress dialog if the user chooses to do so
                break;
            case Pause:
                // Pause only stops the generator and unlocks rotation; the progress dialog stays
                // dismissed.
                this.getTSCacheGenerator().cancel();  // Pause the download
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case Abandon:
                this.abandonTileConversion();  // Abandon the download
                break;
            default:
                break;
        }
    }

    // Converts existing saved-map tiles. The only way out of the dialog is Exit, which asks
    // whether to continue, pause or abandon.
    private void convertSavedMaps() {
        String message = getString(R.string.update_application_converting_tiles);
        this.progressText = new TextView(getActivity());
        this.progressText.setText("0%");
        this.progressText.setGravity(Gravity.CENTER);
        this.progressText.setPadding(30, 30, 30, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setView(this.progressText)
                .setCancelable(false)  //Don't allow the user to cancel
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        confirmCancelConversion(dialog);
                    }
                });

        // message dialog
        this.cachingDialog = builder.create();
        try {
            this.cachingDialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // start the caching process
        ONXUIService.getInstance().setCacheGeneratorDelegate(this);
        // Conversion works on no specific history entries, so an empty array is passed.
        this.getTSCacheGenerator().initialize(this.map.getGRIDLayers(), this.map.getGRID(), TSCacheAction.TSCacheActionSliceAndDiceTiles, new TSCacheHistory[0]);
        if (cacheService == null) {
            cacheService = new Intent(getActivity(), TSRoamCacheGenerator.class);
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getActivity().startService(cacheService);
    }

    // Runs under the layer list's lock so no other code synchronized on the same list can use the
    // layers while their caches are torn down. The order matters: cancel the generator, delete
    // each layer cache, delete the files so the ids reset, then prepare empty caches.
    private void abandonTileConversion() {
        synchronized (this.map.getGRIDLayers())
        {
            // Stop any cache generation still in progress
            if (this.getTSCacheGenerator() != null && this.getTSCacheGenerator().isInProgress()) {
                this.getTSCacheGenerator().cancel();
            }
            List<TSLayerView> loadedLayers = this.map.getGRIDLayers();

            //First delete the tile caches so the actual tiles will be deleted
            for (TSLayerView layerView : loadedLayers) {
                // Only tiled and dynamic layers have tile caches; other engines are skipped in
                // both passes.
                if (layerView.getLayerEngine() == TSLayerEngine.TSLayerTiled ||
                        layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                    // Failures are logged per layer so one broken cache does not stop the rest
                    // from being deleted.
                    try {
                        TSLayerCache cache = layerView.getCache();
                        if (cache != null) {
                            cache.deleteCache();
                        }
                    }
                    catch (Exception e) {
                        Log.e("MapFragment", "abandonTileConversion Failed to load layer cache " + layerView.getInternalID());
                    }
                }
            }
            //Then delete the files so the ids will be reset
            NTUpdate update = new NTUpdate();
            update.deleteHunt2Cache(getActivity());
            //Then prepare the (empty) caches to be ready for a download
            for (TSLayerView layerView : loadedLayers) {
                if (layerView.getLayerEngine() == TSLayerEngine.TSLayerTiled ||
                        layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                    try {
                        layerView.prepareCacheForLayer();
                    }
                    catch (Exception e) {
                        Log.e("MapFragment", "abandonTileConversion Failed to prepare cache for " + layerView.getInternalID());
                    }
                }
            }
            // Left true after abandoning, so the tiles still count as needing conversion.
            UserDefaults.getInstance(getActivity()).setBoolean("kTilesNeedConversion", true);  // Mark the tiles as still needing conversion
        }
    }

    // Unlike saving, deletion has no cancel button and does not lock rotation.
    public void removeCache(TSCacheHistory[] deleteCacheHistoryItems) {
        Log.d("MapFragment", "removeCache");
        this.progressText = new TextView(getActivity());
        this.progressText.setText("0%");
        this.progressText.setGravity(Gravity.CENTER);
        this.progressText.setPadding(30, 30, 30, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder
                .setTitle("DELETING")
                .setView(this.progressText);

        builder.setCancelable(false);         // message dialog
        this.cachingDialog = builder.create();
        // Not wrapped in try, so a failure to show the dialog stops the delete from starting.
        this.cachingDialog.show();
        // start the caching process
        ONXUIService.getInstance().setCacheGeneratorDelegate(this);
        this.getTSCacheGenerator().initialize(this.map.getGRIDLayers(), this.map.getGRID(), TSCacheAction.TSCacheActionRemoveHistory, deleteCacheHistoryItems);

        if (this.cacheService == null) {
            this.cacheService = new Intent(getActivity(), TSRoamCacheGenerator.class);
        }
        getActivity().startService(this.cacheService);
    }

     /* endregion */

    /* region Layer Visibility */

    private void setLayerVisibility(ONXLayer layer, String sublayer, boolean visible) throws TSLayerView.InvalidLayerViewStatusException {

        if (layer != null) {
            // Check and prevent the app from crashing in case incorrect value for related parameters was provided
            TSLayerView layerView = this.map.getLayerViewForLayerID(layer.getLayerID());
            if (layerView != null) {
                if (sublayer != null) {
                    // Set visibility of a selected sublayer
                    layerView.setVisibilityOfSublayer(sublayer, visible);
                }
                else {
                    // Set layer visibility
                    layerView.setSelected(visible);
                }
            }

            // Set layer selected/visible
            if (sublayer == null) {
                layer.setCustomSelected(visible, getActivity(), true);
            }

        }
    }

    // layerInfo.getLayer() must not be null. The info's selection is first read back from the view
    // after the update, then overwritten with the requested value when sublayer is null.
    public void setLayerVisibility(ONXLayerInfo layerInfo, String sublayer, boolean visible) throws TSLayerView.InvalidLayerViewStatusException {
        if (layerInfo != null) {
            // Check and prevent the app from crashing in case incorrect value for related parameters was provided
            TSLayerView layerView = this.map.getLayerViewForLayerID(layerInfo.getLayer().getLayerID());
            if (layerView != null) {
                // Set layer visibility
                updateVisibilityForLayerView(layerView, sublayer, visible);
                layerInfo.setSelected(layerView.isSelected());

                ONXUserLayer userLayer = layerInfo.getUserLayer();
                if (userLayer != null)
                    userLayer.setSelected(layerView.isSelected(), true);
            }

            // Set layer selected/visible
            if (sublayer == null) {
                layerInfo.getLayer().setCustomSelected(visible, getActivity(), true);
                layerInfo.setSelected(visible);
            }

        }
    }

    /* endregion */

    /* region Layers and Maps */

    public List<Integer> getLayerIDs(boolean includeCustomLayers) {
        return this.map.getCurrentLayerIDs(false, includeCustomLayers);
    }

    private void insertCustomLayerSample() {

        String serviceURL = "http://services.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer";
        TSTiledMapServiceLayer gridTiledMapServiceLayer = new TSTiledMapServiceLayer(serviceURL, this.map, null,  null, getTSCacheGenerator(), getActivity());

        TSLayerView gridLayerView = new TSLayerView(true, TSLayerType.TSLayerTypeLayer,
                TSLayerEngine.TSLayerTiled, this, null, null, getUserId(), serviceURL, gridTiledMapServiceLayer, this.map, getTSCacheGenerator(), getActivity());

        gridLayerView.getInternalID();
        this.map.addGRIDLayerView(gridLayerView);
    }
    public List<ONXLayerInfo> getLayersInfo(boolean getAllLayers) {
        Log.d("MapFragment", "getLayersInfo");
        List<ONXLayerInfo> layerInfoList = null;
        // Callers get an empty list, never null, while the map is missing or not initialized.
        if (this.map == null || !this.map.isInitialized()) {
            // If the map isn't ready yet, return an empty list
            return new ArrayList<>();
        }
        // The manager is created on first use and kept for later calls.
        if(layerInfoManager == null) {
            layerInfoManager = new LayerInfoManager();
        }
        layerInfoList = layerInfoManager.getAllLayerInfos(getAllLayers);
        return layerInfoList;
    }

    /* endregion Layers */

	// region Fields

	// region Map

	// endregion

	// endregion

	// region NTGrid Methods

	/**
	 * Method to get the information on the layer's sublayers. Returns null if the layer does not show its sublayers
	 * or has none.
	 *
	 * @param layerInfo layer for which this method loads the sub-layers info.
	 * @return array of sub-layers info objects.
	 */
	public List<ONXSublayerInfo> getSublayersInfo(final ONXLayer layerInfo) {

		List<ONXSublayer> sublayers;

		List<String> sublayerKeysList;

		List<ONXSublayerInfo> sublayerList = null;

		// Layers that do not show sublayers always yield null, not an empty list.
		if (layerInfo.isShowSublayers()) {

			final TSLayerView layerView = map.getLayerViewForLayerID(layerInfo.getLayerID());

			// A loaded layer view supplies live, toggleable sublayer state. Otherwise the database
			// rows are listed as view-only entries.
			if (layerView != null && layerView.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusLoaded) {

				double mapScale_forTiled = map.getCurrentMapScale(true);

				double mapScale_forDynamic = map.getCurrentMapScale(false);

				final boolean onlineMode = CoreDataLoader.getInstance(getActivity()).isDeviceOnline();

				try {

					// Online, the dynamic scale is used (getCurrentMapScale(false)). Offline, the
					// tiled scale is used (true).
					double currentMapScaleForSublayerVisibilityCalculation;
					if (onlineMode) {
						currentMapScaleForSublayerVisibilityCalculation = mapScale_forDynamic;
					} else {
						currentMapScaleForSublayerVisibilityCalculation = mapScale_forTiled;
					}

					sublayerKeysList = layerView.getSublayers();

					// A null or empty key list leaves the result null rather than an empty list.
					if (sublayerKeysList != null && sublayerKeysList.size() != 0) {

						sublayerList = new ArrayList<>();

						for (String key : sublayerKeysList) {

							// get sublayer
							final ONXSublayer sublayer = ONXDBSublayer.getSublayerWithUID(layerInfo.getLayerID(), key, ONXDBHelper.getInstance());

							// find whether sublayer is hidden
							final boolean sublayerIsHidden = sublayer != null && sublayer.isHidden();

							// filter hidden layers
							if (sublayerIsHidden) {
								continue;
							}

							ONXSublayerInfo sublayerInfo = new ONXSublayerInfo();
							sublayerInfo.setKey(key);
							sublayerInfo.setIsSelected(layerView.getVisibilityOfSubLayer(key));
							sublayerInfo.setName(layerView.getTitleForSubLayer(key));
							sublayerInfo.setSublayerDescription(layerView.getDescriptionForSubLayer(key));
							sublayerInfo.setIsVisible(layerView.isSublayerVisibleForScale(key, currentMapScaleForSublayerVisibilityCalculation, map.getCurrentMapResolution(true)));
							sublayerInfo.setTreeLevel(layerView.getTreeLevelForSubLayer(key));
							sublayerInfo.setThumbnailLink(layerView.getThumbnailLinkForSubLayer(key, "https://maps.example"));
							sublayerInfo.setViewOnly(false);
							// The default sublayer is matched against the sublayer title, ignoring
							// case, not against the key.
							sublayerInfo.setIsDefaultSublayer(layerView.getDefaultSublayer() != null && layerView.getDefaultSublayer().equalsIgnoreCase(sublayerInfo.getName()));

							sublayerList.add(sublayerInfo);

						}

					}

				} catch (TSLayerView.InvalidLayerViewStatusException e) {
					// An exception part way through the loop discards the entries already built.
					// The caller gets null, never a partial list.
					Log.e("MapFragment", "LayerView error");
					sublayerList = null;
				}

			} else {

				sublayers = ONXDBSublayer.getSublayersForLayerID(layerInfo.getLayerID(), ONXDBHelper.getInstance());

				if (sublayers != null && sublayers.size() != 0) {

					sublayerList = new ArrayList<>();

					for (ONXSublayer sublayer : sublayers) {

						// skip sublayer if it is hidden
						if (sublayer.isHidden()) {
							continue;
						}

						ONXSublayerInfo sublayerInfo = new ONXSublayerInfo();
						// The key is the numeric sublayer ID as a string, for example 42 becomes
						// "42".
						sublayerInfo.setKey("" + sublayer.getSublayerID());
						// A missing default visibility counts as not selected.
						sublayerInfo.setIsSelected(sublayer.getDefaultVisibility() != null && sublayer.getDefaultVisibility());
						sublayerInfo.setName(sublayer.getName());
						sublayerInfo.setSublayerDescription(sublayer.getDesc());
						sublayerInfo.setIsVisible(true);
						sublayerInfo.setTreeLevel(0);
						sublayerInfo.setThumbnailLink(sublayer.getThumbnailLink());
						sublayerInfo.setViewOnly(true);
						sublayerInfo.setIsDefaultSublayer(layerInfo.getDefaultSublayer() != null && layerInfo.getDefaultSublayer().equalsIgnoreCase(sublayerInfo.getName()));

						sublayerList.add(sublayerInfo);

					}

				}

			}

		}

		return sublayerList;
	}

	/**
	 * Method to get the information on all bundles.
	 *
	 * @return array of bundle info objects.
	 */
	public List<ONXBundleInfo> getBundlesInfo() {

		List<ONXBundle> bundles;

		List<ONXBundleInfo> bundleList;

		// The list is used without a null check, so getBundles must return a list, even if it is
		// empty.
		bundles = ONXDBBundle.getBundles(ONXDBHelper.getInstance());

		bundleList = new ArrayList<>(bundles.size());

		for (ONXBundle bundle : bundles) {

			ONXBundleInfo bundleInfo = new ONXBundleInfo();

			bundleInfo.setBundle(bundle);

			// Preset to false. canAccessBundle may overwrite it, and if userAccess is null it is
			// never touched.
			Holder<Boolean> expiredHolder = new Holder<>();
			expiredHolder.value = false;

			final boolean purchased = userAccess != null && userAccess.canAccessBundle(bundle, expiredHolder, getActivity());

			bundleInfo.setPurchased(purchased);
			// A null written back by canAccessBundle is treated as not expired.
			if (expiredHolder.value == null) {
				bundleInfo.setExpired(false);
			} else {
				bundleInfo.setExpired(expiredHolder.value);
			}
			bundleInfo.setFree(bundle.isFree());
			bundleInfo.setFreeWithAccount(bundle.isFreeWithAccount());

			bundleInfo.setVisibleForCurrentExtent(bundlesInMapView.contains(bundle.getBundleId()));

			bundleList.add(bundleInfo);

		}

		return bundleList;
	}

	/**
	 * Restarts the map's location display manager.
	 */
	public void reloadDisplayManager() {
		// Does nothing until the map exists.
		if (map != null) {
			map.getLocationDisplayManager().start();
		}
	}

	/**
	 * Updates the layer ID and whether it is marked as a favorite or not.
	 *
	 * @param layerID layer ID to update.
	 * @param favorite layer updated as favorite
	 * @param setSelected flag whether the layer would be set visible.
	 */
	private void updateLayer(final int layerID, final boolean favorite, final boolean setSelected) {

		// create the manager instance if first update
		if (layerInfoManager == null) {
			layerInfoManager = new LayerInfoManager();
		}
		layerInfoManager.updateLayerInfo(layerID, favorite, setSelected);
	}

	/**
	 * Updates the layer ID and whether it is marked as a favorite or not.
	 *
	 * @param layerID layer ID to update.
	 * @param favorite layer updated as favorite
	 * The layer is set visible.
	 */
	public void updateLayer(final int layerID, final boolean favorite) {
		// The public overload always marks the layer visible.
		updateLayer(layerID, favorite, true);
	}

	/**
	 * Call after a batch of updateLayer calls so the dynamic layers are loaded once, with the new
	 * settings.
	 */
	public void finishedUpdatingLayers() {
		executeDynamicLayersLoad();
	}

	/**
	 * Sets the visibility for the layer ID layer's sublayer.
	 *
	 * @param layerID layer ID to update.
	 * @param subLayer key of the sub-layer to update, or null to update the whole layer
	 * @param visible layer visible
	 *
	 * @throws com.briritia.neotreksgrid.tslayers.TSLayerView.InvalidLayerViewStatusException
	 * 			if the Layer View is not initialized yet.
	 */
	public void setVisibility(final int layerID, final String subLayer, final boolean visible) throws TSLayerView.InvalidLayerViewStatusException {

		// map must already exist. An unknown layer ID is only logged and throws nothing.
		final TSLayerView layerView = map.getLayerViewForLayerID(layerID);

		if (layerView == null) {

			Log.i("MapFragment", "TSLayerView is null");

		} else {

			updateVisibilityForLayerView(layerView, subLayer, visible);

		}

	}

	/**
	 * A null subLayer applies the change to the whole layer. Otherwise only that sublayer is
	 * changed.
	 */
	private void updateVisibilityForLayerView(final TSLayerView layerView, final String subLayer, final boolean visible) throws TSLayerView.InvalidLayerViewStatusException {

		if (subLayer == null) {

			// when selecting, keep only the last sublayer shown; when deselecting, hide all sublayers
			if (visible) {
				layerView.setSelected(true);
				layerView.hideAllSublayersButLast();
			} else {
				layerView.setSelected(false);
				layerView.hideAllSublayers();

			}

			// deselect all sublayers of the previously selected background layer
			if (layerView.getLayerType() == TSLayerType.TSLayerTypeBackground && visible) {

				for (TSLayerView otherLayer : map.getGRIDLayers()) {
					if (otherLayer.getLayerType() == TSLayerType.TSLayerTypeBackground && otherLayer != layerView && otherLayer.isSelected()) {
						otherLayer.setSelected(false);
						otherLayer.hideAllSublayers();
						otherLayer.save();
					}
				}

			}

			// Whole-layer changes notify the grid only while it is visible. Sublayer changes below
			// notify it every time.
			if (map.getGRID().isVisible()) {
				map.getGRID().layersVisibilityChanged();
			}

			// Refresh layer, if needed
			if (layerView.isSelected() && layerView.isLayerValid()) {
				layerView.refreshLayerView();
			}

		} else {

			// Only sublayer toggles are reported to analytics.
			Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("event")
					.setAction(visible ? "Sublayer Selected" : "Sublayer Deselected")
					.setLabel(subLayer)
					.build());

			layerView.setVisibilityOfSublayer(subLayer, visible);

			if (visible) {
				// A sublayer turned on in an unselected layer clears every other selected
				// background layer. This happens whatever this layer's own type is.
				if (!layerView.isSelected()) {
					// deselect all sublayers of the previously selected background layer
					for (TSLayerView otherLayer : map.getGRIDLayers()) {
						if (otherLayer.getLayerType() == TSLayerType.TSLayerTypeBackground && otherLayer != layerView && otherLayer.isSelected()) {
							otherLayer.hideAllSublayers();
							otherLayer.setSelected(false);
							otherLayer.save();
						}
					}
				}
			} else {
				// if user deselects the visible sublayer
				if (layerView.getSublayers() != null) {

					// The layer is deselected once none of its sublayers is visible. With a null
					// sublayer list it keeps its selection.
					boolean allHidden = true;

					for (String sublayer : layerView.getSublayers()) {
						if (layerView.getVisibilityOfSubLayer(sublayer)) {
							allHidden = false;
							break;
						}
					}

					if (allHidden) {
						layerView.setSelected(false);
					}

				}
			}

			map.getGRID().layersVisibilityChanged();

			if (layerView.isSelected()) {
				layerView.refreshLayerView();
			}

		}

		// Both branches persist here. An exception thrown earlier skips the save.
		layerView.save();
	}

	public TSLayerView getLayerView(final int layerID) {
		final TSLayerView layerView = map.getLayerViewForLayerID(layerID);
		return layerView;
	}

	private void sendWelmelioEvent(String eventName) {
		Welmelio welmelio = Welmelio.getInstance();
		welmelio.trackEvent(eventName);
	}

	@Override
	public void prePointerMove(float v, float v1, float v2, float v3) {
	}

	@Override
	public void postPointerMove(float v, float v1, float v2, float v3) {

		// Any pointer move switches GPS following off, so a pan does not snap back to the
		// position.
		if (GPSButtonController.getInstance(getActivity()).getCurrentState() != GPSButtonController.GPSButtonState.Off) {
			setGPSButtonState(GPSButtonController.GPSButtonState.Off);
		}

		UserDefaults.getInstance(getActivity()).setBoolean("FirstZoomDone", true);

	}

	@Override
	public void prePointerUp(float v, float v1, float v2, float v3) {
	}

	@Override
	public void postPointerUp(float v, float v1, float v2, float v3) {
	}

	public TSMarkup getMarkup() {

		final List<TSMarkup> markups = getMarkups(false);

		// Null markups mean they are not loaded yet, so null is returned. A loaded list with no
		// match yields a new markup instead.
		if (markups != null) {

			for (TSMarkup markup : markups) {
				// Matched by exact equality with the localized main markup name.
				if (markup.getName().equals(getResources().getString(R.string.main_markup_name))) {
					return markup;
				}
			}

		} else {

			Log.i("MapFragment", "Markup not ready. Returning null for a markup.");

			return null;
		}

		return new TSMarkup(getResources().getString(R.string.main_markup_name), true, userID, getActivity());
	}

	public void configureCompass() {
		if (compass != null) {
			// init the compass rotation manager for compass rotation.
			if (compassRotationManager == null) {
				// Created only once; later calls reuse it. Rotation events arrive off the UI
				// thread and are posted to it.
				compassRotationManager = new CompassRotationManager(new IMapRotationListener() {
					@Override
					public void onMapRotation(final float rotation) {
						// No activity means the fragment is detached, so the event is dropped.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Checked when the posted task runs, so a rotation that
									// arrives after the manager stops does not turn the compass.
									if (compassRotationManager.isRunning()) {
										compass.setRotation(rotation);
									}
								}
							});
						}
					}
				});
			}

			// Runs on every call, even when the manager already existed.
			configureMapCompassRotation();
		}
	}

	public ONXAccess getUserAccess() {
		return this.userAccess;
	}

	// endregion

	// region Purchase Stuff

	@Override
	public void onONXPurchaseHelperInitialized() {

		Log.d("MapFragment", "onONXPurchaseHelperInitialized");

		final Activity activity = getActivity();

		// Ignored while detached, because the restore needs the activity.
		if (activity != null) {
			restorePurchases();
		}
	}

	@Override
	public void onONXPurchaseHelperInitializationFailed() {

		Log.d("MapFragment", "onONXPurchaseHelperInitializationFailed");

		final Activity activity = getActivity();

		if (activity != null) {
			// Access is pushed only if the server update already happened. Otherwise that update
			// reports access itself.
			if (userAccess != null && accessServerUpdated) {
				accessUpdated(userAccess, accessServerUpdated, false);
			}
		}

	}

	/**
	 * Restores purchases if user has some unfinished purchases.
	 */
	private void restorePurchases() {

		// if acquire process started, skip the purchase restore
		if (restorePurchasesInProgress) {
			Log.i("MapFragment", "Repurchase already started and in progress. Not retrieving the products.");
		} else {

			Log.i("MapFragment", "Starting the attempt to finish unfinished purchases.");

			// load all purchased and unfinished products.
			restorePurchasesInProgress = true;
			// The flag is set before the async call. If the call throws synchronously, it is reset
			// and access is updated right away.
			try {
				ONXPurchaseHelper.getInstance(getActivity()).getPurchasedProductsAsync(retrieveProductsToConsumeListener);
			} catch (final Exception ex) {
				Log.e("MapFragment", "Error starting attempt to detect unfinished purchases and finish them.");
				restorePurchasesInProgress = false;
				if (userAccess != null) {
					accessUpdated(userAccess, accessServerUpdated, false);
				}
			}

		}

	}

	/**
	 * Removes the purchasable from list of those whose purchase must be finished.
	 *
	 * @param purchasable purchasable to remove
	 * @return true if element has been removed successfully, false otherwise.
	 */
	private boolean removeFromUnfinishedPurchases(final ONXPurchasable purchasable) {
		boolean result = false;

		if (purchasesToRestore != null && !purchasesToRestore.isEmpty()) {

			// get the iterator and iterate through values, if there is any equal to our purchasable, remove it.
			final Iterator<ONXPurchaseHelper.PurchasedPurchasableData> iter = purchasesToRestore.iterator();

			while (iter.hasNext()) {
				final ONXPurchaseHelper.PurchasedPurchasableData data = iter.next();

				// remove the purchasable, if it has been found.
				if (purchasable == data.getPurchasable()) {
					iter.remove();
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Starts finishing the first unfinished purchase. If there is none, the restore ends and the user's access is
	 * updated.
	 */
	private void checkUnfinishedItemPurchase() {

		Log.d("MapFragment", "startUnfinishedItemPurchase");

		if (purchasesToRestore != null && !purchasesToRestore.isEmpty()) {

			// get topmost data object
			final ONXPurchaseHelper.PurchasedPurchasableData data = purchasesToRestore.get(0);

			try {
				// check whether we are purchasing auto or manual
				boolean isRecurringBilling = "subs".equals(data.getPurchase().getItemType());

				// restart the purchase process with unfinished purchasable, helper purchase object and the data delegate to feedback the restore to.
				ONXPurchaseHelper.getInstance(getActivity()).acquirePurchase(data.getPurchasable(), isRecurringBilling, data.getPurchase(), finishConsumeDelegate);
			} catch (final Exception ex) {
				Log.e("MapFragment", "Could not acquire previously purchased item.", ex);
				showErrorStartingPurchaseDialog();
			}

		} else {
			Log.i("MapFragment", "No products whose purchase would have to be finished.");
			restorePurchasesInProgress = false;
			if (userAccess != null) {
				accessUpdated(userAccess, accessServerUpdated, false);
			}
		}

	}

	private void showProductsToConsumeRetryDialog() {
		final String title = getResources().getString(R.string.unfinished_purchase_title);
		final String message = getResources().getString(R.string.error_obtaining_purchases_to_consume);
		final String button1 = getResources().getString(R.string.retry);
		final String button2 = getResources().getString(R.string.cancel);
		// The response tag (6, 7 or 8) tells the dialog listener which of these dialogs the user
		// answered.
		showProductsToConsumeEditableDialog(title, message, button1, button2, 6);
	}

	private void showPurchaseFailedDialog(final ONXPurchasable purchasable, final ONXPurchaseError error) {

		try {

			// show the dialog
			final String title = getResources().getString(R.string.purchase_failed_title);
			final String message = String.format("Finishing the purchase of the product %s failed.", purchasable.getName());
			final String button1 = getResources().getString(R.string.retry);

			String button2;

			// if there are more purchases to restore, adjust the text of the second button
			if (purchasesToRestore == null || purchasesToRestore.size() <= 1) {
				button2 = getResources().getString(R.string.cancel);
			} else {
				button2 = getResources().getString(R.string.skip);
			}

			showProductsToConsumeEditableDialog(title, message, button1, button2, 7);

		} catch (final Exception ex) {
			Log.e("MapFragment", "Showing of failed purchase dialog failed.", ex);
		}

	}

	private void showErrorStartingPurchaseDialog() {
		final String title = getResources().getString(R.string.purchase_failed_title);
		final String message = getResources().getString(R.string.start_acquire_failed);
		final String button1 = getResources().getString(R.string.retry);
		final String button2 = getResources().getString(R.string.cancel);
		showProductsToConsumeEditableDialog(title, message, button1, button2, 8);
	}

	/**
	 * Shows the editable dialog for finishing purchases, unless it is already shown.
	 */
	private void showProductsToConsumeEditableDialog(final String title, final String message, final String button1Text, final String button2Text,
																									 final int responseTag) {

		// Only one retry dialog is shown at a time, found by its tag. A request made while one is
		// up is dropped, even if its message or response tag differs.
		EditableRetryDialog purchaseDialog = (EditableRetryDialog) getActivity().getSupportFragmentManager()
				.findFragmentByTag("PurchasesToConsumeRetryDialog");

		if (purchaseDialog != null) {
			Log.d("MapFragment", "Purchase dialog already showing.");
			return;
		}

		// initialize the editable dialog fragment
		purchaseDialog = EditableRetryDialog.newInstance(title, message, button1Text, button2Text, responseTag);

		// disable canceled property
		purchaseDialog.setCancelable(false);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		purchaseDialog.show(fm, "PurchasesToConsumeRetryDialog");

	}

	// endregion

	// region Search stuff

	@Override
	public void onButtonClicked(final SearchTypeController newType) {

		// get the button, set it selected and deselect previous button
		final Button button = newType.getButton();
		// The button's parent must be the RadioGroup. Checking it there clears the previously
		// selected type.
		RadioGroup radioGroup = (RadioGroup) button.getParent();
		radioGroup.check(button.getId());

		currentType = newType;

		// set a completely different hint
		searchInput.setQueryHint(newType.getSearchHint());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1, newType.getPreviousSearchesArray());

		previousSearchList.setAdapter(adapter);

		// The chosen type is stored by its ID so it can be selected again later.
		UserDefaults.getInstance(getActivity()).setInt("SelectedSearchType", newType.getSearchType().getId());

	}

	// endregion

    // Regions

    // Basemap Layer

    // access

    public String getCoordStringWithLatLong(double lat, double lon) {
        // Unlike resetLayersLoadingErrorsCounters, this needs map to be set already.
        return Utils.getCoordStringWithLatLong(lat, lon, map.getSpatialReference());
    }

    public void resetLayersLoadingErrorsCounters() {
        if (map != null) {
            map.resetLayersLoadingErrorCounters();
        }
    }


    /**
     * The controller is created on first use and reused for later purchases.
     */
    private void startPurchase(ONXPurchasable purchasable) {

        if (purchaseController == null) {


            purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity) getActivity(), "Map");
        }

        // menuListener must already be attached, and purchasable must not be null.
        menuListener.onBeginPurchaseProcess(purchasable.getID(), false);
        currentPurchasable = purchasable;

    }


    @Override
    public void onPurchaseSuccess(ONXAccess newAccess) {

        accessUpdated(newAccess, true);

        // Cleared only on success. After a failure, the purchasable stays set.
        currentPurchasable = null;
    }

    @Override
    public void onPurchaseFailed(ONXPurchaseError error) {

        String errorMessage;
        switch (error.getCause()) {
            case AcquireFailed:
                errorMessage = "Failed to acquire product";
                break;

            case PurchaseInProgress:
                errorMessage = "Another purchase is already in progress";
                break;
            case SKUNotMatching:
                errorMessage = "Product identifier does not match SKU";
                break;
            case UnknownProduct:
                errorMessage = "Product not found";
                break;

            default:
                errorMessage = "Purchase failed";
                break;
        }

        // 9 identifies this retry dialog to the retry listener.
        showRetryDialog("Purchase Failed", errorMessage, 9);

    }


    /*******************************************************
     Permission
     ****************************************************/


    private void showLocationDialog() {
        SimpleTextDialogFragment messageDialog = SimpleTextDialogFragment.newInstance(1, "Use Location?", getString(R.string.account_location_permission));
        // Not cancelable, so the user has to answer one way or the other.
        messageDialog.setCancelable(false);
        messageDialog.show(getChildFragmentManager(), "UseLocation");
        // Cleared as soon as the dialog is shown, so it appears once whatever the answer.
        UserDefaults.getInstance(getActivity()).setBoolean("ShowLocationDialog", false);
    }


    @Override
    public void onSimpleTextDialogResult(Integer dialogTag, boolean positive) {
        // Each case must match the ID passed to SimpleTextDialogFragment.newInstance: 1 from
        // showLocationDialog, 4 from showCancelTrackDialog. Tag 4 is also used by the
        // EnterTextDialogFragment in showSaveTrackDialog, which reports through its own listener.
        switch (dialogTag) {
            case 0:
                if (positive) {
                    getSketcher().finish();
                    menuListener.onNavTo();

                    Log.i("MapFragment", "Saved Drop Point ");
                } else {
                    getSketcher().cancel();
                }
                break;

            case 1:
                if (positive) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
                break;

            case 2:
                if (positive) {
                    showSaveMarkupDialog();
                } else {
                    ONXMarkupManager.getInstance(getActivity()).cancelMarkup();
                }
                break;

            case 3:
                if (positive) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    // Request code 2 marks the return from the app details settings screen.
                    startActivityForResult(intent, 2);
                } else {
                    cancelPhotoMarkup();
                }
                break;
            case 4:
                if (positive) {
                    showSaveTrackDialog();
                } else {
                    ONXTrackHelper.getInstance().cancelManageTrack();
                    didFinishManagingTrack();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Logs the cached user in with Welmelio and sets the first and last name as user attributes.
     *
     * @param user
     */
    private void updateWelmelioUser(ONXUser user) {
        if (user != null) {
            // get user details
            UserDefaults userDefaults = UserDefaults.getInstance(getActivity());

            // This local value shadows the field. A missing ID is sent to login as "-1".
            int userID = userDefaults.getInt("UserIDKey", -1);
            String email = userDefaults.getString("UserLoginNameKey");
            String displayName = userDefaults.getString("UserDisplayNameKey");


            // login with Welmelio
            IWelmelioUserCredentials credentials = Welmelio.getInstance().createUserCredentials();
            credentials.add("user_id", String.valueOf(userID));
            credentials.add("email", email);

            // A failed login is logged only, and the name attributes are still sent afterwards.
            try {
                Welmelio.getInstance().login(credentials);
            } catch (EmptyCredentialsException e) {
                Log.e("MapFragment", e.getMessage());
            }

            // set user attributes
            String[] splittedName = displayName.split(" ");
            if (splittedName.length > 1) {
                String firstName = splittedName[0];
                String lastName = splittedName[1];

                Map<String, String> name = new HashMap<>();

                name.put("first_name", firstName);
                name.put("last_name", lastName);


                Welmelio.getInstance().setUserAttributes(name);
            }
        }

    }


    /**************************************************************************
     * Regions
     **************************************************************************/

    @Override
    public synchronized List<ONXRegion> getRegions() {
        return allRegions;
    }


    private void setDefaultRegion() {

        // Nothing is done until access is known.
        if (userAccess != null) {

            int regionID = UserDefaults.getInstance(getActivity()).getInt("AddLayerRegionID", -1);

            // -1 means no region chosen yet, so a stored region is never overwritten. The first
            // selected region wins, then the region of the latest product. If neither exists, the
            // key stays unset.
            if (regionID == -1) {

                SelectedRegions selectedRegions = SelectedRegions.getInstance(getActivity());

                if (selectedRegions != null && !selectedRegions.regionsEmpty()) {
                    UserDefaults.getInstance(getActivity()).setInt("AddLayerRegionID", selectedRegions.getRegionIDs()[0]);

                } else {
                    List<ONXProductAccess> productsAccess = userAccess.getProductsAccess();
                    ONXProduct product = ONXUserHelper.getInstance().getLatestProduct(productsAccess);

                    if (product != null) {
                        UserDefaults.getInstance(getActivity()).setInt("AddLayerRegionID", product.getRegionUID());
                    }
                }
            }

        }
    }


    /**************************************************************************
     * Layers
     **************************************************************************/


    public ONXLayer getCurrentBasemap() {
        return basemapLayer;
    }



    /*******************************************************************************
     * Exit
     *******************************************************************************/


    private void doDelayedExit() {

        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        Handler delayedExitHandler = new Handler();

        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                // Kills the whole process without lifecycle callbacks. The 500 ms delay lets work
                // already queued on this thread run first.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        delayedExitHandler.postDelayed(runnable, 500);
    }


    /*******************************************************************************
     * Location Permission
     *******************************************************************************/

    private void locationPermissionGranted() {
        Log.d("MapFragment", "locationPermissionGranted");
        // reactivate the synchronization timer
        markupSynchronizer.startContentSynchronizationTimer();
        trackSynchronizer.startContentSynchronizationTimer();

        if (map != null) {
            map.unpause();
            map.getLocationDisplayManager().start();
            map.resumeLayersLoading();
            // A timer scheduling failure is logged and swallowed, so the rest of the resume steps
            // still run.
            try {
                map.scheduleConnectionTimer();
            } catch (Exception e) {
                Log.e("MapFragment", e.getMessage());
            }
        }


        // This path zooms only while FirstZoomDone is unset. The denied path instead checks the
        // userID field and whether mapState is null.
        if (getUserId() > 0 && !UserDefaults.getInstance(getActivity()).getBoolean("FirstZoomDone")) {
            handleFirstZoom(false);
            updatedCoords();
        }

        // After 3000 ms, access is applied again only if a server update has arrived by then. This
        // path passes the extra true argument, while the denied path uses the two-argument call.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (userAccess != null && accessServerUpdated) {
                    accessUpdated(userAccess, accessServerUpdated, true);
                }
            }
        }, 3000);
    }

    private void locationPermissionDenied() {
        // reactivate the synchronization timer
        markupSynchronizer.startContentSynchronizationTimer();
        trackSynchronizer.startContentSynchronizationTimer();

        // map
        if (map != null) {
            map.unpause();

            if (userID > 0 && mapState == null) {
                handleFirstZoom(false);
                updatedCoords();
            }

            // coredataloader and layer progress delegate
            map.resumeLayersLoading();
            try {
                map.scheduleConnectionTimer();
            } catch (Exception e) {
                Log.e("MapFragment", e.getMessage());
            }
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (userAccess != null && accessServerUpdated) {
                    accessUpdated(userAccess, accessServerUpdated);
                }
            }
        }, 3000);
    }


    public ONXLayerInfo getLayerInfoForID(int layerID) {
        // Returns null until layerInfoManager has been created.
        return layerInfoManager == null ? null : layerInfoManager.getLayerInfoForID(layerID);
    }



    private void showMenuOverlay() {
        String addLayerHintString = getString(R.string.menu_overlay_nagivate_hint);
        String searchHintString = getString(R.string.menu_overlay_profile_hint);
        String simulateString = getString(R.string.menu_overlay_saved_maps_hint);

        ArrayList<String> overlayList = new ArrayList<>();
        overlayList.add(addLayerHintString);
        overlayList.add(searchHintString);
        overlayList.add(simulateString);

        OverlayDialogFragment overlayDialogFragment = OverlayDialogFragment.newInstance(1, overlayList);
        overlayDialogFragment.show(getChildFragmentManager(), "Overlay");
    }


    @Override
    public void onOverlayDismissed(Integer overlayTag) {
        // Tag 1 comes from showMenuOverlay. Each tag clears its own flag so that hint is not shown
        // again.
        switch (overlayTag) {
            // menu hint
            case 1:
                UserDefaults.getInstance(getActivity()).setBoolean("ShowMenuOverlay", false);
                break;
            // search hint
            case 0:
                UserDefaults.getInstance(getActivity()).setBoolean("ShowSearchOverlay", false);
                break;
            // layer query notice
            case 2:
                UserDefaults.getInstance(getActivity()).setBoolean("LayerQueryNotice", false);
                break;
            default:
                break;
        }
    }

    /**
     * Return true if the GPS provider is enabled, or, unless gpsOnly is set, the network provider.
     *
     * @param gpsOnly
     * @return
     */
    private boolean locationEnabled(boolean gpsOnly) {
        // Any exception from a provider query counts as that provider being disabled.
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled;

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            // NOP
        }

        if (!gpsOnly) {
            try {
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                networkEnabled = false;
            }

            gpsEnabled = gpsEnabled || networkEnabled;
        }

        return gpsEnabled;
    }


    /*******************************************************************************
     * First Zoom
     *******************************************************************************/

    private void handleFirstZoom(boolean loginZoom) {
        if (map != null) {

            UserDefaults userDefaults = UserDefaults.getInstance(getActivity());

            if (getUserId() > 0 && loginZoom) {
                UserUniquePreferences userPreferences = new UserUniquePreferences(getActivity(), getUserId());
                Envelope lastEnvelope = userPreferences.getLastEnvelope();
                if (lastEnvelope != null) {
                    map.setExtent(lastEnvelope, 0, false);

                    try {
                        // A scalebar failure is only logged, so the extent change above still
                        // stands and the method returns normally.
                        scalebar.updateScale(map);

                    } catch (IllegalArgumentException e) {
                        Log.e("MapFragment", e.getMessage());
                    }

                    return;
                }
            }

            // handleFirstZoom tries these in order and stops at the first that applies: the
            // per-user last envelope (only for a login zoom with a user ID above 0), then a
            // one-time zoom to the GPS point, then the extent stored in the kTSLastMap keys, then
            // usaEnvelope.
            if (!userDefaults.getBoolean("FirstZoomDone", false) && !userDefaults.getBoolean("MigrationEnvelopeExists")) {

                Point point = map.getLocationDisplayManager().getPoint();
                if (point != null) {

                    // The GPS first zoom sets scale 1:2,000,000, centres without animation and
                    // stores that extent. FirstZoomDone then makes sure it happens only once.
                    map.setScale(2000000, false);
                    map.centerAt(point, false);

                    Envelope mapEnvelope = getMapEnvelopeFromExtent();
                    saveCurrentExtent(mapEnvelope);

                    userDefaults.setBoolean("FirstZoomDone", true);

                    try {
                        scalebar.updateScale(map);

                    } catch (IllegalArgumentException e) {
                        Log.e("MapFragment", e.getMessage());
                    }

                    return;
                }
            }

            // The bounds are stored as floats and widened to double, so precision beyond float is
            // already lost when they are read back.
            double minX = userDefaults.getFloat("kTSLastMapMinX");
            double maxX = userDefaults.getFloat("kTSLastMapMaxX");
            double minY = userDefaults.getFloat("kTSLastMapMinY");
            double maxY = userDefaults.getFloat("kTSLastMapMaxY");

            if (minX == 0d && maxX == 0d && minY == 0d && maxY == 0d) {
                Envelope usaEnvelope = new Envelope(-14710384.00, 1322368.625, -6476497.00, 7497783.50);
                // Zero in all four stored bounds means no extent was ever saved, so the fixed
                // usaEnvelope is used. A saved extent whose bounds are all exactly 0 would be
                // treated the same way.
                map.setExtent(usaEnvelope);

                try {
                    scalebar.updateScale(map);

                } catch (IllegalArgumentException e) {
                    Log.e("MapFragment", e.getMessage());
                }

            } else {
                // Envelope takes (xmin, ymin, xmax, ymax), so the Y minimum comes second, not
                // maxX.
                Envelope lastEnvelope = new Envelope(minX, minY, maxX, maxY);
                map.setExtent(lastEnvelope, 0, false);

                // Clearing the flag after restoring lets a later call with FirstZoomDone still
                // false fall through to the GPS first zoom.
                userDefaults.setBoolean("MigrationEnvelopeExists", false);

                try {
                    scalebar.updateScale(map);

                } catch (IllegalArgumentException e) {
                    Log.e("MapFragment", e.getMessage());
                }
            }
        }
    }

    /**************************************************************************
     * Trial Handling
     **************************************************************************/


    private void configureTrialNoticeLayout(View contentMain) {
        if (userAccess == null) {
            return;
        }

        // This 7 is only a starting value. It is shown only if a trial purchasable is actually
        // found.
        int numberOfDaysUntilTrialExpiration = 7;
        ONXPurchasable myPurchasable;
        // The Hunt flavor reads trial state from products, and the others read it from
        // memberships.
        if (Utils.getCurrentApp() == AppFlavor.Hunt) {

            ONXProduct product = null;
            // loop through all active products
            for (ONXProductAccess productAccess : userAccess.getProductsAccess()) {

                // Find the first non-expired trial product
                if (productAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial && !productAccess.isExpired()) {
                    // Get Days Until Expiration
                    numberOfDaysUntilTrialExpiration = daysUntilExpiration(productAccess.getExpirationDate());

                    ONXProduct currentProduct = productAccess.getProduct();
                    if (currentProduct != null) {
                        product = currentProduct;
                        break;
                    }
                }
            }
            myPurchasable = product;
        } else {
            ONXMembership membership = null;
            // loop through all active memberships
            for (ONXMembershipAccess membershipAccess : userAccess.getMembershipsAccess()) {

                // Find the first non-expired trial membership
                if (membershipAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial
                        && !membershipAccess.isExpired()) {

                    // Get Days Until Expiration
                    numberOfDaysUntilTrialExpiration = daysUntilExpiration(membershipAccess.getExpirationDate());

                    ONXMembership currentMembership = membershipAccess.getMembership();
                    if (currentMembership != null) {

                        membership = currentMembership;
                        break;
                    }
                }
            }

            myPurchasable = membership;
        }

        // Trial info has been found, display Trial Notice layout.
        if (myPurchasable != null && numberOfDaysUntilTrialExpiration > 0) {

            final ONXPurchasable purchasable = myPurchasable;

            if (contentMain != null) {

                // Show trial notice with purchase button
                TextView trialNoticeText = contentMain.findViewById(R.id.trial_notice_text);
                // Locale.US keeps the day count in ASCII digits whatever the device locale.
                String onclickText = String.format(Locale.US, "%d Day(s) Remain in Trial.. Buy Now!", numberOfDaysUntilTrialExpiration);
                trialNoticeText.setText(onclickText);

                // The whole notice area, not only the text, starts the purchase.
                contentMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPurchase(purchasable);
                    }
                });
                contentMain.setVisibility(View.VISIBLE);
            }
        }

    }

    public void didFinishManagingTrack() {
        setMapDisplayState(MapDisplayState.Full);
    }


    private void showCancelTrackDialog() {
        String title = "Save Changes?";
        String message = "Would you like to save your changes?";
        SimpleTextDialogFragment saveDialog = SimpleTextDialogFragment.newInstance(4, title, message, "Save", "Discard");
        saveDialog.show(getChildFragmentManager(), "CancelTrack");
    }

    private void showSaveTrackDialog() {
        String title = "Save this Track";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/dd/yy, h:mm a", Locale.US);
        // The fallback name is "Track" followed by a date in M/dd/yy form and a 12-hour time with
        // AM/PM.
        String defaultTrackName = String.format(Locale.US, "%s %s", "Track", simpleDateFormat.format(new Date()));

        String trackInitialName = ONXTrackHelper.getInstance().getManagedTrack().getName();

        // Both a null name and an empty name fall back to the dated default.
        if (trackInitialName == null || trackInitialName.isEmpty()) {
            trackInitialName = defaultTrackName;
        }

        EnterTextDialogFragment saveDialogFragment = EnterTextDialogFragment.newInstance(4, title, trackInitialName, "Save", "Cancel", false);
        saveDialogFragment.show(getChildFragmentManager(), "SaveTrack");
    }


    public void initializeMarkup(TSMarkupElementType thisType, boolean newMarkup) {

        if (shouldAllowMarkup()) {
            ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());

            // The image picker opens only for a new photo markup, not while an existing element is
            // being edited.
            if (thisType == TSMarkupElementType.TSMarkupPhoto && !markupManager.isEditingElement()) {

                showImageDialog();
                doPhotoMarkup = true;
            }

            // When editing an existing markup, keepGoing stays true. Only initialising a new
            // element can stop the mode switch.
            boolean keepGoing = true;

            if (newMarkup) {
                keepGoing = markupManager.initNewElementInView(map, getMarkup(), thisType);

            }

            if (keepGoing) {

                activeMarkupTitle.setText(markupManager.getElementTypeName());

                setMapDisplayState(MapDisplayState.EditMarkup);

                configurePropertyButtons(thisType);
            }
        }
    }

    /**
     * Hunt and any non-Basic account may always save maps. A Basic account in another flavor may
     * save only while it has no cache history, which means one saved map at most. A null history
     * counts as empty.
     */
    private boolean shouldAllowCache(){
        if (Utils.getCurrentApp() == AppFlavor.Hunt ||
            getAccountState() != ONXAccountState.ONXBasic) {
            return true;
        }

        List<TSCacheHistory>caches = TSCacheHistory.getCacheHistory(userID);
        // When the limit is hit, the user is told why and nothing is downloaded.
        if(caches != null && caches.size() > 0){
            String title = "Saved Map Limit Reached";
            String message = "You have reached your saved map limit. Delete a saved map to continue or purchase a Premium product for unlimited downloads!";
            showMessageDialog(title, message, "Ok");
            return false;
        } else {
            return true;
        }
    }

    private boolean shouldAllowMarkup(){
        AppFlavor flavor = Utils.getCurrentApp();
        ONXAccountState accountState = getAccountState();

        // These tiers skip every markup limit, whatever the flavor.
        if(accountState == ONXAccountState.ONXPremium ||
           accountState == ONXAccountState.ONXElite ||
           accountState == ONXAccountState.ONXUltimate ){
            return true;
        }

        boolean allow;
        if(flavor == AppFlavor.Hunt) {
            allow = true;
            // The limit counts elements across all markups, not markups. For example, two markups
            // with 1 and 2 elements count as 3.
            List<TSMarkup> markups = getMarkups(true);
            int elementCount = 0;
            for (TSMarkup m : markups) {
                elementCount += m.getElements().size();
            }
            int markupLimit = 50;
            // At the limit this starts the purchase flow instead of allowing the markup. The
            // element that would pass the limit is never created.
            if (elementCount >= markupLimit) {
                menuListener.onBeginPurchaseProcess(null, false);
                allow = false;
            }
        } else if(flavor == AppFlavor.Roam && accountState == ONXAccountState.ONXBasic) {
            allow = true;
            List<TSMarkup> markups = getMarkups(true);
            int elementCount = 0;
            for (TSMarkup m : markups) {
                elementCount += m.getElements().size();
            }
            int markupLimit = 3;
            if (elementCount >= markupLimit) {
                menuListener.onBeginPurchaseProcess(null, false);
                allow = false;
            }
        }  else {
            return true;
        }

        return allow;
    }

    public void manageMarkup(TSMarkup markup, TSMarkupElement element){

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        // The delegate is set before the element is loaded, so callbacks raised during init reach
        // this fragment.
        markupManager.setDelegate(markupManagerDelegate);
        markupManager.initExistingElementInView(getActivity(), map, markup, element);
        // The title and property buttons are read from the manager after init, because they depend
        // on the element just loaded.
        activeMarkupTitle.setText(markupManager.getElementTypeName());
        setMapDisplayState(MapDisplayState.EditMarkup);

        configurePropertyButtons(markupManager.getMarkupSketcher().getSketchType());
    }

    /**
     * Asks whether the changes to the markup should be saved or discarded
     */
    private void showCancelMarkupDialog(){
        String title = "Save Changes?";
        String message = "Would you like to save your changes?";
        // Dialog key 2 tells this save/discard prompt apart from other SimpleTextDialogFragment
        // results.
        SimpleTextDialogFragment cancelMarkupDialog =
                                    SimpleTextDialogFragment.newInstance(2, title, message, "Save", "Discard");
        cancelMarkupDialog.show(getChildFragmentManager(), "CancelMarkup");
    }

    private void showSaveMarkupDialog(){

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());

        String title;
        String markupType;

        switch(markupManager.getMarkupSketcher().getSketchType()){
            case TSMarkupPhoto:     title = "Name this Photo";      markupType = "PHOTO";  break;
            case TSMarkupPolyline:  title = "Name this Line";       markupType = "LINE"; break;
            case TSMarkupPolygon:   title = "Name this Shape";      markupType = "SHAPE"; break;
            case TSMarkupSymbol:    title = "Name this Waypoint";   markupType = "WAYPOINT"; break;
            default:                title = "Name this Markup";     markupType = "MARKUP"; break;
        }

        // The US locale keeps default names the same whatever the device locale. The name is the
        // type word followed by a timestamp in "M/dd/yy, h:mm a" form.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/dd/yy, h:mm a", Locale.US );
        String defaultName = String.format(Locale.US, "%s %s", markupType, simpleDateFormat.format(new Date()));
        // An existing element keeps its own name. Only a new element gets the generated default.
        String currentName = markupManager.getMarkupElement() == null ? defaultName : markupManager.getMarkupElement().getName();

        EnterTextDialogFragment saveMarkupDialog =
                                    EnterTextDialogFragment.newInstance(3, title, currentName, "Save", "Cancel", false);
        saveMarkupDialog.show( getChildFragmentManager(), "SaveMarkup");
    }

    public void showImageDialog(){
        Log.i("MapFragment", "showImageDialog");
        final PermissionHandler permissionHandler = PermissionHandler.getInstance(getActivity());
        //If permission is granted, show the dialog.. Otherwise prompt what they want
        if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.Granted) {
            ImageSourceDialogFragment imageSourceDialog = ImageSourceDialogFragment.newInstance();
            imageSourceDialog.show(getChildFragmentManager(), "ImageSource");
        } else if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.Denied) {
            doPhotoMarkup = true;
            showReadWriteRationaleDialog();
        } else if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.DeniedForever) {
            doPhotoMarkup = true;
            showReadWriteUnavailableDialog();
        } else {
            doPhotoMarkup = true;
            permissionHandler.requestReadWritePermission();
        }
    }

    private void showReadWriteUnavailableDialog(){
        String title = "Read/Write Permission Unavailable";
        String message = "To create photo markups, please grant HUNT permission to access your device's file system.";
        SimpleTextDialogFragment simpleTextDialogFragment = SimpleTextDialogFragment.newInstance(3, title, message, "OK", "Not Now");
        simpleTextDialogFragment.show(getChildFragmentManager(), "ReadWriteUnavailable");
    }

    private void showReadWriteRationaleDialog(){
        String title = "Read/Write Permission Required";
        String message = "In order to save your photo, HUNT will need permission to write to your device. If you wish to select an existing photo, HUNT will need permission to access your saved photos.";
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "Ok");
        messageDialogFragment.show(getChildFragmentManager(), "NeedReadWrite");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
            Keep the result of the camera or gallery activity so that it
            can be handled later, once the fragment is ready for it.
         */
        this.resultHolder = new ActivityResultHolder();
        // Only the latest result is kept. A second result that arrives before handling replaces
        // the first.
        resultHolder.requestCode = requestCode;
        resultHolder.resultCode = resultCode;
        resultHolder.data = data;
    }

    // region ImageSourceDialogListener
    @Override
    public void cameraSourceChosen() {
        callPhoto();
    }

    @Override
    public void gallerySourceChosen() {
        callGallery();
    }

    @Override
    public void cancelPhotoMarkup() {
        ONXMarkupManager.getInstance(getActivity()).cancelMarkup();
    }
    // endregion

    //region PhotoMarkups
    // The following code is used to manage the flow of events to create markups.
    /**
     * Handles the activity result that was stored in onActivityResult
     */
    private void handleDelayedOnActivityResult(){
        Log.d("MapFragment", "handleDelayedOnActivityResult()");
        if(resultHolder != null) {
            int requestCode = resultHolder.requestCode;
            int resultCode = resultHolder.resultCode;
            Intent data = resultHolder.data;
            // The holder is cleared before any dialog is shown, so the same result is handled at
            // most once.
            resultHolder = null; //Let's clear it out now.

            // This notice appears only after the first camera capture. The flag defaults to true
            // and is set to false once shown.
            if (requestCode == MARKUPS_PHOTO_ACTIVITY_RESULT &&
                    UserDefaults.getInstance(getActivity()).getBoolean("ShowPhotoMarkupNotice", true)) {
                String title = getString(R.string.notify_photo_markup_title);
                String message = getString(R.string.notify_photo_markup_messages);
                showMessageDialog(title, message, "Ok");
                UserDefaults.getInstance(getActivity()).setBoolean("ShowPhotoMarkupNotice", false);
            }

            if (requestCode == MARKUPS_GALLERY_ACTIVITY_RESULT ||
                    requestCode == MARKUPS_PHOTO_ACTIVITY_RESULT) {
                // A gallery pick returns its image as a content URI in data. It is checked first.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    //Get the image path out and use it to create the graphic

                    Uri selectedImage = data.getData();
                    showImageViewDialog(selectedImage.toString());

                } else if (resultCode == Activity.RESULT_OK && imageTempFile != null) {
                    //The image path
                    showImageViewDialog("file:" + File.separator + File.separator + imageTempFile);
                    galleryAddPic("file:" + File.separator + File.separator + imageTempFile);
                } else {
                    String title = getString(R.string.share_photo_failed_title);
                    String message = getString(R.string.share_photo_failed_message);
                    showMessageDialog(title, message, getString(R.string.share_photo_failed_button));

                    //Let's clean up markup.
                    ONXMarkupManager.getInstance(getActivity()).cancelMarkup();
                    graphicsLayerSketchState = null;
                }
            }
        } else {
            Log.d("MapFragment", "resultHolder null");
        }
    }


    /**
     * Gets a location for the image using the UUID
     */
    private File getPhotoDirectory(){
        // Each call returns a new UUID name, so a capture never overwrites an earlier photo.
        File myFile = new File(Environment.getExternalStorageDirectory()
                + "/DCIM/Camera/" + UUID.randomUUID().toString() + ".jpg");
        return myFile;
    }

    private void showImageViewDialog(String image){
        Log.d("MapFragment", "showImageViewDialog path: " + image);
        ImageDialogFragment imageDialogFragment = ImageDialogFragment.newInstance(image);
        // The dialog cannot be dismissed by tapping outside. The user must confirm or cancel, so
        // one of the two callbacks below always runs.
        imageDialogFragment.setCancelable(false);
        imageDialogFragment.show(getChildFragmentManager(), "ImageDialog");
    }

    @Override
    public void onImageDialogConfirm(ImageDialogFragment dialog) {
        TSMarkupSketcher sketcher = getSketcher();
        // If no sketcher is active, the chosen image path is dropped.
        if(sketcher != null){
            sketcher.setImagePath(dialog.getImagePath());
        }
    }

    @Override
    public void onImageDialogCancel(ImageDialogFragment dialog) {
        cancelPhotoMarkup();
    }

    /**
     * Starts the gallery intent
     */
    private void callGallery(){
        Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
        gallIntent.setType("image/*");
        // The pending flag is cleared once an intent is actually launched.
        doPhotoMarkup = false;
        startActivityForResult(gallIntent, MARKUPS_GALLERY_ACTIVITY_RESULT);
    }

    /**
     * Starts the photo intent
     */
    private void callPhoto(){
        Log.d("MapFragment", "callPhoto()");
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File image;

        try{
            image = getPhotoDirectory();
        } catch (Exception e) {
            // On failure the camera is not started and the markup stays as it is.
            Log.e("MapFragment", e.getMessage());
            return;
        }

        Activity activity = getActivity();
        // The absolute path is kept because the camera result normally carries no URI.
        // handleDelayedOnActivityResult needs this path to find the file.
        imageTempFile = image.getAbsolutePath();

        // The authority must match a FileProvider declared in the manifest. getUriForFile throws
        // if the file lies outside that provider's configured paths.
        Uri uriSavedImage = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".provider", image);

        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);

        doPhotoMarkup = false;
        startActivityForResult(camIntent, MARKUPS_PHOTO_ACTIVITY_RESULT);
    }


    /**
     * Call to ensure the image shows up in gallery
     */
    private void galleryAddPic(String photoPath) {
        Activity activity = getActivity();
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File photoFile = new File(Uri.parse(photoPath).getPath());
        Uri contentUri = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".provider", photoFile);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    private void showAttemptIconDownloadDialog(boolean allUnavailable){
        Log.d("MapFragment", "showAttemptIconDownloadDialog");
        String title, message;
        if(allUnavailable){
            title = getString(R.string.no_waypoints_title);
        } else {
            title = getString(R.string.not_all_waypoints_title);
        }

        if(allUnavailable){
            // The app name is inserted into the message so the same strings serve every flavor.
            message = getString(R.string.no_waypoints_message, getString(R.string.app_name));
        } else {
            message = getString(R.string.not_all_waypoints_message, getString(R.string.app_name));
        }
        String checkboxText = getString(R.string.no_waypoints_checkbox);
        String positiveButton = getString(R.string.no_waypoints_positive_button);
        String negativeButton = getString(R.string.no_waypoints_negative_button);

        //Build and show the dialog
        CheckableOptionDialogFragment fragment =
                CheckableOptionDialogFragment.newInstance(1,
                        title, message, checkboxText, positiveButton, negativeButton);
        fragment.show(getChildFragmentManager(), "DownloadWaypoints");
    }

    @Override
    public void onCheckableOptionResult(Integer dialogTagKey, boolean confirmed, boolean checked) {
        // Nothing loads on decline. The checkbox state goes to SymbolLoadTask only when the user
        // confirms.
        if (confirmed) {
            SymbolLoadTask task = new SymbolLoadTask(getActivity(), checked, symbolLoadTaskDelegate);
            task.execute();
        }
    }

    private void exitMarkupMode(){
        setMapDisplayState(MapDisplayState.Full);

        // This clears any photo-markup request left pending by showImageDialog.
        doPhotoMarkup = false;

        DrawerManager.closeRightDrawer();
        DrawerManager.enableLeftDrawer();
    }


    @Override
    public void onReportSuccessfull() {
        String title = "Thank You";
        String message = "Your error has been submitted to our mapping team for review.";
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "Ok");
        messageDialogFragment.show(getChildFragmentManager(), "ReportSuccess");
    }

    @Override
    public void onReportFailed() {
        //NOOP
    }

    @Override
    public void onSelectStateDialogCancel(SelectStateDialogFragment dialog) {
        //NOOP
    }

    @Override
    public void onStateSelected(Integer dialogTag, StateListItem state, SelectStateDialogFragment dialog) {
        //NOOP
    }

    @Override
    public void onStatesSelected(Integer dialogTag, List<StateListItem> stateListItems, SelectStateDialogFragment dialog) {
        Set<Integer> userStateIds = ONXUserHelper.getInstance().getUserStateIDs(getUserId());
        // If either list is null, no state changes are made and the dialog is still dismissed.
        if(stateListItems != null && userStateIds != null) {
            // This local userID is read from UserDefaults and hides the field of the same name.
            int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");

            List<Integer> selectedIDs = new ArrayList<>();

            for(StateListItem item : stateListItems){
                selectedIDs.add(item.getItemID());
            }

            ArrayList<Integer>statesRemoved = new ArrayList<>();
            ArrayList<Integer>statesAdded = new ArrayList<>();

            //Check if user removed any selected states
            if(!selectedIDs.containsAll(userStateIds)){
                for(Integer stateID : userStateIds){
                    if(!selectedIDs.contains(stateID)){
                        ONXUserHelper.getInstance().removeUserState(
                                new ONXUserState(userID, stateID));
                        statesRemoved.add(stateID);
                    }
                }
                // Removals are broadcast before additions, as two separate intents.
                sendRegionChangedBroadcast(statesRemoved, false);
            }

            //Check if user added any states
            if(!userStateIds.containsAll(selectedIDs)){
                for(Integer stateID : selectedIDs){
                    if(!userStateIds.contains(stateID)){
                        ONXUserHelper.getInstance().addUserState(
                                new ONXUserState(userID, stateID));
                        statesAdded.add(stateID);
                    }
                }
                sendRegionChangedBroadcast(statesAdded, true);
            }
        }

        dialog.dismiss();
    }

    private void sendRegionChangedBroadcast(ArrayList<Integer>regionIDs, boolean added){
        // LocalBroadcastManager delivers only to receivers in this process. Receivers read
        // "RegionAdded" to tell the removed list from the added list.
        Intent regionIntent = new Intent("RegionChanged");
        regionIntent.putExtra("RegionAdded", added);
        regionIntent.putExtra("RegionIDs", regionIDs);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(regionIntent);
    }

    //endregion

    OnMapFragmentInteractionListener getMenuListener(){
        return menuListener;
    }

    int getMarkupConflictDialogResponseTag(){
        return 5;
    }
    int getTrackConflictDialogResponseTag(){
        return 10;
    }

    boolean isMapFragmentResumed() {
        return resumed;
    }

    public TSMapView getMapView(){
        return map;
    }

    //---------------------------------------------------------------------------------------------
    // Synchronization
    //---------------------------------------------------------------------------------------------

    /**
     * Each shutdown step has its own try block, so a failure in one is logged and the remaining
     * steps still run. Layer loading is paused before synchronization stops and the estimate is
     * cancelled last.
     */
    public void shutdownMap() {
        try {
            MapView mapView = this.getMapView();
            // Pausing is only reachable through TSMapView; any other MapView, or none, skips this
            // step.
            if ((mapView != null) && (mapView instanceof TSMapView)) {
                TSMapView tsMapView = (TSMapView) mapView;
                tsMapView.pauseLayersLoading();
            }
        } catch (Exception ex) {
            Log.e("MapFragment", "Error while pausing layer loading");
        }

        try {
            this.markupSynchronizer.stopSynchronizationOperations();
        } catch (Exception ex) {
            Log.e("MapFragment", "Error while stopping markup synchronization");
        }

        try {
            this.trackSynchronizer.stopSynchronizationOperations();
        } catch (Exception ex) {
            Log.e("MapFragment", "Error while stopping track synchronization");
        }

        try {
            // No estimate has been started when the task is null, so there is nothing to cancel.
            if (this.estimatorTask != null) {
                this.estimatorTask.cancelEstimate();
            }
        } catch (Exception ex) {
            Log.e("MapFragment", "Error while cancelling download estimates");
        }
    }

    /**
     * Returns whatever the markup synchronizer reports when the request is made.
     */
    public boolean synchronizeMarkup (final ONXSynchronizeUserContentProgressDelegate progressDelegate) {
        return this.markupSynchronizer.synchronizeMarkup(progressDelegate);
    }

    public boolean synchronizeTrack(final ONXSynchronizeUserContentProgressDelegate progressDelegate) {
        return this.trackSynchronizer.synchronizeTrack(progressDelegate);
    }

    //---------------------------------------------------------------------------------------------
    // Synchronization // END
    //---------------------------------------------------------------------------------------------

    //region Top / Bottom Flipper View Management

    /**
     * state must not be null. mapDisplayState is overwritten before the switch, and switching on a
     * null enum throws NullPointerException. Setting the current state again is a no-op, so
     * toggles and flipper changes happen only on a transition.
     */
    public void setMapDisplayState(MapDisplayState state) {
        if (state != mapDisplayState) {
            // Stored before the toggles so the runnable posted by toggleSaveButton reads the new
            // state when it runs.
            mapDisplayState = state;

            int topChild = 0;
            int bottomChild = 0;
            int secondRowChild = 0;

            // The flipper indices are child positions in the layout, so reordering the flipper
            // children changes which bar each state shows. EditMarkup leaves the compass
            // untouched, so it keeps whatever visibility the previous state gave it.
            switch (state) {
                case Full:
                    topChild = 0;
                    bottomChild = 0;
                    secondRowChild = 0;
                    toggleCenterCrossHair(true);
                    toggleTrialNoticeLayout(true);
                    toggleCompass(true);
                    toggleCoordText(true);
                    toggleSaveButton(false);
                    toggleScalebar(true);
                    toggleOfflineModeButton(true);
                    break;
                case TopOnly:
                    topChild = 0;
                    bottomChild = 3;
                    secondRowChild = 0;
                    toggleCenterCrossHair(true);
                    toggleTrialNoticeLayout(false);
                    toggleCompass(true);
                    toggleCoordText(true);
                    toggleSaveButton(false);
                    toggleScalebar(true);
                    toggleOfflineModeButton(false);
                    break;
                case None:
                    topChild = 5;
                    bottomChild = 3;
                    secondRowChild = 0;
                    toggleCenterCrossHair(false);
                    toggleTrialNoticeLayout(false);
                    toggleCompass(false);
                    toggleCoordText(false);
                    toggleSaveButton(false);
                    toggleScalebar(false);
                    toggleOfflineModeButton(false);
                    break;
                case Search:
                    topChild = 1;
                    bottomChild = 3;
                    secondRowChild = 1;
                    toggleCenterCrossHair(false);
                    toggleTrialNoticeLayout(false);
                    toggleCompass(false);
                    toggleCoordText(false);
                    toggleSaveButton(false);
                    toggleScalebar(false);
                    toggleOfflineModeButton(false);
                    break;
                case EditMarkup:
                    topChild = 2;
                    bottomChild = 3;
                    secondRowChild = 0;
                    toggleCenterCrossHair(false);
                    toggleTrialNoticeLayout(false);
                    toggleCoordText(false);
                    toggleSaveButton(true);
                    toggleScalebar(true);
                    toggleOfflineModeButton(false);
                    break;
                case EditTrack:
                    topChild = 3;
                    bottomChild = 3;
                    secondRowChild = 0;
                    toggleCenterCrossHair(false);
                    toggleTrialNoticeLayout(false);
                    toggleCompass(true);
                    toggleCoordText(false);
                    toggleSaveButton(true);
                    toggleScalebar(true);
                    toggleOfflineModeButton(false);
                    break;
                case Caching:
                    topChild = 5;
                    bottomChild = 3;
                    secondRowChild = 0;
                    toggleCenterCrossHair(false);
                    toggleTrialNoticeLayout(false);
                    toggleSaveButton(false);
                    toggleScalebar(false);
                    toggleCoordText(false);
                    toggleCompass(false);
                    toggleOfflineModeButton(false);
                    break;
            }

            // Copied into finals because the anonymous Runnable below can only capture final
            // locals.
            final int top = topChild;
            final int bottom = bottomChild;
            final int second = secondRowChild;
            Activity activity = getActivity();
            // When the fragment is detached the flipper change is dropped, but mapDisplayState is
            // already updated. A later call with the same state will not reapply it.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        topBarFlipper.setDisplayedChild(top);
                        bottomBarFlipper.setDisplayedChild(bottom);
                        secondRowFlipper.setDisplayedChild(second);
                    }
                });
            }
        }
    }

    /**
     * Account state is read on the UI thread when the runnable runs, not when the toggle is
     * requested.
     */
    private void toggleTrialNoticeLayout(final boolean show) {
        if (userAccess != null ) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ONXAccountState accountState = ONXUserHelper.getInstance().getAccountStateForUser(getUserId());

                        // the notice is only shown for trial accounts, but may always be hidden
                        if ((!show || accountState == ONXAccountState.ONXTrial) && trialNoticeLayout != null) {
                            // Reaching here with show set means the account is a trial.
                            if (show) {
                                configureTrialNoticeLayout(trialNoticeLayout);
                            } else {
                                trialNoticeLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Each overlay toggle posts to the UI thread and shows its view only when asked to and when
     * the matching user preference allows it. This crosshair defaults to enabled when the
     * preference is unset.
     */
    private void toggleCenterCrossHair(final boolean show) {
        if (centerCrosshair != null) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                        boolean centerCrosshairEnabled = userDefaults.getBoolean("kTSCrosshairEnabled", true);

                        if (show && centerCrosshairEnabled) {
                            centerCrosshair.setVisibility(View.VISIBLE);
                        } else {
                            centerCrosshair.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * The compass preference defaults to off, so the compass stays hidden until pinch-to-rotate
     * has been enabled.
     */
    private void toggleCompass(final boolean show) {
        if (compass != null) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                        boolean compassEnabled = userDefaults.getBoolean("PinchToRotate", false);

                        if (show && compassEnabled) {
                            compass.setVisibility(View.VISIBLE);
                            configureCompass();
                        } else {
                            compass.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    private void toggleSaveButton(final boolean show) {
        if (saveButton != null) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            saveButton.setVisibility(View.VISIBLE);

                            // Captured when the runnable runs, so the click handler dispatches on
                            // the edit state the button was shown for, even if the state changes
                            // later.
                            final MapDisplayState displayState = mapDisplayState;
                            saveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // In any other state a click does nothing.
                                    if (displayState == MapDisplayState.EditMarkup) {
                                        showSaveMarkupDialog();
                                    } else if (displayState == MapDisplayState.EditTrack) {
                                        showSaveTrackDialog();
                                    }
                                }
                            });
                        } else {
                            // The listener is removed on hide so a hidden button keeps no
                            // reference to an earlier edit state.
                            saveButton.setOnClickListener(null);
                            saveButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    private void toggleCoordText(final boolean show) {
        if (coordText != null) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                        // Defaults to shown when the preference is unset. The text is refreshed
                        // from the map on every show.
                        boolean coordTextEnabled = userDefaults.getBoolean("ShowCurrentLocation", true);

                        if (show && coordTextEnabled) {
                            coordText.setVisibility(View.VISIBLE);
                            coordText.setText(Utils.getCoordString(map, true));
                        } else {
                            coordText.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }
    private void toggleScalebar(final boolean show) {
        if (scalebar != null) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                        boolean scaleBarEnabled = userDefaults.getBoolean("ScaleBarEnabled", true);

                        if (show && scaleBarEnabled) {
                            scalebar.setScalebarVisibility(true);
                            // The scale is only recomputed once the map is loaded. Before that,
                            // only the visibility changes.
                            if (map != null && map.isLoaded()) {
                                scalebar.updateScale(map);
                            }
                        } else {
                            scalebar.setScalebarVisibility(false);
                        }
                    }
                });
            }
        }
    }
    private void toggleOfflineModeButton(final boolean show) {
        if (offlineMapsMode != null) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                        // Defaults to off, so the offline mode button stays hidden until field
                        // mode is enabled.
                        boolean offlineMapsEnabled = userDefaults.getBoolean("kTSFieldModeEnabled", false);

                        if (show && offlineMapsEnabled) {
                            offlineMapsMode.setVisibility(View.VISIBLE);
                        } else {
                            offlineMapsMode.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }
    //For the individual layer information of the map and preserve the state of the layer selections
    public void updateTagVisibility(ONXTag tag, boolean visible) {
        // The manager is created lazily on first use.
        if (layerInfoManager == null) {
            layerInfoManager = new LayerInfoManager();
        }
        if (visible) {
            layerInfoManager.showLayersForTag(tag);
        } else {
            layerInfoManager.hideLayersForTag(tag);
        }
    }
    private class LayerInfoManager {
        /**
         * A LinkedHashMap keeps fill order, so getAllLayerInfos returns layers in that order. Each
         * map call is atomic on its own, but an isEmpty check followed by a fill is not.
         */
        private Map<Integer, ONXLayerInfo> layerInfoMap = Collections.synchronizedMap(new LinkedHashMap<Integer, ONXLayerInfo>());

        /**
         * reload forces a refill. The returned list is a copy, so callers can iterate it while the
         * map changes.
         */
        public List<ONXLayerInfo> getAllLayerInfos(boolean reload) {
            if (reload) {
                layerInfoMap.clear();
            }

            // An empty map is treated as not yet loaded. If the fill yields nothing, every later
            // call tries again.
            if (layerInfoMap.isEmpty()) {
                fillLayerInfoMap();
            }

            return new ArrayList<>(layerInfoMap.values());
        }

        public synchronized ONXLayerInfo getLayerInfoForID(int layerID) {
            if (layerInfoMap.isEmpty()) {
                fillLayerInfoMap();
            }
            return layerInfoMap.get(layerID);
        }

        /**
         * Applies a region change to the given layers. An ID with no info is skipped. A layer with
         * no stored user layer gets one, which is persisted. It stays favorite only if both the
         * stored flag and isFavorite are set.
         */
        public void layerInfosRegionChanged(List<Integer> layerIDs, boolean isFavorite) {
            if (layerInfoMap.isEmpty()) {
                fillLayerInfoMap();
            }
            for (Integer layerID : layerIDs) {
                ONXLayerInfo info = layerInfoMap.get(layerID);

                if (info == null) {
                    continue;
                }

                ONXUserLayer userLayer = info.getUserLayer();
                if (userLayer == null) {
                    userLayer = new ONXUserLayer(info.getLayer(), getUserId());
                    ONXDBUserLayer.updateUserLayer(getUserId(), userLayer, ONXDBHelper.getInstance());
                }
                info.setFavorite(userLayer.isFavorite() && isFavorite);
                info.setSelected(userLayer.isSelected());
                layerInfoMap.put(layerID, info);

                // Failures are logged per layer so the rest of the list is still processed.
                try {
                    setVisibility(layerID, null, info.isFavorite());
                } catch (Exception ex) {
                    Log.e("MapFragment", "Error setting layer visibility in layerInfosRegionChanged: " + ex.getMessage());
                }
            }

            // The broadcast is sent once after the loop, whenever the map has entries, even if no
            // ID matched.
            if (!layerInfoMap.isEmpty()) {
                sendUpdateBroadcast();
            }
        }

        /**
         * Batch form: each layer is updated without its own broadcast, and a single broadcast
         * follows at the end.
         */
        public void updateLayerInfos(List<Integer> layerIDs, boolean isFavorite, boolean isSelected) {
            if (layerInfoMap.isEmpty()) {
                fillLayerInfoMap();
            }
            for (Integer layerID : layerIDs) {
                updateLayerInfo(layerID, isFavorite, isSelected, false);
            }

            if (!layerInfoMap.isEmpty()) {
                sendUpdateBroadcast();
            }
        }

        public void updateLayerInfo(int layerID, boolean isFavorite, boolean isSelected) {
            if (layerInfoMap.isEmpty()) {
                fillLayerInfoMap();
            }
            // The single-layer form broadcasts immediately.
            updateLayerInfo(layerID, isFavorite, isSelected, true);
        }

        /**
         * An unknown ID is logged and ignored, with no broadcast. The user layer is persisted
         * before the view and the info flags are updated.
         */
        private void updateLayerInfo(int layerID, boolean isFavorite, boolean isSelected, boolean sendImmediate) {
            ONXLayerInfo info = layerInfoMap.get(layerID);
            if (info == null) {
                Log.e("MapFragment", "info is null");
                return;
            }

            ONXUserLayer userLayer = info.getUserLayer();
            if (userLayer == null) {
                userLayer = new ONXUserLayer(info.getLayer(), getUserId());
            }
            info.setUserLayer(userLayer);
            userLayer.setFavorite(isFavorite, false);
            userLayer.setSelected(isSelected, false);
            ONXDBUserLayer.updateUserLayer(getUserId(), userLayer, ONXDBHelper.getInstance());

            // The view follows the requested isFavorite, not the favorite flag computed below for
            // state layers.
            TSLayerView layerView = map.getLayerViewForLayerID(info.getLayer().getLayerID());
            if (layerView != null) {
                try {
                    updateVisibilityForLayerView(layerView, null, isFavorite);
                } catch (TSLayerView.InvalidLayerViewStatusException ex) {
                    Log.e("MapFragment", "Invalid LayerView State: " + layerID);
                }
            }

            ONXUserHelper onxUserHelper = ONXUserHelper.getInstance();
            Set<Integer> userStates = onxUserHelper.getUserStateIDs(getUserId());
            // For Hunt, a layer under the "State Layers" header (compared ignoring case) is
            // favorite only when its region UID is among the user's state IDs. Example: a stored
            // favorite whose region is missing from that set ends up with favorite false.
            if (info.getLayer().getHeader().equalsIgnoreCase("State Layers") && (Utils.getCurrentApp() == AppFlavor.Hunt)) {
                info.setFavorite(userLayer.isFavorite() && userStates.contains(info.getLayer().getRegionUID()));
            } else {
                info.setFavorite(userLayer.isFavorite());
            }

            if (isFavorite) {
                // A favorite layer is selected when selection was requested or when
                // shouldSetLayerSelected says so.
                if (isSelected || shouldSetLayerSelected(info)) {
                    info.setSelected(true);

                    // if selected, make sure failed layer notification occurs
                    notifyFailedLayers = true;
                } else {
                    info.setSelected(false);
                }
            } else {
                // if not favorite it cannot be selected
                info.setSelected(false);
            }

            layerInfoMap.put(layerID, info);

            if (sendImmediate) {
                sendUpdateBroadcast();
            }
        }

        /**
         * Applies showTag to each affected layer. A layer with a bad view status is logged and the
         * rest continue.
         */
        private ITagUpdateListener tagUpdateListener = new ITagUpdateListener() {
            @Override
            public void onTagUpdateComplete(List<ONXLayerInfo> affectedInfos, boolean showTag) {
                for (ONXLayerInfo info : affectedInfos) {
                    try {
                        setLayerVisibility(info, null, showTag);
                    } catch (TSLayerView.InvalidLayerViewStatusException e) {
                        Log.e("MapFragment", "bad layerview status for " + info.getLayer().getServiceName());
                    }
                }
            }
        };

        private void fillLayerInfoMap(){
            // With no map there is nothing to compare against, so the method returns without
            // filling or broadcasting.
            if(map == null) {
                Log.e("MapFragment", "map is null. Can't load layerinfos");
                return;
            }

            // This local shadows the fragment's userID field; the value comes from getUserId().
            int userID = getUserId();

            //fill list
            List<ONXLayer> layers = ONXUserHelper.getInstance().getLayers(userID, ONXDBHelper.getInstance());

            //Sort the layers
            ONXSortList displaySortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
            // With no stored sort list, layers keep the order getLayers returned.
            if (displaySortList != null){
                displaySortList.sortLayers(layers);
            }

            //load states
            Set<Integer> stateRegions = ONXUserHelper.getInstance().getUserStateIDs(userID);

            //load memberships and products
            List<ONXMembership> memberships = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
            List<ONXProduct> products = ONXDBProduct.getProducts(ONXDBHelper.getInstance());

            //load bundles
            List<Integer> freeLayerIDs = new ArrayList<>();
            List<Integer> freeWithAccountLayerIDs = new ArrayList<>();
            List<Integer> excludedFreeOnlyLayerIDs = new ArrayList<>();

            //fill currently loaded layers
            List<Integer> loadedLayerIDs = map.getCurrentLayerIDs(false, false);

            List<ONXBundleInfo> bundlesInfo = getBundlesInfo();
            // Both scales are read once, so every layer in this pass is judged against the same
            // snapshot.
            double tiledMapScale = map.getCurrentMapScale(true);
            double dynamicMapScale = map.getCurrentMapScale(false);
            // The order of this else-if chain matters: a free bundle is never treated as
            // free-with-account or purchased. Only purchased, unexpired bundles contribute
            // free-only layers to exclude.
            for(ONXBundleInfo bi: bundlesInfo) {
                if(bi.getBundle().isFree()) {
                    freeLayerIDs.addAll(bi.getBundle().getLayerIDs());
                }
                else if(bi.getBundle().isFreeWithAccount()) {
                    freeWithAccountLayerIDs.addAll(bi.getBundle().getLayerIDs());
                }
                else if (bi.isPurchased() && !bi.isExpired()){
                    if (bi.getBundle() != null && bi.getBundle().getLayers() != null) {
                        for (ONXLayer layer : bi.getBundle().getLayers()) {
                            if (layer.isFreeOnly()) {
                                excludedFreeOnlyLayerIDs.add(layer.getLayerID());
                            }
                        }
                    }else{
                        Log.w("MapFragment", "Bundles or its layers should not be null: " + bi);
                    }
                }
            }

            // Connectivity is checked once per fill, not per layer.
            boolean deviceOnline  = CoreDataLoader.getInstance(getActivity()).isDeviceOnline();
            for(ONXLayer layer: layers) {
                if(layer.isBasemap()) {
                    //skip basemaps
                    continue;
                }

                // A free-only layer in a purchased, unexpired bundle gets no layer info at all, so
                // it drops out of the list rather than showing twice.
                if(excludedFreeOnlyLayerIDs.contains(layer.getLayerID())) {
                    //skip because user purchased bundle that contains this layer.
                    continue;
                }

                ONXLayerInfo layerInfo = new ONXLayerInfo();

                if(Utils.getCurrentApp() == AppFlavor.Roam && layer.getTagsByGroup(ONXTagGroup.ONXTagGroupDataType).size() > 0){
                    //check for tag info
                    List<ONXTagsDto> tagDtos = layer.getTagDtos();
                    List<Integer> tagList = new ArrayList<>();
                    boolean updateLayer = false;

                    for (ONXTagsDto tags : tagDtos) {
                        // Tag IDs are resolved from names only while they are null. If no ID is
                        // found, they stay null and the lookup repeats on every fill.
                        if (tags.getTagIDs() == null){
                            //fill tagIDs from tagNames
                            List<Integer> tempTagIDs = new ArrayList<>();
                            for (String tag : tags.getNames()){
                                tempTagIDs.addAll(ONXDBTag.getTagIDsForTagName(tag, ONXDBHelper.getInstance()));
                            }
                            if (tempTagIDs.size() > 0){
                                tags.setTagIDs(tempTagIDs);
                                updateLayer = true;
                            }
                        }
                    }

                    // The layer and every sublayer are marked as updates before saving, so the
                    // resolved tag IDs persist and later fills skip the name lookup.
                    if (updateLayer){
                        layer.setTagDtos(tagDtos);
                        //update the layer
                        layer.setUpdateType(ONXObjectUpdateType.ONXObjectUpdateTypeUpdate);
                        for (ONXSublayer sublayer: layer.getONXSublayers()){
                            sublayer.setUpdateType(ONXObjectUpdateType.ONXObjectUpdateTypeUpdate);
                        }
                        ONXDBLayer.updateLayer(layer, ONXDBHelper.getInstance());
                    }

                    //check for tagged layers
                    for (ONXTagsDto tagsDto : tagDtos){
                        if (tagsDto.getTagIDs() != null) {
                            tagList.addAll(tagsDto.getTagIDs());
                        }
                    }

                    // Only tag IDs 2 and 3 turn tagsEnabled on. Any other IDs leave the flag at
                    // its default.
                    if (tagList.contains(2) || tagList.contains(3)){
                        layerInfo.setTagsEnabled(true);
                    }
                }

                ONXUserLayer userLayer = ONXDBUserLayer.getUserLayerWithID(layer.getLayerID(), userID, ONXDBHelper.getInstance());

                // The new user layer is only held in the layer info. Nothing here writes it to the
                // database.
                if(userLayer == null) {
                    //create user layer for layer
                    userLayer = new ONXUserLayer(layer, userID);

                    // The header match ignores case. New state layers start neither favorite nor
                    // selected.
                    if(layer.getHeader().equalsIgnoreCase("State Layers")) {
                        //set all state layers as not favorite and not selected
                        userLayer.setFavorite(false, false);
                        userLayer.setSelected(false, false);
                    }
                }

                layerInfo.setLayer(layer);
                layerInfo.setUserLayer(userLayer);

                //add purchasables for layer
                Holder<Boolean> expired = new Holder<>();
                expired.value = false;
                Holder<Boolean> purchased = new Holder<>();
                purchased.value = false;
                Holder<Boolean> isTrial = new Holder<>();
                isTrial.value = false;
                Holder<Date> expirationDate = new Holder<>();

                boolean freeOnlyLayer = false;
                List<ONXPurchasable> purchasables = null;

                // Without access, freeOnlyLayer stays false and purchasables stay null.
                if(userAccess != null) {
                    userAccess.canAccessLayerID(layer.getLayerID(), expired, expirationDate, isTrial, purchased, getActivity());
                    freeOnlyLayer = userAccess.isLayerFreeOnly(layer.getLayerID(), getActivity());

                    //Fill purchasables for layer
                    purchasables = ONXPurchaseHelper.getInstance(getActivity()).getPurchasablesForLayerID(layer.getLayerID(), getActivity(), userAccess, memberships, products, bundlesInfo);
                }
                layerInfo.setPurchased(purchased.value);
                layerInfo.setExpired(expired.value);
                layerInfo.setExpirationDate(expirationDate.value);
                layerInfo.setTrial(isTrial.value);

                boolean favoriteLayer;
                // In Hunt, a state layer only counts as favorite when its region is one of the
                // user's states.
                if(layer.getHeader().equalsIgnoreCase("State Layers") && Utils.getCurrentApp() == AppFlavor.Hunt) {
                    //check if the layer is favorite AND the layers state region is set as user state
                    favoriteLayer = (userLayer.isFavorite() && stateRegions.contains(layer.getRegionUID()));
                }
                else {
                    favoriteLayer = userLayer.isFavorite();
                }

                layerInfo.setFavorite(favoriteLayer);
                // A layer is free if it sits in a free bundle or if access marks it free-only.
                layerInfo.setFree(freeLayerIDs.contains(layer.getLayerID()) || freeOnlyLayer);
                layerInfo.setFreeOnly(freeOnlyLayer);
                layerInfo.setFreeWithAccount(freeWithAccountLayerIDs.contains(layer.getLayerID()));

                // Free and free-only layers never receive purchasables, even if some were found.
                if(!layerInfo.isFreeOnly() && !layerInfo.isFree()) {
                    //only paid layers can have purchasables
                    layerInfo.setPurchasables(purchasables);
                }

                layerInfo.setSelected(userLayer.isSelected());

                layerInfo.setLoadedOnMap(loadedLayerIDs.contains(layer.getLayerID()));
                layerInfo.setVisibleForCurrentExtent(layersInMapView.contains(layer.getLayerID()));

                // Map scales grow as you zoom out, and a scale of 0 means no limit on that side.
                // For example, with maxScale 5000, minScale 100000 and layerScale 24000, both
                // checks pass and the layer is visible. At 200000 the min side fails, and at 2000
                // the max side fails.
                double layerScale = 0;

                // Dynamic layers are measured against the dynamic scale only while online.
                // Offline, they use the tiled scale like every other layer.
                if(deviceOnline && layer.getType() == TSLayerEngine.TSDynamicLayer) {
                    layerScale = dynamicMapScale;
                }
                else {
                    layerScale = tiledMapScale;
                }
                //a scale of 0 means no limit on that side
                layerInfo.setVisibleForCurrentScale((layer.getMaxScale() == 0 || layer.getMaxScale() <= layerScale) &&
                        (layer.getMinScale() == 0 || layerScale <= layer.getMinScale()));

                // Entries from an earlier fill are overwritten by ID. Layers skipped in this pass
                // keep their old entry.
                layerInfoMap.put(layer.getLayerID(), layerInfo);

            }

            // The broadcast also fires when entries are left over from an earlier fill, even if
            // this pass added nothing.
            if(!layerInfoMap.isEmpty()) {
                sendUpdateBroadcast();
            }
        }

        /**
         * Expiry overrides both free and purchased, so an expired layer is never selected.
         */
        private boolean shouldSetLayerSelected(ONXLayerInfo info) {
            return (info.isFree() || info.isPurchased()) && !info.isExpired();
        }

        private void sendUpdateBroadcast() {
            // Receivers must register for exactly this action. A local broadcast stays inside the
            // app process.
            Intent uploadDataBroadcastIntent = new Intent("LayerInfosLoaded");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(uploadDataBroadcastIntent);
        }


        /**
         * This is a substring match: tagName "Trail" matches a tag named "Hiking Trails". Apps
         * other than Roam always get false.
         */
        private boolean isTagEnabled(String tagName, ONXLayer layer) {
            //implemented only for Roam app
            if(Utils.getCurrentApp() != AppFlavor.Roam) {
                return false;
            }

            // get tag dtos
            List<ONXTagsDto> tagDtos = layer.getTagDtos();

            if (tagDtos != null && tagDtos.size() > 0){
                List<String> tagNames = new ArrayList<>();
                for (ONXTagsDto dto : tagDtos){
                    tagNames.addAll(dto.getNames());
                }
                for (String name : tagNames){
                    if (name.contains(tagName)){
                        return true;
                    }
                }
            }

            return false;

        }

        /**
         * Returns true when any of the layer's tag IDs belongs to the user. DTOs whose IDs are
         * still null add nothing.
         */
        private boolean isTagEnabled(ONXLayer layer) {
            //implemented only for Roam app
            if(Utils.getCurrentApp() != AppFlavor.Roam) {
                return false;
            }

            //load user tags
            int userID = getUserId();
            List<ONXUserTag> allTags = ONXUserHelper.getInstance().getUserTags(userID);

            // get tag dtos
            List<ONXTagsDto> tagDtos = layer.getTagDtos();

            if (tagDtos != null && tagDtos.size() > 0){
                List<Integer> tagIDs = new ArrayList<>();
                for (ONXTagsDto dto : tagDtos){
                    if (dto.getTagIDs() != null) {
                        tagIDs.addAll(dto.getTagIDs());
                    }
                }
                for (ONXUserTag tag : allTags) {
                    if (tagIDs.contains(tag.getTagID())){
                        return true;
                    }
                }
            }

            return false;

        }


        /**
         * The map is filled only when empty. After that, the existing infos are reused as they
         * are, without a refresh. Synchronizing on the manager keeps show and hide from filling at
         * the same time.
         */
        private synchronized void showLayersForTag(ONXTag tag) {
            if(layerInfoMap.isEmpty()) {
                //fill layers from user helper
                fillLayerInfoMap();
            }


            UpdateTagVisibilityTask task = new UpdateTagVisibilityTask(getActivity(), true, tag, layerInfoMap.values(), tagUpdateListener);
            task.execute();
        }

        /**
         * This mirrors showLayersForTag but passes false, so the task hides instead of shows.
         */
        private synchronized void hideLayersForTag(ONXTag tag) {
            if(layerInfoMap.isEmpty()) {
                //fill layers from user helper
                fillLayerInfoMap();
            }

            UpdateTagVisibilityTask task = new UpdateTagVisibilityTask(getActivity(), false, tag, layerInfoMap.values(), tagUpdateListener);
            task.execute();
        }
    }
    //endregion

    /**
     * Each id equals the constant's position in the declaration. fromValue must be kept in step
     * when constants are added or reordered.
     */
    public enum MapToolbarItem {
        GPS(0),
        Markups(1),
        Activities(2),
        Access(3),
        Back(4),
        MarkupsCancel(5),
        MarkupsReconfigure(6),
        MarkupsEdit(7),
        MarkupsBack(8),
        MarkupsColor(9),
        MarkupsStyle(10),
        MarkupsWidth(11),
        MarkupsSymbol(12),
        ManageTrack(13);

        private final int id;

        MapToolbarItem(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any value outside 0–13 falls back to GPS instead of throwing, so a bad id is treated as
         * the GPS item.
         */
        public static MapToolbarItem fromValue(int value){
            switch(value) {
                case 0:
                    return GPS;
                case 1:
                    return Markups;
                case 2:
                    return Activities;
                case 3:
                    return Access;
                case 4:
                    return Back;
                case 5:
                    return MarkupsCancel;
                case 6:
                    return MarkupsReconfigure;
                case 7:
                    return MarkupsEdit;
                case 8:
                    return MarkupsBack;
                case 9:
                    return MarkupsColor;
                case 10:
                    return MarkupsStyle;
                case 11:
                    return MarkupsWidth;
                case 12:
                    return MarkupsSymbol;
                case 13:
                    return ManageTrack;
            }
            return GPS;
        }
    }
}
