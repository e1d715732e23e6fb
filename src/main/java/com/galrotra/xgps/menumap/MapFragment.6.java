package com.galrotra.xgps.menumap;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsservice.objects.ITSDataset;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResolveConflictStrategy;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.regions.ONXRegionsOperation;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentOperation;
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
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galrotra.xgps.R;

public class MapFragment extends Fragment
        implements TSMapView.ITSMapViewListener,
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

    //region Members

    private boolean _checkIfCurrentLayersHaveUpdated;
    private ONXLayer basemapLayer;
    private ONXPurchasable currentPurchasable;
    private Date lastMapDrawUpdateDate;
    private LayerInfoManager layerInfoManager;
    private TSMapView map;
    private volatile boolean restorePurchasesInProgress;
    private volatile ONXAccess userAccess;
    private int userID;
    private volatile boolean accessServerUpdated = false;
    private boolean dialogShowing = false;
    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);
    private List<ONXPurchaseHelper.PurchasedPurchasableData> purchasesToRestore = null;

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
                if (layerView.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusFailed && layerView.getErrorCode() == -1404) {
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
}
