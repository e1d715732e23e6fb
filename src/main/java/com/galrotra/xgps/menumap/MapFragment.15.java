package com.galrotra.xgps.menumap;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.welmelio.sdk.EmptyCredentialsException;
import com.welmelio.sdk.IWelmelioUserCredentials;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.coredata.user.ONXUserHelper;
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
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.region.ONXRegion;
import com.galrotra.xgps.region.SelectedRegions;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utilities.TSScalebar;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.UserUniquePreferences;
import com.galrotra.xgps.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

public class MapFragment extends Fragment implements
        TSMapView.ITSMapViewListener,
        MessageDialogFragment.MessageDialogListener,
        ONXRequestDelegate,
        ONXRegionsDelegate,
        CoreDataLoaderDelegate,
        SelectTrialDialogFragment.SelectTrialDialogListener,
        EditableRetryDialog.EditableRetryDialogListener,
        ITSCacheGeneratorDelegate,
        OnStatusChangedListener,
        OnPanListener,
        ONXTrackHelper.TrackHelperInteractionListener,
        ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
        SearchTypeController.SearchTypeControllerListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
        ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
        PurchaseController.PurchaseControllerListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        ConversionDecisionDialog.ConversionDecisionInteractionListener,
        ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
        OverlayDialogFragment.OverlayDialogInteractionListener,
        ImageDialogFragment.ImageDialogListener,
        ImageSourceDialogFragment.ImageSourceDialogListener,
        ReportErrorDialog.OnReportErrorDialogInteractionListener,
        CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
        SelectStateDialogFragment.SelectStateDialogListener {

    private TSMapView map;


    // Regions

    // all known ONXRegions
    private List<ONXRegion> allRegions = Collections
            .synchronizedList(new ArrayList<ONXRegion>());


    private boolean doPhotoMarkup = false;

    private int userID;

    // Basemap Layer

    private ONXLayer basemapLayer;

    // interaction object
    private OnMapFragmentInteractionListener menuListener;

    // access

    private volatile ONXAccess userAccess;

    /**
     * Volatile because the delayed runnables read this flag, together with userAccess, after the
     * callbacks that set them have run.
     */
    private volatile boolean accessServerUpdated = false;

    // created on the first purchase with this fragment as listener - handles purchase process of Purchasables
    private PurchaseController purchaseController;

    // current Purchasable of a purchase process
    private ONXPurchasable currentPurchasable;

    private LayerInfoManager layerInfoManager;

    private String mapState;

    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);

    private TrackSynchronizer trackSynchronizer = new TrackSynchronizer(this);

    private TSScalebar scalebar;

    private TextView activeMarkupTitle;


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
}
