package com.galrotra.xgps.menumap;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.search.ITSSearchLayer;
import com.briritia.neotreksgrid.search.TSSearchLayer;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsmarkups.GraphicsLayerSketchState;
import com.briritia.neotreksgrid.tsmarkups.ITSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.MarkupMenuDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSSketchGraphicsLayer;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXAccessRequest;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.regions.ONXRegionsLayer;
import com.galrotra.coredata.regions.ONXRegionsOperationType;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.coredataloader.CoreDataUpdateType;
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
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.tsmarkups.TSGraphicsLayerCalloutShower;
import java.util.EnumSet;
import java.util.List;

import galrotra.xgps.R;

public class MapFragment extends Fragment implements TSMapView.ITSMapViewListener,
        MessageDialogFragment.MessageDialogListener, ONXRequestDelegate,
        ONXRegionsDelegate, CoreDataLoaderDelegate, SelectTrialDialogFragment.SelectTrialDialogListener,
        EditableRetryDialog.EditableRetryDialogListener, ITSCacheGeneratorDelegate,
        OnStatusChangedListener, OnPanListener, ONXTrackHelper.TrackHelperInteractionListener,
        ONXPurchaseHelper.ONXPurchaseHelperInitializedListener, SearchTypeController.SearchTypeControllerListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
        ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
        PurchaseController.PurchaseControllerListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        ConversionDecisionDialog.ConversionDecisionInteractionListener,
        ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
        OverlayDialogFragment.OverlayDialogInteractionListener,
        ImageDialogFragment.ImageDialogListener, ImageSourceDialogFragment.ImageSourceDialogListener,
        ReportErrorDialog.OnReportErrorDialogInteractionListener,
        CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
        SelectStateDialogFragment.SelectStateDialogListener {
	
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

    private TSMapView map;

    private ONXLayer basemapLayer;
    private ONXRegionsLayer regionsLayer;
    private ImageView compass;
    private String mapState;
    private MapDisplayState mapDisplayState;
    private int iconId = -1;
    private int userID;
    private boolean mapGraphicsLayerLoaded = false;
	private GraphicsLayerSketchState graphicsLayerSketchState;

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

    private boolean _checkifCurrentBasemapHasUpdated;
    /**
     * Volatile so writes made on other threads are visible here.
     */
    private volatile boolean accessServerUpdated = false;
    private volatile ONXAccess userAccess;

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
                if (lv.getErrorCode() == -1404) {
                    layerFailedBecauseLackOfConnection = true;
                }
            }
        }

        // If we don't have the basemap layer, if the current basemap layer has been updated from a refresh, or if the id is different, then add layer, otherwise don't bother reloading it.
        if (basemapHasUpdated || shouldLoadBasemap || (map.getLastTimeNetworkAvailable() && layerFailedBecauseLackOfConnection) || basemapLayer == null || layer.getLayerID() != basemapLayer.getLayerID()) {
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
}
