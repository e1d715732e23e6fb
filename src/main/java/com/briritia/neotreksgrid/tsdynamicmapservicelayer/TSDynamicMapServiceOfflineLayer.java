package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.tsdummylayer.TSDefaultTileInfo;
import com.briritia.neotreksgrid.tslayers.ICacheableLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.IObservableLayer;
import com.briritia.neotreksgrid.tslayers.IOnLowMemoryListener;
import com.briritia.neotreksgrid.tslayers.LegendItem;
import com.briritia.neotreksgrid.tslayers.PendingRequestForTile;
import com.briritia.neotreksgrid.tslayers.TSLayerInfo;
import com.briritia.neotreksgrid.tslayers.TSLayerObserverDelegate;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegateCaller;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.tsservice.objects.ITSSubLayer;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TSDynamicMapServiceOfflineLayer extends TiledServiceLayer
    implements ITSDynamicMapServiceLayer, TSMapServiceDelegateCaller, ICacheableLayer,
    IObservableLayer, ILazyInitiable, IOnLowMemoryListener {

    /**
     * One pool of 4 threads shared by every instance of this layer.
     */
    public static ExecutorService offlineExecutorService = Executors.newFixedThreadPool(4);

    private int originalServiceHashCode = 0;
    protected Map<Future<?>, String> requestsMap = Collections.synchronizedMap(new WeakHashMap<Future<?>, String>());
    protected TSLayerInfo[] allLayers;
    private List<String> _sortedKeys;
    Map<String, TSDynamicServiceLayerInfo> availableLayers = null;
    protected TSLayerCache layerCache;
    protected TSMapServiceDelegate mapServiceDelegate;
    private ITSDynamicMapServiceOfflineLayerDelegate delegate;
    protected TSLayerObserverDelegate observerDelegate;
    protected TSDynamicMapServiceDefinition layerDefinition;
    private List<Integer> defaultVisibility;
    protected Envelope fullExtentWebMercator;
    private String originalServiceURL;
    protected String capabilities;
    int customParentId;
    boolean isGMU;
    private List<Integer> selectedLayers;
    private List<Integer> visibleLayers;
    private List<? extends ITSSubLayer> datasetSublayers;
    private TSTileInfo _tsTileInfo;

    public TSTileInfo getTSTileInfo() {
        if (_tsTileInfo == null) {
            _tsTileInfo = new TSTileInfo(getTileInfo(), this.fullExtentWebMercator);
        }
        return _tsTileInfo;
    }

    @Override
    public ExecutorService getPoolExecutor() {
        return TSDynamicMapServiceOfflineLayer.offlineExecutorService;
    }

    /**
     * Returns all layers in the service.
     *
     * @return The layers.
     */
    public TSLayerInfo[] getAllLayers() {
        return allLayers;
    }


    /**
     * Handle low memory events.
     */
    @Override
    public void onLowMemory() {
        // Under memory pressure, pending tile requests are dropped; tiles already loaded are kept.
        cancelPendingTasks();
    }

    protected void setAllLayers(TSLayerInfo[] layers) {
        allLayers = layers;
    }

    /**
     * Generates a unique service hash that identifies this service
     */
    public String serviceHash(){
        // The hash is taken over the current URL, unlike the tile keys, which use the original
        // service URL.
        return TSUtils.md5HexDigest(getUrl());
    }

    /**
     * Returns all dynamic layers with initialized definitions.
     *
     * @return A dictionary of layer IDs mapped to the available layers.
     */
    public Map<String, TSDynamicServiceLayerInfo> getAvailableLayerDefinitions() {
        Map<String, TSDynamicServiceLayerInfo> serviceLayers;

        // The tree is built once from customParentId and reused on later calls. Later changes to
        // allLayers or datasetSublayers do not rebuild it.
        if (availableLayers == null) {
            serviceLayers = new HashMap();
            createLayerTreeRecursive(serviceLayers, customParentId, 0);
            availableLayers = serviceLayers;
        } else {
            serviceLayers = availableLayers;
        }

        return serviceLayers;
    }



    /**
     * Returns the appropriate parent layer ID for a particular layer.
     *
     * @param layerInfo A layer.
     * @return The parent ID.
     */
    int getLayerParentId(TSLayerInfo layerInfo) {
        return layerInfo.parentId;
    }


    /**
     * Checks if the layer with specified ID can be displayed for this layer / dataset
     *
     * @param sublayerID Layer ID
     */
    public boolean canDisplaySublayer(String sublayerID) {
        // Without dataset sublayers everything is displayable. UIDs are matched
        // case-insensitively, and a layer the dataset does not list is displayable.
        if (datasetSublayers == null) return true;
        for (ITSSubLayer subLayer : datasetSublayers) {
            if (sublayerID.equalsIgnoreCase(subLayer.getUID())) {
                return subLayer.isDisplay();
            }
        }
        return true;
    }


    /**
     * Returns the layer info for a specific layer ID.
     *
     * @param layerID The layer ID to search for.
     * @return The corresponding layer info if found. Otherwise returns {@code null}.
     */
    protected TSLayerInfo getLayerInfoForLayerId(int layerID) {
        TSLayerInfo[] layers = getAllLayers();
        // Linear scan by ID; returns null when no layer matches.
        TSLayerInfo ret = null;

        for (TSLayerInfo layerInfo : layers) {
            if (layerInfo.layerId == layerID) {
                ret = layerInfo;
                break;
            }
        }

        return ret;
    }

    /**
     * Sets up the layer specifically using a user-defined set of sub-layers to display. If the list is
     * null, empty or contains only -1, the default sublayers are used instead.
     *
     * @param subLayers List of sublayers to display, in display order.
     */
    @Override
    public void setCustomLayers(List<Integer> subLayers, String defaultLayer) {
        // A single -1 means "use the defaults", the same as null or empty. Otherwise the old
        // selection is thrown away before each ID is selected in turn.
        if ((subLayers == null) || (subLayers.size() == 0) || ((subLayers.size() == 1) && (subLayers.get(0) == -1))) {
            setDefaultLayers(defaultLayer);
        } else {
            List<Integer> arrayOfDefaultVisibleLayers = new ArrayList<>();
            List<Integer> arrayOfDefaultSelectedLayers = new ArrayList<>();

            this.selectedLayers = arrayOfDefaultSelectedLayers;
            setVisibleLayers(arrayOfDefaultVisibleLayers);

            for (Integer layerId : subLayers) {
                select(String.valueOf(layerId));
            }
        }
    }


    /**
     Sets the list of sublayers to display.
     @param visibleLayers List of sublayers to display.
     **/
    protected void setVisibleLayers(List<Integer> visibleLayers) {
        // Replacing the list refreshes layer visibility and clears tiles at once.
        this.visibleLayers = visibleLayers;
        updateLayersVisibility();
    }


    /**
     Returns the minimum scale of the custom parent layer, or the minimum layer scale if the custom parent layer doesn't exist.
     @return Minimum scale.
     **/
    @Override
    public double getMinScale() {
        // -1 means there is no custom parent. A custom parent missing from allLayers falls back to
        // the layer's own scale.
        if (this.customParentId != -1) {
            // get min scale for custom parent layer
            TSLayerInfo customParentLayerInfo = getLayerInfoForLayerId(this.customParentId);
            if (customParentLayerInfo == null) {
                return super.getMinScale();
            } else {
                return customParentLayerInfo.minScale;
            }
        } else {
            return super.getMinScale();
        }
    }

    /**
     * Returns the maximum scale of the custom parent layer, or the maximum layer scale if the custom parent layer doesn't exist.
     *
     * @return Maximum scale.
     */
    @Override
    public double getMaxScale()
    {
        // Same rule as getMinScale: -1 or an unknown custom parent uses the layer's own maximum
        // scale.
        if (this.customParentId != -1) {
            // get max scale for custom parent layer
            TSLayerInfo customParentLayerInfo = getLayerInfoForLayerId(this.customParentId);
            if (customParentLayerInfo == null) {
                return super.getMaxScale();
            } else {
                return customParentLayerInfo.maxScale;
            }
        } else {
            return super.getMaxScale();
        }
    }


    /**
     * Sets up the layer to display using its default sublayers as specified by the service definition.
     */
    @Override
    public void setDefaultLayers(String defaultSublayer) {
        List<Integer> arrayOfDefaultVisibleLayers = new ArrayList<>();
        List<Integer> arrayOfDefaultSelectedLayers = new ArrayList<>();

        createVisibleLayersArrayRecursive(arrayOfDefaultVisibleLayers, arrayOfDefaultSelectedLayers, this.customParentId);
        this.selectedLayers = arrayOfDefaultSelectedLayers;
        setVisibleLayers(arrayOfDefaultVisibleLayers);


        // Names are a comma-separated list matched case-insensitively against sublayer titles.
        // Whitespace is not trimmed, so "roads, rivers" matches "roads" but not " rivers". Any
        // match replaces the default selection built above.
        if (defaultSublayer != null) {
            this.selectedLayers = new ArrayList<>();
            setVisibleLayers(new ArrayList<Integer>());
            String defaultSublayerLower = defaultSublayer.toLowerCase(Locale.ENGLISH);
            String[] defaultsublayers = defaultSublayerLower.split(",");
            for (String defaultSublayerLayerName : defaultsublayers) {
                for (TSDynamicServiceLayerInfo serviceLayer : getAvailableLayerDefinitions().values()) {
                    String layerIdString = Integer.toString(serviceLayer.getLayerInfo().layerId);
                    String layerNameLower = this.getTitleForSubLayer(layerIdString).toLowerCase(Locale.ENGLISH);
                    if (layerNameLower.equals(defaultSublayerLayerName)) {
                        select(layerIdString);
                    }
                }
            }
        }

        // A GMU layer keeps only its first selected layer. select then adds back that layer's
        // default children and its parents.
        if (isGMU && !selectedLayers.isEmpty()) {
            Integer firstLayer = selectedLayers.get(0);
            this.selectedLayers = new ArrayList<>();
            setVisibleLayers(new ArrayList<Integer>());
            select(String.valueOf(firstLayer));
        }
    }



    /**
     * Returns the IDs of the layers to display for a particular sublayer.
     * This basically returns the sublayer ID, as well as all child layer IDs if applicable.
     * @param sublayerID The sublayer ID of the layer to query for.
     * @return An array containing just the sublayer ID, if the layer does not have child layers.
     * Otherwise returns the sublayer ID along with all child layer IDs.
     */
    @Override
    public List<Integer> getLayersForSublayer(String sublayerID) {
        // Needs availableLayers to be built already, via getAvailableLayerDefinitions, and
        // sublayerID to be a key in it. The result is the sublayer plus all its displayable
        // descendants, in no set order.
        TSLayerInfo layerInfo = availableLayers.get(sublayerID).getLayerInfo();
        TSDynamicServiceLayerInfo dynamicServiceLayerInfo = new TSDynamicServiceLayerInfo(layerInfo,
                0, 0);
        Map<String, TSDynamicServiceLayerInfo> dynamicServiceLayerInfos = new HashMap<>();

        dynamicServiceLayerInfos.put(Integer.toString(layerInfo.layerId), dynamicServiceLayerInfo);

        createLayerTreeRecursive(dynamicServiceLayerInfos, layerInfo.layerId, 0);

        List<Integer> layerIds = new ArrayList<>();
        for(TSDynamicServiceLayerInfo info : dynamicServiceLayerInfos.values()) {
            layerIds.add(info.getLayerInfo().layerId);
        }

        return layerIds;
    }


    /**
     Offline layers have no legend; always throws UnsupportedOperationException.
     **/
    @Override
    public void loadLegend() {
        throw new UnsupportedOperationException("Offline layers do not have legend.");
    }


    /**
     Offline layers have no legend; always throws UnsupportedOperationException.
     **/
    @Override
    public List<LegendItem> getLegend() {
        throw new UnsupportedOperationException("Offline layers do not have legend.");
    }


    /**
     * Returns true if this layer has legend, false otherwise.
     *
     * @return true if this layer has legend, false otherwise.
     */
    @Override
    public boolean canHaveLegend() {
        return false;
    }


    /**
     * Returns true if a sublayer is presently selected, and/or visible if applicable.
     *
     * @param subLayer The sublayer of interest.
     * @return True if this sublayer is selected/visible. False otherwise.
     */
    @Override
    public boolean isSubLayerVisible(java.lang.String subLayer) {
        // Checks selection, not actual display. A non-numeric subLayer throws
        // NumberFormatException.
        boolean selected = false;

        for (Integer selectedLayerId : selectedLayers) {
            if (Integer.valueOf(subLayer).equals(selectedLayerId)) {
                selected = true;
                break;
            }
        }

        return selected;
    }


    /**
     * Returns the visible layers.
     * @return The layers.
     */
    @Override
    public List<Integer> getVisibleLayers() {
        return this.visibleLayers;
    }


    /**
     * Returns the visible layers, sorted by display order.
     * @return The layers.
     */
    @Override
    public int[] getSortedVisibleLayers() {
        List<Integer> visibleLayers = this.visibleLayers;
        // The array has one slot per visible layer. Layers are written in display order from
        // getSortedLayerKeys, not in list order.
        int[] arrayWithVisibleSublayers = new int[visibleLayers.size()];
        int visibleLayerIndex = 0; // I need to add visible layers in order
        List<String> keys = getSortedLayerKeys();
        for (String key : keys) {
            Integer sublayerId = Integer.valueOf(key);
            if (visibleLayers.contains(sublayerId)) {
                arrayWithVisibleSublayers[visibleLayerIndex] = sublayerId;
                visibleLayerIndex++;
            }
        }
        return arrayWithVisibleSublayers;
    }


    @Override
    public boolean isSublayerVisibleForScale(String sublayerStr, double scale) {
        TSLayerInfo[] layers = getAllLayers();
        for (TSLayerInfo layerInfo : layers) {
            if (layerInfo.layerId != Integer.valueOf(sublayerStr)) continue;
            double min = getMinScaleForLayer(layerInfo);
            double max = getMaxScaleForLayer(layerInfo);
            // A group layer without its own scale range is visible if any of its sublayers is
            if (min == 0 && max == 0 && layerInfo.sublayers != null && layerInfo.sublayers.size() != 0) {
                boolean retVal = false;
                for (Integer subLayerId: layerInfo.sublayers) {
                    retVal |= isSublayerVisibleForScale(String.valueOf(subLayerId), scale);
                    if (retVal) break;
                }
                return retVal;
            }

            // Scale values are denominators, and 0 means no limit on that side. The layer shows
            // when the scale lies between max and min. For example, with min 100000 and max 5000,
            // a scale of 20000 is visible but 200000 is not.
            return (min == 0 || min >= scale) && (max == 0 || max <= scale);
        }
        // An ID missing from allLayers counts as visible at every scale.
        return true;
    }

    private double getMinScaleForLayer(TSLayerInfo info) {
        // A matching dataset sublayer overrides the service's own minimum scale. UIDs are compared
        // case-insensitively.
        if (datasetSublayers == null) return info.minScale;
        String layerID = Integer.toString(info.layerId);
        for (ITSSubLayer subLayer : datasetSublayers) {
            if (layerID.equalsIgnoreCase(subLayer.getUID())) {
                return subLayer.getMinScale();
            }
        }
        return info.minScale;
    }

    private double getMaxScaleForLayer(TSLayerInfo info) {
        // A matching dataset sublayer overrides the service's own maximum scale.
        if (datasetSublayers == null) return info.maxScale;
        String layerID = Integer.toString(info.layerId);
        for (ITSSubLayer subLayer : datasetSublayers) {
            if (layerID.equalsIgnoreCase(subLayer.getUID())) {
                return subLayer.getMaxScale();
            }
        }
        return info.maxScale;
    }

    /**
    Selects all parent layers of a given sublayer.
    @param subLayerInfo The initial sublayer.
     **/
    protected void selectLayerParents(TSLayerInfo subLayerInfo) {
        int parent = getLayerParentId(subLayerInfo);

        // The walk stops at customParentId, or at the first parent already selected, because that
        // parent's own ancestors were added when it was selected. Parents go only into
        // selectedLayers, never into visibleLayers.
        while (parent != customParentId) {
            TSDynamicServiceLayerInfo dsLayerInfo = getAvailableLayerDefinitions().get(String.valueOf(parent));
            TSLayerInfo parentLayerInfo = dsLayerInfo.getLayerInfo();
            if (selectedLayers.contains(parent)) {
                break;
            }
            selectedLayers.add(parent);

            parent = getLayerParentId(parentLayerInfo);
        }
    }



    /**
     * Selects the child layers of a sublayer.
     *
     * @param subLayerInfo The sublayer whose children should be selected.
     */
    protected void selectLayer(TSLayerInfo subLayerInfo) {

        List<Integer> visibleSublayersArray = this.visibleLayers;

        Integer sublayerID = subLayerInfo.layerId;
        if (!selectedLayers.contains(sublayerID)) {
            selectedLayers.add(sublayerID);
        }

        // Only leaf layers go into visibleLayers. A group is just marked selected, and its
        // children are selected recursively when they are in defaultVisibility and not yet
        // selected.
        if (subLayerInfo.sublayers == null || (subLayerInfo.sublayers.size() == 0)) {
            if (!visibleSublayersArray.contains(sublayerID)) {
                visibleSublayersArray.add(sublayerID);
            }
        } else {
            Collection<TSDynamicServiceLayerInfo> dynamicLayers = getAvailableLayerDefinitions().values();

            for (TSDynamicServiceLayerInfo dynamicLayer : dynamicLayers) {
                Integer dynamicLayerID = dynamicLayer.getLayerInfo().layerId;

                if ((getLayerParentId(dynamicLayer.layerInfo) == subLayerInfo.layerId) && defaultVisibility.contains(dynamicLayerID) && !selectedLayers.contains(dynamicLayerID)) {
                    this.selectLayer(dynamicLayer.getLayerInfo());
                }
            }
        }
    }


    /**
     * Selects a sublayer together with its default visible children and its parents.
     *
     * @param subLayerIDString Sublayer ID.
     */
    @Override
    public void select(java.lang.String subLayerIDString) {
        // Some service objects has no layers information. Just add layer directly to visible layers and selected layer lists
        if(getAvailableLayerDefinitions().size() == 0)
        {
            Integer layerId = Integer.valueOf(subLayerIDString);
            if (!visibleLayers.contains(layerId)) {
                visibleLayers.add(layerId);
            }
            if (!selectedLayers.contains(layerId)) {
                selectedLayers.add(layerId);
            }
        }
        else {
            TSDynamicServiceLayerInfo dsLayerInfo = getAvailableLayerDefinitions().get(subLayerIDString);
            // With a layer tree, an unknown ID is ignored and visibility is not refreshed.
            if (dsLayerInfo == null) {
                return;
            }

            TSLayerInfo subLayerInfo = dsLayerInfo.getLayerInfo();
            this.selectLayer(subLayerInfo);
            this.selectLayerParents(subLayerInfo);
        }
        this.updateLayersVisibility();
    }


    /**
     * Deselects a sublayer together with its children.
     *
     * @param subLayerIDString Sublayer ID.
     */
    @Override
    public void deselect(java.lang.String subLayerIDString) {
        // Some service objects has no layers information. Just clear layer directly from visible layers and selected layer lists
        if(getAvailableLayerDefinitions().size() == 0)
        {
            // Without a layer tree, any deselect empties both lists, whatever ID is given.
            this.visibleLayers.clear();
            this.selectedLayers.clear();
        }
        else {
            TSDynamicServiceLayerInfo dsLayerInfo = getAvailableLayerDefinitions().get(subLayerIDString);
            TSLayerInfo subLayerInfo = dsLayerInfo.getLayerInfo();
            this.deselectLayer(subLayerInfo);
        }
        this.updateLayersVisibility();
    }


    /**
     * Runs after every selection change. It recomputes each layer's isVisible, tells the delegate,
     * then clears tiles, which also cancels pending requests, so tiles are redrawn with the new
     * sublayer set.
     */
    protected void updateLayersVisibility() {
        for (TSLayerInfo layerInfo : getAllLayers()) {
            Integer sublayerNumber = layerInfo.layerId;
            layerInfo.isVisible = shouldDisplaySelectedLayer(sublayerNumber);
        }
        if (this.delegate != null) {
            delegate.layersVisibilityUpdated();
        }
        clearTiles();
    }


    private boolean shouldDisplaySelectedLayer(Integer sublayerNumber) {
        if (this.selectedLayers.contains(sublayerNumber)) {

            if (getAvailableLayerDefinitions().size() == 0) { // No layers information
                return true;
            }

            TSDynamicServiceLayerInfo dlayer = getAvailableLayerDefinitions().get(String.valueOf(sublayerNumber));
            // A selected ID outside the layer tree is shown as-is.
            if (dlayer == null)
                return true;
            TSLayerInfo layerInfo = dlayer.getLayerInfo();

            boolean shouldDisplayLayer = true;
            int parentLayer = getLayerParentId(layerInfo);
            // A selected layer is shown only if every ancestor up to customParentId is selected
            // too. The first unselected ancestor hides it.
            while (parentLayer != customParentId && shouldDisplayLayer) {
                TSDynamicServiceLayerInfo l = getAvailableLayerDefinitions().get(String.valueOf(parentLayer));
                layerInfo = l.getLayerInfo();
                shouldDisplayLayer = selectedLayers.contains(parentLayer);
                parentLayer = getLayerParentId(layerInfo);
            }

            return shouldDisplayLayer;

        }
        return false;
    }


    /**
     * Cancels all currently pending tile requests and clears the tiles.
     *
     */
    @Override
    public void clearTiles() {
        cancelPendingTasks();
        super.clearTiles();
    }


    /**
     * Deselects the child layers of a sublayer.
     *
     * @param subLayerInfo The sublayer whose children should be deselected.
     */
    protected void deselectLayer(TSLayerInfo subLayerInfo) {
        Log.d("DeselectLayer", String.format(("%d"), subLayerInfo.layerId));
        this.visibleLayers.remove(Integer.valueOf(subLayerInfo.layerId));
        selectedLayers.remove(Integer.valueOf(subLayerInfo.layerId));

        if (subLayerInfo.sublayers != null) {
            Collection<TSDynamicServiceLayerInfo> dynamicLayers = getAvailableLayerDefinitions().values();

            // All children are deselected recursively, whatever their default visibility.
            for (TSDynamicServiceLayerInfo dynamicLayer : dynamicLayers) {
                if (getLayerParentId(dynamicLayer.getLayerInfo()) == subLayerInfo.layerId) {
                    this.deselectLayer(dynamicLayer.getLayerInfo());
                }
            }
        }
    }


    /**
     * Returns a flat array with layer IDs to show, from a recursive layer descriptor.
     * Traverses the entire service recursively, starting from the top layer. We check if the top layer
     * has any sub-layer. If that is true, then we check if the layer we are on is one of the layers
     * that we want to display by default. If that is true, then we add the layer to the selected
     * layers, and then we descend to the next level and we do the same thing over again. We also
     * ignore all undisplayable layers.
     *
     * If that is NOT true, that means that we are in a layer which is NOT on our the list of layers
     * that are supposed to be shown. If this is the case, then we ignore ALL the descendants from
     * that layer, even if they are on the list of layers that should be shown by default. This is
     * how ArcGis service definition works.
     *
     * @param visibleLayersArray  Array to generate.
     * @param currentParent       The current parent (where we are in the recursion).
     */
    void createVisibleLayersArrayRecursive(List<Integer> visibleLayersArray, List<Integer> selectedLayersArray, int currentParent) {
        // Some service objects has no layers information, just show the toplevel layer from SelectedLayers
        if(getAvailableLayerDefinitions().size() == 0) {
            // With no layer tree, only customParentId is used, and only if that ID exists in
            // allLayers.
            TSLayerInfo parentLayerInfo = getLayerInfoForLayerId(this.customParentId);
            if (parentLayerInfo != null) {
                Integer id = parentLayerInfo.layerId;
                if (visibleLayersArray != null && !visibleLayersArray.contains(id)) {
                    visibleLayersArray.add(id);
                }
                if (!selectedLayersArray.contains(id)) {
                    selectedLayersArray.add(id);
                }
            }
        } else {
            for (TSLayerInfo layerInfo : getAllLayers()) {
                Integer layerId = layerInfo.layerId;
                if (getLayerParentId(layerInfo) == currentParent) {
                    String layerIdString = String.format(java.util.Locale.US, "%d", layerInfo.layerId);
                    // Groups and layers hidden by default are handled here. Leaf layers visible by
                    // default take the else branch and become both visible and selected.
                    if ((layerInfo.sublayers != null && layerInfo.sublayers.size() != 0) || !layerInfo.isVisibleByDefault) {
                        if (canDisplaySublayer(layerIdString))
                            if (layerInfo.isVisibleByDefault) {
                                if (!selectedLayersArray.contains(layerId)) {
                                    selectedLayersArray.add(layerId);
                                }
                                createVisibleLayersArrayRecursive(visibleLayersArray, selectedLayersArray, layerInfo.layerId);
                            }
                            else {
                                // Passing null lets the descendants of a group hidden by default
                                // be marked selected without becoming visible.
                                createVisibleLayersArrayRecursive(null, selectedLayersArray, layerInfo.layerId);
                            }
                    } else {
                        if (visibleLayersArray != null && !visibleLayersArray.contains(layerId)) {
                            visibleLayersArray.add(layerId);
                        }
                        if (!selectedLayersArray.contains(layerId)) {
                            selectedLayersArray.add(layerId);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns a dictionary with layer IDs and corresponding tree level.
     * The layers were traversed recursively, starting from the top layer.
     * @param layersDictionary  Dictionary to generate.
     * @param currentParent     The current parent (where we are in the recursion).
     * @param level             The tree level (0 for a direct child of the top layer, 1 for someone who is nested further)
     */
    void createLayerTreeRecursive(Map<String, TSDynamicServiceLayerInfo> layersDictionary, int currentParent, int level) {
        for (TSLayerInfo layerInfo : getAllLayers()) {
            if (getLayerParentId(layerInfo) == currentParent) {
                // displayOrder is the map's size when the entry is created, so layers are numbered
                // in pre-order: a parent before its children, and siblings in allLayers order.
                // level is 0 for children of the start parent and grows by 1 per nesting.
                TSDynamicServiceLayerInfo tslayerInfo = new TSDynamicServiceLayerInfo(layerInfo, layersDictionary.size(), level);
                String layerIdString = String.format(Locale.US, "%d", layerInfo.layerId);
                // A layer the dataset marks as not displayable is left out together with its whole
                // subtree.
                if (this.canDisplaySublayer(layerIdString) ) {
                    layersDictionary.put(layerIdString, tslayerInfo);

                    TSLayerInfo parentLayerInfo = tslayerInfo.getLayerInfo();

                    if (parentLayerInfo.sublayers != null && (parentLayerInfo.sublayers.size() > 0)) {
                        layersDictionary.put(layerIdString, tslayerInfo);
                        createLayerTreeRecursive(layersDictionary, layerInfo.layerId, (level + 1));
                    }
                }
            }
        }
    }


    @Override
    public List<String> getSortedLayerKeys() {
        // The key order is computed once and cached. With no layer tree, the only key is
        // customParentId, and only if that ID appears in allLayers.
        if (_sortedKeys == null) {
            List<String> keys = new ArrayList<>();
            if (getAvailableLayerDefinitions().size() > 0) {
                List<TSDynamicServiceLayerInfo> arrayOfValuesOfLayerInfosDictionary = new ArrayList<>(getAvailableLayerDefinitions().values());

                Comparator<TSDynamicServiceLayerInfo> displayOrderComparator = new Comparator<TSDynamicServiceLayerInfo>() {
                    @Override
                    public int compare(TSDynamicServiceLayerInfo arg0, TSDynamicServiceLayerInfo arg1) {
                        Integer arg0displayOrder = arg0.displayOrder;
                        Integer arg1displayOrder = Integer.valueOf(arg1.getDisplayOrder());
                        return (arg0displayOrder.compareTo(arg1displayOrder));
                    }
                };
                Collections.sort(arrayOfValuesOfLayerInfosDictionary, displayOrderComparator);

                for (TSDynamicServiceLayerInfo layerInfo : arrayOfValuesOfLayerInfosDictionary) {
                    keys.add(String.valueOf(layerInfo.getLayerInfo().layerId));
                }
            } else {
                for (TSLayerInfo layerInfo : getAllLayers()) {
                    if (layerInfo.layerId == customParentId) {
                        keys.add(String.valueOf(layerInfo.layerId));
                    }
                }
            }
            _sortedKeys = keys;
        }
        return _sortedKeys;
    }

    private String getTileKey(int level, int col, int row) {
        // The key starts with the hash of the original service URL, not the current URL. For
        // example, hash 12345 at level 3, column 5, row 7 gives "12345,3.5.7".
        String tileKey = "" + getUrlHashCode();
        tileKey += "," + level + "." + col + "." + row;
        return tileKey;
    }

    @Override
    protected void requestTile(int level, int col, int row) {
        // Tiles are only requested while the layer is visible and has a map service delegate.
        if (this.isVisible()) {
            if (this.mapServiceDelegate != null) {
                String key = getTileKey(level, col, row);

                if (pending.containsKey(key)) {
                    requestsMap.remove(pending.get(key));
                    pending.remove(key);
                }

                super.requestTile(level, col, row);
                Future<?> future = pending.get(key);

                // Only unfinished futures are tracked. They are weak keys, so an entry also goes
                // away once the future is no longer referenced.
                if (future != null && !future.isDone() && !future.isCancelled()) {
                    requestsMap.put(future, key);
                }
            }
        }
    }

    /**
     * Cancels any currently pending requests for tiles.
     */
    @Override
    protected void cancelPendingTasks() {
        super.cancelPendingTasks();

        requestsMap.clear();
        // After a full cancel, the observer is told there are no outstanding operations.
        if (this.getObserverDelegate() != null) {
            this.getObserverDelegate().numberOfOperationsChanged(0);
        }
    }

    @Override
    protected void cancelRequest(int level, int column, int row) {
        String key = getTileKey(level, column, row);
        Future<?> future = pending.get(key);
        requestsMap.remove(future);

        super.cancelRequest(level, column, row);

        if (this.getObserverDelegate() != null) {
            // The observer gets the count left after this tile's future is removed.
            this.getObserverDelegate().numberOfOperationsChanged(requestsMap.size());
        }
    }

    /**
     * Checks if the layer should load tile.
     *
     * @param tile Tile to load.
     * @return Returns true if the layer should load tile. False otherwise.
     * @throws TSLayerView.InvalidLayerViewStatusException
     */
    protected boolean shouldLoadTile(TSTileCache tile) throws TSLayerView.InvalidLayerViewStatusException {
        /**
         * If tile level is lower than current zoom level and current zoom level is at most 17 - skip it.
         */
        if (this.mapServiceDelegate.getLayerType() != TSLayerType.TSLayerTypeBackground) {
            int currentZoomLevel = this.mapServiceDelegate.getZoomLevel(this.isRenderNativeResolution());
            int tileLevel = tile.getLevel();
            // Non-background layers skip tiles from levels below the current zoom, but only up to
            // zoom 17. Above 17, lower-level tiles are still loaded. Background layers always
            // load.
            if (tileLevel < currentZoomLevel && currentZoomLevel <= 17) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an array representing the tile data.
     *
     * @param level Tile level.
     * @param col   Tile column.
     * @param row   Tile row.
     * @return Tile data bytes.
     * @throws Exception
     */
    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        String tileKey = getTileKey(level, col, row);
        TSTileCache tile = new TSTileCache(false, level, col, row);
        byte[] data = null;
        boolean layerIsValid = this.mapServiceDelegate.isLayerValid();
        boolean loadTile = this.shouldLoadTile(tile);

        // The cache is queried per sublayer only when sublayers are displayed and their cache is
        // not fused. Otherwise null is passed and the tile is looked up for the layer as a whole.
        if (layerIsValid && loadTile && layerCache != null
                && layerCache.cacheContainsTile(level, row, col, false, false, false, (mapServiceDelegate.displaySublayers() && !mapServiceDelegate.isFuseSublayersCache()) ? selectedLayers : null)) {

            Log.d("TILECACHE", tileKey);
            data = layerCache.getTileFromCache(tile, selectedLayers, mapServiceDelegate.displaySublayers() && !mapServiceDelegate.isFuseSublayersCache(), new TSLayerCache.TSTileCacheReaderDelegate() {

                @Override
                public boolean isCanceled() {
                    // The interrupt flag is read without clearing it, so an interrupt seen here is
                    // seen again by the check before the return.
                    return Thread.currentThread().isInterrupted();
                }

                @Override
                public void tileIsNotReady() {

                }
            });
        }

        // Tile is not available from the cache
        else {
            // On a cache miss, an invalid layer or a skipped level, data stays null and null is
            // returned.
            Log.d("getTile", "id: %d tile null", this.getID());
        }

        // Whether or not data was found, this tile's future stops counting as an outstanding
        // operation, and the observer gets the new count.
        Future<?> future = pending.get(tileKey);

        if (future != null) {
            requestsMap.remove(future);
        }

        if (this.getObserverDelegate() != null) {
            this.getObserverDelegate().numberOfOperationsChanged(requestsMap.size());
        }

        // A request that was interrupted while loading ends with an InterruptedException instead
        // of returning data.
        if (Thread.interrupted()) {
            throw (new InterruptedException());
        }

        if (data != null) {
            android.util.Log.d("TILE", "Loaded tile data " + data.length);
        }

        return data;
    }

    @Override
    public void setMapServiceDelegate(TSMapServiceDelegate mapServiceDelegate) {
        this.mapServiceDelegate = mapServiceDelegate;
    }

    /**
     * Releases the delegate and map service delegate references.
     *
     */
    @Override
    public void removeReferences() {
        // After this call, getTile and shouldLoadTile must not run, because both dereference
        // mapServiceDelegate.
        this.delegate = null;
        this.mapServiceDelegate = null;
    }


    @Override
    public TSLayerCache getLayerCache() {
        return this.layerCache;
    }

    @Override
    public void setObserverDelegate(TSLayerObserverDelegate observerDelegate) {
        this.observerDelegate = observerDelegate;
    }

    @Override
    public TSLayerObserverDelegate getObserverDelegate() {
        return this.observerDelegate;
    }

    @Override
    public void setLayerCache(TSLayerCache cache) {
        this.layerCache = cache;
    }

    public List<String> getAvailableLayerKeys() {
        return getSortedLayerKeys();
    }

    /**
     Unselects all selected sublayers.
     **/
    @Override
    public void unselectAllLayers() {
        // Both lists are replaced, not cleared, so lists handed out earlier by the getters keep
        // their old contents.
        this.selectedLayers  = new ArrayList<>();

        setVisibleLayers(new ArrayList<Integer>());
    }


    /**
     Returns the display title for a sublayer, if one has been loaded.
     @param subLayerID The sublayer ID.
     @return The sublayer's display title. Returns null if not found.
     **/
    @Override
    public String getTitleForSubLayer(java.lang.String subLayerID) {
        TSDynamicServiceLayerInfo dlayer;
        // With no dataset sublayers, or a null ID, the service layer name is used. A null ID finds
        // no entry and gives null.
        if (subLayerID == null || datasetSublayers == null) {
            dlayer = getAvailableLayerDefinitions().get(subLayerID);
            return dlayer == null ? null : dlayer.getLayerInfo().name;
        }

        for (ITSSubLayer subLayer : datasetSublayers) {
            // A dataset name takes precedence over the service name. A null dataset name falls
            // through to the service name.
            if (subLayerID.equalsIgnoreCase(subLayer.getUID()) && subLayer.getName() != null) {
                return subLayer.getName();
            }
        }

        dlayer = getAvailableLayerDefinitions().get(subLayerID);
        return dlayer == null ? null : dlayer.getLayerInfo().name;
    }

    /**
     * Return a specific laye's depth, relative to the top layer. Example, a direct child of the top layer would
     * have a value of 0, and the next levels are: 1, and 2, etc.
     * @param subLayerID The sublayer ID.
     * @return The sublayer's depth. 0 is also returned if it was not found.
     */
    @Override
    public int getTreeLevelForSubLayer(java.lang.String subLayerID)
    {
        TSDynamicServiceLayerInfo dlayer = getAvailableLayerDefinitions().get(subLayerID);
        // 0 is returned both for direct children of the top layer and for unknown IDs.
        int lvl = dlayer == null ? 0 : dlayer.getTreeLevel();
        return lvl;
    }

    /**
     Returns the description for a sublayer, if it has been loaded.
     @param subLayerID The sublayer ID.
     @return The sublayer's description. Returns null if not found.
     **/
    @Override
    public String getDescriptionForSubLayer(String subLayerID) {
        if (subLayerID == null || datasetSublayers == null) return null;
        for (ITSSubLayer subLayer : datasetSublayers) {
            if (subLayerID.equalsIgnoreCase(subLayer.getUID()) && subLayer.getDesc() != null) {
                return subLayer.getDesc();
            }
        }
        return null;
    }

    /**
     * Returns the thumbnail link for a specific sublayer
     * @param subLayerID ID of sublayer to query for
     * @return The URL link to the thumbnail image for sublayer withID = subLayerID parameter
     */
    @Override
    public String getThumbnailLinkForSubLayer(String subLayerID, String tapSpatialServerURL) {
        // Falls back to the server URL followed by "/thumbnails/GMUSublayer.png". A matched
        // dataset sublayer returns its own link as-is, even if null.
        if (subLayerID == null || datasetSublayers == null) return String.format("%s/thumbnails/GMUSublayer.png", tapSpatialServerURL);
        for (ITSSubLayer subLayer : datasetSublayers) {
            if (subLayerID.equalsIgnoreCase(subLayer.getUID())) {
                return subLayer.getThumbnailLink();
            }
        }
        return String.format("%s/thumbnails/GMUSublayer.png", tapSpatialServerURL);
    }


    @Override
    public List<Integer> getSelectedLayers(){
        return this.selectedLayers;
    }

    public ITSDynamicMapServiceOfflineLayerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ITSDynamicMapServiceOfflineLayerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getUrlHashCode(){
        // 0 means "not computed yet". With no original URL the result stays 0 and is looked up
        // again on each call.
        if(this.originalServiceHashCode == 0 && this.getOriginalServiceURL() != null){
            this.originalServiceHashCode = getOriginalServiceURL().hashCode();
        }
        return this.originalServiceHashCode;
    }

    @Override
    public void cancelCaching() {

    }

    @Override
    public Envelope getEnvelopeForSubLayer(String sublayerNumber) {
        // Every sublayer reports the layer's full extent.
        return getFullExtent();
    }

    @Override
    public String getOriginalServiceURL() {
        return originalServiceURL;
    }

    public TSDynamicMapServiceOfflineLayer(
            TSDynamicMapServiceDefinition definition,
            List<? extends ITSSubLayer> sublayers,
            OnStatusChangedListener statusChangedListener) {
        super(definition.serviceURL);
        this.setOnStatusChangedListener(statusChangedListener);
        this.layerDefinition = definition;
        this.defaultVisibility = definition.defaultVisibility;
        this.setMaxScale(definition.maxScale);
        this.setMinScale(definition.minScale);
        this.setContrast(definition.contrast);
        this.setBrightness(definition.brightness);
        this.setInitialExtent(definition.initialExtent);
        this.setDefaultSpatialReference(SpatialReference.create(definition.spatialReference));
        this.fullExtentWebMercator = definition.fullExtent;
        this.setName(definition.name);
        this.setGamma(definition.gamma);
        this.setOpacity(definition.opacity);
        this.setFullExtent(definition.fullExtent);
        this.setAllLayers(definition.allLayers);
        this.originalServiceURL = definition.originalUrl;
        this.capabilities = definition.capabilities;
        this.customParentId = definition.customParentId;
        this.isGMU = definition.isGMU;
        // Both lists start empty. Nothing is selected until setDefaultLayers, setCustomLayers or
        // select is called.
        this.selectedLayers = new ArrayList<>();
        this.visibleLayers =  new ArrayList<>();
        this.datasetSublayers = sublayers;
        // The default tiling scheme is used, bounded by the definition's full extent. Setting it
        // here means getTSTileInfo returns this instance.
        this._tsTileInfo = new TSTileInfo(TSDefaultTileInfo.getDefaultTileInfo(), fullExtentWebMercator);
        this.setTileInfo(_tsTileInfo);
    }

    @Override
    public void setDatasetSublayers(List<? extends ITSSubLayer> sublayers) {
        this.datasetSublayers = sublayers;
    }

    @Override
    public List<? extends ITSSubLayer> getDatasetSublayers() {
        return this.datasetSublayers;
    }

    @Override
    public void lazyInit() {
        // initLayer runs at most once. Later calls do nothing after the layer is initialized.
        if( ! this.isInitialized() ) {
            Log.i("Layer", "Initializing offline dynamic service %s", getOriginalServiceURL() );
            this.initLayer();
        }
    }

    @Override
    public List<PendingRequestForTile> cachingWillStart(TSLayerEngine layerEngine) {
        return new ArrayList<>();
    }

    @Override
    public boolean isCachingCompleted() {
        return false;
    }

    @Override
    public int[] getSortedVisibleLayersAtScale(double currentScale) {
        List<Integer> visibleLayers = this.visibleLayers;
        List<Integer> sublayersAtCurrentScaleList = new ArrayList<>();
        List<String> keys = getSortedLayerKeys();
        for (String key : keys) {
            Integer sublayerId = Integer.valueOf(key);
            // Keeps display order and drops visible layers that are out of range at currentScale.
            if (visibleLayers.contains(sublayerId) && isSublayerVisibleForScale(key, currentScale))
                sublayersAtCurrentScaleList.add(sublayerId);
        }
        int[] sublayersAtCurrentScale = new int[sublayersAtCurrentScaleList.size()];
        for (int i = 0; i < sublayersAtCurrentScaleList.size(); i++) {
            sublayersAtCurrentScale[i] = sublayersAtCurrentScaleList.get(i);
        }

        return sublayersAtCurrentScale;
    }

}
