/*
 * Hosts the whole app in one activity. It swaps fragments into the menu, front, map sub-layer and
 * tools containers, and it receives the callbacks of every fragment and dialog interface it
 * implements, forwarding most map work to the MapFragment it finds by tag. Two flags,
 * secondLevelMenu and thirdLevelMenu, record how deep the user is below the map, and onBackPressed
 * combines them with the fragments present to decide what Back does. Deep links arrive as a static
 * push Bundle read in onResume, as local broadcasts received between onStart and onStop, and as
 * Facebook app links read in onCreate or after login; all of them end in handlePagePush,
 * handleLayerPush, handlePurchasePush or handleUrlPush. Fragment setup that throws after state is
 * saved sets missed flags that onResume retries. Purchases, permissions, friend referrals and
 * analytics events are also routed through this class.
 */
package galrotra.xgps;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import bolts.AppLinks;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmelio.sdk.Welmelio;
import com.welmelio.sdk.WelmelioInAppMessageListener;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsmarkups.SymbolHelper;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimate;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXVideoPlayerType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.db.ONXCoreDatabase;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembershipAccess;
import com.galrotra.coredata.db.ONXDBTag;
import com.galrotra.coredata.db.ONXDBUser;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.memberships.ONXExtendTrialSubscriptionRequest;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentProgressDelegate;
import com.galrotra.hockeyapp.HockeyAppHelper;
import com.galrotra.xgps.adapters.HeaderListItem;
import com.galrotra.xgps.content.ImageGalleryFragment;
import com.galrotra.xgps.content.ImportedDataFragment;
import com.galrotra.xgps.content.ONXSavedMarkupsFragment;
import com.galrotra.xgps.content.ONXSavedTracksFragment;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.OfflineLoginDialogFragment;
import com.galrotra.xgps.dialogs.OfflineMapInfoDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.dialogs.kahunainapp.WelmelioFriendReferralDialog;
import com.galrotra.xgps.dialogs.kahunainapp.WelmelioInAppDialog;
import com.galrotra.xgps.dialogs.kahunainapp.WelmelioPurchaseDialog;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.help.ErrorReportingFragment;
import com.galrotra.xgps.help.VideoPlayerFragment;
import com.galrotra.xgps.help.VideoTutorialsFragment;
import com.galrotra.xgps.welmelio.DeepLinkPage;
import com.galrotra.xgps.layersbasemaps.AddLayersFragment;
import com.galrotra.xgps.layersbasemaps.BasemapDetailsFragment;
import com.galrotra.xgps.layersbasemaps.FavoriteBasemaps;
import com.galrotra.xgps.layersbasemaps.LayerSettingsFragment;
import com.galrotra.xgps.layersbasemaps.LayerSettingsSource;
import com.galrotra.xgps.layersbasemaps.MyLayersFragment;
import com.galrotra.xgps.layersbasemaps.ONXBasemapsFragment;
import com.galrotra.xgps.layersbasemaps.ONXDataObject;
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;
import com.galrotra.xgps.markupsshare.ONXManageMarkupFragment;
import com.galrotra.xgps.markupsshare.ONXMarkupsFragment;
import com.galrotra.xgps.markupsshare.ONXMarkupsShareFragment;
import com.galrotra.xgps.menumap.AccessFragment;
import com.galrotra.xgps.menumap.AccountFragment;
import com.galrotra.xgps.menumap.CacheFragment;
import com.galrotra.xgps.menumap.ContentFragment;
import com.galrotra.xgps.menumap.CreateAccountFragment;
import com.galrotra.xgps.menumap.HelpFragment;
import com.galrotra.xgps.menumap.MapDisplayState;
import com.galrotra.xgps.menumap.MapFragment;
import com.galrotra.xgps.menumap.MenuFragment;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.menumap.ONXSavedMapsFragment;
import com.galrotra.xgps.menumap.ONXSettingsFragment;
import com.galrotra.xgps.menumap.StoreFragment;
import com.galrotra.xgps.menumap.UpdateAccountFragment;
import com.galrotra.xgps.menumap.UserProfileFragment;
import com.galrotra.xgps.migration.ONXUpdateVersionFragment;
import com.galrotra.xgps.miscellaneous.WebViewFragment;
import com.galrotra.xgps.referral.ContactsFragment;
import com.galrotra.xgps.referral.FacebookReferralFragment;
import com.galrotra.xgps.referral.FriendReferralFragment;
import com.galrotra.xgps.region.ONXRegion;
import com.galrotra.xgps.region.SelectRegionsFragment;
import com.galrotra.xgps.search.SearchResultFragment;
import com.galrotra.xgps.search.SearchResultModel;
import com.galrotra.xgps.store.ONXElitePurchaseFlowFragment;
import com.galrotra.xgps.store.ONXPurchaseSelectionFragment;
import com.galrotra.xgps.store.ONXStandardPurchaseFlowFragment;
import com.galrotra.xgps.store.PurchaseDetailsFragment;
import com.galrotra.xgps.store.PurchaseLayerFragment;
import com.galrotra.xgps.subscription.IPurchaseProgressListener;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.trek.ONXManageTrackFragment;
import com.galrotra.xgps.trek.TrackFragment;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.DeviceLoginLogoutService;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.ONXSublayerInfo;
import com.galrotra.xgps.utils.PermissionHandler;
import com.galrotra.xgps.utils.UserUtils;
import com.galrotra.xgps.utils.Utils;
import com.galrotra.xgps.zendesk.CustomTicketConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Each listener interface lets one fragment or dialog call back into this activity, so most public
 * methods below are callbacks and are not called from within the class. extendUserTrial hands this
 * activity to a core-data request, and the result comes back through coreDataRequestFinished,
 * which switches on the request type.
 */
