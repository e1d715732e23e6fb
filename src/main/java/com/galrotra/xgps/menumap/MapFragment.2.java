package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.GraphicsLayerSketchState;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimate;
import com.briritia.utils.Log;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBIcon;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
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
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.ONXMarkupManagerDelegate;
import com.galrotra.xgps.markupsshare.ONXSaveMarkupError;
import com.galrotra.xgps.markupsshare.SymbolLoadTaskDelegate;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.trek.ONXTrackService;
import com.galrotra.xgps.utils.DrawerManager;
import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class MapFragment extends Fragment
        implements TSMapView.ITSMapViewListener, MessageDialogFragment.MessageDialogListener, ONXRequestDelegate, ONXRegionsDelegate,
        CoreDataLoaderDelegate, SelectTrialDialogFragment.SelectTrialDialogListener, EditableRetryDialog.EditableRetryDialogListener,
        ITSCacheGeneratorDelegate, OnStatusChangedListener, OnPanListener, ONXTrackHelper.TrackHelperInteractionListener, ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
        SearchTypeController.SearchTypeControllerListener, EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener, ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
        PurchaseController.PurchaseControllerListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener, ConversionDecisionDialog.ConversionDecisionInteractionListener,
        ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener, OverlayDialogFragment.OverlayDialogInteractionListener, ImageDialogFragment.ImageDialogListener,
        ImageSourceDialogFragment.ImageSourceDialogListener, ReportErrorDialog.OnReportErrorDialogInteractionListener, CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
        SelectStateDialogFragment.SelectStateDialogListener {

    /**
     * -1 is the starting value, and it is what gets saved as SymbolIconId if nothing changes it.
     */
    private int iconId = -1;
    private OnMapFragmentInteractionListener menuListener;
    private String mapState;
    private TSMapView map;
    private GraphicsLayerSketchState graphicsLayerSketchState;
    /**
     * This gates reading the graphics layer state in onSaveInstanceState.
     */
    private boolean mapGraphicsLayerLoaded = false;
    private boolean hideCompass = false;
    private LayerInfoManager layerInfoManager;
    /**
     * Both synchronizers are built with this fragment and are stopped only in onDestroy.
     */
    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);
    private TrackSynchronizer trackSynchronizer = new TrackSynchronizer(this);
    private ONXTrackHelper trackHelper;
    private Dialog cachingDialog;
    private boolean doPhotoMarkup = false;
    private MapDisplayState mapDisplayState;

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

}
