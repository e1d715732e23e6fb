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
     * Purchase callbacks read this field, and it is null until an access has been loaded. That is
     * why it is volatile and why callers check it for null first.
     */
    private volatile ONXAccess userAccess;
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
    private Object trialLock = new Object();

    /**
     * Set while unfinished purchases are being restored. It is read from purchase callbacks, so it
     * is volatile.
     */
    private volatile boolean restorePurchasesInProgress;
    private volatile boolean accessServerUpdated = false;

    private boolean forceSmallSynchronizationDelay = false;
    private boolean dialogShowing = false;

    // Trial
    private View trialNoticeLayout;
    private volatile boolean membershipTrialHandled;
    private volatile boolean productsTrialHandled;
    private boolean shouldCheckExpirations = true;

    // Map States objects
    private String mapState;
    private MapDisplayState mapDisplayState;

    private List<ONXPurchaseHelper.PurchasedPurchasableData> purchasesToRestore = null;

    private View centerCrosshair;
    private View saveButton;

    private ONXTrackHelper trackHelper;
    private TrackSynchronizer trackSynchronizer = new TrackSynchronizer(this);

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

    private boolean resumed;

    private boolean showTextMarkupDialog = true;

    private int currentGridZoomLevel = 0;
    private boolean hideCompass = false;
    private CompassRotationManager compassRotationManager;

    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);

    private boolean doPhotoMarkup = false;
    private boolean showEliteStateList = false;

    private static class ActivityResultHolder
    {
        public int requestCode;
        public int resultCode;
        public Intent data;
    }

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

    // Listener interface for map fragment interactions
    public interface OnMapFragmentInteractionListener
    {
        void onMenuItemClicked(MenuItem item);

        void onTilesConversionFinished();

        void onSaveMapSuccess();

        void onAccessUpdated(ONXAccess access, boolean notifyFailedMaps);

        void onGridZoomLevelChanged();

        boolean checkPurchaseInProgress();

        void onMapToolbarItemClick(MapToolbarItem item);

        void onBeginPurchaseProcess(Integer productTypeTag, boolean repurchase);

        void onUpdateSelectionDownloadEstimate(TSLayerDownloadEstimate estimate);

        void onReceivedLocationPoint();

        boolean locationEnabled(boolean moveIf);

        void setSearchResultFragment(String searchTerm, boolean isBasemap, SpatialReference searchSpatialReference);

        void onToggleSearch(boolean show);

        void showMarkupMenuBySketchType(TSMarkupElementType elementType);

        void onNavTo();

        void onMarkupsSyncComplete();
    }

    private OnMapFragmentInteractionListener menuListener;

    private List<Integer> layersInMapView = new ArrayList<>();
    private List<Integer> bundlesInMapView = new ArrayList<>();

    private boolean restoreGrid = false;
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
    boolean missedFieldModeUpdate = false;
    private boolean _offlinePopupShowing = false;
    private ONXRegionsLayer regionsLayer;
    private TSLayerDownloadEstimatorTask estimatorTask;
    private final Object ESTIMATE_LOCK = new Object();
    private Intent cacheService;
    private Dialog cachingDialog;
    /**
     * synchronizedList locks single calls only. Iterating over it still requires holding the
     * list's own lock.
     */
    private List<ONXRegion> allRegions = Collections.synchronizedList(new ArrayList<ONXRegion>());

    private TSMapView map;
    private boolean _checkifCurrentBasemapHasUpdated;
    private boolean _checkIfCurrentLayersHaveUpdated;
    private GraphicsLayer graphicsLayer;
    private ListView previousSearchList;

    private SearchTypeController currentType;

    private SearchView searchInput;

    private ONXPurchasable currentPurchasable;

    // Purchase manager
    private PurchaseController purchaseController;

    /**
     * A Boolean rather than a boolean, so null means no value has been set yet, which is different
     * from false.
     */
    private Boolean layerQueryNotice = null;

    private int previousMapMode;
}
