package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsofflinelayer.AGSLOD;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSGrid;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.coredataloader.HeartBeat;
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
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchResultModel;
import com.galrotra.xgps.search.SearchType;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utilities.TSScalebar;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.GPSButtonController;
import com.galrotra.xgps.utils.PermissionHandler;
import com.galrotra.xgps.utils.Utils;

import galrotra.xgps.R;

/**
 * Hosts the main map view. It reacts to lifecycle changes by pausing and resuming the map,
 * location, heartbeats and sync timers, and it receives callbacks from the many dialogs and
 * helpers it implements.
 */
public class MapFragment extends Fragment implements TSMapView.ITSMapViewListener,
        MessageDialogFragment.MessageDialogListener, ONXRequestDelegate, ONXRegionsDelegate, CoreDataLoaderDelegate,
        SelectTrialDialogFragment.SelectTrialDialogListener, EditableRetryDialog.EditableRetryDialogListener,
        ITSCacheGeneratorDelegate, OnStatusChangedListener, OnPanListener,
        ONXTrackHelper.TrackHelperInteractionListener, ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
        SearchTypeController.SearchTypeControllerListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
        ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
        PurchaseController.PurchaseControllerListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        ConversionDecisionDialog.ConversionDecisionInteractionListener,
        ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
        OverlayDialogFragment.OverlayDialogInteractionListener, ImageDialogFragment.ImageDialogListener,
        ImageSourceDialogFragment.ImageSourceDialogListener, ReportErrorDialog.OnReportErrorDialogInteractionListener,
        CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
        SelectStateDialogFragment.SelectStateDialogListener {

    private TSMapView map;
    private ONXLayer basemapLayer;

    /**
     * Holds the result of map.retainState() from the last onPause. It stays null until the first
     * pause.
     */
    private String mapState = null;

    private boolean resumed = false;

    private SearchTypeController currentType;

    /**
     * Its synchronization timer is stopped in onPause, as is the markup synchronizer's.
     */
    private TrackSynchronizer trackSynchronizer = new TrackSynchronizer(this);

    private ViewFlipper topBarFlipper;
    private ViewFlipper secondRowFlipper;
    private SearchView searchInput;
    private ListView previousSearchList;
    private ImageButton gpsButton;
    private ViewFlipper bottomBarFlipper;

    private TextView coordText;

    private ImageView compass;

    private View acquiringTrial;

    private TSScalebar scalebar;


    private boolean doPhotoMarkup = false;
    private boolean showEliteStateList = false;
    private View saveButton;



    private View offlineMapsMode;
    private View trialNoticeLayout;

    private MapDisplayState mapDisplayState;
    private View centerCrosshair;

    private OnMapFragmentInteractionListener menuListener;

    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);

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

}
