package com.galrotra.xgps.menumap;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.tsmarkups.MarkupMenuDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimate;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXObjectUpdateType;
import com.galrotra.coredata.ONXTagGroup;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.db.ONXDBTag;
import com.galrotra.coredata.db.ONXDBUserLayer;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXSublayer;
import com.galrotra.coredata.layer.ONXTagsDto;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tag.ONXUserTag;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.coredata.utils.Holder;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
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
import com.galrotra.xgps.layersbasemaps.UpdateTagVisibilityTask;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.ONXBundleInfo;
import com.galrotra.xgps.utils.Utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        SelectStateDialogFragment.SelectStateDialogListener
{

    private TSMapView map;
    private volatile ONXAccess userAccess;
    private int userID;
    /**
     * Layer IDs here mark layers as visible for the current extent when infos are built.
     */
    private List<Integer> layersInMapView = new ArrayList<>();


    private class LayerInfoManager {
        /**
         * A LinkedHashMap keeps the sorted layer order for display. Putting an ID that is already
         * present replaces the value but keeps its first position.
         */
        private Map<Integer, ONXLayerInfo> layerInfoMap = Collections.synchronizedMap(new LinkedHashMap<Integer, ONXLayerInfo>());

        private void fillLayerInfoMap(){
            // With no map there is nothing to compare against, so the method returns without
            // filling or broadcasting.
            if(map == null) {
                Log.e("MapFragment", "map is null. Can't load layerinfos");
                return;
            }

            // This local shadows the fragment's userID field; the value comes from getUserId().
            int userID = getUserId();

            //fill list
            List<ONXLayer> layers = ONXUserHelper.getInstance().getLayers(userID, ONXDBHelper.getInstance());

            //Sort the layers
            ONXSortList displaySortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
            // With no stored sort list, layers keep the order getLayers returned.
            if (displaySortList != null){
                displaySortList.sortLayers(layers);
            }

            //load states
            Set<Integer> stateRegions = ONXUserHelper.getInstance().getUserStateIDs(userID);

            //load memberships and products
            List<ONXMembership> memberships = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
            List<ONXProduct> products = ONXDBProduct.getProducts(ONXDBHelper.getInstance());

            //load bundles
            List<Integer> freeLayerIDs = new ArrayList<>();
            List<Integer> freeWithAccountLayerIDs = new ArrayList<>();
            List<Integer> excludedFreeOnlyLayerIDs = new ArrayList<>();

            //fill currently loaded layers
            List<Integer> loadedLayerIDs = map.getCurrentLayerIDs(false, false);

            List<ONXBundleInfo> bundlesInfo = getBundlesInfo();
            // Both scales are read once, so every layer in this pass is judged against the same
            // snapshot.
            double tiledMapScale = map.getCurrentMapScale(true);
            double dynamicMapScale = map.getCurrentMapScale(false);
            // The order of this else-if chain matters: a free bundle is never treated as
            // free-with-account or purchased. Only purchased, unexpired bundles contribute
            // free-only layers to exclude.
            for(ONXBundleInfo bi: bundlesInfo) {
                if(bi.getBundle().isFree()) {
                    freeLayerIDs.addAll(bi.getBundle().getLayerIDs());
                }
                else if(bi.getBundle().isFreeWithAccount()) {
                    freeWithAccountLayerIDs.addAll(bi.getBundle().getLayerIDs());
                }
                else if (bi.isPurchased() && !bi.isExpired()){
                    if (bi.getBundle() != null && bi.getBundle().getLayers() != null) {
                        for (ONXLayer layer : bi.getBundle().getLayers()) {
                            if (layer.isFreeOnly()) {
                                excludedFreeOnlyLayerIDs.add(layer.getLayerID());
                            }
                        }
                    }else{
                        Log.w("MapFragment", "Bundles or its layers should not be null: " + bi);
                    }
                }
            }

            // Connectivity is checked once per fill, not per layer.
            boolean deviceOnline  = CoreDataLoader.getInstance(getActivity()).isDeviceOnline();
            for(ONXLayer layer: layers) {
                if(layer.isBasemap()) {
                    //skip basemaps
                    continue;
                }

                // A free-only layer in a purchased, unexpired bundle gets no layer info at all, so
                // it drops out of the list rather than showing twice.
                if(excludedFreeOnlyLayerIDs.contains(layer.getLayerID())) {
                    //skip because user purchased bundle that contains this layer.
                    continue;
                }

                ONXLayerInfo layerInfo = new ONXLayerInfo();

                if(Utils.getCurrentApp() == AppFlavor.Roam && layer.getTagsByGroup(ONXTagGroup.ONXTagGroupDataType).size() > 0){
                    //check for tag info
                    List<ONXTagsDto> tagDtos = layer.getTagDtos();
                    List<Integer> tagList = new ArrayList<>();
                    boolean updateLayer = false;

                    for (ONXTagsDto tags : tagDtos) {
                        // Tag IDs are resolved from names only while they are null. If no ID is
                        // found, they stay null and the lookup repeats on every fill.
                        if (tags.getTagIDs() == null){
                            //fill tagIDs from tagNames
                            List<Integer> tempTagIDs = new ArrayList<>();
                            for (String tag : tags.getNames()){
                                tempTagIDs.addAll(ONXDBTag.getTagIDsForTagName(tag, ONXDBHelper.getInstance()));
                            }
                            if (tempTagIDs.size() > 0){
                                tags.setTagIDs(tempTagIDs);
                                updateLayer = true;
                            }
                        }
                    }

                    // The layer and every sublayer are marked as updates before saving, so the
                    // resolved tag IDs persist and later fills skip the name lookup.
                    if (updateLayer){
                        layer.setTagDtos(tagDtos);
                        //update the layer
                        layer.setUpdateType(ONXObjectUpdateType.ONXObjectUpdateTypeUpdate);
                        for (ONXSublayer sublayer: layer.getONXSublayers()){
                            sublayer.setUpdateType(ONXObjectUpdateType.ONXObjectUpdateTypeUpdate);
                        }
                        ONXDBLayer.updateLayer(layer, ONXDBHelper.getInstance());
                    }

                    //check for tagged layers
                    for (ONXTagsDto tagsDto : tagDtos){
                        if (tagsDto.getTagIDs() != null) {
                            tagList.addAll(tagsDto.getTagIDs());
                        }
                    }

                    // Only tag IDs 2 and 3 turn tagsEnabled on. Any other IDs leave the flag at
                    // its default.
                    if (tagList.contains(2) || tagList.contains(3)){
                        layerInfo.setTagsEnabled(true);
                    }
                }

                ONXUserLayer userLayer = ONXDBUserLayer.getUserLayerWithID(layer.getLayerID(), userID, ONXDBHelper.getInstance());

                // The new user layer is only held in the layer info. Nothing here writes it to the
                // database.
                if(userLayer == null) {
                    //create user layer for layer
                    userLayer = new ONXUserLayer(layer, userID);

                    // The header match ignores case. New state layers start neither favorite nor
                    // selected.
                    if(layer.getHeader().equalsIgnoreCase("State Layers")) {
                        //set all state layers as not favorite and not selected
                        userLayer.setFavorite(false, false);
                        userLayer.setSelected(false, false);
                    }
                }

                layerInfo.setLayer(layer);
                layerInfo.setUserLayer(userLayer);

                //add purchasables for layer
                Holder<Boolean> expired = new Holder<>();
                expired.value = false;
                Holder<Boolean> purchased = new Holder<>();
                purchased.value = false;
                Holder<Boolean> isTrial = new Holder<>();
                isTrial.value = false;
                Holder<Date> expirationDate = new Holder<>();

                boolean freeOnlyLayer = false;
                List<ONXPurchasable> purchasables = null;

                // Without access, freeOnlyLayer stays false and purchasables stay null.
                if(userAccess != null) {
                    userAccess.canAccessLayerID(layer.getLayerID(), expired, expirationDate, isTrial, purchased, getActivity());
                    freeOnlyLayer = userAccess.isLayerFreeOnly(layer.getLayerID(), getActivity());

                    //Fill purchasables for layer
                    purchasables = ONXPurchaseHelper.getInstance(getActivity()).getPurchasablesForLayerID(layer.getLayerID(), getActivity(), userAccess, memberships, products, bundlesInfo);
                }
                layerInfo.setPurchased(purchased.value);
                layerInfo.setExpired(expired.value);
                layerInfo.setExpirationDate(expirationDate.value);
                layerInfo.setTrial(isTrial.value);

                boolean favoriteLayer;
                // In Hunt, a state layer only counts as favorite when its region is one of the
                // user's states.
                if(layer.getHeader().equalsIgnoreCase("State Layers") && Utils.getCurrentApp() == AppFlavor.Hunt) {
                    //check if the layer is favorite AND the layers state region is set as user state
                    favoriteLayer = (userLayer.isFavorite() && stateRegions.contains(layer.getRegionUID()));
                }
                else {
                    favoriteLayer = userLayer.isFavorite();
                }

                layerInfo.setFavorite(favoriteLayer);
                // A layer is free if it sits in a free bundle or if access marks it free-only.
                layerInfo.setFree(freeLayerIDs.contains(layer.getLayerID()) || freeOnlyLayer);
                layerInfo.setFreeOnly(freeOnlyLayer);
                layerInfo.setFreeWithAccount(freeWithAccountLayerIDs.contains(layer.getLayerID()));

                // Free and free-only layers never receive purchasables, even if some were found.
                if(!layerInfo.isFreeOnly() && !layerInfo.isFree()) {
                    //only paid layers can have purchasables
                    layerInfo.setPurchasables(purchasables);
                }

                layerInfo.setSelected(userLayer.isSelected());

                layerInfo.setLoadedOnMap(loadedLayerIDs.contains(layer.getLayerID()));
                layerInfo.setVisibleForCurrentExtent(layersInMapView.contains(layer.getLayerID()));

                // Map scales grow as you zoom out, and a scale of 0 means no limit on that side.
                // For example, with maxScale 5000, minScale 100000 and layerScale 24000, both
                // checks pass and the layer is visible. At 200000 the min side fails, and at 2000
                // the max side fails.
                double layerScale = 0;

                // Dynamic layers are measured against the dynamic scale only while online.
                // Offline, they use the tiled scale like every other layer.
                if(deviceOnline && layer.getType() == TSLayerEngine.TSDynamicLayer) {
                    layerScale = dynamicMapScale;
                }
                else {
                    layerScale = tiledMapScale;
                }
                //a scale of 0 means no limit on that side
                layerInfo.setVisibleForCurrentScale((layer.getMaxScale() == 0 || layer.getMaxScale() <= layerScale) &&
                        (layer.getMinScale() == 0 || layerScale <= layer.getMinScale()));

                // Entries from an earlier fill are overwritten by ID. Layers skipped in this pass
                // keep their old entry.
                layerInfoMap.put(layer.getLayerID(), layerInfo);

            }

            // The broadcast also fires when entries are left over from an earlier fill, even if
            // this pass added nothing.
            if(!layerInfoMap.isEmpty()) {
                sendUpdateBroadcast();
            }
        }

        /**
         * Expiry overrides both free and purchased, so an expired layer is never selected.
         */
        private boolean shouldSetLayerSelected(ONXLayerInfo info) {
            return (info.isFree() || info.isPurchased()) && !info.isExpired();
        }

        private void sendUpdateBroadcast() {
            // Receivers must register for exactly this action. A local broadcast stays inside the
            // app process.
            Intent uploadDataBroadcastIntent = new Intent("LayerInfosLoaded");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(uploadDataBroadcastIntent);
        }


        /**
         * This is a substring match: tagName "Trail" matches a tag named "Hiking Trails". Apps
         * other than Roam always get false.
         */
        private boolean isTagEnabled(String tagName, ONXLayer layer) {
            //implemented only for Roam app
            if(Utils.getCurrentApp() != AppFlavor.Roam) {
                return false;
            }

            // get tag dtos
            List<ONXTagsDto> tagDtos = layer.getTagDtos();

            if (tagDtos != null && tagDtos.size() > 0){
                List<String> tagNames = new ArrayList<>();
                for (ONXTagsDto dto : tagDtos){
                    tagNames.addAll(dto.getNames());
                }
                for (String name : tagNames){
                    if (name.contains(tagName)){
                        return true;
                    }
                }
            }

            return false;

        }

        /**
         * Returns true when any of the layer's tag IDs belongs to the user. DTOs whose IDs are
         * still null add nothing.
         */
        private boolean isTagEnabled(ONXLayer layer) {
            //implemented only for Roam app
            if(Utils.getCurrentApp() != AppFlavor.Roam) {
                return false;
            }

            //load user tags
            int userID = getUserId();
            List<ONXUserTag> allTags = ONXUserHelper.getInstance().getUserTags(userID);

            // get tag dtos
            List<ONXTagsDto> tagDtos = layer.getTagDtos();

            if (tagDtos != null && tagDtos.size() > 0){
                List<Integer> tagIDs = new ArrayList<>();
                for (ONXTagsDto dto : tagDtos){
                    if (dto.getTagIDs() != null) {
                        tagIDs.addAll(dto.getTagIDs());
                    }
                }
                for (ONXUserTag tag : allTags) {
                    if (tagIDs.contains(tag.getTagID())){
                        return true;
                    }
                }
            }

            return false;

        }


        /**
         * The map is filled only when empty. After that, the existing infos are reused as they
         * are, without a refresh. Synchronizing on the manager keeps show and hide from filling at
         * the same time.
         */
        private synchronized void showLayersForTag(ONXTag tag) {
            if(layerInfoMap.isEmpty()) {
                //fill layers from user helper
                fillLayerInfoMap();
            }


            UpdateTagVisibilityTask task = new UpdateTagVisibilityTask(getActivity(), true, tag, layerInfoMap.values(), tagUpdateListener);
            task.execute();
        }

        /**
         * This mirrors showLayersForTag but passes false, so the task hides instead of shows.
         */
        private synchronized void hideLayersForTag(ONXTag tag) {
            if(layerInfoMap.isEmpty()) {
                //fill layers from user helper
                fillLayerInfoMap();
            }

            UpdateTagVisibilityTask task = new UpdateTagVisibilityTask(getActivity(), false, tag, layerInfoMap.values(), tagUpdateListener);
            task.execute();
        }
    }

    /**
     * Loads nothing; it only logs the call.
     */
    private static class TSGraphicsLayerOnlineContentLoaderDummy implements TSGraphicsLayer.ITSGraphicsLayerOnlineContentLoader  {
        @Override
        public void loadOnlineContents(MarkupMenuDelegate mmd, List<TSUserContent> newListUc, List<TSMarkup> newListMarkup, Context context) {
            Log.d("MapFragment", "ITSGraphicsLayerOnlineContentLoaderDummy loadOnlineContents");
        }
    }

    public interface OnMapFragmentInteractionListener {
        void showMarkupMenuBySketchType(TSMarkupElementType elementType);
        boolean checkPurchaseInProgress();
        void onBeginPurchaseProcess(Integer layerID, boolean isMembership);
        boolean locationEnabled(boolean gpsProviderOnly);
        void onAccessUpdated(ONXAccess oldAccess, boolean isDiffAccount);
        void onNavTo();
        void setSearchResultFragment(String searchString, boolean showSearchResultFragment, SpatialReference spatialReference);
        void onUpdateSelectionDownloadEstimate(TSLayerDownloadEstimate estimate);
        void onToggleSearch(boolean searchStatus);
        void onGridZoomLevelChanged();
        void onSaveMapSuccess();
        void onTilesConversionFinished();
        void onMarkupsSyncComplete();
        void onMenuItemClicked(MenuItem menuItem);
        void onMapToolbarItemClick(MapToolbarItem toolbarItem);
        void onReceivedLocationPoint();
    }

    private static class ActivityResultHolder {
        public int requestCode;
        public int resultCode;
        public Intent data;
    }

    /**
     * Each id equals the constant's position in the declaration. fromValue must be kept in step
     * when constants are added or reordered.
     */
    public enum MapToolbarItem {
        GPS(0),
        Markups(1),
        Activities(2),
        Access(3),
        Back(4),
        MarkupsCancel(5),
        MarkupsReconfigure(6),
        MarkupsEdit(7),
        MarkupsBack(8),
        MarkupsColor(9),
        MarkupsStyle(10),
        MarkupsWidth(11),
        MarkupsSymbol(12),
        ManageTrack(13);

        private final int id;

        MapToolbarItem(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any value outside 0–13 falls back to GPS instead of throwing, so a bad id is treated as
         * the GPS item.
         */
        public static MapToolbarItem fromValue(int value){
            switch(value) {
                case 0:
                    return GPS;
                case 1:
                    return Markups;
                case 2:
                    return Activities;
                case 3:
                    return Access;
                case 4:
                    return Back;
                case 5:
                    return MarkupsCancel;
                case 6:
                    return MarkupsReconfigure;
                case 7:
                    return MarkupsEdit;
                case 8:
                    return MarkupsBack;
                case 9:
                    return MarkupsColor;
                case 10:
                    return MarkupsStyle;
                case 11:
                    return MarkupsWidth;
                case 12:
                    return MarkupsSymbol;
                case 13:
                    return ManageTrack;
            }
            return GPS;
        }
    }
}
