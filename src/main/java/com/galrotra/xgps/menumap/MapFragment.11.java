package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSCacheAction;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsdummylayer.TSDefaultTileInfo;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsofflinelayer.AGSLOD;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.ITSRequestStatisticsProvider;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.briritia.neotreksgrid.tsofflinelayer.TSDownloadEstimatorListener;
import com.briritia.neotreksgrid.tsofflinelayer.TSGrid;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimate;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimator;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimatorTask;
import com.briritia.neotreksgrid.tsofflinelayer.TSRequestStatisticsProvider;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.utilities.NTUpdate;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.tracks.ONXTrackPoint;
import com.galrotra.xgps.ONXUIService;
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
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.PermissionHandler;
import com.galrotra.xgps.utils.Utils;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galrotra.xgps.R;

public class MapFragment extends Fragment implements TSMapView.ITSMapViewListener, MessageDialogFragment.MessageDialogListener,
        ONXRequestDelegate, ONXRegionsDelegate, CoreDataLoaderDelegate, SelectTrialDialogFragment.SelectTrialDialogListener,
        EditableRetryDialog.EditableRetryDialogListener, ITSCacheGeneratorDelegate, OnStatusChangedListener, OnPanListener, ONXTrackHelper.TrackHelperInteractionListener,
        ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
        SearchTypeController.SearchTypeControllerListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener, ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
        PurchaseController.PurchaseControllerListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        ConversionDecisionDialog.ConversionDecisionInteractionListener, ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
        OverlayDialogFragment.OverlayDialogInteractionListener, ImageDialogFragment.ImageDialogListener, ImageSourceDialogFragment.ImageSourceDialogListener,
        ReportErrorDialog.OnReportErrorDialogInteractionListener, CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
        SelectStateDialogFragment.SelectStateDialogListener {

    private TSCacheHistory activeCache;

    /**
     * Volatile because access is read from callbacks that may run off the main thread.
     */
    private volatile ONXAccess userAccess;

    private int userID;

    private TSMapView map;

    private OnMapFragmentInteractionListener menuListener;

    private Dialog cachingDialog;

    private TextView progressText;

    private ITSRequestStatisticsProvider statisticsProvider = new TSRequestStatisticsProvider();
    private TSLayerDownloadEstimatorTask estimatorTask;
    private final Object ESTIMATE_LOCK = new Object();

    private boolean doPhotoMarkup = false;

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
}
