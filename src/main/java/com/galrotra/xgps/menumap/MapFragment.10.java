package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.Toast;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSCacheDetailLevel;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsmarkups.GraphicsLayerSketchState;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSGrid;
import com.briritia.neotreksgrid.tsservice.objects.ITSBundle;
import com.briritia.neotreksgrid.tsservice.objects.ITSUser;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.regions.ONXRegionsLayer;
import com.galrotra.coredata.regions.ONXRegionsOperation;
import com.galrotra.coredata.regions.ONXRegionsOperationType;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.coredataloader.CoreDataUpdateType;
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
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.layerpopup.LayerPopupController;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.region.ONXRegion;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.tsofflinelayer.TSRoamCacheGenerator;
import com.galrotra.xgps.utilities.TSScalebar;
import com.galrotra.xgps.utils.GPSButtonController;
import com.galrotra.xgps.utils.Utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import galrotra.xgps.R;

/**
 * Map screen fragment. It is the listener for the map view, the regions layer, core data loading,
 * purchases, track logging and many dialogs, so most methods are callbacks whose calling thread is
 * decided elsewhere.
 */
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

    private TextView coordText;
    private GraphicsLayerSketchState graphicsLayerSketchState;
    private TSMapView map;
    private MapDisplayState mapDisplayState;
    private OnMapFragmentInteractionListener menuListener;
    private ONXRegionsLayer regionsLayer;
    private boolean resumed;
    private TSScalebar scalebar;
    private ONXTrackHelper trackHelper;
    private volatile ONXAccess userAccess;
    private int userID;
    private volatile boolean accessServerUpdated = false;
    private List<Integer> layersInMapView = new ArrayList<>();
    private List<Integer> bundlesInMapView = new ArrayList<>();
    private boolean restoreGrid = false;
    private boolean firstFragmentCreation = true;
    /**
     * A synchronized list makes each add from the regions query callback atomic; iterating it
     * still needs a lock on the list itself.
     */
    private List<ONXRegion> allRegions = Collections.synchronizedList(new ArrayList<>());
    private Boolean layerQueryNotice = null;
    private int currentGridZoomLevel = 0;
    /**
     * Set when a field mode change could not be applied yet; mapDidLoad applies it once the map is
     * loaded.
     */
    boolean missedFieldModeUpdate = false;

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
}
