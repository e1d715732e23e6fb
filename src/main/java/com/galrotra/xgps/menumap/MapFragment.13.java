package com.galrotra.xgps.menumap;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.TSCacheAction;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceLayer;
import com.briritia.neotreksgrid.utilities.NTUpdate;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tracks.ONXTrackHelper;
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
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.tsofflinelayer.TSRoamCacheGenerator;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import galrotra.xgps.R;

/**
 * Hosts the map and receives results from the dialogs it opens on its child fragment manager, plus
 * cache, purchase, track and map callbacks.
 */
@SuppressWarnings("UnusedParameters")
public class MapFragment extends Fragment
        implements TSMapView.ITSMapViewListener, MessageDialogFragment.MessageDialogListener,
                   ONXRequestDelegate, ONXRegionsDelegate, CoreDataLoaderDelegate,
                   SelectTrialDialogFragment.SelectTrialDialogListener,
                   EditableRetryDialog.EditableRetryDialogListener,
                   ITSCacheGeneratorDelegate, OnStatusChangedListener, OnPanListener,
                   ONXTrackHelper.TrackHelperInteractionListener,
                   ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
                   SearchTypeController.SearchTypeControllerListener,
                   EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
                   ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
                   PurchaseController.PurchaseControllerListener,
                   SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
                   ConversionDecisionDialog.ConversionDecisionInteractionListener,
                   ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
                   OverlayDialogFragment.OverlayDialogInteractionListener, ImageDialogFragment.ImageDialogListener,
                   ImageSourceDialogFragment.ImageSourceDialogListener,
                   ReportErrorDialog.OnReportErrorDialogInteractionListener,
                   CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
                   SelectStateDialogFragment.SelectStateDialogListener {


    // When set, saving updates this saved map instead of creating a new one.
    private TSCacheHistory activeCache;
    // Shared by the download, conversion and delete dialogs; each run replaces the previous one.
    private Dialog cachingDialog;
    private TextView progressText;
    private TSMapView map;
    private OnMapFragmentInteractionListener menuListener;
    private int userID;


    private Intent cacheService;
    // Starts true so the first text markup asks for its text.
    private boolean showTextMarkupDialog = true;

   /* region Map Caching */

    public void beginCaching() {
        Log.d("MapFragment", "beginCaching");

        ONXAccountState accountState = getAccountState();

        // If it's not Hunt and the user is basic or trial edition, limit the number of saved maps
        if (Utils.getCurrentApp() != AppFlavor.Hunt &&
                accountState != ONXAccountState.ONXPremium &&
                accountState != ONXAccountState.ONXUltimate &&
                (accountState == ONXAccountState.ONXBasic || accountState == ONXAccountState.ONXTrial)) {

            int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
            List<TSCacheHistory> savedMapList = TSCacheHistory.getCacheHistory(userID);
            // A null history counts as zero saved maps; the third saved map is the last one
            // allowed.
            if (savedMapList != null && savedMapList.size() >= 3) {

                String title = "Too Many Saved Maps";
                String message = "You have reached your saved map limit. Please either purchase a product or delete a saved map to continue.";
                MessageDialogFragment tooManyTracks = MessageDialogFragment.newInstance(title, message, "Ok");
                tooManyTracks.show(getChildFragmentManager(), "TooManySavedMaps");
                return;
            }
        }

        // Caching is refused while layers load, so the download never starts from a partly loaded
        // grid.
        if (this.map.isLoadingInProgress()) {
            Toast.makeText(getActivity(), "Some layers are still loading, please wait and try the action later", Toast.LENGTH_LONG).show();
        } else {
            int selectedTileCount = this.map.getGRID().getSelectedTiles().size();
            if (selectedTileCount > 0) {
                EnterTextDialogFragment enterTextDialogFragment;
                // The tag passed here picks the branch in onEnterTextDialogResult: 0 creates a new
                // saved map, 2 renames and updates the active one.
                if (this.activeCache == null) {    // No active cache: a new cache gets a default name based on date and time
                    // Uses a 12-hour clock with no AM/PM marker, so two saves twelve hours apart
                    // get the same default name. Locale.US keeps the digits ASCII.
                    String defaultName = "Saved Map: " + new SimpleDateFormat("MM/dd/yyyy_hh:mm", Locale.US).format(new Date());
                    enterTextDialogFragment = EnterTextDialogFragment.newInstance(0, "Name this Saved Map", defaultName, false);
                } else {
                    String defaultName = this.activeCache.getName();
                    enterTextDialogFragment = EnterTextDialogFragment.newInstance(2, "Name this Saved Map", defaultName, false);
                }
                // Not cancelable, so the result always comes back through onEnterTextDialogResult.
                enterTextDialogFragment.setCancelable(false);
                enterTextDialogFragment.show(getChildFragmentManager(), "EnterSavedMapName");
            } else {
                Toast.makeText(getActivity(), "Please Select at least 1 Tile", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onEnterTextDialogResult(Integer dialogTag, boolean affirmative, String result) {
        // The switch unboxes the Integer tag, so a null tag throws NullPointerException.
        switch (dialogTag) {
            case 0: // new saved map name
                if (affirmative) {
                    // Empty or null input becomes "No Name" and is never stored blank.
                    executeCache(result == null || result.isEmpty() ? "No Name" : result);
                }
                break;
            case 1: // text markup
                TSMarkupSketcher sketcher = getSketcher();
                if (sketcher != null) {
                    if (affirmative) {
                        sketcher.setText(result == null || result.isEmpty() ? "text markup" : result);
                        // After a name is set, the text markup dialog is not shown again until a
                        // cancel resets this flag.
                        showTextMarkupDialog = false;
                    }
                    else {
                        this.menuListener.onMapToolbarItemClick(MapToolbarItem.MarkupsCancel);
                        showTextMarkupDialog = true;
                    }
                }
                break;
            case 2: // rename of the active saved map
                // If the active cache was cleared while the dialog was open, the result is
                // dropped.
                if (affirmative && this.activeCache != null) {
                    // An empty name keeps the old one, and only a changed name is saved before the
                    // update runs.
                    if (result == null || result.isEmpty()) {
                        this.executeCache(this.activeCache.getName());
                    } else if (result.equals(this.activeCache.getName())) {
                        executeCache(result);
                    } else {
                        this.activeCache.setName(result);
                        this.activeCache.SaveCache();
                        executeCache(result);
                    }
                }
                break;
            case 3: // markup name
                if (affirmative) {
                    ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
                    markupManager.saveElement(result);
                }
                break;
            case 4: // managed track name
                if(affirmative) {
                    ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
                    // Both outcomes end managing the track and close the drawer; a failed save
                    // only adds the error dialog.
                    if(trackHelper.saveManagedTrack()) {
                        didFinishManagingTrack();
                        DrawerManager.closeRightDrawer();
                    } else {
                        String title = "Error Saving Track";
                        String message = "Something went wrong saving your track.";
                        showMessageDialog(title, message, "Ok");

                        didFinishManagingTrack();
                        DrawerManager.closeRightDrawer();
                    }
                }
                break;
            default:
                break;
        }
    }

    // Shows a cancelable progress dialog, then starts the cache service in update mode for the
    // selected tiles.
    private void executeCache(String name) {

        TSCacheHistory cacheLibraryItem = getTsCacheHistory(name);

        // create the progress text
        this.progressText = new TextView(getActivity());
        this.progressText.setText("0%");
        this.progressText.setGravity(Gravity.CENTER);
        this.progressText.setPadding(30, 30, 30, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("DOWNLOADING")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        getTSCacheGenerator().cancel();
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        cachingDialog.cancel();
                    }
                })
                .setCancelable(false)
                .setView(this.progressText);

        // message dialog
        this.cachingDialog = builder.create();
        // A failure to show the dialog is only printed, so caching still starts.
        try {
            this.cachingDialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // start the caching process
        ONXUIService.getInstance().setCacheGeneratorDelegate(this);
        this.getTSCacheGenerator().initialize(this.map.getGRIDLayers(), this.map.getGRID(), TSCacheAction.TSCacheActionUpdate, cacheLibraryItem);
        // One Intent is created lazily and reused for every cache, conversion and delete run.
        if (cacheService == null) {
            cacheService = new Intent(getActivity(), TSRoamCacheGenerator.class);
        }
        // Rotation is locked while tiles download so the activity is not recreated and the
        // progress dialog is kept.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getActivity().startService(cacheService);
    }

    @NonNull
    private TSCacheHistory getTsCacheHistory(String name) {
        TSCacheHistory cacheLibraryItem;
        // determine if we are creating a new cache or updating an active cache
        if (this.activeCache != null) {
            cacheLibraryItem = this.activeCache;
        }  else {
            cacheLibraryItem = new TSCacheHistory();
            cacheLibraryItem.setName(name);
            cacheLibraryItem.setUserId(getUserId());
            cacheLibraryItem.setZoomLevel(this.map.getCurrentMapZoomLevel(false));
            cacheLibraryItem.setDate(new Date());
            cacheLibraryItem.setEnvelope(new Envelope());
        }
        return cacheLibraryItem;
    }

    private void confirmCancelConversion(final DialogInterface parentDialog) {
        ConversionDecisionDialog conversionDecisionDialog = ConversionDecisionDialog.newInstance(16);
        conversionDecisionDialog.show(getChildFragmentManager(), "ConversionDecision");

    }

    @Override
    public void onConversionDecisionDialogResult(Integer dialogTagKey, ConversionDecisionDialog.ConversionDecision decision) {
        switch (decision) {
            case Continue:
                // An AlertDialog button closes its dialog after the click, so the Exit button has
                // already dismissed the progress dialog and Continue has to show it again.
                this.cachingDialog.show();  // Resume the progress dialog if the user chooses to do so
                break;
            case Pause:
                // Pause only stops the generator and unlocks rotation; the progress dialog stays
                // dismissed.
                this.getTSCacheGenerator().cancel();  // Pause the download
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case Abandon:
                this.abandonTileConversion();  // Abandon the download
                break;
            default:
                break;
        }
    }

    // Converts existing saved-map tiles. The only way out of the dialog is Exit, which asks
    // whether to continue, pause or abandon.
    private void convertSavedMaps() {
        String message = getString(R.string.update_application_converting_tiles);
        this.progressText = new TextView(getActivity());
        this.progressText.setText("0%");
        this.progressText.setGravity(Gravity.CENTER);
        this.progressText.setPadding(30, 30, 30, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setView(this.progressText)
                .setCancelable(false)  //Don't allow the user to cancel
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        confirmCancelConversion(dialog);
                    }
                });

        // message dialog
        this.cachingDialog = builder.create();
        try {
            this.cachingDialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // start the caching process
        ONXUIService.getInstance().setCacheGeneratorDelegate(this);
        // Conversion works on no specific history entries, so an empty array is passed.
        this.getTSCacheGenerator().initialize(this.map.getGRIDLayers(), this.map.getGRID(), TSCacheAction.TSCacheActionSliceAndDiceTiles, new TSCacheHistory[0]);
        if (cacheService == null) {
            cacheService = new Intent(getActivity(), TSRoamCacheGenerator.class);
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getActivity().startService(cacheService);
    }

    // Runs under the layer list's lock so no other code synchronized on the same list can use the
    // layers while their caches are torn down. The order matters: cancel the generator, delete
    // each layer cache, delete the files so the ids reset, then prepare empty caches.
    private void abandonTileConversion() {
        synchronized (this.map.getGRIDLayers())
        {
            // Stop any cache generation still in progress
            if (this.getTSCacheGenerator() != null && this.getTSCacheGenerator().isInProgress()) {
                this.getTSCacheGenerator().cancel();
            }
            List<TSLayerView> loadedLayers = this.map.getGRIDLayers();

            //First delete the tile caches so the actual tiles will be deleted
            for (TSLayerView layerView : loadedLayers) {
                // Only tiled and dynamic layers have tile caches; other engines are skipped in
                // both passes.
                if (layerView.getLayerEngine() == TSLayerEngine.TSLayerTiled ||
                        layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                    // Failures are logged per layer so one broken cache does not stop the rest
                    // from being deleted.
                    try {
                        TSLayerCache cache = layerView.getCache();
                        if (cache != null) {
                            cache.deleteCache();
                        }
                    }
                    catch (Exception e) {
                        Log.e("MapFragment", "abandonTileConversion Failed to load layer cache " + layerView.getInternalID());
                    }
                }
            }
            //Then delete the files so the ids will be reset
            NTUpdate update = new NTUpdate();
            update.deleteHunt2Cache(getActivity());
            //Then prepare the (empty) caches to be ready for a download
            for (TSLayerView layerView : loadedLayers) {
                if (layerView.getLayerEngine() == TSLayerEngine.TSLayerTiled ||
                        layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                    try {
                        layerView.prepareCacheForLayer();
                    }
                    catch (Exception e) {
                        Log.e("MapFragment", "abandonTileConversion Failed to prepare cache for " + layerView.getInternalID());
                    }
                }
            }
            // Left true after abandoning, so the tiles still count as needing conversion.
            UserDefaults.getInstance(getActivity()).setBoolean("kTilesNeedConversion", true);  // Mark the tiles as still needing conversion
        }
    }

    // Unlike saving, deletion has no cancel button and does not lock rotation.
    public void removeCache(TSCacheHistory[] deleteCacheHistoryItems) {
        Log.d("MapFragment", "removeCache");
        this.progressText = new TextView(getActivity());
        this.progressText.setText("0%");
        this.progressText.setGravity(Gravity.CENTER);
        this.progressText.setPadding(30, 30, 30, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder
                .setTitle("DELETING")
                .setView(this.progressText);

        builder.setCancelable(false);         // message dialog
        this.cachingDialog = builder.create();
        // Not wrapped in try, so a failure to show the dialog stops the delete from starting.
        this.cachingDialog.show();
        // start the caching process
        ONXUIService.getInstance().setCacheGeneratorDelegate(this);
        this.getTSCacheGenerator().initialize(this.map.getGRIDLayers(), this.map.getGRID(), TSCacheAction.TSCacheActionRemoveHistory, deleteCacheHistoryItems);

        if (this.cacheService == null) {
            this.cacheService = new Intent(getActivity(), TSRoamCacheGenerator.class);
        }
        getActivity().startService(this.cacheService);
    }

     /* endregion */

    /* region Layer Visibility */

    private void setLayerVisibility(ONXLayer layer, String sublayer, boolean visible) throws TSLayerView.InvalidLayerViewStatusException {

        if (layer != null) {
            // Check and prevent the app from crashing in case incorrect value for related parameters was provided
            TSLayerView layerView = this.map.getLayerViewForLayerID(layer.getLayerID());
            if (layerView != null) {
                if (sublayer != null) {
                    // Set visibility of a selected sublayer
                    layerView.setVisibilityOfSublayer(sublayer, visible);
                }
                else {
                    // Set layer visibility
                    layerView.setSelected(visible);
                }
            }

            // Set layer selected/visible
            if (sublayer == null) {
                layer.setCustomSelected(visible, getActivity(), true);
            }

        }
    }

    // layerInfo.getLayer() must not be null. The info's selection is first read back from the view
    // after the update, then overwritten with the requested value when sublayer is null.
    public void setLayerVisibility(ONXLayerInfo layerInfo, String sublayer, boolean visible) throws TSLayerView.InvalidLayerViewStatusException {
        if (layerInfo != null) {
            // Check and prevent the app from crashing in case incorrect value for related parameters was provided
            TSLayerView layerView = this.map.getLayerViewForLayerID(layerInfo.getLayer().getLayerID());
            if (layerView != null) {
                // Set layer visibility
                updateVisibilityForLayerView(layerView, sublayer, visible);
                layerInfo.setSelected(layerView.isSelected());

                ONXUserLayer userLayer = layerInfo.getUserLayer();
                if (userLayer != null)
                    userLayer.setSelected(layerView.isSelected(), true);
            }

            // Set layer selected/visible
            if (sublayer == null) {
                layerInfo.getLayer().setCustomSelected(visible, getActivity(), true);
                layerInfo.setSelected(visible);
            }

        }
    }

    /* endregion */

    /* region Layers and Maps */

    public List<Integer> getLayerIDs(boolean includeCustomLayers) {
        return this.map.getCurrentLayerIDs(false, includeCustomLayers);
    }

    private void insertCustomLayerSample() {

        String serviceURL = "http://services.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer";
        TSTiledMapServiceLayer gridTiledMapServiceLayer = new TSTiledMapServiceLayer(serviceURL, this.map, null,  null, getTSCacheGenerator(), getActivity());

        TSLayerView gridLayerView = new TSLayerView(true, TSLayerType.TSLayerTypeLayer,
                TSLayerEngine.TSLayerTiled, this, null, null, getUserId(), serviceURL, gridTiledMapServiceLayer, this.map, getTSCacheGenerator(), getActivity());

        gridLayerView.getInternalID();
        this.map.addGRIDLayerView(gridLayerView);
    }

    private LayerInfoManager layerInfoManager;
    public List<ONXLayerInfo> getLayersInfo(boolean getAllLayers) {
        Log.d("MapFragment", "getLayersInfo");
        List<ONXLayerInfo> layerInfoList = null;
        // Callers get an empty list, never null, while the map is missing or not initialized.
        if (this.map == null || !this.map.isInitialized()) {
            // If the map isn't ready yet, return an empty list
            return new ArrayList<>();
        }
        // The manager is created on first use and kept for later calls.
        if(layerInfoManager == null) {
            layerInfoManager = new LayerInfoManager();
        }
        layerInfoList = layerInfoManager.getAllLayerInfos(getAllLayers);
        return layerInfoList;
    }

    /* endregion Layers */
}
