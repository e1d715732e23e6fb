package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimatorTask;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUserLayer;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentProgressDelegate;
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
import com.galrotra.xgps.layersbasemaps.ITagUpdateListener;
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utilities.TSScalebar;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map screen fragment that receives callbacks from the map view, the data loaders, purchase and
 * search controllers and many dialogs. Its chrome is set per MapDisplayState through three
 * ViewFlippers and a set of overlay views.
 */
public class MapFragment extends Fragment implements TSMapView.ITSMapViewListener, MessageDialogFragment.MessageDialogListener, ONXRequestDelegate, ONXRegionsDelegate, CoreDataLoaderDelegate, SelectTrialDialogFragment.SelectTrialDialogListener, EditableRetryDialog.EditableRetryDialogListener, ITSCacheGeneratorDelegate, OnStatusChangedListener, OnPanListener, ONXTrackHelper.TrackHelperInteractionListener, ONXPurchaseHelper.ONXPurchaseHelperInitializedListener, SearchTypeController.SearchTypeControllerListener, EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener, ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener, PurchaseController.PurchaseControllerListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener, ConversionDecisionDialog.ConversionDecisionInteractionListener, ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener, OverlayDialogFragment.OverlayDialogInteractionListener, ImageDialogFragment.ImageDialogListener, ImageSourceDialogFragment.ImageSourceDialogListener, ReportErrorDialog.OnReportErrorDialogInteractionListener, CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener, SelectStateDialogFragment.SelectStateDialogListener {

    private ViewFlipper bottomBarFlipper;
    private ViewFlipper secondRowFlipper;
    private ViewFlipper topBarFlipper;
    private TSMapView map;
    /**
     * Volatile so a null check on another thread sees the latest assignment;
     * toggleTrialNoticeLayout does nothing while it is null.
     */
    private volatile ONXAccess userAccess;
    private TextView coordText;
    private View trialNoticeLayout;
    private View centerCrosshair;
    private ImageView compass;
    private View saveButton;
    //---------------------------------------------------------------------------------------------
    // Synchronization
    //---------------------------------------------------------------------------------------------

    private boolean notifyFailedLayers = true;

    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);
    private TrackSynchronizer trackSynchronizer = new TrackSynchronizer(this);
    private TSLayerDownloadEstimatorTask estimatorTask;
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

    private MapDisplayState mapDisplayState;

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

    private TSScalebar scalebar;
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

    private View offlineMapsMode;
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

    private LayerInfoManager layerInfoManager;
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
    }
    //endregion
}