public class XgpsActivity extends AppCompatActivity
        implements MenuFragment.OnMenuFragmentInteractionListener,
        MapFragment.OnMapFragmentInteractionListener,
        ONXSettingsFragment.OnONXSettingsFragmentInteractionListener,
        ONXSavedMapsFragment.OnONXSavedMapsFragmentInteractionListener,
        ONXSavedTracksFragment.OnLoadTrekFragmentInteractionListener,
        TrackFragment.OnTrackFragmentInteractionListener,
        AddLayersFragment.OnLayersFragmentInteractionListener,
        ONXBasemapsFragment.OnONXBasemapsInteractionListener,
        ContentFragment.OnContentFragmentInteractionListener,
        StoreFragment.OnStoreFragmentInteractionListener,
        HelpFragment.OnHelpFragmentInteractionListener,
        AccountFragment.OnAccountFragmentInteractionListener,
        AccessFragment.OnAccessFragmentInteractionListener,
        SearchResultFragment.OnSearchResultFragmentInteractionListener,
        ImageGalleryFragment.OnImageGalleryFragmentInteractionListener,
        ONXMarkupsFragment.OnONXMarkupsFragmentInteractionListener,
        ONXMarkupsShareFragment.OnONXMarkupsShareFragmentInteractionListener,
        UserProfileFragment.OnUserProfileFragmentInteractionListener,
        PurchaseLayerFragment.OnPurchaseLayerFragmentInteractionListener,
        BasemapDetailsFragment.OnBasemapDetailsFragmentInteractionListener,
        ONXSavedMarkupsFragment.OnONXSavedMarkupsFragmentInteractionListener,
        VideoTutorialsFragment.OnVideoTutorialsFragmentInteractionListener,
        CacheFragment.OnCacheFragmentInteractionListener,
        ImportedDataFragment.OnImportedDataFragmentInteractionListener,
        LayerSettingsFragment.OnLayerSettingsFragmentInteractionListener,
        CreateAccountFragment.OnCreateAccountFragmentInteractionListener,
        EditableRetryDialog.EditableRetryDialogListener,
        DeviceLoginLogoutService.DeviceLogoutListener,
        PurchaseDetailsFragment.OnPurchaseDetailsFragmentInteractionListener,
        UpdateAccountFragment.OnUpdateAccountFragmentInteractionListener,
        OfflineLoginDialogFragment.OfflineLoginDialogFragmentInteractionListener,
        VideoPlayerFragment.OnVimeoFragmentInteractionListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        WebViewFragment.OnWebViewFragmentInteractionListener,
        SelectRegionsFragment.OnSelectRegionsFragmentInteractionListener,
        MyLayersFragment.OnMyLayersFragmentInteractionListener,
        IPurchaseProgressListener,
        ONXUpdateVersionFragment.OnUpdateVersionFragmentInteractionListener,
        WelmelioInAppDialog.WelmelioInAppDialogInteractionListener,
        ONXManageMarkupFragment.OnManageMarkupInteractionListener,
        ONXManageTrackFragment.OnManageTrackInteractionListener,
        FriendReferralFragment.OnFriendReferralFragmentInteractionListener,
        TSNetworkMonitor.IOnlineMonitorConfig,
        ErrorReportingFragment.OnErrorReportingFragmentInteractionListener,
        OfflineMapInfoDialogFragment.OfflineMapInfoDialogInteractionListener,
        ONXStandardPurchaseFlowFragment.OnPurchaseFlowFragmentInteractionListener,
        ONXPurchaseSelectionFragment.ONXPurchaseSelectionFragmentInteractionListener,
        ONXElitePurchaseFlowFragment.OnElitePurchaseFlowFragmentInteractionListener,
        WelmelioFriendReferralDialog.WelmelioFriendReferralDialogInteractionListener,
        FacebookReferralFragment.OnFacebookFragmentInteractionListener,
        ContactsFragment.OnContactsFragmentInteractionListener,
        ONXRequestDelegate,
        WelmelioPurchaseDialog.WelmelioPurchaseDialogInteractionListener
{
    private static final String TAG = "XgpsActivity";
    // Every fragment is added under one of these tags and later found with findFragmentByTag. The
    // "already on the stack" guards in the set methods and the presence checks in onBackPressed
    // both depend on each screen using the same constant for adding and for lookup.
    private static final String MAP_FRAGMENT_TAG = "MapFragment";
    private static final String MENU_FRAGMENT_TAG = "MenuFragment";
    private static final String ONXSETTINGS_FRAGMENT_TAG = "ONXSettingsFragment";
    private static final String ONXSAVED_MAPS_FRAGMENT_TAG = "ONXSavedMapsFragment";
    // The value is only ever used through this constant, so its exact text matters only in that it
    // must stay distinct from the other tags.
    private static final String SAVED_TRACK_FRAGMENT_TAG = "ONXSavedTracksFragment.";
    private static final String ONXBASEMAPS_FRAGMENT_TAG = "ONXBasemapsFragment";
    private static final String FAVORITE_LAYERS_FRAGMENT_TAG = "FavoriteLayersFragment";
    private static final String HELP_FRAGMENT_TAG = "HelpFragment";
    private static final String CONTENT_FRAGMENT_TAG = "ContentFragment";
    private static final String STORE_FRAGMENT_TAG = "StoreFragment";
    private static final String GEAR_STORE_FRAGMENT_TAG = "GearStoreFragment";
    private static final String ACCOUNT_FRAGMENT_TAG = "AccountFragment";
    private static final String ACCESS_FRAGMENT_TAG = "AccessFragmentTag";
    private static final String TRACK_FRAGMENT_TAG = "TrackFragment";
    private static final String SEARCH_RESULT_FRAGMENT_TAG = "SearchResultFragment";
    private static final String ONXMARKUPS_FRAGMENT_TAG = "ONXMarkupsFragment";
    private static final String ONXMARKUPS_SHARE_FRAGMENT_TAG = "ONXMarkupsShareFragment";
    private static final String MANAGE_MARKUP_FRAGMENT_TAG = "ONXManageMarkupFragment";
    private static final String MANAGE_TRACK_FRAGMENT_TAG = "ONXManageTrackFragment";
    private static final String PURCHASE_SELECTION_FRAGMENT_TAG = "PurchaseSelectionFragment";
    private static final String PURCHASE_FLOW_FRAGMENT = "PurchaseFlowFragment";
    private static final String ELITE_PURCHASE_FLOW_FRAGMENT = "ElitePurchaseFlowFragment";
    private static final String PURCHASE_LAYER_TAG = "PurchaseLayerFragment";
    private static final String USER_PROFILE_FRAGMENT_TAG = "UserProfileFragment";
    private static final String BASEMAP_DETAILS_FRAGMENT_TAG = "BasemapDetailsFragment";
    private static final String SAVED_MARKUPS_FRAGMENT_TAG = "SavedMarkupsFragment";
    private static final String CACHE_FRAGMENT_TAG = "CacheFragment";
    private static final String VIDEO_TUTORIALS_FRAGMENT_TAG = "VideoTutorialsFragment";
    private static final String BLOG_TAG = "Blog";
    private static final String APP_INSTRUCTIONS_FRAGMENT = "AppInstructionsFragment";
    private static final String TERMS_OF_USE_TAG = "TermsOfUse";
    private static final String CREATE_ACCOUNT_FRAGMENT = "CreateAccountFragment";
    private static final String DEVICE_LOGIN_LOGOUT_DIALOG_TAG = "DeviceLoginLogoutDialog";
    private static final String PURCHASE_DETAILS_FRAGMENT = "PurchaseDetailsFragment";
    private static final String LAYER_SETTINGS_FRAGMENT = "LayerSettingsFragment";
    private static final String UPDATE_ACCOUNT_FRAGMENT = "UpdateAccountFragment";
    private static final String PURCHASE_SURVEY_FRAGMENT = "PurchaseSurveyFragment";
    private static final String VIDEO_PLAYER_FRAGMENT = "VideoPlayerFragment";
    private static final String SELECT_REGIONS_FRAGMENT = "SelectRegionsFragment";
    // Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
    // recreated.
    private static final String SECOND_LEVEL_MENU_KEY = "SecondLevelMenu";
    private static final String THIRD_LEVEL_MENU_KEY = "ThirdLevelMenu";
    private static final String UPDATE_VERSION_FRAGMENT = "UpdateVersionFragment";
    // IDs passed to SimpleTextDialogFragment.newInstance and switched on in
    // onSimpleTextDialogResult. They must stay distinct from each other, because the dialog hands
    // back only this number to say which prompt was answered.
    private static final int SIMPLE_TEXT_DIALOG_EXIT = 0;
    private static final int FINISH_TILE_CONVERSION_TAG = 1;
    private static final int LEAVE_REVIEW_TAG = 2;
    private static final int LEAVE_FEEDBACK_TAG = 3;
    private static final int USE_LOCATION_KEY = 4;
    private static final int PURCHASED_FINISHED_TAG = 5;
    private static final int OFFLINE_MAPS_MODE_TAG = 6;
    private static final String ADD_LAYERS_FRAGMENT_TAG = "AddLayersFragment";
    private static final String WELMELIO_URL_TAG = "WelmelioURL";
    private static final String REPORT_ERROR_FRAGMENT = "ReportErrorFragment";
    private static final String WELMELIO_FRIEND_REFERRAL_TAG = "WelmelioFriendReferral";
    private static final String WELMELIO_PURCHASE_TAG = "WelmelioPurchase";
    private static final String IGNORE_DEFERRED_LINK = "IgnoreDeferredLink";
    private static final String FRIEND_REFERRAL_FRAGMENT = "FriendReferralFragment";
    private static final String FACEBOOK_REFERRAL_FRAGMENT_TAG = "FacebookReferralFragment";
    private static final String CONTACTS_FRAGMENT = "ContactsFragment";
    // Request codes for ContactsFragment, switched on in onSelectedContacts. They form a separate
    // number space from the dialog IDs above, so sharing the values 0 and 1 with them causes no
    // conflict.
    private static final int WELMELIO_PUSH_REFERRAL_CONTACTS = 1;
    private static final int NEW_USER_REFERRAL_CONTACTS = 0;
    private static final String IMAGE_GALLERY_FRAGMENT_TAG = "ImageGalleryFragment";

    // Set once in onCreate from FirebaseAnalytics.getInstance and read only by
    // sendFirebaseAnalyticsEvent.
    private FirebaseAnalytics mFirebaseAnalytics;

    // Last menu item chosen. onMenuItemClicked compares each click with it to detect a reselect,
    // which clears the back stack. onSaveInstanceState stores its id, and onRestoreInstanceState
    // rebuilds it with MenuItem.fromValue.
    private MenuItem currentMenu;
    // secondLevelMenu is true while a screen opened from the left menu covers the map, and Back
    // then returns to the map. thirdLevelMenu is true for a screen opened from inside such a
    // screen, and Back then pops one entry and falls back to the second level. Many set methods
    // update these flags themselves, so callers that open screens need no extra bookkeeping.
    private boolean secondLevelMenu;
    private boolean thirdLevelMenu;

    /*************************************************************************************************************************************
    * For showing the acquiring a purchase spinner overlay when making a google play purchase
    ************************************************************************************************************************************/
    private View acquiringPurchase;

    /*************************************************************************************************************************************
    * Enable vector drawables from resources
    ************************************************************************************************************************************/
    static {
        // The static initializer runs once when the class loads, before any instance's onCreate
        // inflates a layout that could reference vector resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /*************************************************************************************************************************************
    * Create
    ************************************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById below and before any fragment
        // transaction that targets its container IDs.
        setContentView(R.layout.activity_hunt);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Reload permissions
        PermissionHandler.reloadPermissions(this);

        // The purchase overlay must exist in this layout, because onTogglePurchaseInProgress calls
        // setVisibility on it without a null check.
        acquiringPurchase = findViewById(R.id.acquiring_purchase_overlay);

        // Fetches or creates the monitor with this activity, which also implements
        // IOnlineMonitorConfig through getUrlsToMonitor. onResume and onPause pass the lifecycle
        // on to it later.
        TSNetworkMonitor.getInstance(this);

        // Remove the right drawer's fragment when the drawer closes
        DrawerManager.setDefaultListener(new DrawerManager.IDrawerListener() {
            @Override
            public void onRightDrawerClosed() {

                // started is static and is false between onStop and onStart, so no fragment
                // transaction is attempted on a stopped or destroyed activity.
                if (isDestroyed() || !started) {
                    return;
                }

                FragmentManager fm = getSupportFragmentManager();
                Fragment f = fm.findFragmentById(R.id.tools_container);
                if (f != null && f.isAdded()) {
                    // The removal runs at once rather than being queued. The next
                    // setTrackFragment, setAccessFragment or similar call therefore finds no
                    // fragment under its tag and creates a fresh one instead of logging that one
                    // is already present.
                    fm.beginTransaction().remove(f).commitNowAllowingStateLoss();
                }
            }
        });

        // On a fresh launch no fragments exist yet, so they are created here. On recreation the
        // FragmentManager restores the earlier fragments itself, and adding them again would
        // produce duplicates.
        if (savedInstanceState == null)
        {
            // Set the database context
            DatabaseHelper.setContext(this);
            // The symbol height is computed from the display only on a fresh launch; see
            // initializeSymbolHelper.
            initializeSymbolHelper();
            secondLevelMenu = false;
            thirdLevelMenu = false;
            ignoreDeferredDeepLink = false;
            // The menu fragment is placed before the map or account screen is chosen.
            // setMenuFragment also opens the left drawer.
            setMenuFragment();
            boolean requiresUpdate = false;

            if (requiresUpdate)
            {
                currentMenu = MenuItem.Map;
            }
            else
            {
                // getUserID reads the stored user ID, which defaults to 0. A positive value means
                // a login was stored, so the map opens directly; otherwise the account screen
                // opens in the front container.
                int userID = getUserID();

                if (userID > 0)
                {
                    currentMenu = MenuItem.Map;
                    setMapFragment();
                }
                else
                {
                    currentMenu = MenuItem.Account;
                    setAccountFragment(false);

                    // When CoreDataLoader reports that ICD is not loaded, the map fragment is also
                    // set up on this launch, not only the account screen.
                    if (!CoreDataLoader.getInstance(this).isICDLoaded())
                    {
                        setMapFragment();
                    }
                }
            }
        }
        else
        {
            // Check if database location needs update
            if (DatabaseHelper.getContext() == null)
            {
                // Close database
                ONXCoreDatabase db = (ONXCoreDatabase)ONXDBHelper.getInstance().getDB();

                // The database held by the ONXDBHelper singleton is closed, when there is one,
                // before DatabaseHelper is given this activity as its context. This way the
                // connection opened under the earlier context is not kept alongside the new one.
                if (db != null)
                {
                    db.close();
                }

                // Update DatabaseHelper context
                DatabaseHelper.setContext(this);
            }

            // Restore menu state
            secondLevelMenu = savedInstanceState.getBoolean(SECOND_LEVEL_MENU_KEY);
            // onSaveInstanceState writes these keys only when currentMenu was non-null. A missing
            // key makes getBoolean return false, so both menu levels and the deferred-link flag
            // then start cleared.
            thirdLevelMenu = savedInstanceState.getBoolean(THIRD_LEVEL_MENU_KEY);
            ignoreDeferredDeepLink = savedInstanceState.getBoolean(IGNORE_DEFERRED_LINK);
        }

        // The ID is read now and captured as final for the runnable, which registers the crash
        // manager 10000 ms (10 seconds) after onCreate, on this thread's looper.
        final String hockeyAppID = getString(R.string.hockey_app_id);
        HockeyAppHelper.isDebug = TSUtils.isDebug(this);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                HockeyAppHelper.registerCrashManager(XgpsActivity.this, hockeyAppID);
            }
        }, 10000);

        // A hook is registered on every onCreate, including each recreation after a rotation, and
        // removed in onDestroy, so only the live instance's hook calls getMapFragment. Shutdown
        // hooks run on their own thread when the runtime exits, not on the main thread.
        shutdownHook = new Thread()
        {
            public void run()
            {
                Log.i(TAG, "--- ShutdownHook ---");

                MapFragment mapFragment = getMapFragment();

                if (mapFragment != null)
                {
                    mapFragment.shutdownMap();
                }
            }
        };
        // The hook object is kept in a field so that onDestroy can deregister this exact instance.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        // The Facebook SDK is initialized before AppLinks reads the inbound intent below and
        // before initialSetup fetches deferred app link data.
        FacebookSdk.sdkInitialize(this);

        // Starting the app with Facebook app link
        Uri targetUri = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        // This runs on every onCreate, including recreations, and getIntent still returns the
        // launching intent then, so its app link URL is handled each time the activity is created
        // from that intent.
        if (targetUri != null) {
            handleFacebookPush(targetUri);
        }
    }

    private Thread shutdownHook;

    // Pairs with the addShutdownHook in onCreate, so a destroyed instance leaves no hook behind.
    // Nulling the field keeps a second onDestroy from trying to remove the hook again.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook = null;
        }
    }

    /*************************************************************************************************************
     * Handle the push notification data that launched this activity.
     *************************************************************************************************************/
    private void parsePushData()
    {
        // Reads the static Bundle that setPushNotificationData stored; onResume calls this only
        // when that Bundle is non-null. The keys are checked in a fixed priority of page, layer,
        // purchase, then URL, so a Bundle carrying several of them acts only on the first one
        // present.
        Log.i(TAG, "parsePushData");

        // Bundle.getString returns null for a missing key, which is what the null checks below
        // test for.
        String pageIdentifierString = pushNotificationData.getString("k_page_identifier");
        String layerIdentifierString = pushNotificationData.getString("k_layers_identifier");
        String purchaseIdentifierString = pushNotificationData.getString("k_purchase_identifier");
        String urlString = pushNotificationData.getString("k_url_identifier");

        // The try covers all three Integer.decode calls; the URL branch does no parsing.
        try {
        if (pageIdentifierString != null)
        {
            Log.i(TAG, "Page push");
            // Integer.decode accepts a "0x" or "#" prefix as hex and a leading "0" as octal, so
            // "010" gives 8 and "0x10" gives 16; trim() drops surrounding spaces first. A value it
            // cannot parse is logged and skipped, and pushNotificationData is still cleared.
            int pageID = Integer.decode(pageIdentifierString.trim());
            // Each handler first checks its input: an unknown page ID, a layer with no info, or a
            // purchase ID of 0 or below does nothing.
            handlePagePush(pageID);
        }
        else if (layerIdentifierString != null)
        {
            Log.i(TAG, "Layer push");
            int layerID = Integer.decode(layerIdentifierString.trim());
            handleLayerPush(layerID);
        }
        else if (purchaseIdentifierString != null)
        {
            Log.i(TAG, "Purchase push");
            int purchaseID = Integer.decode(purchaseIdentifierString.trim());
            handlePurchasePush(purchaseID);
        }
        else if (urlString != null)
        {
            Log.i(TAG, "Blog push");
            handleUrlPush(urlString);
        }
        } catch (NumberFormatException e) {
            // A push whose identifier cannot be decoded is dropped after this log line.
            Log.i(TAG, "Push identifier is not a number");
        }

        // Cleared after every attempt, including a caught parse failure, so the next onResume does
        // not replay the same push. The field is static, so this also clears it for any other
        // instance.
        pushNotificationData = null;
    }

    // Static, so it is shared by every instance and exposed through isStarted. It is set in
    // onStart and cleared in onStop. The drawer listener and userReferredFriends read it before
    // acting.
    private static boolean started = false;

    @Override
    protected void onStart()
    {
        super.onStart();

        // Set before the Welmelio listener and receivers are registered, so a callback arriving
        // right away already sees the activity as started.
        started = true;

        // Welmelio Registration
        Welmelio.getInstance().start();
        // Welmelio in-app messages reach inAppMessageListener only between this call and the
        // unregister in onStop.
        Welmelio.getInstance().registerInAppMessageListener(inAppMessageListener);
        // The four receivers are registered on the application-wide LocalBroadcastManager under
        // fixed action strings. They turn Welmelio page, layer, purchase and URL requests into the
        // same handlers that push data uses.
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(
                receivePageRequest, new IntentFilter("WelmelioPageIntent"));
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(
                layerRequestReceiver, new IntentFilter("WelmelioLayerIntent"));
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(
                purchaseRequestReceiver, new IntentFilter("WelmelioPurchaseIntent"));
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(
                urlRequestReceiver, new IntentFilter("WelmelioURLIntent"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared first, so drawer-close callbacks and delayed referral dialogs that fire during
        // teardown skip their fragment work.
        started = false;

        // Welmelio Unregister
        Welmelio.getInstance().unregisterInAppMessageListener();

        // Each receiver must be unregistered with the same object that onStart registered; the
        // receivers are fields for that reason.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(
                receivePageRequest);
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(
                layerRequestReceiver);
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(
                purchaseRequestReceiver);
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(
                urlRequestReceiver);

        // Welmelio stops after the listener and receivers are removed, the reverse of onStart, where
        // it starts before they are registered.
        Welmelio.getInstance().stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");

        // Without a current menu item none of the four keys are written. onRestoreInstanceState
        // then reads CurrentMenuItem as 0 and passes that to MenuItem.fromValue.
        if (currentMenu != null)
        {
            outState.putInt("CurrentMenuItem", currentMenu.getId());
            outState.putBoolean(SECOND_LEVEL_MENU_KEY, secondLevelMenu);
            outState.putBoolean(THIRD_LEVEL_MENU_KEY, thirdLevelMenu);
            outState.putBoolean(IGNORE_DEFERRED_LINK, ignoreDeferredDeepLink);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState()");

        // Restores the item saved as getId; the round trip relies on MenuItem.fromValue mapping
        // each ID back to its item. This runs after onCreate, so onCreate's own choice of
        // currentMenu is replaced here.
        currentMenu = MenuItem.fromValue(savedInstanceState.getInt("CurrentMenuItem"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // getIntent().getData() is null for a launch without a data URI, and that value is passed
        // on as it is.
        AdWordsConversionReporter.registerReferrer(getApplicationContext(), getIntent().getData());
        // Enable AdWords automated usage reporting
        String stubInAppId = getString(R.string.adwords_beta_id);
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), stubInAppId);

        // The logout listener and the periodic checks are set up on every resume and torn down
        // again in onPause, so onDeviceWasLoggedOut is wired to this activity only while it is
        // resumed.
        DeviceLoginLogoutService deviceLoginLogoutService = DeviceLoginLogoutService.getInstance(this);
        deviceLoginLogoutService.setDeviceLogoutListener(this);
        deviceLoginLogoutService.startChecks();

        // Reload permissions
        PermissionHandler permissionHandler = PermissionHandler.getInstance(this);
        // Permission state can change while the app is in the background, so it is checked again
        // on each resume.
        permissionHandler.checkPermissions();

        // Facebook app events
        AppEventsLogger.activateApp(this);

        // Retry the setup that was missed while the state was saved
        MapFragment mapFragment = getMapFragment();
        // onMigrationFinished sets these flags when setAccountFragment or setMapFragment threw
        // after the state was saved. They are retried here and then cleared.
        if (missedSetAccount) {
            setAccountFragment(false);
            missedSetAccount = false;
        }
        // The retry runs only when no map fragment exists. If one exists, missedInitialSetup stays
        // true. userMissedSetup is null when the failure came from the logged-out branch of
        // onMigrationFinished, and initialSetup is skipped then.
        if (missedInitialSetup && mapFragment == null) {
            setMapFragment();
            missedInitialSetup = false;
            if (userMissedSetup != null) {
                // initialSetup runs executePendingTransactions before it looks up the map, so the
                // map fragment that setMapFragment only queued is found.
                initialSetup(userMissedSetup);
            }
        }

        // Continue a friend referral that was waiting for the contacts permission
        if (welmelioFriendReferral) {
            // The contacts permission prompt pauses the activity, so its outcome is read on the
            // following resume. Each flag is cleared before the check, so the continuation runs
            // once. Only one branch runs per resume: if both flags are set, the new-account
            // referral waits for a later resume.
            welmelioFriendReferral = false;
            if (permissionHandler.getContactsPermission() == PermissionHandler.PermissionState.Granted) {
                sendGoogleAnalyticsEvent("event", "Pressed Allow Contact Access", "Allow Contact Access Activated");
                String title = getString(R.string.friend_referral_title, Utils.getCurrentApp().name());
                String button = getString(R.string.friend_referral_send);
                int minimum = getResources().getInteger(R.integer.friend_referral_minimum);
                // WELMELIO_PUSH_REFERRAL_CONTACTS tells onSelectedContacts to treat the selection
                // as coming from an existing user, without the new-user confirmation dialog.
                setContactsFragment(WELMELIO_PUSH_REFERRAL_CONTACTS, title, button, minimum);
            } else {
                sendGoogleAnalyticsEvent("event", "Pressed Decline Contact Access", "Contact Access Declined");
            }
        } else if (newAccountReferral) {
            newAccountReferral = false;
            if (permissionHandler.getContactsPermission() == PermissionHandler.PermissionState.Granted) {
                sendGoogleAnalyticsEvent("event", "Pressed Allow Contact Access", "Allow Contact Access Activated");
                String title = getString(R.string.friend_referral_title, Utils.getCurrentApp().name());
                String button = getString(R.string.friend_referral_send);
                int minimum = getResources().getInteger(R.integer.friend_referral_minimum);
                setContactsFragment(NEW_USER_REFERRAL_CONTACTS, title, button, minimum);
            } else {
                sendGoogleAnalyticsEvent("event", "Pressed Decline Contact Access", "Contact Access Declined");
            }
        }

        // Check referral membership extension
        if (UserDefaults.getInstance(this).getBoolean("NeedTrialExtension", false)) {
            // NeedTrialExtension is set by userReferredFriends and by a failed extension response,
            // and only a successful response clears it. The extension request is posted 10000 ms
            // (10 seconds) later, so each resume while the flag is set schedules another attempt.
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The user and the trial membership are looked up again when the runnable
                    // runs, not at resume. If either is missing then, nothing is sent and the flag
                    // stays set.
                    int userID = getUserID();
                    ONXUser user = ONXDBUser.getUserWithUserID(userID, ONXDBHelper.getInstance());
                    if (user != null && getTrialMembershipAccess(user) != null) {
                        extendUserTrial(getTrialMembershipAccess(user), user);
                    }
                }
            }, 10000);
        }

        // Network monitor
        TSNetworkMonitor.getInstance(this).onResume();

        // Starting the app with Welmelio push
        if (pushNotificationData != null) {
            // Push data stored through setPushNotificationData before the activity was resumed is
            // acted on here, once fragments can be committed.
            parsePushData();
        }
    }

    /*************************************************************************************************************************************
     * Permissions callback
     ************************************************************************************************************************************/
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // requestCode 1 matches the requestPermissions call in onRequestPermissionsResult's
        // partner onRequestLocationPermission. For requests 1 and 2, a denied permission whose
        // rationale would no longer be shown is recorded as denied for good.
        Log.d(TAG, "onRequestPermissionResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        PermissionHandler handler = PermissionHandler.getInstance(this);
        // A cancelled request arrives with empty arrays, so the loops do nothing and only the
        // final checkPermissions call runs.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        // Right after a denial, shouldShowRequestPermissionRationale returns false
                        // only when the user also chose not to be asked again.
                        boolean showRationale = shouldShowRequestPermissionRationale(permission);
                        if (!showRationale) {
                            // user denied flagging NEVER ASK AGAIN
                            handler.setLocationPermissionDeniedForever();
                        }
                    }
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = shouldShowRequestPermissionRationale(permission);
                        if (!showRationale) {
                            // user denied flagging NEVER ASK AGAIN
                            handler.setReadWritePermissionDeniedForever();
                        }
                    }
                }
                break;
            }
            case 3: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                }
                break;
            }
            default:
                break;
        }

        // Runs for every request code, after any "denied for good" flags are updated, so the
        // handler's state reflects the answer just given.
        handler.checkPermissions();
    }

    // Holds the user whose initialSetup failed in onMigrationFinished; onResume passes it to
    // initialSetup. The field is not cleared after that use.
    private ONXUser userMissedSetup = null;
    // Completes a login. It refreshes the menu, updates the map with the first-run flag, notifies
    // the device login service, settles location permission, unlocks orientation and fetches any
    // deferred Facebook app link. The menu and map fragments are used without null checks: the
    // menu must already be added, and the map must be at least committed.
    private void initialSetup(ONXUser user) {
        MenuFragment menuFragment = (MenuFragment)getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG);
        menuFragment.updateUserInfo();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Executes transactions that are still queued, such as a map placement committed just
        // before this call, so that getMapFragment below can find the fragment.
        fragmentManager.executePendingTransactions();

        // Defaults to true when never written. The value is read before userDidLogin gets it and
        // is cleared only afterwards, so the map sees the first run exactly once.
        boolean firstTimeRun = UserDefaults.getInstance(this).getBoolean("FirstTimeRun", true);
        MapFragment mapFragment = getMapFragment();
        mapFragment.userDidLogin(user, firstTimeRun);

        //Now no longer the first time using the app
        if (firstTimeRun)
        {
            UserDefaults.getInstance(this).setBoolean("FirstTimeRun", false);
        }

        DeviceLoginLogoutService deviceLoginLogoutService = DeviceLoginLogoutService.getInstance(this);
        deviceLoginLogoutService.userLoggedIn();

        PermissionHandler perHandler = PermissionHandler.getInstance(this);
        // Without location permission the permission is requested. With it, the dialog appears
        // only when both GPS and network providers are off, because locationEnabled(false) accepts
        // either one.
        if (perHandler.getLocationPermission() != PermissionHandler.PermissionState.Granted) {
            perHandler.requestLocationPermission();
        } else {
            if (!locationEnabled(false)) {
                showLocationDialog();
            }
        }

        // Releases any orientation lock, such as the one onTogglePurchaseInProgress or
        // onPurchaseSuccess sets.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Launch via deferred Facebook app link
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        Log.e("TEMP_TRACE", "onDeferredAppLinkDataFetched");
                        // A deferred link is fetched on every login, but ignoreDeferredDeepLink
                        // lets at most one act per activity lifetime. It is carried across
                        // recreation through the saved state and reset only on a fresh launch.
                        if (appLinkData != null && !ignoreDeferredDeepLink) {
                            handleFacebookPush(appLinkData.getTargetUri());
                            ignoreDeferredDeepLink = true;
                        }
                    }
                }
        );
    }

    /*************************************************************************************************************************************
    * Stop the device login checks and the network monitor when paused
    ************************************************************************************************************************************/
    @Override
    protected void onPause()
    {
        super.onPause();

        // Undoes the checks and listener that onResume set up. The listener is cleared, so the
        // service keeps no reference to a paused activity.
        DeviceLoginLogoutService deviceLoginLogoutService = DeviceLoginLogoutService.getInstance(this);
        deviceLoginLogoutService.stopChecks();
        deviceLoginLogoutService.setDeviceLogoutListener(null);

        AppEventsLogger.deactivateApp(this);
    	// Pairs with the monitor's onResume call in onResume.
    	TSNetworkMonitor.getInstance(this).onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult");

        // Request code 3 is the purchase flow. All three arguments are handed to
        // ONXPurchaseHelper, and super is not called for it.
        if (requestCode == 3) {
            String purchaseData = null;

            if (data != null)
            {
                // The purchase data extra is read only for the log line; ONXPurchaseHelper reads
                // the Intent itself.
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                Log.d(TAG, String.format(
                        Locale.US,
                        "Purchase - Info - onActivityResult, resultCode: %d, purchase data: '%s'",
                        resultCode,
                        purchaseData));
            }
            // data can be null here, for example when the purchase screen returns no Intent; it is
            // passed on unchanged.
            ONXPurchaseHelper.getInstance(this).handleActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode != 0)
        {
            // Request code 0 is the location settings screen, which needs no handling
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*************************************************************************************************************************************
    * Handle a menu item being clicked
    ************************************************************************************************************************************/
    @Override
    public void onMenuItemClicked(MenuItem item)
    {
        // Opens the screen for a left-menu item. It first leaves any second-level screen, clears
        // the back stack on a reselect, then sets the menu level flags and places the fragment. At
        // the end both drawers are closed.
        Log.d(TAG, "onMenuItemClicked() Item: " + item.name());
        boolean doCloseMenu = true;

        if (secondLevelMenu)
        {

            FragmentManager fm = getSupportFragmentManager();
			// popBackStack is queued, not immediate. Queued operations run in order, so the pop
			// still runs before any transaction the switch below commits.
			fm.popBackStack();
            secondLevelMenu = false;
        }

        // Choosing the item already shown clears the back stack synchronously and returns to that
        // item's root screen.
        if (item == currentMenu)
        {
            Log.d(TAG, "Selecting already selected menu.");
            clearBackStackImmediately();
        }
        else
        {
            currentMenu = item;
        }

        switch (item)
        {
            case Map:
            {
                sendScreenView("Map Screen");

            	// setMapFragment returns false when the map already exists. The existing map is
            	// then switched back to the Full display state, ending any caching, editing or
            	// layer-settings state.
            	if (!setMapFragment())
            	{
            		getMapFragment().setMapDisplayState(MapDisplayState.Full);
            	}

                secondLevelMenu = false;
                thirdLevelMenu = false;
                break;
            }
            case Layers:
            {
                secondLevelMenu = true;
                setLayersFragment();
                break;
            }
            case Basemaps:
            {
                secondLevelMenu = true;
                setONXBasemapsFragment();
                break;
            }
            case Help:
            {
                secondLevelMenu = true;
                setHelpFragment();
                break;
            }
            case UserProfile:
            {
                secondLevelMenu = true;
                setUserProfileFragment();
                break;
            }
            case MyContent:
            {
                secondLevelMenu = true;
                // checkLogin reads the user ID from the map fragment, which must exist. When no
                // one is logged in nothing opens, but secondLevelMenu has still been set true.
                if(checkLogin()){
                    setContentFragment();
                }
                break;
            }
            case SavedMaps:
            {
                secondLevelMenu = true;

                // The info dialog keeps appearing until the user ticks "do not show again".
                // onItemClicked then stores that choice and opens the screen the user picked.
                if (UserDefaults.getInstance(this).getBoolean("ShowSavedMapsInfo", true))
                {
                    OfflineMapInfoDialogFragment offlineMapInfoDialogFragment = OfflineMapInfoDialogFragment.newInstance(1);
                    offlineMapInfoDialogFragment.show(getSupportFragmentManager(), "Test");
                }
                else
                {
                    setONXSavedMapsFragment();
                }

                break;
            }
            case Store:
            {
                secondLevelMenu = true;
                // With a null ID, the Hunt flavor shows the product selection screen and other
                // flavors go straight to the standard purchase flow.
                doPurchasePathDecision(null);
                break;
            }
            case PrivateParcels:
            {
                secondLevelMenu = true;
                setPurchaseLayerFragment();
                break;
            }
            case Settings:
            {
                secondLevelMenu = true;
                setONXSettingsFragment();
                break;
            }
            case LoadTrek:
            {
                secondLevelMenu = true;
                setLoadTrekFragment();
                break;
            }
            case Account:
            {
                // Passing true removes the map fragment in the same transaction, so a later
                // setMapFragment builds a new map. The menu level flags are left unchanged.
                setAccountFragment(true);
            	break;
            }
            case ReportError: {
                reportMapError();
                break;
            }
            case Blog:
            {
                // kTSFieldModeEnabled marks offline maps mode. Online pages are not opened while
                // it is on; the dialog instead lets the user turn it off, which
                // onSimpleTextDialogResult does on a negative answer.
                boolean fieldModeEnabled = UserDefaults.getInstance(this).getBoolean("kTSFieldModeEnabled", false);

                if (fieldModeEnabled)
                {
                    showOfflineMapsModeOnDialog();

                }
                else
                {
                    secondLevelMenu = true;
                    String title = getString(R.string.blog_title);
                    String url = getString(R.string.blog_url);
                    setWebViewFragment(title, url, BLOG_TAG);
                }
                break;
            }
            case FacebookInvite:
            {
                // secondLevelMenu is not set here because setFacebookReferralFragment sets it
                // itself.
                setFacebookReferralFragment();
                break;
            }
            default:
                break;
        }

        if (doCloseMenu)
        {
            closeMenu();
        }
    }

    private void closeMenu() {
        // Closing is attempted only when a drawer is open.
        if (DrawerManager.isLeftDrawerOpen() || DrawerManager.isRightDrawerOpen()) {
            DrawerManager.closeAllDrawers();
        }
    }

    @Override
    public void onTilesConversionFinished()
    {
        // Settings is the only screen that receives this event, and only when it is currently
        // added.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXSettingsFragment settingsFragment =
                (ONXSettingsFragment)fragmentManager.findFragmentByTag(ONXSETTINGS_FRAGMENT_TAG);

        if (settingsFragment != null)
        {
            settingsFragment.onTilesConversionFinished();
        }
    }

    @Override
    public void onMapToolbarItemClick(MapFragment.MapToolbarItem item)
    {
        // Handles map toolbar taps. Tool screens go into the right-hand tools container; the
        // markups, track and manage entries also change the map's display state.
        Log.d(TAG, "onMapToolbarItemClick() Item: " + item.name());
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Looked up before the switch; only the Back case uses it, to tell whether a markup
        // session is active.
        ONXMarkupsFragment markupsFragment =
                (ONXMarkupsFragment)fragmentManager.findFragmentByTag(ONXMARKUPS_FRAGMENT_TAG);


        switch (item)
        {
            case Markups:
            {
                setONXMarkupsFragment(false);
                sendWelmelioEvent("Draw Screen");
                break;
            }
            case Activities:
            {
                setTrackFragment();
                sendWelmelioEvent("Track Screen");
                sendScreenView("Track Screen");
                break;
            }
            case Access:
            {
                setAccessFragment();
                sendWelmelioEvent("Quick Access Screen");
                break;
            }
            case Back:
            {
                // Disable back button
                MapFragment mapFragment =
                        (MapFragment)fragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG);

                // The map is found by tag without a null check, so the toolbar must belong to a
                // map that is present.
                mapFragment.setBackNavigationState(false);

                // With the markups tool open, Back goes through MarkupsCancel, which returns the
                // map to Full and resets the sketcher.
                if (markupsFragment != null)
                {
                    onMapToolbarItemClick(MapFragment.MapToolbarItem.MarkupsCancel);
                }
                break;
            }
            case MarkupsCancel:
            {
                getMapFragment().setMapDisplayState(MapDisplayState.Full);
                getMapFragment().resetSketcher();
                break;
            }
            case MarkupsReconfigure:
            {
                setManageMarkupsFragment();
                break;
            }
            case MarkupsEdit:
            {
                getMapFragment().setMapDisplayState(MapDisplayState.EditMarkup);
                setManageMarkupsFragment();
                break;
            }
            case ManageTrack:
            {
                // ONXTrackHelper is a shared singleton; onManageTrack stores the managed track on
                // it before this toolbar item can be used.
                ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
                ONXTrack track = trackHelper.getManagedTrack();

                if (track != null)
                {
                    setManageTrackFragment(track.getId());
                }
                else
                {
                    // With no managed track the tool screen is not opened, and the map only
                    // returns to its Full state.
                    getMapFragment().setMapDisplayState(MapDisplayState.Full);
                }
                break;
            }
            default:
                break;
        }
    }

    private void setManageMarkupsFragment()
    {
        // Puts the manage-markup tools in the right drawer's container unless a fragment with this
        // tag is already there. The replace swaps out whatever tool fragment occupied that
        // container, and nothing is added to the back stack.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment manageMarkupFragment = fragmentManager.findFragmentByTag(MANAGE_MARKUP_FRAGMENT_TAG);

        if (manageMarkupFragment == null)
        {
            manageMarkupFragment = ONXManageMarkupFragment.newInstance();
            FragmentTransaction manageMarkupTransaction = fragmentManager.beginTransaction();
            manageMarkupTransaction.replace(R.id.tools_container, manageMarkupFragment, MANAGE_MARKUP_FRAGMENT_TAG);
            manageMarkupTransaction.commit();
        }
        else
        {
            Log.d(TAG, "ONXManageMarkupFragment already on the stack, no replacement.");
        }

        // The drawer opens 100 ms later through a Handler post, after this method returns and the
        // queued commit can run. It opens even when no new fragment was added.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DrawerManager.openRightDrawer();
            }
        }, 100);
    }

    private void setManageTrackFragment(int trackID)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment manageTrackFragment = fragmentManager.findFragmentByTag(MANAGE_TRACK_FRAGMENT_TAG);

        // trackID is used only when a new fragment is created. If one already exists, it keeps the
        // track it was created with.
        if (manageTrackFragment == null)
        {
            manageTrackFragment = ONXManageTrackFragment.newInstance(trackID);
            FragmentTransaction manageTrackTransaction = fragmentManager.beginTransaction();
            manageTrackTransaction.replace(R.id.tools_container, manageTrackFragment, MANAGE_TRACK_FRAGMENT_TAG);
            manageTrackTransaction.commit();
        }
        else
        {
            Log.d(TAG, "ONXManageTrackFragment already on the stack, no replacement.");
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DrawerManager.openRightDrawer();
            }
        }, 100);
    }

    private void setMenuFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment menuContainerFragment = fragmentManager.findFragmentByTag(MENU_FRAGMENT_TAG);

        // Covers recreation, where the restored menu fragment already exists under this tag.
        if (menuContainerFragment != null && menuContainerFragment instanceof MenuFragment)
        {
            Log.d(TAG, "MenuFragment already on the stack, no replacement.");
        }
        else
        {
            MenuFragment menuFragment = MenuFragment.newInstance();

            FragmentTransaction menuTransaction = fragmentManager.beginTransaction();

            menuTransaction.replace(R.id.menu_container, menuFragment, MENU_FRAGMENT_TAG);
            menuTransaction.commit();
        }

        // Opens the left drawer every time, including on a fresh launch.
        DrawerManager.openLeftDrawer();

    }

    private void setAccountFragment(boolean showRemoveMapFragment)
    {
        // Synchronous, so any screens on the back stack are gone before the account screen is
        // placed.
        clearBackStackImmediately();

    	FragmentManager fragmentManager = getSupportFragmentManager();
        AccountFragment accountFragment = (AccountFragment)fragmentManager.findFragmentByTag(ACCOUNT_FRAGMENT_TAG);
        
        // When an account fragment already exists nothing happens, and the map is not removed even
        // if showRemoveMapFragment is true.
        if (accountFragment == null)
        {
            accountFragment = AccountFragment.newInstance();

            FragmentTransaction accountTransaction = fragmentManager.beginTransaction();
            accountTransaction.replace(R.id.front_container, accountFragment, ACCOUNT_FRAGMENT_TAG);
            
            if (showRemoveMapFragment) {
                MapFragment mapFragment = getMapFragment();

                if (mapFragment != null) {
                    // Removing the map in the same transaction drops its fragment state. The next
                    // setMapFragment then creates a new map and returns true.
                    accountTransaction.remove(mapFragment);
                }
            }

            accountTransaction.commit();
        }
    }

    private boolean setMapFragment()
    {
    	// Returns true only when a new MapFragment was committed. onMenuItemClicked uses that to
    	// reset the display state of an existing map only.
    	boolean container = false;
        // Clearing the back stack first pops every second- and third-level screen before the map
        // is shown.
        clearBackStackImmediately();
        
    	FragmentManager fragmentManager = getSupportFragmentManager();
        MapFragment mapFragment = (MapFragment)fragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG);
        
        if (mapFragment == null)
        {
        	mapFragment = MapFragment.newInstance();
        	FragmentTransaction mapTransaction = fragmentManager.beginTransaction();
            mapTransaction.replace(R.id.front_container_sub_layer, mapFragment, MAP_FRAGMENT_TAG);

            // Whatever sits in front_container is removed, not only an account fragment. With the
            // back stack already cleared, this leaves the map in the sub-layer container visible.
            Fragment accountFragment = fragmentManager.findFragmentById(R.id.front_container);
            if (accountFragment != null) {
                mapTransaction.remove(accountFragment);
            }

            mapTransaction.commit();

            container = true;
        }
        else
        {
        	Log.d(TAG, "MapFragment already on the stack, removing only from front.");

            Fragment accountFragment = fragmentManager.findFragmentById(R.id.front_container);
            if (accountFragment != null) {
                FragmentTransaction clearTransaction = fragmentManager.beginTransaction();
                clearTransaction.remove(accountFragment);
                clearTransaction.commit();
            }
        }

        return container;
    }

    private void setLayersFragment()
    {
    	Log.d(TAG, "setLayersFragment");
    	
        // Same pattern as the other front_container screens below: replace with a back-stack entry
        // only when no fragment has this tag, so Back pops the entry and restores the replaced
        // screen. A second call while the screen is present changes nothing.
        FragmentManager fragmentManager = getSupportFragmentManager();
        MyLayersFragment layersFragment =
                (MyLayersFragment)fragmentManager.findFragmentByTag(FAVORITE_LAYERS_FRAGMENT_TAG);
        
        if (layersFragment == null)
        {
            layersFragment = MyLayersFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, layersFragment, FAVORITE_LAYERS_FRAGMENT_TAG);
            transaction.addToBackStack(null);

            transaction.commit();
        }
        else
        {
        	Log.d(TAG, "MyLayersFragment already on the stack, no replacement.");
        }
    }

    private void setONXBasemapsFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXBasemapsFragment basemapsFragment =
                (ONXBasemapsFragment)fragmentManager.findFragmentByTag(ONXBASEMAPS_FRAGMENT_TAG);
        
        if (basemapsFragment == null)
        {
        	basemapsFragment = ONXBasemapsFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, basemapsFragment, ONXBASEMAPS_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
        	Log.d(TAG, "ONXBasemapsFragment already on the stack, no replacement.");
        }
    }

    private void setHelpFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        HelpFragment helpFragment =
                (HelpFragment)fragmentManager.findFragmentByTag(HELP_FRAGMENT_TAG);
        
        if (helpFragment == null)
        {
        	helpFragment = HelpFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, helpFragment, HELP_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
        	Log.d(TAG, "HelpFragment already on the stack, no replacement.");
        }
    }

    private void setContentFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ContentFragment contentFragment =
                (ContentFragment)fragmentManager.findFragmentByTag(CONTENT_FRAGMENT_TAG);
        
        if (contentFragment == null)
        {
        	contentFragment = ContentFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, contentFragment, CONTENT_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
        	Log.d(TAG, "ContentFragment already on the stack, no replacement.");
        }
        // The events are sent whether or not a new fragment was created, so each opening of My
        // Content is counted.
        sendWelmelioEvent("Content Screen");
        sendScreenView("Content Screen");
    }

    private void setONXSavedMapsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXSavedMapsFragment savedMapsFragment =
                (ONXSavedMapsFragment)fragmentManager.findFragmentByTag(ONXSAVED_MAPS_FRAGMENT_TAG);

        if (savedMapsFragment == null) {
            savedMapsFragment = ONXSavedMapsFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, savedMapsFragment, ONXSAVED_MAPS_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Log.d(TAG, "ONXSavedMapsFragment already on the stack, no replacement.");
        }
        sendWelmelioEvent("Content Screen");
    }

    private void setStoreFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        StoreFragment gearStoreFragment =
                (StoreFragment)fragmentManager.findFragmentByTag(STORE_FRAGMENT_TAG);
        
        if (gearStoreFragment == null)
        {
        	gearStoreFragment = StoreFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, gearStoreFragment, STORE_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
        	Log.d(TAG, "StoreFragment already on the stack, no replacement.");
        }
    }

    private void setONXSettingsFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXSettingsFragment settingsFragment =
                (ONXSettingsFragment)fragmentManager.findFragmentByTag(ONXSETTINGS_FRAGMENT_TAG);
        
        if (settingsFragment == null)
        {
        	settingsFragment = ONXSettingsFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, settingsFragment, ONXSETTINGS_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
        	Log.d(TAG, "ONXSettingsFragment already on the stack, no replacement.");
        }
    }

    private void setTrackFragment()
    {
        // Tool screens go into the right drawer's container without a back-stack entry.
        // onBackPressed therefore closes the drawer for them, and the drawer listener in onCreate
        // removes the fragment when the drawer closes.
        FragmentManager fragmentManager = getSupportFragmentManager();
        TrackFragment trackFragment =
                (TrackFragment)fragmentManager.findFragmentByTag(TRACK_FRAGMENT_TAG);

        if (trackFragment == null)
        {
            trackFragment = TrackFragment.newInstance();

            FragmentTransaction trackTransaction = fragmentManager.beginTransaction();
            trackTransaction.replace(R.id.tools_container, trackFragment, TRACK_FRAGMENT_TAG);
            trackTransaction.commit();
        }
        else
            {
            Log.d(TAG, "TrackFragment already on the stack, no replacement.");
        }

        // Opens the drawer 200 ms later, after the queued commit can run. This happens even if the
        // track fragment was already present.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DrawerManager.openRightDrawer();
            }
        }, 200);
    }

    private void setAccessFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AccessFragment accessFragment =
                (AccessFragment)fragmentManager.findFragmentByTag(ACCESS_FRAGMENT_TAG);

        if (accessFragment == null)
        {
            accessFragment = AccessFragment.newInstance();

            FragmentTransaction trackTransaction = fragmentManager.beginTransaction();
            trackTransaction.replace(R.id.tools_container, accessFragment, ACCESS_FRAGMENT_TAG);
            trackTransaction.commit();
        }
        else
        {
            Log.d(TAG, "AccessFragment already on the stack, no replacement.");
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DrawerManager.openRightDrawer();
            }
        }, 200);
    }

    private void setLoadTrekFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // SAVED_TRACK_FRAGMENT_TAG has its own branch in onBackPressed, which returns from saved
        // tracks to the My Content screen.
        ONXSavedTracksFragment savedTrackFragment =
                (ONXSavedTracksFragment)fragmentManager.findFragmentByTag(SAVED_TRACK_FRAGMENT_TAG);

        if (savedTrackFragment == null) {
            savedTrackFragment = ONXSavedTracksFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, savedTrackFragment, SAVED_TRACK_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Log.d(TAG, "ONXSavedTracksFragment already on the stack, no replacement.");
        }
    }

    public void setUserProfileFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        UserProfileFragment userProfileFragment =
                (UserProfileFragment)fragmentManager.findFragmentByTag(USER_PROFILE_FRAGMENT_TAG);

        if (userProfileFragment == null) {

            userProfileFragment = UserProfileFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, userProfileFragment, USER_PROFILE_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Log.d(TAG, "UserProfileFragment already on the stack, no replacement.");
        }
        sendScreenView("Profile Screen");
    }

    private void setPurchaseDecisionFragment(Integer productID) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXPurchaseSelectionFragment purchaseSelectionFragment =
                (ONXPurchaseSelectionFragment)fragmentManager.findFragmentByTag(PURCHASE_SELECTION_FRAGMENT_TAG);

        if (purchaseSelectionFragment == null) {
            // productID is used only when a new selection screen is created; with an existing one
            // the argument is ignored.
            purchaseSelectionFragment = ONXPurchaseSelectionFragment.newInstance(productID);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, purchaseSelectionFragment, PURCHASE_SELECTION_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Log.d(TAG, "ONXPurchaseSelectionFragment already on stack.");
        }
        secondLevelMenu = true;
    }

    private void setPurchaseFlowFragment(Integer productID, boolean upgradePurchase) {
        // In the Roam flavor the product ID is forced to 2 whatever the argument is, so the search
        // for a default below never runs there, and the screen counts as second level. Other
        // flavors count it as third level.
        if (Utils.getCurrentApp() == AppFlavor.Roam) {
            productID = 2;
            secondLevelMenu = true;
        } else {
            secondLevelMenu = false;
            thirdLevelMenu = true;
        }

        // Default to the first trial or expired product the user has
        if (productID == null)
        {
            // The map fragment must exist to supply the user's access. Products are scanned in
            // list order and the first one that is either a trial or expired wins. For example,
            // with [expired A, trial B], A is chosen. If nothing matches, productID stays null and
            // is passed on as null.
            ONXAccess access = getMapFragment().getUserAccess();
            if (access != null && access.getProductsAccess() != null) {
                for (ONXProductAccess productAccess : access.getProductsAccess()) {
                    if (productAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                        productID = productAccess.getProductID();
                        break;
                    } else if (productAccess.isExpired()) {
                        productID = productAccess.getProductID();
                        break;
                    }
                }
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXStandardPurchaseFlowFragment onxPurchaseFlowFragment =
                (ONXStandardPurchaseFlowFragment)fragmentManager.findFragmentByTag(PURCHASE_FLOW_FRAGMENT);
        
        if (onxPurchaseFlowFragment == null)
        {
        	// upgradePurchase and productID only reach a newly created flow fragment; an existing
        	// one keeps its original arguments.
        	onxPurchaseFlowFragment = ONXStandardPurchaseFlowFragment.newInstance(productID, upgradePurchase);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, onxPurchaseFlowFragment, PURCHASE_FLOW_FRAGMENT);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
        	Log.d(TAG, "ONXSavedTracksFragment already on the stack, no replacement.");
        }
    }

    private void setElitePurchaseFlowFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXElitePurchaseFlowFragment eliteFlowFragment =
                (ONXElitePurchaseFlowFragment)fragmentManager.findFragmentByTag(ELITE_PURCHASE_FLOW_FRAGMENT);

        if (eliteFlowFragment == null) {
            eliteFlowFragment = ONXElitePurchaseFlowFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, eliteFlowFragment, ELITE_PURCHASE_FLOW_FRAGMENT);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Log.d(TAG, "ONXElitePurchaseFlowFragment already on the stack, no replacement.");
        }
        // The elite flow counts as a third-level screen whether or not a new fragment was added.
        secondLevelMenu = false;
        thirdLevelMenu = true;
    }

    private void setPurchaseLayerFragment()
    {
        Log.d(TAG, "setPurchaseLayerFragment");

        FragmentManager fragmentManager = getSupportFragmentManager();
        PurchaseLayerFragment purchaseLayerFragment = (PurchaseLayerFragment) fragmentManager.findFragmentByTag(PURCHASE_LAYER_TAG);

        if (purchaseLayerFragment == null) {
            purchaseLayerFragment = PurchaseLayerFragment.newInstance(null);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // addToBackStack applies to the whole transaction, so calling it before replace has
            // the same effect as calling it after.
            transaction.addToBackStack(null);
            transaction.replace(R.id.front_container, purchaseLayerFragment, PURCHASE_LAYER_TAG);
            transaction.commit();
        }
        else
        {
            Log.d(TAG, "PurchaseLayerFragment already on the stack, no replacement.");
        }

        // Runs the queued replace synchronously, so a push handler calling this can rely on the
        // fragment being added when this returns.
        getSupportFragmentManager().executePendingTransactions();
        secondLevelMenu = false;
        thirdLevelMenu = true;
        sendWelmelioEvent("Purchase Layers Screen");
    }

    private void setPurchaseDetailsFragment(int purchasableID, boolean showPurchasePromo) {

        PurchaseDetailsFragment purchaseDetailsFragment =
                (PurchaseDetailsFragment)getSupportFragmentManager().findFragmentByTag(PURCHASE_DETAILS_FRAGMENT);

        if (purchaseDetailsFragment == null) {
            purchaseDetailsFragment = PurchaseDetailsFragment.newInstance(purchasableID, showPurchasePromo);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.front_container, purchaseDetailsFragment, PURCHASE_DETAILS_FRAGMENT)
                    .addToBackStack(null)
                    .commit();
            // The second-level flag is cleared only when a new details screen was pushed; an
            // existing one leaves the flags as they were.
            secondLevelMenu = false;
        } else {
            Log.d(TAG, "PurchaseDetailsFragment already on the stack, no replacement.");
        }
    }

    private ONXMarkupsFragment setONXMarkupsFragment(boolean commitImmediately)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXMarkupsFragment markupsFragment
                = (ONXMarkupsFragment)fragmentManager.findFragmentByTag(ONXMARKUPS_FRAGMENT_TAG);

        if (markupsFragment == null) {
            markupsFragment = ONXMarkupsFragment.newInstance();

            FragmentTransaction markupsTransaction = fragmentManager.beginTransaction();
            markupsTransaction.replace(R.id.tools_container, markupsFragment, ONXMARKUPS_FRAGMENT_TAG);
            markupsTransaction.commit();

            // When true, the commit runs synchronously, so the returned fragment is already added
            // when the caller uses it.
            if (commitImmediately)
            {
                fragmentManager.executePendingTransactions();
            }

        } else {
            Log.d(TAG, "ONXMarkupsFragment already on the stack, no replacement.");
        }
        sendScreenView("Markups Screen");

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DrawerManager.openRightDrawer();
            }
        }, 200);

        // Returns the existing fragment or the new one, which is added only once the commit runs
        // unless commitImmediately was true.
        return markupsFragment;
    }

    private void setVideoTutorialsFragment()
    {
        VideoTutorialsFragment videoTutorialsFragment =
                (VideoTutorialsFragment)getSupportFragmentManager().findFragmentByTag(VIDEO_TUTORIALS_FRAGMENT_TAG);

        if (videoTutorialsFragment == null)
        {
            videoTutorialsFragment = VideoTutorialsFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.front_container, videoTutorialsFragment, VIDEO_TUTORIALS_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
            Log.d(TAG, "setVideoTutorialsFragment already on the stack, no replacement.");
        }
    }

    private void setWebViewFragment(String title, String url, String tag)
    {
        // There is no tag check: each call stacks another WebViewFragment with add rather than
        // replace. The fragment under it stays in place, and Back pops only the page on top.
        WebViewFragment webViewFragment = WebViewFragment.newInstance(title, url);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag is what lets onBackPressed spot the terms-of-use page and pop it before any
        // other handling.
        transaction.add(R.id.front_container, webViewFragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /*************************************************************************************************************************************
     * Show the app instructions web page.
     ************************************************************************************************************************************/
    private void setAppInstructionsFragment()
    {
        // The instructions page is a third-level screen reached from inside a second-level one.
        String title = getString(R.string.app_instructions_title);
        String url = getString(R.string.app_instructions_url);
        setWebViewFragment(title, url, APP_INSTRUCTIONS_FRAGMENT);
        secondLevelMenu = false;
        thirdLevelMenu = true;
    }

    @Override
    public void setAddLayersFragment(String value, boolean defaultLayers)
    {
        AddLayersFragment addLayersFragment =
                (AddLayersFragment)getSupportFragmentManager().findFragmentByTag(ADD_LAYERS_FRAGMENT_TAG);

        if (addLayersFragment == null)
        {
            // value and defaultLayers reach only a newly created fragment.
            addLayersFragment = AddLayersFragment.newInstance(value, defaultLayers);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.front_container, addLayersFragment, ADD_LAYERS_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
            Log.d(TAG, "AddLayersFragment already on stack");
        }

        secondLevelMenu = false;
        thirdLevelMenu = true;
    }

    @Override
    public void setBasemapDetailsFragment(int layerID)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        BasemapDetailsFragment basemapDetailsFragment =
                (BasemapDetailsFragment)fragmentManager.findFragmentByTag(BASEMAP_DETAILS_FRAGMENT_TAG);
        
        if (basemapDetailsFragment == null)
        {
        	// layerID is used only on creation; with an existing details screen the new ID is
        	// ignored, but the flags are still updated.
        	basemapDetailsFragment = BasemapDetailsFragment.newInstance(layerID);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, basemapDetailsFragment, BASEMAP_DETAILS_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        secondLevelMenu = false;
        thirdLevelMenu = true;
    }

    @Override
    public void onVideoSelected(String videoURI, ONXVideoPlayerType onxVideoPlayerType, String videoTitle) {
        secondLevelMenu = false;
        thirdLevelMenu = true;

        setVideoPlayerFragment(videoURI, onxVideoPlayerType, videoTitle);
    }

    public void setVideoPlayerFragment(String videoURL, ONXVideoPlayerType videoPlayerType, String videoTitle)
    {
        VideoPlayerFragment videoPlayerFragment = (VideoPlayerFragment)getSupportFragmentManager().findFragmentByTag(VIDEO_PLAYER_FRAGMENT);

        if ( videoPlayerFragment == null) {

            // videoPlayerType must be non-null, because its ID is read before the fragment is
            // created.
            videoPlayerFragment = VideoPlayerFragment.newInstance(videoURL, videoPlayerType.getId(), videoTitle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.front_container, videoPlayerFragment, VIDEO_PLAYER_FRAGMENT)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void setCreateAccountFragment()
    {
        CreateAccountFragment createAccountFragment =
                (CreateAccountFragment)getSupportFragmentManager().findFragmentByTag(CREATE_ACCOUNT_FRAGMENT);
        
        if (createAccountFragment == null)
        {
        	createAccountFragment = CreateAccountFragment.newInstance();
        	
        	getSupportFragmentManager()
        		.beginTransaction()
        		.replace(R.id.front_container, createAccountFragment, CREATE_ACCOUNT_FRAGMENT)
        		.addToBackStack(null)
        		.commit();
            // The second-level flag is set only when a new create-account screen was pushed.
            secondLevelMenu = true;
        } 
        else
        {
        	Log.d(TAG, "CreateAccountFragment already on stack");
        }
    }

    @Override
    public void setLayerSettingsFragment(ONXDataObject dataObject, LayerSettingsSource source)
    {
    	Log.d(TAG, "setLayerSettingsFragment");
    	
        LayerSettingsFragment layerSettingsFragment =
                (LayerSettingsFragment)getSupportFragmentManager().findFragmentByTag(LAYER_SETTINGS_FRAGMENT);

        sendScreenView("Layer Settings Screen");

        if (getMapFragment() != null)
        {
            // The map enters the LayerSettings state before the settings screen is committed.
            // onDetachedLayerSettings puts it back to Full when that screen goes away.
            getMapFragment().setMapDisplayState(MapDisplayState.LayerSettings);
        }

        if (layerSettingsFragment == null)
        {
            layerSettingsFragment = LayerSettingsFragment.newInstance(dataObject, source);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.front_container, layerSettingsFragment, LAYER_SETTINGS_FRAGMENT)
                    .addToBackStack(null)
                    .commit();

        }
        else
        {
        	Log.d(TAG, "LayerSettingsFragment already on stack");
        }

        secondLevelMenu = false;
        thirdLevelMenu = true;
    }

    @Override
    public void setUpdateAccountFragment() {
        UpdateAccountFragment updateAccountFragment = (UpdateAccountFragment)getSupportFragmentManager().findFragmentByTag(UPDATE_ACCOUNT_FRAGMENT);

        if (updateAccountFragment == null) {
            updateAccountFragment = UpdateAccountFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.front_container, updateAccountFragment, UPDATE_ACCOUNT_FRAGMENT)
                    .addToBackStack(null)
                    .commit();
        } else {
            Log.d(TAG, "UpdateAccountFragment already on the stack");
        }

        secondLevelMenu = false;
        thirdLevelMenu = true;
    }

    @Override
    public void setSelectRegionsFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SelectRegionsFragment selectRegionsFragment =
                (SelectRegionsFragment)fragmentManager.findFragmentByTag(SELECT_REGIONS_FRAGMENT);
        
        if (selectRegionsFragment == null)
        {
        	selectRegionsFragment = SelectRegionsFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.front_container, selectRegionsFragment, SELECT_REGIONS_FRAGMENT);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else
        {
            Log.d(TAG, "SelectRegionsFragment already on the stack");
        }
        secondLevelMenu = false;
        thirdLevelMenu = true;
    }
    @Override
    public void setSearchResultFragment(String query, boolean multipleMatches, SpatialReference spatialRef)
    {
        SearchResultFragment searchFragment =
                (SearchResultFragment)getSupportFragmentManager().findFragmentByTag(SEARCH_RESULT_FRAGMENT_TAG);
        if (searchFragment == null)
        {
            searchFragment = SearchResultFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.front_container, searchFragment, SEARCH_RESULT_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();

            // The search fragment is added and run synchronously, so startSearch below is called
            // on an attached fragment. An existing search fragment just starts a new search.
            getSupportFragmentManager().executePendingTransactions();
        }

        searchFragment.startSearch(query, multipleMatches, spatialRef);
        secondLevelMenu = true;

    }

    private void setCacheFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CacheFragment cacheFrag = (CacheFragment)fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);

        if (cacheFrag == null)
        {
            cacheFrag = CacheFragment.newInstance();

            FragmentTransaction cacheTransaction = fragmentManager.beginTransaction();
            cacheTransaction.replace(R.id.front_container, cacheFrag, CACHE_FRAGMENT_TAG);
            cacheTransaction.addToBackStack(null);
            cacheTransaction.commit();
        }
        else
        {
            Log.d(TAG, "CacheFragment already on the stack, no replacement.");
        }
    }

    private void setFriendReferralFragment(boolean newUser) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FriendReferralFragment friendReferralFragment =
                (FriendReferralFragment)fragmentManager.findFragmentByTag(FRIEND_REFERRAL_FRAGMENT);

        if (friendReferralFragment == null) {
            // newUser reaches only a newly created referral screen.
            friendReferralFragment = FriendReferralFragment.newInstance(newUser);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.front_container, friendReferralFragment, FRIEND_REFERRAL_FRAGMENT);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            Log.d(TAG, "FriendReferralFragment already on the stack, no replacement.");
        }
    }

    private void setContactsFragment(int contactsRequestCode, String headerText, String buttonText, int minimumFriendContacts) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ContactsFragment contactsFragment =
                (ContactsFragment)fragmentManager.findFragmentByTag(CONTACTS_FRAGMENT);

        if (contactsFragment == null) {
            contactsFragment = ContactsFragment.newInstance(contactsRequestCode, headerText, buttonText, minimumFriendContacts);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.front_container, contactsFragment, CONTACTS_FRAGMENT);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            Log.d(TAG, "ContactsFragment already on the stack, no replacement");
        }

        // The contacts list always counts as a second-level screen, so Back from it returns to the
        // map.
        secondLevelMenu = true;
        thirdLevelMenu = false;
    }

    private void setImageGalleryFragment(boolean isProfileImage) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ImageGalleryFragment imageGalleryFragment =
                (ImageGalleryFragment)fragmentManager.findFragmentByTag(IMAGE_GALLERY_FRAGMENT_TAG);

        if (imageGalleryFragment == null) {
            imageGalleryFragment = ImageGalleryFragment.newInstance(isProfileImage);

            FragmentTransaction imageGalleryTransaction = fragmentManager.beginTransaction();
            // Uses add, so the gallery covers the current screen rather than replacing it.
            imageGalleryTransaction.add(R.id.front_container, imageGalleryFragment, IMAGE_GALLERY_FRAGMENT_TAG);
            imageGalleryTransaction.addToBackStack(null);
            imageGalleryTransaction.commit();
        } else {
            Log.d(TAG, "ImageGalleryFragment already on the stack, no replacement");
        }
    }

    private void setFacebookReferralFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FacebookReferralFragment facebookFragment =
                (FacebookReferralFragment)fragmentManager.findFragmentByTag(FACEBOOK_REFERRAL_FRAGMENT_TAG);

        if (facebookFragment == null) {
            facebookFragment = FacebookReferralFragment.newInstance();

            FragmentTransaction facebookReferralTransaction = fragmentManager.beginTransaction();
            facebookReferralTransaction.add(R.id.front_container, facebookFragment, FACEBOOK_REFERRAL_FRAGMENT_TAG);
            facebookReferralTransaction.addToBackStack(null);
            facebookReferralTransaction.commit();
        } else {
            Log.d(TAG, "FacebookReferralFragment already on the stack, no replacement");
        }
        // Set even when the fragment already existed. onFacebookReferral clears both flags after
        // the invite is sent.
        secondLevelMenu = true;
    }

    /*************************************************************************************************************************************
    * Treat the search as a second level menu while it's showing
    ************************************************************************************************************************************/
    @Override
    public void onToggleSearch(boolean searching)
    {
        // While search is active, Back goes through the second-level branch and returns to the
        // map.
        secondLevelMenu = searching;
    }
    
    @Override
    public void onNavTo() {
    	// Takes the same path as the map toolbar's Back item, including cancelling an active
    	// markup session.
    	onMapToolbarItemClick(MapFragment.MapToolbarItem.Back);
    }
    /*************************************************************************************************************************************
    * Update the track fragment's text fields if it's showing.
    ************************************************************************************************************************************/
    @Override
    public void onReceivedLocationPoint()
    {
        Log.d(TAG, "onReceivedLocationPoint");

        FragmentManager fragmentManager = getSupportFragmentManager();
        TrackFragment trackFragment =
                (TrackFragment)fragmentManager.findFragmentByTag(TRACK_FRAGMENT_TAG);

        if (trackFragment != null)
        {
            // Track text is refreshed only while the track tool is present; otherwise location
            // points need no UI work here.
            trackFragment.updateTrackTextFields();
        }
    }

    @Override
    public void onUpdateSelectionDownloadEstimate(TSLayerDownloadEstimate savedDownloadEstimate)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CacheFragment cacheFragment =
                (CacheFragment)fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);

        if (cacheFragment != null)
        {
            cacheFragment.updateSelectedDataDownloadEstimate(savedDownloadEstimate);
        }
    }

    @Override
    public boolean checkPurchaseInProgress()
    {
        return purchaseInProgress;
    }

    // Set by onTogglePurchaseInProgress. While it is true, onBackPressed and onMoreInfo show a
    // "purchase in progress" message instead of navigating.
    private boolean purchaseInProgress = false;
    // Set when a Welmelio referral is waiting for the contacts permission, and consumed in the
    // next onResume.
    private boolean welmelioFriendReferral = false;
    // Set by onReferFriends for a new account while the contacts permission is pending, and
    // consumed in the next onResume.
    private boolean newAccountReferral = false;

    /*************************************************************************************************************************************
     * Setup steps that failed after the state was saved; they are retried in onResume
     ************************************************************************************************************************************/
    private boolean missedSetAccount = false;
    // Both branches of onMigrationFinished can set this flag, but only the logged-in branch also
    // stores userMissedSetup.
    private boolean missedInitialSetup = false;

    /*************************************************************************************************************************************
     * Handle page number push notifications
     ************************************************************************************************************************************/
    private BroadcastReceiver receivePageRequest = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Received page request");
            // getExtras is used without a null check, so the sender must attach extras. A missing
            // value reads as 0 and goes to DeepLinkPage.fromValue.
            int pageID = intent.getExtras().getInt("WelmelioValue");
            handlePagePush(pageID);
        }
    };

    private BroadcastReceiver layerRequestReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Received layer request");
            // A missing value reads as 0, which handleLayerPush looks up like any other ID and
            // ignores when no layer info exists for it.
            int layerID = intent.getExtras().getInt("WelmelioValue");
            handleLayerPush(layerID);
        }
    };

    private BroadcastReceiver purchaseRequestReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Received purchase request");
            // -1 is the default when the value is missing, and handlePurchasePush ignores any ID
            // that is not above 0.
            int purchaseID = intent.getExtras().getInt("WelmelioValue", -1);
            handlePurchasePush(purchaseID);
        }
    };

    private BroadcastReceiver urlRequestReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Received blog request");
            // A missing value gives null, which handleUrlPush rejects and logs.
            String urlString = intent.getExtras().getString("WelmelioValue");
            handleUrlPush(urlString);
        }
    };
    /*************************************************************************************************************************************
    * Show or hide the purchase overlay while a purchase is in progress
    ************************************************************************************************************************************/
    @Override
    public void onTogglePurchaseInProgress(boolean inProgress)
    {
        Log.d(TAG, "onTogglePurchaseInProgress: " + inProgress);
        // checkPurchaseInProgress reports this value to fragments that ask.
        purchaseInProgress = inProgress;

        if (inProgress)
        {
            /*********************************************************************************************************************************
            * For showing the acquiring purchase spinner overlay
            ********************************************************************************************************************************/
            acquiringPurchase.setVisibility(View.VISIBLE);
            // Locking orientation keeps a rotation from recreating the activity while the overlay
            // is shown. The UNSPECIFIED branch below undoes the lock.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        else
        {
            acquiringPurchase.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void setPurchaseSurveyFragment()
    {
        String title = getString(R.string.purchase_survey_fragment_title);
        String url = getString(R.string.purchase_survey_url);

        secondLevelMenu = false;
        thirdLevelMenu = true;
        // The survey page is a plain web page, stacked as a third-level screen.
        setWebViewFragment(title, url, PURCHASE_SURVEY_FRAGMENT);
    }

    /*************************************************************************************************************************************
    * Show the purchase finished message with the new expiration date
    ************************************************************************************************************************************/
    @Override
    public void onPurchaseSuccess(final ONXPurchasable purchasable, final ONXAccess access)
    {
        Log.d(TAG, "onPurchaseSuccess");

        // toUpperCase uses the device's default locale.
        String title = String.format("%s purchase finished", purchasable.getName().toUpperCase());
        Date expireDate = null;
        // The purchase screens are removed before the result dialog is built.
        onEndPurchaseFlow();

        if (purchasable instanceof ONXProduct)
        {
            // The loop has no break, so if several entries share the purchased ID, the last one's
            // expiration date is shown.
            for (ONXProductAccess onxProductAccess : access.getProductsAccess())
            {
                if (onxProductAccess.getProductID() == purchasable.getID())
                {
                    expireDate = onxProductAccess.getExpirationDate();
                }
            }
        }
        else
        {
            for (ONXMembershipAccess onxMembershipAccess : access.getMembershipsAccess())
            {
                if (onxMembershipAccess.getMembershipID() == purchasable.getID())
                {
                    expireDate = onxMembershipAccess.getExpirationDate();
                }
            }
        }

        // No matching access, or one with no expiration date, falls back to one calendar year
        // after the current moment.
        if (expireDate == null)
        {
            // Default to one year from today
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, 1);
            expireDate = calendar.getTime();
        }

        // A fixed pattern in Locale.US keeps the year, month and day digits the same on every
        // device locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String message = getString(R.string.purchase_finished_message, dateFormatter.format(expireDate));

        // The Hunt flavor offers a survey. Orientation stays locked until onSimpleTextDialogResult
        // handles PURCHASED_FINISHED_TAG and unlocks it. Other flavors show a plain message.
        if (Utils.getCurrentApp() == AppFlavor.Hunt) {
            if (this.isDestroyed()) {
                Log.e(TAG, "Activity destroyed");
            } else {
                // Lock orientation while the purchase finished dialog is showing
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                SimpleTextDialogFragment purchaseFinishedFragment = SimpleTextDialogFragment.newInstance(PURCHASED_FINISHED_TAG, title, message, "Take Survey", "Not Now");
                purchaseFinishedFragment.show(getSupportFragmentManager(), "PurchaseFinished");
            }
        } else if (!this.isDestroyed()) {
            MessageDialogFragment purchaseFinishedFragment = MessageDialogFragment.newInstance(title, message, "Ok");
            purchaseFinishedFragment.show(getSupportFragmentManager(), "PurchaseFinished");
        }
    }

    @Override
    public void onBackPressed()
    {
        // Branches are tried in a fixed order: purchase in progress, terms page, account screen,
        // open drawers, tool screens and detail screens, then the menu level flags, and finally an
        // exit prompt when nothing is open.
        Log.d(TAG, "onBackPressed()");

        // No navigation happens during a purchase; Back only brings up a message.
        if(purchaseInProgress){
            showPurchaseInProgressDialog();
        }
        else if (getSupportFragmentManager().findFragmentByTag(TERMS_OF_USE_TAG) != null)
        {
            // The terms page is checked before the account screen, so Back from terms opened
            // during sign-up pops the page rather than going through the account screen's own back
            // handling.
            super.onBackPressed();
        }
        else
        {
            AccountFragment accountFragment
                    = (AccountFragment)getSupportFragmentManager().findFragmentByTag(ACCOUNT_FRAGMENT_TAG);

            if (accountFragment != null)
            {
                CreateAccountFragment createAccountFragment =
                        (CreateAccountFragment)getSupportFragmentManager().findFragmentByTag(CREATE_ACCOUNT_FRAGMENT);

                if (createAccountFragment == null)
                {
                    // With only the account screen showing, it decides for itself what Back does.
                    accountFragment.handleBackPress();
                }
                else
                {
                    // With the create-account screen stacked on the account screen, a normal
                    // back-stack pop returns to the account screen.
                    super.onBackPressed();
                }
            }
            else if (DrawerManager.isRightDrawerOpen())
            {
                Log.d(TAG, "onBackPressed() isSecondaryMenuShowing()");

                // Tool fragments in the right drawer have no back-stack entry, so closing the
                // drawer is what leaves them.
                DrawerManager.closeRightDrawer();
            }
            else if (DrawerManager.isLeftDrawerOpen())
            {
                Log.d(TAG, "onBackPressed() isMenuShowing()");

                DrawerManager.closeLeftDrawer();
            }
            else if (getSupportFragmentManager().findFragmentByTag(ONXMARKUPS_SHARE_FRAGMENT_TAG) != null)
            {
                // onGoBackFromMarkupsShare calls the superclass method directly, so this branch
                // does not loop back here.
                onGoBackFromMarkupsShare();
            }
            else if (getSupportFragmentManager().findFragmentByTag(CACHE_FRAGMENT_TAG) != null)
            {
                // Leaving the caching screen also ends caching on the map and returns to the map
                // screen.
                onFinishedCaching();
            }
            else if (getSupportFragmentManager().findFragmentByTag(BASEMAP_DETAILS_FRAGMENT_TAG) != null
                    || getSupportFragmentManager().findFragmentByTag(PURCHASE_DETAILS_FRAGMENT) != null
                    || getSupportFragmentManager().findFragmentByTag(UPDATE_ACCOUNT_FRAGMENT) != null
                    || getSupportFragmentManager().findFragmentByTag(VIDEO_PLAYER_FRAGMENT) != null)
            {
                // These detail screens are popped one level, and the second-level flag is cleared.
                super.onBackPressed();
                secondLevelMenu = false;
            }
            else if (secondLevelMenu)
            {
                // Goes to the map, which clears the back stack.
                onSubMenuBackPressed();
                secondLevelMenu = false;
            }
            else if (getSupportFragmentManager().findFragmentByTag(SAVED_TRACK_FRAGMENT_TAG) != null)
            {
                // Saved tracks pops and then returns to the My Content screen, which counts as
                // second level.
                super.onBackPressed();
                setContentFragment();
                secondLevelMenu = true;
            }
            else if (thirdLevelMenu){
                // A third-level screen pops one entry and the user is back on a second-level
                // screen.
                super.onBackPressed();
                secondLevelMenu = true;
                thirdLevelMenu = false;
            }
            else
                {
                SimpleTextDialogFragment exitDialogFragment;
                exitDialogFragment =
                        SimpleTextDialogFragment.newInstance(SIMPLE_TEXT_DIALOG_EXIT, getString(R.string.exit_title), getString(R.string.exit_message));
                // Not cancelable, so the user has to answer. A positive answer kills the process
                // in onSimpleTextDialogResult.
                exitDialogFragment.setCancelable(false);
                exitDialogFragment.show(getSupportFragmentManager(), "ExitDialog");
            }
        }
    }

    @Override
    public void onSaveMapSuccess()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CacheFragment cacheFragment =
                (CacheFragment)fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);

        if (cacheFragment != null)
        {
            cacheFragment.updateSavedData();
        }
    }

    @Override
    public void onGridZoomLevelChanged()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CacheFragment cacheFragment =
                (CacheFragment)fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);

        if (cacheFragment != null)
        {
            cacheFragment.onDetailLevelChanged();
        }
    }

    @Override
    public TSMarkup getMarkup()
    {
        // Like most forwarders below, this calls getMapFragment without a null check, so it relies
        // on the map fragment being present.
        return getMapFragment().getMarkup();
    }

    @Override
    public List<TSMarkup> getAllMarkups()
    {
        // true asks the map for markups that contain elements only, the same as getMarkups(true).
        return getMapFragment().getMarkups(true);
    }

    @Override
    public void showMarkupMenuBySketchType(TSMarkupElementType type)
    {
        MapFragment mapFragment = getMapFragment();

        if (mapFragment != null)
        {
            // The tools screen is placed and the map is told the element type to start.
            // onActivateMarkups calls initializeMarkup with true instead.
            setManageMarkupsFragment();
            getMapFragment().initializeMarkup(type, false);
        }
    }

    @Override
    public void onActivateMarkups(TSMarkupElementType elementType)
    {
        getMapFragment().initializeMarkup(elementType, true);
    }

    @Override
    public void onCancelSaveMarkup()
    {
        onMapToolbarItemClick(MapFragment.MapToolbarItem.MarkupsCancel);
    }

    @Override
    public void onMarkupIconClicked()
    {
        getMapFragment().reloadMarkups();
    }

    @Override
    public void zoomToMarkup(TSMarkupElement element, boolean showCallout)
    {
        // Going to the map first clears the back stack and shows the map before the zoom is
        // applied.
        onMenuItemClicked(MenuItem.Map);
        getMapFragment().zoomToMarkup(element, showCallout);
    }

    @Override
    public List<TSMarkup> getMarkups(boolean returnOnlyMarkupsWithElements)
    {
        return getMapFragment().getMarkups(returnOnlyMarkupsWithElements);
    }

    @Override
    public void onDeleteMarkupElement(TSMarkup markup, TSMarkupElement element)
    {
        getMapFragment().deleteMarkupElement(markup, element);
    }

    @Override
    public boolean syncMarkups(ONXSynchronizeUserContentProgressDelegate listener)
    {
        return getMapFragment().synchronizeMarkup(listener);
    }

    @Override
    public void onMarkupsSyncComplete()
    {
        ONXSavedMarkupsFragment savedMarkupsFragment =
                (ONXSavedMarkupsFragment)getSupportFragmentManager().findFragmentByTag(SAVED_MARKUPS_FRAGMENT_TAG);

        if (savedMarkupsFragment != null)
        {
            savedMarkupsFragment.refreshMarkups();
        }
    }

    @Override
    public void onManageMarkup(TSMarkup markup, TSMarkupElement element)
    {
        onMenuItemClicked(MenuItem.Map);
        getMapFragment().manageMarkup(markup, element);
        getMapFragment().zoomToMarkup(element, false);
        setManageMarkupsFragment();
    }

    @Override
    public void onGoBackFromMarkupsShare()
    {
        // Calls the superclass directly: the overridden onBackPressed would find the share
        // fragment again and call this method once more.
        super.onBackPressed();
    }

    @Override
    public Bitmap getMapScreenshot()
    {
        MapFragment mapFragment = getMapFragment();

        // Null when there is no map fragment; callers must handle a missing screenshot.
        return mapFragment != null ? mapFragment.getMapBitmap() : null;
    }

    @Override
    public Point getMapCenter()
    {
        MapFragment mapFragment = getMapFragment();

        return mapFragment != null ? mapFragment.getMapCenter() : null;
    }

    @Override
    public void onRequestLocationPermission()
    {
        // Runtime permissions exist from API 23 on; on older versions the permission is granted at
        // install and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 1 is handled by case 1 in onRequestPermissionsResult, which records a
            // permanent location denial.
            requestPermissions(PermissionHandler.LOCATION_PERMS, 1);
        }
    }

    @Override
    public String getCoordString(boolean useMapCenter)
    {
        return getMapFragment() != null ? getMapFragment().getCoordString(useMapCenter) : null;
    }

    @Override
    public void onTrackSaved()
    {
        DrawerManager.closeRightDrawer();
        // A save and a delete are finished the same way; onTrackDeleted ignores its success flag.
        getMapFragment().didFinishManagingTrack();
    }

    @Override
    public void onTrackDeleted(boolean success)
    {
        DrawerManager.closeRightDrawer();
        getMapFragment().didFinishManagingTrack();
    }

    @Override
    public boolean checkTilesConversion()
    {
        return getMapFragment().checkTilesConversion();
    }

    @Override
    public void resumeTilesConversion()
    {
        getMapFragment().resumeTilesConversion();
    }

    @Override
    public void onUnitsChanged(int unitTypeId)
    {
        getMapFragment().changeUnits(unitTypeId);
    }

    @Override
    public void onCoordsChanged()
    {
        getMapFragment().updatedCoords();
    }

    @Override
    public void onBasemapSelected(ONXLayer basemap)
    {
        getMapFragment().changeBasemap(basemap);
    }

    @Override
    public void onDetachedLayerSettings()
    {
        getMapFragment().setMapDisplayState(MapDisplayState.Full);
    }

    @Override
    public List<ONXSublayerInfo> getSublayerInfos(ONXLayer layer)
    {
        return getMapFragment().getSublayersInfo(layer);
    }

    @Override
    public void updateSublayerVisibility(ONXLayerInfo layerInfo, String sublayer, boolean visible)
    {
        // Any exception from the map is caught and logged, so a failed visibility change leaves
        // the layer as it was without reaching the caller.
        try
        {
            getMapFragment().setLayerVisibility(layerInfo, sublayer, visible);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed to update sublayer visibility: " + ex.getMessage());
        }
    }

    @Override
    public void onFinishedUpdatingLayers()
    {
        getMapFragment().finishedUpdatingLayers();
    }

    @Override
    public void zoomToLayer(ONXLayer layer)
    {
        // Both flags are cleared before onMenuItemClicked, so no back-stack entry is popped there.
        // The zoom is issued before switching to the map, the reverse of the order zoomToTrack
        // uses.
        secondLevelMenu = false;
        thirdLevelMenu = false;
        getMapFragment().zoomToLayer(layer);
        onMenuItemClicked(MenuItem.Map);
    }

    @Override
    public void onLayerSelected(ONXLayer layer, String sublayer, boolean visible)
            throws TSLayerView.InvalidLayerViewStatusException
    {
        // The checked exception is declared and passed up to the calling fragment.
        getMapFragment().setVisibility(layer.getLayerID(), sublayer, visible);
    }

    @Override
    public void onTagSelected(int tagID, boolean visible)
    {
        // The tag can be null when no row has this ID, and it is passed to the map unchanged.
        ONXTag tag = ONXDBTag.getTagWithID(tagID, ONXDBHelper.getInstance());
        MapFragment mapFragment = getMapFragment();

        if (mapFragment != null)
        {
            mapFragment.updateTagVisibility(tag, visible);
        }
    }

    @Override
    public void resetLayersLoadingErrorsCounters()
    {
        MapFragment mapFragment = getMapFragment();

        if (mapFragment != null)
        {
            mapFragment.resetLayersLoadingErrorsCounters();
        }
    }

    @Override
    public List<ONXLayerInfo> getAllLayerInfos()
    {
        // false is passed on to getLayersInfo unchanged.
        return getMapFragment().getLayersInfo(false);
    }

    @Override
    public void zoomToTrack(ONXTrack track)
    {
        secondLevelMenu = false;
        thirdLevelMenu = false;
        // Shows the map, with the back stack cleared, before zooming to the track.
        onMenuItemClicked(MenuItem.Map);
        getMapFragment().zoomToTrack(track);
    }

    @Override
    public String getCoordStringWithLatLong(double latitude, double longitude)
    {
        return getMapFragment().getCoordStringWithLatLong(latitude, longitude);
    }

    @Override
    public void onManageTrack(ONXTrack track)
    {
        zoomToTrack(track);

        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
        // The managed track is stored on the shared helper, where the ManageTrack toolbar item
        // reads it later.
        trackHelper.setManagedTrack(track);

        getMapFragment().setMapDisplayState(MapDisplayState.EditTrack);
        setManageTrackFragment(track.getId());
    }

    @Override
    public boolean syncTracks(ONXSynchronizeUserContentProgressDelegate listener)
    {
        return getMapFragment().synchronizeTrack(listener);
    }

    @Override
    public void onMoreInfo(int purchasableID, boolean isOwned)
    {
        // Detail screens are blocked while a purchase is running.
        if (purchaseInProgress)
        {
            showPurchaseInProgressDialog();
        }
        else
        {
            setPurchaseDetailsFragment(purchasableID, isOwned);
        }
    }

    @Override
    public void onStoreItemClicked(StoreFragment.StoreItem storeItem)
    {
        Log.d(TAG, "onStoreItemClicked");

        switch (storeItem)
        {
            case GearStore:
            {
                // The gear store is an online page, so offline maps mode blocks it with the same
                // dialog used elsewhere.
                boolean fieldModeEnabled = UserDefaults.getInstance(this).getBoolean("kTSFieldModeEnabled", false);

                if (fieldModeEnabled)
                {
                    showOfflineMapsModeOnDialog();
                }
                else
                {
                    String title = getString(R.string.store_gear_store);
                    String url = getString(R.string.gear_store_url);
                    setWebViewFragment(title, url, GEAR_STORE_FRAGMENT_TAG);
                    thirdLevelMenu = true;
                }
                break;
            }
            case PurchaseLayers:
            {
                setPurchaseLayerFragment();
                break;
            }
            default:
                break;
        }

        // Every store item clears the second-level flag and closes both drawers, whichever branch
        // ran.
        secondLevelMenu = false;
        DrawerManager.closeAllDrawers();
    }

    @Override
    public void onSetNewProfilePicture()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        MenuFragment menuFragment = (MenuFragment)fragmentManager.findFragmentByTag(MENU_FRAGMENT_TAG);

        if (menuFragment != null)
        {
            menuFragment.updateUserInfo();
        }

        UserProfileFragment userProfileFragment =
                (UserProfileFragment)fragmentManager.findFragmentByTag(USER_PROFILE_FRAGMENT_TAG);

        if (userProfileFragment != null)
        {
            userProfileFragment.updateUserImage();
        }

        sendWelmelioEvent("Updated Profile Picture");
    }

    @Override
    public void onChangeProfilePicture()
    {
        setImageGalleryFragment(true);
        thirdLevelMenu = true;
        secondLevelMenu = false;
    }

    @Override
    public void userDidLogout(int userID)
    {
        // The single-argument form skips telling the device login service about the logout.
        userDidLogout(userID, false);
    }
    
    @Override
    public void onHelpItemClicked(HelpFragment.HelpItem helpItem)
    {
        switch (helpItem)
        {
            case VideoTutorials:
            {
                secondLevelMenu = false;
                thirdLevelMenu = true;
                setVideoTutorialsFragment();
                break;
            }
            case InAppSupport:
            {
                // In-app support needs the network. Without it, users in offline maps mode get the
                // offline-mode dialog and everyone else gets a no-network message.
                boolean available = TSUtils.isNetworkAvailable(this);

                if (available)
                {

                    CustomTicketConfiguration config = new CustomTicketConfiguration();
                    config.setContext(this);

                    // CustomTicketConfiguration carries this activity as its context into the
                    // support screen's contact form.
                    new SupportActivity.Builder()
                            .withContactConfiguration(config)
                            .listCategories()
                            .show(this);
                }
                else
                {
                    boolean fieldModeEnabled = UserDefaults.getInstance(this).getBoolean("kTSFieldModeEnabled", false);

                    if (fieldModeEnabled)
                    {
                        showOfflineMapsModeOnDialog();
                    }
                    else
                    {
                        secondLevelMenu = false;
                        thirdLevelMenu = true;
                        String title = getString(R.string.network_unavailable_title);
                        String message = getString(R.string.network_unavailable_message);
                        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "Ok");
                        messageDialogFragment.show(getSupportFragmentManager(), "NoNetwork");
                    }
                }

                break;
            }

            case ReportMapError:
            {
                setReportErrorFragment();
                break;
            }

            case EmailSupport:
            {
                String subject = getString(R.string.email_support_title);
                // The support address is read from resources, and the title becomes the subject.
                setUpEmailIntent(subject);
                break;
            }

            case PrivacyPolicy:
            {
                secondLevelMenu = false;
                thirdLevelMenu = true;
                setWebViewFragment(getString(R.string.privacy_policy), getString(R.string.privacy_policy_url), "PrivacyPolicy");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onMyContentItemClicked(ContentFragment.ContentItem contentItem)
    {
        Log.d(TAG, "onMyContentItemClicked " + contentItem.name());
        // My Content items are all entered as third-level screens: the flags are set before and
        // after the switch, whichever item was chosen.
        secondLevelMenu = false;

        switch (contentItem)
        {
            case Library:
            {
                setImageGalleryFragment(false);
                break;
            }

            case Markups:
            {
                // No tag check here, so each tap adds another saved-markups screen on top of the
                // current one.
                ONXSavedMarkupsFragment savedMarkupsFragment = ONXSavedMarkupsFragment.newInstance();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.front_container, savedMarkupsFragment, SAVED_MARKUPS_FRAGMENT_TAG);
                transaction.addToBackStack(null);
                transaction.commit();

                break;
            }

            case Tracks:
            {
                thirdLevelMenu = true;
                setLoadTrekFragment();
                break;
            }
            default:
                break;
        }

        thirdLevelMenu = true;
        DrawerManager.closeAllDrawers();
    }

    @Override
    public void userSkippedLogin()
    {
        // Shows the map first so that a map fragment is at least committed.
        onMenuItemClicked(MenuItem.Map);

        Log.d(TAG, "userSkippedLogin");

        MenuFragment menuFragment = (MenuFragment)getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG);
        menuFragment.updateUserInfo();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Executes the queued map commit, so getMapFragment below finds the fragment.
        fragmentManager.executePendingTransactions();
        
        MapFragment mapFragment = getMapFragment();	
        mapFragment.userDidSkipLogin();

        // Set default favorite basemaps on the first run
        FavoriteBasemaps mFavoriteBasemaps = FavoriteBasemaps.getInstance(this);
        boolean firstTimeRun = UserDefaults.getInstance(this).getBoolean("FirstTimeRun", true);

        // Runs only on the first run and only when no favorites exist yet. FirstTimeRun is cleared
        // inside this block, so when favorites already exist the flag stays true for a later
        // initialSetup.
        if (firstTimeRun && mFavoriteBasemaps.getFavoriteBasemaps().size() == 0) {
            Log.d(TAG, "Loading favorite basemaps");

            int userID = getUserID();
            ONXBasemapsRequest mONXBasemapsRequest = new ONXBasemapsRequest(userID);

            // Only public basemaps count. Favorites are added only when at least three exist,
            // taking the first three in database order. For example, with public layers at
            // positions 1, 3, 4 and 5, layers 1, 3 and 4 are added; with only two, none are added.
            List<ONXLayer> basemaps = mONXBasemapsRequest.getAllFromDB(this);
            List<ONXLayer> validBasemaps = new ArrayList<ONXLayer>();

            for (ONXLayer layer : basemaps) {
                if (layer.isPublic()) {
                    validBasemaps.add(layer);
                }
            }

            if (validBasemaps.size() >= 3) {
                mFavoriteBasemaps.addFavorite(validBasemaps.get(0).getLayerID());
                mFavoriteBasemaps.addFavorite(validBasemaps.get(1).getLayerID());
                mFavoriteBasemaps.addFavorite(validBasemaps.get(2).getLayerID());
            }

            // No longer the first time using the app
            UserDefaults.getInstance(this).setBoolean("FirstTimeRun", false);
        }
    }

    @Override
    public void onUserClickedTermsOfUse()
    {
        // The fixed tag lets onBackPressed find this page and pop it first.
        String url = getString(R.string.terms_of_use_url);
        setWebViewFragment("Terms of Use", url, TERMS_OF_USE_TAG);
    }

    @Override
    public void userCreatedAccount(final ONXUser user) {
        // A null user is ignored and nothing happens.
        if (user != null) {
            final boolean hasAbilityToSendMessages = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            // On a Roam device with telephony, login is split: the device login service is
            // notified now, and initialSetup waits until the user declines the referral or
            // finishes it in userReferredFriends.
            if (hasAbilityToSendMessages && Utils.getCurrentApp() == AppFlavor.Roam)
            {
                DeviceLoginLogoutService deviceLoginLogoutService = DeviceLoginLogoutService.getInstance(this);
                deviceLoginLogoutService.userLoggedIn();

                // Offer the friend referral to the new user
                setFriendReferralFragment(true);

            }
            else
            {
                // Every other case completes login at once.
                userLoggedIn(user);
            }
        }
    }

    @Override
    public void onAccessBasemapSelected(ONXLayer layer) {
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            // Unlike onAccessMarkClicked below, this checks that the map exists.
            mapFragment.changeBasemap(layer);
        }
    }

    @Override
    public void onAccessMarkClicked(){
    	getMapFragment().onAccessMarkClicked();
    }

    @Override
    public void onSearchResultSelected(SearchResultModel searchModel)
    {
        // The event is sent after the map shows the result.
        getMapFragment().displaySearchResult(searchModel);
        sendWelmelioEvent("Successful Search");
    }



    @Override
    public void onSearchFailed()
    {
        // Returns to the map and resets its search, if a map exists.
        onMenuItemClicked(MenuItem.Map);
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            mapFragment.setUpSearch();
        }

    }

    @Override
    public void onSavedMapSelected(Envelope env)
    {
        onMenuItemClicked(MenuItem.Map);
        getMapFragment().zoomToSavedMap(env);
    }

    @Override
    public void onCacheRemove(TSCacheHistory[] caches)
    {
        getMapFragment().removeCache(caches);
    }

    @Override
    public void onUpdateCache(final TSCacheHistory cache)
    {
        // The map is shown first, with the back stack cleared, so the cache screen opened later
        // starts from the root.
        onMenuItemClicked(MenuItem.Map);
        final MapFragment mapFrag = getMapFragment();

        if (mapFrag != null)
        {
            // The envelope of the saved map is what the map zooms to before caching resumes.
            Envelope env = cache.getEnvelope();

            getMapFragment().zoomToSavedMap(env);

            Handler h = new Handler();
            // After 1000 ms the cache screen opens and the map switches to caching this cache. The
            // runnable uses the mapFrag captured now, even if the map fragment is replaced before
            // it runs.
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setCacheFragment();
                    mapFrag.setMapDisplayState(MapDisplayState.Caching);
                    mapFrag.setActiveCache(cache);
                    mapFrag.selectCacheTiles();
                }
            }, 1000);

            // Logged at once, before the delayed caching screen appears.
            sendScreenView("Save Maps Screen");
        }
    }

    @Override
    public void onFinishedCaching()
    {
        MapFragment mapFragment = getMapFragment();
        // The map must exist; caching ends before the map screen is shown.
        mapFragment.finishedCaching();
        onMenuItemClicked(MenuItem.Map);
    }

    @Override
    public void onBeginCaching()
    {
        MapFragment mapFragment = getMapFragment();
        mapFragment.beginCaching();
    }

    @Override
    public ONXLayer getCurrentBasemap()
    {
        MapFragment mapFragment = getMapFragment();
        
        return mapFragment.getCurrentBasemap();
    }

    @Override
    public CacheFragment.DetailLevel getCurrentDetailLevel()
    {
        MapFragment mapFragment = getMapFragment();
        int level = mapFragment.getGridZoomLevel();

        // Only grid zoom level 15 counts as high detail. Any other level, such as 14 or 16,
        // reports LowDetail.
        return level == 15 ? CacheFragment.DetailLevel.HighDetail : CacheFragment.DetailLevel.LowDetail;
    }

    @Override
    public void onChangedDetailLevel(CacheFragment.DetailLevel level)
    {
        MapFragment mapFragment = getMapFragment();
        mapFragment.zoomToLevel(level);
    }

    @Override
    public void onHideKeyboard()
    {
        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onItemClicked(Integer dialogType, OfflineMapInfoDialogFragment.OfflineInfoItem item, boolean doNotShowAgain)
    {
        // The "do not show again" choice is saved before the switch, so it applies whichever
        // option the user picked.
        if (doNotShowAgain)
        {
            UserDefaults.getInstance(this).setBoolean("ShowSavedMapsInfo", false);
        }

        switch (item)
        {
            case QuickLinks:
            {
                setAccessFragment();
                break;
            }
            case SaveMaps:
            {
                setCacheFragment();
                getMapFragment().setMapDisplayState(MapDisplayState.Caching);
                getMapFragment().selectCacheTiles();
                break;
            }
            case ReadMore:
            {
                // Opens the support screen's article list for a fixed article section ID.
                new SupportActivity.Builder()
                        .listArticles(204202047L)
                        .show(this);
                break;
            }
            // The positive button, and any other item, lead to the saved maps screen.
            case DialogPositiveButton:
            {
                setONXSavedMapsFragment();
                break;
            }
            default:
            {
                setONXSavedMapsFragment();
                break;
            }
        }
    }

    @Override
    public void onReferFriends(boolean isNewUser) {
        // The title is built from the current app flavor's enum name.
        String headerText = getString(R.string.friend_referral_title, Utils.getCurrentApp().name());
        String buttonText = getString(R.string.friend_referral_send);
        int friendNumberMinimum = getResources().getInteger(R.integer.friend_referral_minimum);

        // The flag is set before the permission check and cleared when contacts open at once, so
        // only a pending request leaves it for the next onResume.
        if (isNewUser) {
            newAccountReferral = true;
        }

        // Request permissions
        PermissionHandler permissionHandler = PermissionHandler.getInstance(this);
        if (permissionHandler.getContactsPermission() == PermissionHandler.PermissionState.Granted) {
            newAccountReferral = false;
            setContactsFragment(NEW_USER_REFERRAL_CONTACTS, headerText, buttonText, friendNumberMinimum);
        } else {
            // The contacts screen then opens on the next onResume, if the newAccountReferral flag
            // is still set and the permission was granted.
            permissionHandler.requestContactsPermission();
        }
    }

    @Override
    public void onDeclineReferral() {
        int userID = getUserID();
        // Finishes the login that userCreatedAccount deferred, for the user whose ID is stored.
        ONXUser user = ONXDBUser.getUserWithUserID(userID, ONXDBHelper.getInstance());
        if (user != null) {
            userLoggedIn(user);
        }
    }

    private void onEndPurchaseFlow() {

        // Each purchase screen that is present is removed, and one back-stack entry is queued for
        // popping. All of this is asynchronous and runs in order after this method returns, so up
        // to three entries can be popped.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ONXStandardPurchaseFlowFragment onxStandardPurchaseFlowFragment =
                (ONXStandardPurchaseFlowFragment)fragmentManager.findFragmentByTag(PURCHASE_FLOW_FRAGMENT);

        if (onxStandardPurchaseFlowFragment != null) {
            fragmentManager.beginTransaction()
                    .remove(onxStandardPurchaseFlowFragment)
                    .commit();
            fragmentManager.popBackStack();
        }

        ONXElitePurchaseFlowFragment onxEliteFlowFragment =
                (ONXElitePurchaseFlowFragment)fragmentManager.findFragmentByTag(ELITE_PURCHASE_FLOW_FRAGMENT);

        if (onxEliteFlowFragment != null) {
            fragmentManager.beginTransaction()
                    .remove(onxEliteFlowFragment)
                    .commit();
            fragmentManager.popBackStack();
        }

        ONXPurchaseSelectionFragment onxPurchaseSelectionFragment =
                (ONXPurchaseSelectionFragment)fragmentManager.findFragmentByTag(PURCHASE_SELECTION_FRAGMENT_TAG);

        if (onxPurchaseSelectionFragment != null) {
            fragmentManager.beginTransaction()
                    .remove(onxPurchaseSelectionFragment)
                    .commit();
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onSelectedPremium(Integer productIdentifier) {
        setPurchaseFlowFragment(productIdentifier, false);
    }

    @Override
    public void onSelectedElite() {
        setElitePurchaseFlowFragment();
    }

    @Override
    public void onSelectedContacts(int contactsRequestCode, Set<HeaderListItem> mItems) {
        // Both codes send the SMS the same way; only the isNewUser argument passed to
        // userReferredFriends differs.
        switch (contactsRequestCode) {
            case NEW_USER_REFERRAL_CONTACTS:
                sendFriendReferralsSMS(mItems);
                ONXUser userNew = ONXDBUser.getUserWithUserID(getUserID(), ONXDBHelper.getInstance());
                if (userNew != null) {
                    userReferredFriends(userNew, true);
                }
                break;
            case WELMELIO_PUSH_REFERRAL_CONTACTS:
                sendFriendReferralsSMS(mItems);
                ONXUser userOld = ONXDBUser.getUserWithUserID(getUserID(), ONXDBHelper.getInstance());
                if (userOld != null) {
                    userReferredFriends(userOld, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFacebookReferral() {
        // The invite dialog shows only if AppInviteDialog.canShow allows it. The referral screen
        // is removed either way.
        sendFacebookInvites();
        // Removes every fragment with this tag, so stacked copies added by repeated menu taps go
        // too.
        removeFragmentsFromContainer(FACEBOOK_REFERRAL_FRAGMENT_TAG);
        secondLevelMenu = false;
        thirdLevelMenu = false;
    }


    @Override
    public void onShowLocationDialog() {
        showLocationDialog();
    }

    @Override
    public boolean locationEnabled(boolean gpsOnly) {
        // Each provider check is wrapped separately, so an exception counts that provider as off
        // without affecting the other.
        LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        // With gpsOnly the GPS result alone is returned. Otherwise either provider is enough: with
        // GPS off and network on, false gives true and true gives false.
        if (!gpsOnly) {
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }
            gps_enabled = gps_enabled || network_enabled;
        }
        return gps_enabled;
    }
    
    @Override
    public List<ONXRegion> getRegions()
    {
        return getMapFragment().getRegions();
    }

    @Override
    public ONXLayerInfo getLayerInfo(int layerID)
    {

        MapFragment mapFragment = getMapFragment();

        // Null is returned when no map exists or the map has no info for this ID.
        if (mapFragment != null)
        {
            ONXLayerInfo layerInfo = mapFragment.getLayerInfoForID(layerID);

            return layerInfo;
        }

        return null;
    }

    @Override
    public TSLayerView getLayerView(int layerID)
    {
        return getMapFragment().getLayerView(layerID);
    }

    @Override
    public void onAccessUpdated(final ONXAccess updatedAccess, boolean callMap) {
        Log.d(TAG, "onAccessUpdated");

        // The map is updated only when the caller asks for it and the access belongs to a real
        // user, with a positive ID.
        if (callMap) {
            MapFragment mapFragment = getMapFragment();
            if (mapFragment != null) {
                if (updatedAccess.getUserID() > 0) {
                    mapFragment.accessUpdated(updatedAccess, true);
                }
            }
        }

        // Remove "Get Membership" from left navigation for premium+ users
        ONXUserHelper userHelper = ONXUserHelper.getInstance();
        // For Elite or Ultimate accounts the menu's "Get Membership" entry is removed.
        // runOnUiThread runs at once on the UI thread and posts from any other thread.
        ONXAccountState accountState = userHelper.getAccountStateForUser(updatedAccess.getUserID());
        if (accountState == ONXAccountState.ONXElite || accountState == ONXAccountState.ONXUltimate) {
            final MenuFragment menuFragment = (MenuFragment)getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG);
            if (menuFragment != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuFragment.removeGetMembership();
                    }
                });
            }
        }

    }


    @Override
    public ONXAccess getUserAccess()
    {
        return getMapFragment().getUserAccess();
    }

    @Override
    public void onUpdateDataObject(ONXDataObject dataObject, boolean showLayer)
    {
        MapFragment mapFragment = getMapFragment();

        if (mapFragment != null)
        {
            // With tags enabled, the data ID is a tag ID and visibility goes through the tag,
            // skipped when no such tag exists. Otherwise the ID is treated as a layer ID.
            if (dataObject.isTagsEnabled())
            {
                int tagID = dataObject.getDataID();
                ONXTag tag = ONXDBTag.getTagWithID(tagID, ONXDBHelper.getInstance());
                if (tag != null)
                {
                    mapFragment.updateTagVisibility(tag, showLayer);
                }
            }
            else
            {
                int layerId = dataObject.getDataID();
                mapFragment.updateLayer(layerId, showLayer);
            }
        }
    }

    @Override
    public void onUpdateLayer(int layerID, boolean isVisible)
    {
        MapFragment mapFragment = getMapFragment();

        if (mapFragment != null) {
            // Unlike onUpdateDataObject, this also tells the map that the layer update is
            // finished.
            mapFragment.updateLayer(layerID, isVisible);	
            mapFragment.finishedUpdatingLayers();
        }
    }

    @Override
    public void userLoggedIn(ONXUser user) {
        // Showing the map first means initialSetup's executePendingTransactions finds a committed
        // map fragment.
        onMenuItemClicked(MenuItem.Map);

        Log.d(TAG, "userLoggedIn");
        initialSetup(user);
    }
    
    @Override
    public void onGoBack(){
    	Log.d(TAG, "onGoBack()");
    	onBackPressed();
    }
    
    @Override
    public void onSaveMap(ViewGroup container)
    {
        Log.d(TAG, "onSaveMap");

        // A pending tile conversion has to finish before new maps can be saved. Next comes the
        // network check, and only then does caching start.
        if (UserDefaults.getInstance(this).getBoolean("kTilesNeedConversion"))
        {
            showConvertTileDialog();
        }
        else if (TSUtils.isNetworkAvailable(this) == false)
        {
            // Saving maps downloads tiles, so without a network only a toast appears.
            Toast.makeText(this, "Saving Maps requires an internet connection.", Toast.LENGTH_LONG).show();
        }
        else
        {
            setCacheFragment();
            getMapFragment().selectCacheTiles();
            getMapFragment().setMapDisplayState(MapDisplayState.Caching);
            sendScreenView("Save Maps Screen");
        }
    }

    @Override
    public List<TSLayerView> getAllLayers()
    {
        return getMapFragment().getAllLayers();
    }

    @Override
    public void showOfflineMapsModeOnDialog()
    {
        String title = getString(R.string.offline_mode_on_title);
        String message = getString(R.string.offline_mode_on_message);
        String positiveButtonTitle = getString(R.string.offline_mode_on_positive_button);
        String negativeButtonTitle = getString(R.string.offline_mode_on_negative_button);
        // The negative button turns offline maps mode off in onSimpleTextDialogResult; the
        // positive one leaves it on.
        SimpleTextDialogFragment offlineModeDialog = SimpleTextDialogFragment.newInstance(OFFLINE_MAPS_MODE_TAG, title, message, positiveButtonTitle, negativeButtonTitle);
        offlineModeDialog.show(getSupportFragmentManager(), "OfflineMode");
    }

    @Override
    public void onBeginPurchaseProcess(Integer productIdentifier, boolean isUpgradePurchase)
    {
        // isUpgradePurchase is not passed on; the flavor alone decides which purchase screen
        // opens.
        doPurchasePathDecision(productIdentifier);
    }

    @Override
    public String[] getUrlsToMonitor()
    {
        // A new one-element array is built on each call, for the network monitor to check.
        String[] urlsToMonitor = {"http://www.google.com"};
        return urlsToMonitor;
    }

    @Override
    public void onEditableDialogResult(boolean accept, Integer callingTag, EditableRetryDialog dialog)
    {
        MapFragment frag = getMapFragment();
        if (frag != null) {
            frag.onEditableDialogResult(accept, callingTag, dialog);
        }
    }

    @Override
    public void onOfflineLoginDialogResult(boolean loggedIn, Integer callingTag, OfflineLoginDialogFragment dialog)
    {
        // The dialog is dismissed before either outcome is handled.
        dialog.dismiss();

        if (!loggedIn)
        {
            // A declined offline login logs out the current user, and the returned ID goes to the
            // logout path that also notifies the device login service.
            int userID = UserUtils.logoutCurrentUser(this);
            userDidLogout(userID, true);
        }
        else
        {
            DeviceLoginLogoutService deviceLoginLogoutService = DeviceLoginLogoutService.getInstance(this);
            deviceLoginLogoutService.userLoggedIn();
        }
    }

    @Override
    public void onSimpleTextDialogResult(Integer dialogID, boolean isPositiveResult)
    {
        switch (dialogID)
        {
            case SIMPLE_TEXT_DIALOG_EXIT:
                if (isPositiveResult) {
                    // Ends the whole process rather than finishing the activity.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;

            case FINISH_TILE_CONVERSION_TAG:
                if (isPositiveResult)
                {
                    MapFragment mapFragment = getMapFragment();

                    if (mapFragment != null)
                    {
                        mapFragment.resumeTilesConversion();
                    }
                }
                break;

            case LEAVE_REVIEW_TAG:
                if (isPositiveResult)
                {
                    // The store is opened through the market scheme with this app's package name.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    sendWelmelioEvent("Accepted Review Prompt");
                }
                else
                {
                    sendWelmelioEvent("Declined Review Prompt");
                }
                break;

            case LEAVE_FEEDBACK_TAG:
                if (isPositiveResult) {
                    Intent intent = new Intent(this, ContactZendeskActivity.class);
                    startActivity(intent);
                }
                break;

            case USE_LOCATION_KEY:
                if (isPositiveResult) {
                    // Location settings start with request code 0, which onActivityResult
                    // deliberately leaves unhandled.
                    Intent locIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(locIntent, 0);
                }
                break;

            case PURCHASED_FINISHED_TAG:
                // Unlock the orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // Orientation is unlocked for either answer, ending the lock set in
                // onPurchaseSuccess.
                if (isPositiveResult)
                {
                    setPurchaseSurveyFragment();
                }
                break;
            case OFFLINE_MAPS_MODE_TAG:
                // Only a negative answer turns offline maps mode off; a positive one keeps it on.
                if (!isPositiveResult)
                {
                    UserDefaults.getInstance(this).setBoolean("kTSFieldModeEnabled", false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWelmelioInAppDialogResult(boolean positiveButtonClicked)
    {
    }

    @Override
    public void onWelmelioActionDialogResult(boolean positiveButtonClicked, WelmelioInAppDialog.ActionIdentifier actionIdentifier)
    {
        switch (actionIdentifier) {
            case Review: {
                if (positiveButtonClicked) {
                    String title = "Store Review";
                    String message = "Would you please rate us in the Google Play Store?";
                    // A positive reply leads to a second prompt whose answer is handled under
                    // LEAVE_REVIEW_TAG. A negative reply opens the feedback form directly.
                    SimpleTextDialogFragment simpleTextDialogFragment = SimpleTextDialogFragment.newInstance(LEAVE_REVIEW_TAG, title, message, "Yes!", "Not Now");
                    simpleTextDialogFragment.show(getSupportFragmentManager(), "ReviewDialog");
                } else {
                    Intent feedbackIntent = new Intent(this, ContactZendeskActivity.class);
                    startActivity(feedbackIntent);
                }
                break;
            }
            default:
                break;
        }
    }

    // Static, so data stored by setPushNotificationData before any instance is resumed waits here.
    // The next onResume of any instance reads it through parsePushData and clears it.
    private static Bundle pushNotificationData = null;
    @Override
    public void onDeviceWasLoggedOut()
    {
        Log.i(TAG, "onDeviceWasLoggedOut");

        FragmentManager fragmentManager = getSupportFragmentManager();
        OfflineLoginDialogFragment offlineDialog =
                (OfflineLoginDialogFragment)fragmentManager.findFragmentByTag(DEVICE_LOGIN_LOGOUT_DIALOG_TAG);

        // The tag lookup stops a second dialog from being stacked when the service reports a
        // logout again.
        if (offlineDialog == null)
        {
            int userID = getUserID();

            // Only a stored user ID of 1 or more that also has a database row gets the re-login
            // dialog.
            if (userID >= 1)
            {
                ONXUser user = ONXDBUser.getUserWithUserID(userID, ONXDBHelper.getInstance());

                if (user != null)
                {
                    offlineDialog = OfflineLoginDialogFragment.newInstance(user.getLoginName(), null);
                    // Not cancelable, so the user must log in again or accept the logout;
                    // onOfflineLoginDialogResult handles both.
                    offlineDialog.setCancelable(false);

                    // show throws IllegalStateException when called after the state was saved. The
                    // failure is swallowed, and no dialog appears until the service reports the
                    // logout again.
                    try
                    {
                        offlineDialog.show(getSupportFragmentManager(), DEVICE_LOGIN_LOGOUT_DIALOG_TAG);
                    }
                    catch (IllegalStateException e)
                    {

                    }
                }
            }
        }
    }

    private MapFragment getMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Returns null whenever no map fragment is added, for example while only the account
        // screen exists.
        return (MapFragment)fragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG);
    }

    private void handlePagePush(int pageID) {
        // An ID with no matching page gives null, and then nothing happens, including no flush of
        // pending transactions.
        DeepLinkPage page = DeepLinkPage.fromValue(pageID);
        if (page != null) {
            switch (page) {
                case MyLayers:
                    setLayersFragment();
                    break;

                case MyBasemaps:
                    setONXBasemapsFragment();
                    break;
                case MyContent:
                    setContentFragment();
                    break;
                case QuickAccess:
                    onMapToolbarItemClick(MapFragment.MapToolbarItem.Access);
                    break;
                case Settings:
                    setONXSettingsFragment();
                    break;
                case Track:
                    onMapToolbarItemClick(MapFragment.MapToolbarItem.Activities);
                    break;
                case Markups:
                    onMapToolbarItemClick(MapFragment.MapToolbarItem.Markups);
                    break;
                case PurchaseLayers:
                    doPurchasePathDecision(null);
                    break;

                case ParcelPage:
                    setPurchaseLayerFragment();
                    break;
                case PurchaseElite:
                    // Elite purchase pages open only in the Hunt flavor and friend referral only
                    // in Roam; in other flavors those pages do nothing.
                    if (Utils.getCurrentApp() == AppFlavor.Hunt) {
                        setElitePurchaseFlowFragment();
                    }
                    break;
                case PurchasePremium:
                    setPurchaseFlowFragment(null, false);
                    break;
                case FriendReferral:
                    // Setting this flag marks the referral as started by a push, so a contacts
                    // grant picked up in onResume opens contacts with
                    // WELMELIO_PUSH_REFERRAL_CONTACTS.
                    if (Utils.getCurrentApp() == AppFlavor.Roam) {
                        // Marks the referral as push-started, so a contacts grant picked up in
                        // onResume opens contacts with WELMELIO_PUSH_REFERRAL_CONTACTS.
                        welmelioFriendReferral = true;
                        setFriendReferralFragment(false);
                    }
                    break;
                default:
                    break;
            }

            // The queued transactions are flushed on the UI thread, so the chosen page is added
            // even when the request arrived from another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.executePendingTransactions();
                }
            });
        }
    }

    private void doPurchasePathDecision(Integer purchasableID) {
        // Hunt passes the ID to the selection screen. Other flavors ignore it and open the
        // standard flow with a null product, which that flow resolves itself.
        if (Utils.getCurrentApp() == AppFlavor.Hunt) {
            setPurchaseDecisionFragment(purchasableID);
        } else {
            setPurchaseFlowFragment(null, false);
        }
    }

    private void handleLayerPush(int layerID) {
        // A layer push needs a map and known layer info; otherwise it is silently ignored.
        if (getMapFragment() != null) {
            ONXLayerInfo layerInfo = getMapFragment().getLayerInfoForID(layerID);

            if (layerInfo != null) {
                ONXDataObject dataObject = new ONXDataObject(layerInfo);
                setLayersFragment();
                // The layers screen is queued first and the settings screen second, both with
                // back-stack entries, so Back from the settings returns to the layers list.
                setLayerSettingsFragment(dataObject, LayerSettingsSource.Push);
                // Both queued screens are added before this returns.
                getSupportFragmentManager().executePendingTransactions();
            }
        }
    }

    private void handlePurchasePush(int purchaseID) {
        // 0, negative IDs and the receiver's default of -1 are all ignored.
        if (purchaseID > 0) {
            setPurchaseDetailsFragment(purchaseID, false);
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void handleUrlPush(String urlString) {
        // Null, empty and non-matching strings are rejected and logged; valid URLs open as a
        // second-level web page titled with the app name.
        if (urlString != null && !urlString.isEmpty() && validateUrl(urlString)) {
            secondLevelMenu = true;
            String title = getString(R.string.app_name);
            setWebViewFragment(title, urlString, WELMELIO_URL_TAG);
            getSupportFragmentManager().executePendingTransactions();
        } else {
            Log.e(TAG, "Invalid URL from Welmelio push");
        }
    }

    private boolean validateUrl(String url) {
        // matches() needs the whole string to be a web URL, so text before or after a URL makes it
        // fail.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    private void showLocationDialog() {
        // Not cancelable. The answer is handled under USE_LOCATION_KEY, where a positive reply
        // opens the location settings.
        SimpleTextDialogFragment simpleTextDialogFragment = SimpleTextDialogFragment.newInstance(USE_LOCATION_KEY, "Use Location?", getString(R.string.account_location_permission));
        simpleTextDialogFragment.setCancelable(false);
        simpleTextDialogFragment.show(getSupportFragmentManager(), "UseLocation");

        // The flag is cleared once the dialog has been shown, whatever the user answers.
        UserDefaults.getInstance(this).setBoolean("ShowLocationDialog", false);
    }

    private void showNoLocationMessage() {
        String title = getString(R.string.no_location_message_title);
        String message = getString(R.string.no_location_message_message);
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "OK");

        messageDialogFragment.show(getSupportFragmentManager(), "NoLocationDialog");
    }

    private void initializeSymbolHelper()
    {
        DisplayMetrics displayMetrics = TSUtils.getMetrics(this);
        int heightFromDPI = SymbolHelper.getSymbolHeightFromDPI(displayMetrics);

        // -1 means no height could be derived from the density, so a size based on the screen
        // dimensions is used instead.
        if (heightFromDPI == -1)
        {
            heightFromDPI = getSymbolHeightFromHeightAndWidth(displayMetrics);
        }

        SymbolHelper.ConstantHeightHelper constantHeightHelper = new SymbolHelper.ConstantHeightHelper(heightFromDPI);

        SymbolHelper.getInstance().setHeightHelper(constantHeightHelper);
    }

    private int getSymbolHeightFromHeightAndWidth(DisplayMetrics displayMetrics)
    {
        // Phones average the two dimensions; tablets take half the shorter side. The result is
        // then scaled by 0.125. For example, a 1080×1920 phone gives (1080+1920)/2 = 1500 and
        // 1500×0.125 = 187, while a 1600×2560 tablet gives 1600×0.5 = 800 and 800×0.125 = 100.
        int totalPadding = (int)((displayMetrics.heightPixels + displayMetrics.widthPixels) / 2.0f);

        if (TSUtils.isTablet(this))
        {
            totalPadding = (int)(Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) * 0.5);
        }

        int buttonHeight = (int)(totalPadding * 0.125);

        return buttonHeight;
    }

    private void clearBackStackImmediately() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an empty stack nothing happens.
        int stackCount = fragmentManager.getBackStackEntryCount();
        if (stackCount >= 1) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
            // Popping inclusive to the first entry's ID empties the whole stack at once.
            // popBackStackImmediate throws IllegalStateException once the state is saved, which is
            // what onMigrationFinished catches around the setters that call this.
            fragmentManager.popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void removeFragmentsFromContainer(String tag) {
        List<Fragment> removedFragments = new ArrayList<>();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        // Each pass removes one fragment synchronously and looks the tag up again, so stacked
        // copies are removed one by one. The list stops the loop if the same instance is returned
        // again after its removal.
        while (fragment != null  && !removedFragments.contains(fragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            removedFragments.add(fragment);

            fragment = getSupportFragmentManager().findFragmentByTag(tag);
        }
    }

    private void showPurchaseInProgressDialog() {
        String title = "Purchase in Progress";
        String message = getString(R.string.purchase_in_progress);
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "OK");
        messageDialogFragment.show(getSupportFragmentManager(), "PurchaseInProgress");
    }

    private void setUpEmailIntent(String title) {
        // The support address goes in EXTRA_EMAIL as a one-element array and the subject in
        // EXTRA_SUBJECT. If no app can handle the Intent, the failure is only logged.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Activity not Found");
        }
    }

    private void onSubMenuBackPressed() {
        // Going back from a second-level screen is the same as choosing Map from the menu.
        onMenuItemClicked(MenuItem.Map);
    }
    
    private boolean checkLogin(){
    	MapFragment mapFragment = getMapFragment();
        // The user ID comes from the map fragment, which must exist, not from the stored
        // UserIDKey.
        int userID = mapFragment.getUserId();
        
        if (userID > 0){
        	return true;
        }
        else {
        	return false;
        }
    }
    
    private void userDidLogout(int userID, boolean deviceLoginCheck) {
        // deviceLoginCheck is true only from the offline login dialog; the service is told about
        // the logout only then. The account screen replaces the map before Welmelio logs out.
        Log.i(TAG, "userDidLogout");

        if (deviceLoginCheck)
        {
            DeviceLoginLogoutService deviceLoginLogoutService = DeviceLoginLogoutService.getInstance(this);
            deviceLoginLogoutService.userLoggedOut(userID);
        }

        setAccountFragment(true);

        Welmelio.getInstance().logout();

    }

    /*************************************************************************************************************************************
     * Called when the data migration has finished
     ************************************************************************************************************************************/
    @Override
    public void onMigrationFinished(ONXUser user)
    {
        // A positive user ID opens the map and finishes login; otherwise the account screen opens.
        // Any exception caught around the fragment setters sets a missed flag that onResume
        // retries.
        if (user.getUserID() > 0)
        {
            UserDefaults.getInstance(this).setBoolean("ShowLocationDialog", false);
            currentMenu = MenuItem.Map;
            try {
                setMapFragment();
                initialSetup(user);
            } catch (IllegalStateException ex) {
                missedInitialSetup = true;
                userMissedSetup = user;
                // this will run in onResume
            }
        }
        else
        {
            currentMenu = MenuItem.Account;
            // This branch catches any Exception, while the others catch only
            // IllegalStateException.
            try
            {
                setAccountFragment(false);
            }
            catch (Exception ex)
            {
                missedSetAccount = true;
                //this will run in onResume
            }

            // Matches onCreate: when CoreDataLoader reports that ICD is not loaded, the map is set
            // up as well.
            if (!CoreDataLoader.getInstance(this).isICDLoaded())
            {
                try {
                    setMapFragment();
                } catch (IllegalStateException ex) {
                    missedInitialSetup = true;
                    //this will run in onResume
                }
            }
        }
    }

    private void setUpdateVersionFragment(ONXUser user, boolean loadTestData)
    {
        ONXUpdateVersionFragment updateVersionFragment =
                (ONXUpdateVersionFragment) getSupportFragmentManager().findFragmentByTag(UPDATE_VERSION_FRAGMENT);

        if (updateVersionFragment == null) {
            updateVersionFragment = ONXUpdateVersionFragment.newInstance();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.front_container, updateVersionFragment, UPDATE_VERSION_FRAGMENT)
                    .commit();

            if (user != null)
            {
                // The setters act on the fragment object right away, even though the commit that
                // adds it is still queued.
                updateVersionFragment.setUser(user);
            }

            updateVersionFragment.setShouldCreateTestData(loadTestData);
        }
    }

    /*************************************************************************************************************************************
     * Google analytics and Firebase
     ************************************************************************************************************************************/
    private void sendScreenView(String name)
    {
        // GoogleAnalyticsTrackers supplies the tracker; the screen name stays set on it for later
        // hits too.
        Tracker t = GoogleAnalyticsTrackers.getTracker(this);
        t.setScreenName(name);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void sendGoogleAnalyticsEvent(String category, String action, String label)
    {
        Tracker t = GoogleAnalyticsTrackers.getTracker(this);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    private  void sendFirebaseAnalyticsEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("Test_key", "Test_value");
        mFirebaseAnalytics.logEvent("Test_String", bundle);
    }

    // 0 means no stored user. Callers test for a value above 0, or 1 or more, before treating it
    // as a login.
    private int getUserID() { return UserDefaults.getInstance(this).getInt("UserIDKey", 0); }

    /*************************************************************************************************************************************
     * Send Friend Referrals
     ************************************************************************************************************************************/
    private boolean sendFriendReferralsSMS(Set<HeaderListItem> adapterItems) {

        // Collect the phone numbers
        List<String> friendsToContact = new ArrayList<String>();
        // Only contacts with secondary text, the phone number, are collected. Items without it are
        // skipped.
        for (HeaderListItem item : adapterItems) {
            if (item.getSecondaryText() != null) {
                friendsToContact.add(item.getSecondaryText());
            }
        }

        // Get delimiter for SMS
        String delimiter = ";";
        // One device manufacturer, matched case-insensitively, gets a comma as the recipient
        // separator; every other device uses a semicolon.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            delimiter = ",";
        }

        // Set friends numbers
        StringBuilder stringBuilder = new StringBuilder();
        // Separators go only between numbers. For example, a, b and c give "a;b;c", an empty set
        // gives an empty recipient list, and the URI becomes smsto: followed by that text.
        for (int i = 0; i < friendsToContact.size(); i++) {
            stringBuilder.append(friendsToContact.get(i));
            if (i < friendsToContact.size()-1) {
                stringBuilder.append(delimiter);
            }
        }

        // Create smart SMS link
        String smsLink = String.format(Locale.US, "smsto:%s", stringBuilder.toString());
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsLink));
        smsIntent.putExtra("sms_body", String.format(Locale.US, "%s --> %s",
                getString(R.string.friend_referral_base_text),
                getString(R.string.friend_referral_smart_link)));
        // The body joins two string resources with an arrow. The exit_on_sent extra is set as a
        // boolean.
        smsIntent.putExtra("exit_on_sent", true);
        startActivity(smsIntent);

        // Always returns true.
        return true;
    }

    private void userReferredFriends(final ONXUser user, boolean isNewUser) {
        // Shows the map before recording the referral.
        onMenuItemClicked(MenuItem.Map);
        ONXUserHelper userHelper = ONXUserHelper.getInstance();
        // The referral is recorded on the shared ONXUserHelper for this user ID before any dialog
        // appears.
        userHelper.userCompletedFriendReferral(user.getUserID());
        String title = getString(R.string.friend_referral_confirmation_title);
        String message = getString(R.string.friend_referral_confirmation_message);
        String button = getString(R.string.friend_referral_confirmation_button);

        // A new user on a started activity sees the confirmation dialog after 5000 ms, and its
        // button runs the deferred initialSetup. A new user whose activity is not started falls
        // through to the Roam branch instead.
        if (isNewUser && started) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "userLoggedIn");
                            initialSetup(user);
                        }
                    });

            final AlertDialog alertDialog = alertBuilder.create();

            // The dialog is built now but shown from the runnable, 5 seconds later on this
            // thread's looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    alertDialog.show();
                }
            }, 5000);

        } else if (Utils.getCurrentApp() == AppFlavor.Roam) {
            // In Roam, a user with a trial membership is flagged, and onResume then sends the
            // trial extension request.
            ONXMembershipAccess trialAccess = getTrialMembershipAccess(user);
            if (trialAccess != null) {
                UserDefaults.getInstance(this).setBoolean("NeedTrialExtension", true);
            }
        }
    }

    private void extendUserTrial(ONXMembershipAccess trialAccess, ONXUser user) {
        ONXExtendTrialSubscriptionRequest extendTrialSubscriptionRequest =
                new ONXExtendTrialSubscriptionRequest(trialAccess.getSubscriptionID(), user.getUserID());
        // The request is sent with this activity as delegate; its result comes back through
        // coreDataRequestFinished.
        extendTrialSubscriptionRequest.send(ONXConnector.getInstance(), this, this);
    }

    private ONXMembershipAccess getTrialMembershipAccess(ONXUser user) {
        ONXMembershipAccess result = null;
        List<ONXMembershipAccess> userMemberships =
                ONXDBMembershipAccess.getMembershipAccessForUser(user.getUserID(), ONXDBHelper.getInstance());
        // Returns the first trial membership in list order. If the list is null or holds no trial,
        // the result is null.
        if (userMemberships != null) {
            for (ONXMembershipAccess membershipAccess : userMemberships) {
                if (membershipAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                    result = membershipAccess;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void coreDataRequestFinished(ONXRequest request, final ONXResponse response) {

        // Only trial extension responses are handled; every other request type is ignored.
        switch (request.getRequestType()) {
            case ONXRequestTypeExtendTrialSubscription:
                String title;
                String message;
                String button;
                // Success clears NeedTrialExtension and pushes the returned access to the map on
                // the UI thread. Failure sets the flag again, so the next onResume retries the
                // request after its delay.
                if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                    UserDefaults.getInstance(this).setBoolean("NeedTrialExtension", false);
                    if (getMapFragment() != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getMapFragment().accessUpdated((ONXAccess)response.getResult(), true);
                            }
                        });

                    }
                    title = getString(R.string.friend_referral_confirmation_title);
                    message = getString(R.string.friend_referral_confirmation_message);
                    button = getString(R.string.friend_referral_confirmation_button);
                } else {
                    UserDefaults.getInstance(this).setBoolean("NeedTrialExtension", true);
                    title = getString(R.string.friend_referral_failed_title);
                    message = getString(R.string.friend_referral_failed_message);
                    button = getString(R.string.friend_referral_failed_button);
                }

                // Must show messages on UI thread
                final String finalTitle = title;
                final String finalMessage = message;
                final String finalButton = button;
                // Both outcomes end in a dialog, posted to the UI thread because it is a fragment
                // transaction.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFriendReferralFinishedDialog(finalTitle, finalMessage, finalButton);
                    }
                });

                break;
            default:
                break;
        }
    }

    private void showFriendReferralFinishedDialog(String title, String message, String button) {
        // Any exception from show, such as one raised after the state was saved, is caught and
        // only logged.
        MessageDialogFragment messageDialogFragment =  MessageDialogFragment.newInstance(title, message, button);
        try {
            messageDialogFragment.show(getSupportFragmentManager(), "FriendReferralMessage");
        } catch (Exception ex) {
            Log.e(TAG, "showFriendReferralFinishedDialog");
        }
    }

    /*************************************************************************************************************************************
     * Welmelio in-app messages
     ************************************************************************************************************************************/
    private WelmelioInAppMessageListener inAppMessageListener = new WelmelioInAppMessageListener()
    {
        @Override
        public void onInAppMessageReceived(String topMessage, Bundle inAppBundle)
        {
            // Skipped entirely once the activity is destroyed.
            Log.i(TAG, "Received InAppMessage");
            if (!isDestroyed()) {

                // Priority order is a referral key, then a membership key, then a generic message,
                // so a bundle with several keys shows only the first matching dialog.
                if (inAppBundle.getString("k_referral_identifier") != null)
                {
                    WelmelioFriendReferralDialog welmelioFriendReferralDialog = WelmelioFriendReferralDialog.newInstance();
                    welmelioFriendReferralDialog.show(getSupportFragmentManager(), WELMELIO_FRIEND_REFERRAL_TAG);

                    // With no menu level set, the referral dialog counts as second level, so Back
                    // afterwards returns to the map.
                    if (!secondLevelMenu && !thirdLevelMenu) {
                        secondLevelMenu = true;
                    }
                }
                else if (inAppBundle.getString("k_membership_identifier") != null)
                {
                    WelmelioPurchaseDialog welmelioPurchaseDialog = WelmelioPurchaseDialog.newInstance();
                    welmelioPurchaseDialog.show(getSupportFragmentManager(), WELMELIO_PURCHASE_TAG);
                }
                else
                {
                    WelmelioInAppDialog welmelioInAppDialog = WelmelioInAppDialog.newInstance(topMessage, inAppBundle);
                    welmelioInAppDialog.show(getSupportFragmentManager(), "WelmelioInApp");
                }
            }
        }
    };

    @Override
    public void onWelmelioFriendReferralDecision(boolean positiveButtonClicked) {

        // Declining does nothing. Accepting opens contacts when the permission is already granted;
        // otherwise it sets the flag so onResume opens contacts once the permission is granted.
        if (positiveButtonClicked) {
            PermissionHandler permissionHandler = PermissionHandler.getInstance(this);
            if (permissionHandler.getContactsPermission() == PermissionHandler.PermissionState.Granted) {
                String title = getString(R.string.friend_referral_title, Utils.getCurrentApp().name());
                String button = getString(R.string.friend_referral_send);
                int minimum = getResources().getInteger(R.integer.friend_referral_minimum);
                setContactsFragment(WELMELIO_PUSH_REFERRAL_CONTACTS, title, button, minimum);
            } else {
                welmelioFriendReferral = true;
                permissionHandler.requestContactsPermission();
            }
        }
    }

    @Override
    public void onWelmelioPurchaseDecision(boolean positiveButtonClicked) {
        if (positiveButtonClicked) {
            // Uses the same flavor-dependent route as the Store menu item, with no product chosen.
            doPurchasePathDecision(null);
        }
    }

    /*************************************************************************************************************************************
     * Welmelio events
     ************************************************************************************************************************************/
    private void sendWelmelioEvent(String message) {
        // Forwards the event name to the Welmelio singleton.
        Welmelio.getInstance().trackEvent(message);
    }

    /*************************************************************************************************************************************
     * Facebook Invite
     ************************************************************************************************************************************/
    private void sendFacebookInvites() {

        String link = getString(R.string.facebook_invite_app_url);
        String imageUrl = getString(R.string.facebook_invite_url_image);

        // When AppInviteDialog.canShow is false, no invite is shown and nothing is reported.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(link)
                    .setPreviewImageUrl(imageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        }
    }

    // Makes sure at most one deferred app link acts per activity lifetime; see initialSetup.
    // onCreate resets it on a fresh launch and restores it after recreation.
    private boolean ignoreDeferredDeepLink;
    private void handleFacebookPush(Uri targetUrl) {

        // A null link is only logged.
        if (targetUrl == null) {
            Log.e(TAG, "Yep, Null");
        } else {
            // Grab parameters
            String pageIdentifierString = targetUrl.getQueryParameter("k_page_identifier");
            String layerIdentifierString = targetUrl.getQueryParameter("k_layers_identifier");
            String purchaseIdentifierString = targetUrl.getQueryParameter("k_purchase_identifier");
            String urlString = targetUrl.getQueryParameter("k_url_identifier");

            // Same keys and priority as parsePushData, but read from the link's query parameters.
            // There is no catch here, so a NumberFormatException from Integer.decode reaches the
            // caller.
            if (pageIdentifierString != null) {
                Log.i(TAG, "Page push");
                int pageID = Integer.decode(pageIdentifierString.trim());
                handlePagePush(pageID);
            } else if (layerIdentifierString != null) {
                Log.i(TAG, "Layer push");
                int layerID = Integer.decode(layerIdentifierString.trim());
                handleLayerPush(layerID);
            } else if (purchaseIdentifierString != null) {
                Log.i(TAG, "Purchase push");
                int purchaseID = Integer.decode(purchaseIdentifierString.trim());
                handlePurchasePush(purchaseID);
            } else if (urlString != null) {
                Log.i(TAG, "Blog push");
                handleUrlPush(urlString);
            }
        }
    }

    /*************************************************************************************************************************************
    * Show convert tile dialog
    ************************************************************************************************************************************/
    private void showConvertTileDialog()
    {
        // A positive answer resumes the tile conversion on the map, under
        // FINISH_TILE_CONVERSION_TAG.
        String title = getString(R.string.saved_maps_title);		
		String message = getString(R.string.finish_saved_maps_conversion_message);
		String positive = getString(R.string.finish_saved_maps_conversion_confirm);
		String negative = getString(R.string.finish_saved_maps_conversion_deny);
		SimpleTextDialogFragment convertTilesDialog = SimpleTextDialogFragment.newInstance(FINISH_TILE_CONVERSION_TAG, title, message, positive, negative);
		convertTilesDialog.show(getSupportFragmentManager(), "ConvertTiles");
    }

    /*************************************************************************************************************************************
     * Report Errors
     ************************************************************************************************************************************/
    private void reportMapError() {
        // The menu entry and the help entry both open the same error report screen.
        setReportErrorFragment();
    }

    private void setReportErrorFragment() {
        // An existing report screen is reused, but the menu levels are set to third level either
        // way.
        ErrorReportingFragment errorReportingFragment = (ErrorReportingFragment)
                getSupportFragmentManager().findFragmentByTag(REPORT_ERROR_FRAGMENT);

        if (errorReportingFragment == null) {
            errorReportingFragment = ErrorReportingFragment.newInstance();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.front_container, errorReportingFragment, REPORT_ERROR_FRAGMENT)
                    .commit();
        }

        secondLevelMenu = false;
        thirdLevelMenu = true;
    }

    /*************************************************************************************************************************************
     * Returns whether the activity is started
     ************************************************************************************************************************************/
    public static boolean isStarted()
    {
        // Reads the static flag that onStart sets and onStop clears, so it reflects whichever
        // instance changed it last.
        return started;
    }

    public static void setPushNotificationData(Bundle data)
    {
        // Stores the data for the next onResume of any instance; passing null discards any data
        // that is still pending.
        pushNotificationData = data;
    }
}
