package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Legend;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsdummylayer.TSGRIDTileInfo;
import com.briritia.neotreksgrid.tslayers.ICacheableLayer;
import com.briritia.neotreksgrid.tslayers.ICancelableLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.IObservableLayer;
import com.briritia.neotreksgrid.tslayers.LayerScale;
import com.briritia.neotreksgrid.tslayers.LegendItem;
import com.briritia.neotreksgrid.tslayers.PendingRequestForTile;
import com.briritia.neotreksgrid.tslayers.TSCredentials;
import com.briritia.neotreksgrid.tslayers.TSLayerInfo;
import com.briritia.neotreksgrid.tslayers.TSLayerObserverDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegateCaller;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.MultiLayerTileCacheRequest;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.tsofflinelayer.TileCacheRequest;
import com.briritia.neotreksgrid.tsservice.objects.ITSSubLayer;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSDevicesFeatures;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.briritia.utils.datetime.DurationUtils;
import com.briritia.utils.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class TSDynamicMapServiceLayer extends ArcGISDynamicMapServiceLayer implements TSMapServiceDelegateCaller, ITSDynamicMapServiceLayer,
        ITSMultiLayerCacheRequestCallback, ICacheableLayer, ITSDynamicMapServiceOfflineLayerDelegate, IObservableLayer, ILazyInitiable, TileCacheRequest.ITileCacheRequestHandler, ICancelableLayer {

    /**
     * One pool of four threads shared by every instance of this layer; getPoolExecutor returns it,
     * so base-class image work, lazyInit's initLayer call and every tile cache request all compete
     * for the same four threads.
     */
    public static ExecutorService dynamicLayersExecutor = Executors.newFixedThreadPool(4);
    /**
     * Evaluated once when the class loads; when true, opacity is never passed to the base layer
     * and is instead baked into each displayed image by getImage.
     */
    public static boolean EnableTransparencyWorkaround = TSDevicesFeatures.shouldUserWorkaroundForFeature(TSDevicesFeatures.DeviceFeatureType.TRANSPARENT_LAYER);

    /**
     * Zero means "not computed yet"; getUrlHashCode fills it from the original URL on first use.
     */
    int originalServiceHashCode = 0;

    /**
     * Cached result of getServiceDefinition; once set, later calls return it unchanged even if the
     * layer's extents or layers change.
     */
    TSDynamicMapServiceDefinition definition;
    /**
     * Target of most sublayer methods below; only setDefaultLayers, getMinScale and getMaxScale
     * check it for null, so the rest require setOfflineLayer to have been called with a layer.
     */
    TSDynamicMapServiceOfflineLayer offlineLayer;
    /**
     * Lazily created by getDefaultHttpClient and then shared by all instances and threads.
     */
    private static DefaultHttpClient defaultClient = null;
    /**
     * Holds the extent last accepted by setInitialExtent; getInitialExtent prefers it over the
     * base value.
     */
    private Envelope internalInitialExtent;
    /**
     * Opacity used only when EnableTransparencyWorkaround is on; 1.0 means fully opaque, so no
     * image is redrawn.
     */
    float opacityWorkaroundValue = 1.0f;
    protected TSLayerCache layerCache;
    /**
     * Maps each submitted cache request to the Future of its pool task; an entry lives from
     * requestTileForCache until a complete, failed or canceled callback, cancelCaching or
     * cachingWillStart removes it. Its size decides isCachingCompleted.
     */
    protected ConcurrentHashMap<TileCacheRequest, Future<?>> cacheRequests = new ConcurrentHashMap<>();
    TSMapServiceDelegate mapServiceDelegate;
    TSLayerObserverDelegate observerDelegate;
    boolean isGMU;

    // -1 if the original URL has no numeric custom parent id suffix
    int customParentId;

    // Original URL, it may end with a custom parent id suffix (e.g. /3) that is not part of the service URL.
    String originalUrl;

    TSTokenHelper tokenHelper;
    List<? extends ITSSubLayer> datasetSublayers;
    /**
     * Ids of layers that start visible, built once by getServiceDefinition from the dataset
     * sublayers and the service's own flags.
     */
    List<Integer> defaultVisibility;

    /**
     * Looks for the dataset sublayer whose UID equals the layer id written as a decimal string,
     * comparing without regard to case. A match with a non-null default visibility wins; a match
     * with null, no match, or no dataset list falls back to the service's own flag.
     */
    private boolean getDefaultVisibilityForLayer(ArcGISLayerInfo layerInfo) {

        if (datasetSublayers != null) {
            for (ITSSubLayer subLayer : datasetSublayers) {
                // Example: layer id 7 becomes "7", which matches a sublayer UID of "7".
                String id = String.format("%d", layerInfo.getId());
                if (id.equalsIgnoreCase(subLayer.getUID())) {

                    if (subLayer.getDefaultVisibility() != null) {
                        return subLayer.getDefaultVisibility();
                    }
                    break;
                }
            }
        }
        // Only the first matching sublayer is checked, because the loop breaks after it.
        return layerInfo.isVisible();
    }

    /**
     * Removes the custom parent id suffix (if used) from the original service URL.
     *
     * @param customParentId -1 if no suffix is used
     * @return URL without the suffix
     */
    protected static String getServiceUrl(String originalUrl, int customParentId) {
        String serviceUrl = originalUrl;
        if (customParentId != -1) {
            // Drop the last path component, which is the custom parent id
            String[] urlComponents = originalUrl.split("/");
            StringBuilder strb = new StringBuilder();
            for (int i = 0; i < urlComponents.length - 1; i++) {
                if (i > 0) {
                    strb.append("/");
                }
                strb.append(urlComponents[i]);
            }
            serviceUrl = strb.toString();
        }
        return serviceUrl;
    }

    /**
     * Parses the last path component of the URL as custom parent id.
     *
     * @return custom parent id or -1 if the last component is not a number
     */
    public static int parseCustomParentId(String originalUrl) {
        // Example: "…/MapServer/3" yields 3, while "…/MapServer" fails Integer.parseInt and yields
        // -1.
        String[] urlComponents = originalUrl.split("/");
        String lastComponent = urlComponents[urlComponents.length - 1];
        int customParentId = -1;
        try {
            customParentId = Integer.parseInt(lastComponent);
        } catch (NumberFormatException e) {
            // not a numeric suffix
        }
        return customParentId;
    }

    // =========================================================================
    // "Constructors" for different map services
    // =========================================================================
    public TSDynamicMapServiceLayer(String serviceURL, UserCredentials securedServiceObject,
                                    int customParentId, List<? extends ITSSubLayer> serverDatasetSublayers, boolean isGMU, OnStatusChangedListener onStatusChangedListener,
                                    ITSCacheGenerator cacheGenerator, Context context) {

        // The base layer receives the URL without the numeric suffix and no visible-layer list;
        // lazyInit is the method that runs initLayer on the pool.
        super(getServiceUrl(serviceURL, customParentId), null, securedServiceObject, false);

        this.setOnStatusChangedListener(onStatusChangedListener);
        this.isGMU = isGMU;
        this.datasetSublayers = serverDatasetSublayers;
        this.originalUrl = serviceURL;
        this.customParentId = customParentId;
        // Supplies the "token" query value that getImage adds whenever credentials are set.
        this.tokenHelper = new TSTokenHelper(securedServiceObject);
        this.generator = cacheGenerator;
        // Only the application context is kept, and it is later used for the network checks and
        // the temp cache path.
        this.context = context.getApplicationContext();
    }

    /**
     * Registers this layer as the offline layer's delegate, so the two refer to each other from
     * here on.
     */
    public void setOfflineLayer(TSDynamicMapServiceOfflineLayer offlineLayer) {
        this.offlineLayer = offlineLayer;
        if (this.offlineLayer != null) {
            this.offlineLayer.setDelegate(this);
        }
    }

    /**
     * ID of service
     */
    @Override
    public int getUrlHashCode() {
        // The hash is cached after the first call, but an original URL whose hashCode is really 0
        // is recomputed on every call.
        if (originalServiceHashCode == 0 && getOriginalServiceURL() != null) {
            originalServiceHashCode = getOriginalServiceURL().hashCode();
        }
        return originalServiceHashCode;
    }

    // =========================================================================
    // ITSDynamicMapServiceDefinition interface
    // =========================================================================

    @Override
    protected ExecutorService getPoolExecutor() {
        return dynamicLayersExecutor;
    }

    /**
     * Definition of service
     *
     * @return TSDynamicMapServiceDefinition
     */
    public TSDynamicMapServiceDefinition getServiceDefinition() {
        // Returns null when no definition is cached and the layer is not initialized yet;
        // otherwise it builds the definition once and caches it in the field.
        TSDynamicMapServiceDefinition _definition = null;
        if (this.definition != null) {
            _definition = this.definition;
        } else if (isInitialized()) {

            // initialize default visibility as it's used for service definition
            if (defaultVisibility == null) {

                // Building the list also forces each ArcGISLayerInfo's visible flag to match its
                // default, so the first call changes what the next export shows.
                defaultVisibility = new ArrayList<Integer>();

                ArcGISLayerInfo[] layerInfos = getAllLayers();
                for (ArcGISLayerInfo layerInfo : layerInfos) {

                    // Example: a dataset sublayer with UID "4" and default visibility false hides
                    // layer 4 even when the service marks it visible.
                    if (getDefaultVisibilityForLayer(layerInfo)) {
                        this.defaultVisibility.add(layerInfo.getId());
                        layerInfo.setVisible(true);
                    } else {
                        layerInfo.setVisible(false);
                    }

                }
            }

            // This local shadows the field until it is stored below.
            TSDynamicMapServiceDefinition definition = new TSDynamicMapServiceDefinition();

            definition.defaultVisibility = defaultVisibility;
            definition.serviceURL = getUrl();
            definition.maxScale = super.getMaxScale();
            definition.minScale = super.getMinScale();
            definition.contrast = getContrast();
            definition.brightness = getBrightness();
            definition.initialExtent = this.getInitialExtent();
            SpatialReference sr = this.getSpatialReference();
            // With no current spatial reference, the definition records Web Mercator (auxiliary
            // sphere).
            if (sr == null) {
                sr = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
            }
            definition.spatialReference = sr.getID();
            // Unlike the current spatial reference, the default one is used without a null check.
            definition.defaultSpatialReference = this.getDefaultSpatialReference().getID();
            definition.name = this.getName();
            definition.gamma = this.getGamma();
            definition.opacity = this.getOpacity();
            definition.fullExtent = this.getFullExtent();
            if (!getDefaultSpatialReference().isAnyWebMercator()) {
                // Extents are stored projected to web mercator
                definition.fullExtent = (Envelope) GeometryEngine.project(definition.fullExtent, getDefaultSpatialReference(), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
                definition.initialExtent = (Envelope) GeometryEngine.project(definition.initialExtent, getDefaultSpatialReference(), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
            }
            // Converts the whole ArcGIS layer list into the stored TSLayerInfo form.
            definition.allLayers = TSLayerInfo.fromLayers(this.getAllLayers());
            definition.credentials = this.getCredentials() != null ? new TSCredentials(this.getCredentials()) : null;
            definition.capabilities = this.getCapabilities() != null ? this.getCapabilities().toString() : null;
            definition.customParentId = customParentId;
            definition.originalUrl = originalUrl;
            definition.isGMU = isGMU;

            // Stored before returning, so later calls skip the projection and layer conversion.
            this.definition = definition;
            _definition = definition;
        }

        return _definition;
    }

    // =========================================================================
    // ITSDynamicMapServiceOfflineLayerDelegate interface
    // =========================================================================

    /**
     * All layers of service
     *
     * @return <code>Map<String, TSDynamicServiceLayerInfo></code> String key -
     * id of layer
     */
    public Map<String, TSDynamicServiceLayerInfo> getAvailableLayerDefinitions() {
        // Delegates straight to offlineLayer and fails if it is not set.
        return offlineLayer.getAvailableLayerDefinitions();
    }

    /**
     * @return <code>List<Integer></code> layers used by sublayer :sublayer
     */
    @Override
    public List<Integer> getLayersForSublayer(String sublayer) {
        return offlineLayer.getLayersForSublayer(sublayer);
    }

    @Override
    public void loadLegend() {
        // canHaveLegend always returns true here, so this exception is not reached for this class.
        if (!canHaveLegend()) {
            throw new UnsupportedOperationException("This layer has no legend.");
        }
        // Failure is only logged; getLegend then builds from whatever legend data the layers hold.
        boolean success = retrieveLegendInfo();
        if (!success) {
            Log.w("LEGEND", "Failed to retrieve legend info.");
        }
    }

    @Override
    public List<LegendItem> getLegend() {
        // Starts the recursive walk at the top-level layers with an empty parent name and this
        // layer's own scale range as the outermost limit.
        LayerScale layerScale = new LayerScale(this.getMinScale(), this.getMaxScale());
        return getLegend(getLayers(), "", layerScale);
    }

    private String getNotEmptyName(String preferredName, String defaultName) {
        if (preferredName == null || preferredName.isEmpty()) {
            return defaultName;
        }
        return preferredName;
    }

    private LegendItem arcLegendToLegendItem(Legend legend, String parentLayerName, LayerScale validScale) {
        // A label-less legend entry takes the layer's full name. Example: parent "Roads >
        // Highways" with label "Major" gives "Roads > Highways > Major".
        String layerName = legend.getLabel();
        if (layerName == null || layerName.isEmpty()) {
            layerName = parentLayerName;
        } else {
            layerName = parentLayerName + " > " + layerName;
        }
        return new LegendItem(layerName, legend.getImage(), validScale);
    }

    private String combineHiearchicalLayerNames(String parentName, String name) {
        // Top-level layers get an empty parent name, so they keep their own name without a leading
        // separator.
        return (parentName == null || parentName.isEmpty()) ? name : parentName + " > " + name;
    }

    private List<LegendItem> getLegend(ArcGISLayerInfo[] layers, String parentLayerName, LayerScale validParentScale) {

        // Items are ordered depth-first: a layer's own legend entries come first, followed by
        // those of each of its sublayers in turn.
        List<LegendItem> combinedLegend = new ArrayList<LegendItem>();

        if (layers != null) {

            for (ArcGISLayerInfo layer : layers) {

                // Compose the name of current item with hiearchical parent
                String layerName = combineHiearchicalLayerNames(parentLayerName, layer.getName());

                // The scale valid for current legend item
                LayerScale layerScale = validParentScale.getChildLayerScale(layer);

                // Extract the legends from current layer
                List<Legend> layerLegends = layer.getLegend();
                // A layer with no legend list still recurses into its sublayers below.
                if (layerLegends != null) {
                    for (Legend legend : layerLegends) {

                        LegendItem legendItem = arcLegendToLegendItem(legend, layerName, layerScale);
                        combinedLegend.add(legendItem);
                    }
                }

                // Extract the legends from sub layers of current layer
                ArcGISLayerInfo[] sublayers = layer.getLayers();
                // The child call receives this layer's combined name and narrowed scale, so every
                // nested item carries the full path and the tightest valid scale. A null sublayer
                // array returns an empty list.
                List<LegendItem> subLegends = getLegend(sublayers, layerName, layerScale);
                if (subLegends != null) {
                    combinedLegend.addAll(subLegends);
                }

            }
        }
        return combinedLegend;
    }

    @Override
    public boolean canHaveLegend() {
        return true;
    }

    /**
     * Sorted <code>int[]</code> on displaying order - top sublayer = first
     */
    @Override
    public int[] getSortedVisibleLayers() {
        // Delegated, like the sublayer methods that follow; these calls require offlineLayer to be
        // set.
        return offlineLayer.getSortedVisibleLayers();
    }

    /**
     * @return <code>List<Integer></code> sublayer visible
     */
    @Override
    public List<Integer> getVisibleLayers() {
        return offlineLayer.getVisibleLayers();
    }

    /**
     * Sorted sublayers names. Top sublayer = first.
     */
    @Override
    public List<String> getSortedLayerKeys() {
        return offlineLayer.getSortedLayerKeys();
    }

    /**
     * Is sublayer visible?
     */
    @Override
    public boolean isSubLayerVisible(String subLayer) {
        return offlineLayer.isSubLayerVisible(subLayer);
    }

    /**
     * Is sublayer visible for scale?
     */
    @Override
    public boolean isSublayerVisibleForScale(String sublayer, double scale) {
        return offlineLayer.isSublayerVisibleForScale(sublayer, scale);
    }

    /**
     * Mark sublayer as Selected
     */
    @Override
    public void select(String subLayer) {
        offlineLayer.select(subLayer);
    }

    /**
     * Mark sublayer as deselected
     */
    @Override
    public void deselect(String subLayer) {
        offlineLayer.deselect(subLayer);
    }

    /**
     * Set visible sublayers and default sublayers
     *
     * @param layersParam Al layers that will be displayed. Ordered top down -
     *                    first sublayer will be on the top of map
     */
    @Override
    public void setCustomLayers(List<Integer> layersParam, String defaultLayer) {
        offlineLayer.setCustomLayers(layersParam, defaultLayer);
    }

    /**
     * Set default layers. Usually just one sublayer.
     *
     * @param defaultLayer Sublayer id. Unique identifier of sublayer within
     *                     dataset.
     */
    @Override
    public void setDefaultLayers(String defaultLayer) {
        // The only setter here that tolerates a missing offline layer; the call is then ignored.
        if (offlineLayer != null) {
            offlineLayer.setDefaultLayers(defaultLayer);
        }
    }

    /**
     * Unique MD5 hash of service URL.
     */
    public String serviceHash() {
        // Hashes getUrl(), the URL without the custom parent id suffix, so the hash does not
        // depend on that suffix.
        return TSUtils.md5HexDigest(getUrl());
    }

    // ======================================================================
    // Layer sublayer methods
    // ======================================================================

    @Override
    public double getMinScale() {
        // The offline layer's scale range replaces the service's once it is attached;
        // getServiceDefinition reads super's values directly so it records the service range.
        return offlineLayer != null ? offlineLayer.getMinScale() : super.getMinScale();
    }

    @Override
    public double getMaxScale() {
        return offlineLayer != null ? offlineLayer.getMaxScale() : super.getMaxScale();
    }

    @Override
    public void unselectAllLayers() {
        offlineLayer.unselectAllLayers();
    }

    public boolean canDisplaySublayer(String subLayer) {
        return offlineLayer.canDisplaySublayer(subLayer);
    }

    /**
     * Name of sublayer
     */
    @Override
    public String getTitleForSubLayer(String sublayer) {
        return offlineLayer.getTitleForSubLayer(sublayer);
    }

    @Override
    public int getTreeLevelForSubLayer(String subLayer) {
        return offlineLayer.getTreeLevelForSubLayer(subLayer);
    }

    @Override
    public String getDescriptionForSubLayer(String subLayer) {
        return offlineLayer.getDescriptionForSubLayer(subLayer);
    }

    @Override
    public String getThumbnailLinkForSubLayer(String subLayer, String tapSpatialServerURL) {
        return offlineLayer.getThumbnailLinkForSubLayer(subLayer, tapSpatialServerURL);
    }

    // =========================================================================
    // ITSMultiLayerCacheRequestCallback interface
    // =========================================================================

    /**
     * Factory method for tile cache requests.
     *
     * @throws TSRequestAlreadySubmittedException if the same request was already submitted
     */
    public MultiLayerTileCacheRequest createTilesForCache(int level,
                                                          int column, int row, boolean isSaveToCache, List<TileCacheRequest> layersToRequest,
                                                          List<Integer> excludedSublayersParam) throws TSRequestAlreadySubmittedException {

        // Remove excluded layers from sublayers to be cached
        List<Integer> sublayersToCache = new ArrayList<>();
        // Keeps the top-down order of visible sublayers. Example: visible [4, 2, 1] with excluded
        // [2] gives [4, 1]; a null or empty exclusion list keeps all three.
        for (int sublayer : getSortedVisibleLayers()) {
            if ((excludedSublayersParam == null) || (excludedSublayersParam.size() == 0)
                    || (!excludedSublayersParam.contains(sublayer))) {
                sublayersToCache.add(sublayer);
            }
        }

        // Set of layers, which are used to export particular image
        int[] sublayers = new int[sublayersToCache.size()];
        // Copied into an int array because the request constructor takes int[].
        for (int i = 0; i < sublayersToCache.size(); i++) {
            sublayers[i] = sublayersToCache.get(i);
        }

        // Check if sublayers should be fused from cache
        boolean processEachSublayer = mapServiceDelegate.displaySublayers() && !mapServiceDelegate.isFuseSublayersCache();

        // Per-sublayer processing is chosen only when the delegate displays sublayers and does not
        // want them fused; otherwise one fused image covers all listed sublayers.
        MultiLayerTileCacheRequest request = new MultiLayerTileCacheRequest(
                this, getPoolExecutor(), getUrl(), isSaveToCache,
                level, column, row,
                layersToRequest, sublayers, processEachSublayer);

        // Requires a map service delegate; after removeReferences it is null and this call fails.
        request.setLayerName(this.mapServiceDelegate.name());
        request.setLayerId(this.mapServiceDelegate.getInternalID());

        // Check / already submitted request.
        if (cacheRequests.containsKey(request)) {
            // Reached when an equal request, compared by the map's use of equals and hashCode, was
            // submitted and is still in cacheRequests.
            String tileKey = String.format("Level = %s, col = %s, row = %s", level, column, row);
            throw new TSRequestAlreadySubmittedException(getClass().getSimpleName(), tileKey, isSaveToCache, sublayers);
        }

        // The request is not registered here; requestTileForCache adds it when it is submitted.
        request.addDebugEvent("Created");
        return request;
    }

    /**
     * Will not request image if layer is not visible
     */
    @Override
    protected void requestImage(int width, int height, double minx, double miny, double maxx, double maxy) {
        // Hidden layers make no request at all, so the observer count is not raised for them.
        if (isVisible()) {

            // Marks one operation in progress; the finally block of the export routine reports 0
            // again when it ends.
            if (this.getObserverDelegate() != null) {
                this.getObserverDelegate().numberOfOperationsChanged(1);
            }
            super.requestImage(width, height, minx, miny, maxx, maxy);
        }
    }

    /**
     * Checks recursively if this layer and all its parents are visible
     *
     * @param layerInfo layer info
     * @return true if visible
     */
    private boolean isLayerVisible(ArcGISLayerInfo layerInfo) {
        // A layer counts as visible only when it and every ancestor up to the root are visible;
        // the recursion climbs one parent per call.
        if (layerInfo.getParentLayer() != null) {
            return layerInfo.isVisible() & isLayerVisible(layerInfo.getParentLayer());
        } else {
            return layerInfo.isVisible();
        }
    }

    /**
     * Returns null when the service has no layers. Otherwise it returns "hide:" followed by the
     * ids of hidden leaf layers, for example "hide:2,5", or just "hide:" when every leaf is shown.
     */
    private String getImageRequestLayersParam() {
        // set layers parameter to hide invisible layers from ESRI REST Service
        ArcGISLayerInfo[] layerStructure = getAllLayers();

        String layers = null;

        if (layerStructure != null && layerStructure.length > 0) {
            StringBuilder layersStringBuffer = new StringBuilder("hide:");
            boolean aditional = false;

            for (ArcGISLayerInfo localArcGISLayerInfo : layerStructure) {

                // Only leaf layers are listed, because hiding a group id is not needed once all
                // its leaves are named; a leaf is hidden if it or any parent is off.
                if (localArcGISLayerInfo.getLayers() == null || localArcGISLayerInfo.getLayers().length < 1) {

                    if (!isLayerVisible(localArcGISLayerInfo)) {
                        if (!aditional) {
                            aditional = true;
                        } else {
                            layersStringBuffer.append(",");
                        }
                        layersStringBuffer.append((localArcGISLayerInfo.getId()));
                    }
                }
            }
            // The flag keeps the commas between ids only, so the result never starts with a comma
            // after "hide:".
            layers = layersStringBuffer.toString();
        }
        return layers;
    }

    /**
     * Estimates the GET URL length to choose between GET and POST; an empty parameter list always
     * counts as short.
     */
    private boolean isRequestShort(String url,
                                   List<NameValuePair> params) {
        if (params == null || params.isEmpty()) {
            return true;
        } else {
            int length = url.length();
            for (NameValuePair nvp : params) {
                String key = nvp.getName();
                String value = nvp.getValue();
                // Each counted pair adds key plus value plus 2, standing for "=" and a separator.
                // Keys of one character, such as "f", and null values are not counted.
                if (key != null && key.length() > 1 && value != null) {
                    length += key.length() + value.length() + 2;
                }
            }
            // Under 2000 characters the export is sent as GET; at 2000 or more it goes as a form
            // POST.
            return length < 2000;
        }
    }

    /**
     * A URL that already contains "%" is treated as encoded and left alone. Others go through the
     * multi-argument URI constructor, which percent-encodes illegal characters, so a space becomes
     * "%20". Any parse failure returns the input unchanged.
     */
    public static String formatUrl(String url) {
        String formattedUrl = url;
        //Format the url encoding if necessary.
        if (formattedUrl != null && !formattedUrl.contains("%")) {
            try {
                // Splitting into parts lets the URI constructor quote each part by its own rules.
                URL tempURL = new URL(formattedUrl);
                URI tempURI = new URI(tempURL.getProtocol(), tempURL.getUserInfo(), tempURL.getHost(), tempURL.getPort(), tempURL.getPath(), tempURL.getQuery(), tempURL.getRef());
                tempURL = tempURI.toURL();
                formattedUrl = tempURL.toString();
            } catch (Exception e) {
            }
        }
        return formattedUrl;
    }

    private static HttpGet createHttpGetRequest(String serviceURL,
                                                List<NameValuePair> pairs, String referrer) {
        // important, encode the parameters
        String requestUrl = formatUrl(serviceURL)
                + (pairs != null && !pairs.isEmpty() ? "?" + URLEncodedUtils.format(pairs, "UTF-8") : "");
        // Example: pairs bbox and f give "…/export?bbox=…&f=image", with values form-encoded as
        // UTF-8.
        HttpGet get = new HttpGet(requestUrl);

        if (referrer != null) {
            get.addHeader("Referer", referrer);
        }
        return get;
    }

    /**
     * Same parameters as the GET form, but sent as a UTF-8 form body so that long layer lists do
     * not lengthen the URL.
     */
    private static HttpPost createHttpPostRequest(String url,
                                                  List<NameValuePair> pairs, String referrer) throws Exception {

        HttpPost post = new HttpPost(formatUrl(url));
        if (pairs != null && !pairs.isEmpty()) {
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        }
        if (referrer != null) {
            post.addHeader("Referer", referrer);
        }
        return post;
    }

    /**
     * Turns bad responses into EsriServiceException, which the export routine's catch block
     * inspects. Any status of 400 or above, or a missing body, carries the status code and reason
     * phrase.
     */
    private static void validateResponse(HttpResponse resp)
            throws Exception {
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        // This test runs first, so a missing body fails even on a 2xx status.
        if (code >= 400 || resp.getEntity() == null) {
            throw new EsriServiceException(code, status.getReasonPhrase());
        } else if (code == HttpStatus.SC_MOVED_TEMPORARILY
                || code == HttpStatus.SC_MOVED_PERMANENTLY) {
            // On 301 or 302 the exception message carries the target: the reason phrase if it
            // contains "?", otherwise the Location header. Any query part is cut off, so
            // "…/MapServer?x=1" becomes "…/MapServer".
            String newAdr = status.getReasonPhrase();
            if (!newAdr.contains("?")) {
                Header h = resp.getFirstHeader("Location");
                if (h != null) {
                    newAdr = h.getValue();
                }
            }
            if (newAdr.contains("?")) {
                newAdr = newAdr.substring(0, newAdr.indexOf("?"));
            }
            throw new EsriServiceException(code, newAdr);
        }
    }

    /**
     * Synchronized so that concurrent pool threads build at most one client; every later call
     * returns the same instance.
     */
    private static synchronized HttpClient getDefaultHttpClient() {

        if (defaultClient != null) {
            return defaultClient;
        }
        HttpParams params = new BasicHttpParams();
        // Set Protocol version
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(params, 240 * 1000);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, 240 * 1000);
        // Both timeouts above are 240 seconds, one for connecting and one for waiting on data, so
        // a stalled server can hold a pool thread that long.
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Determines whether redirects should be handled automatically.
        HttpClientParams.setRedirecting(params, false);

        // Set the specified user agent identifier.
        HttpProtocolParams.setUserAgent(params, "ArcGIS.JavaSE.10.2.8-1");

        // Create and initialize scheme registry
        SchemeRegistry registry = new SchemeRegistry();
        // HTTPS connections go through the nested socket factory, which checks the host name after
        // the TLS handshake.
        LayeredSocketFactory factory = new TSSocketFactory();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", factory, 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
        // The thread-safe connection manager lets the four pool threads share this one client.
        defaultClient = new DefaultHttpClient(ccm, params);

        return defaultClient;
    }

    // =========================================================================
    // Downloading tiles functionality
    // =========================================================================

    @Override
    protected byte[] getImage(int minLevel, int maxLevel, Envelope env) throws Exception {
        // The display path: forCache is false, so the opacity workaround can apply, and the layers
        // parameter comes from current visibility.
        String url = getUrl() + "/export";
        return getImage(false, url, minLevel, maxLevel, env, null);
    }

    /**
     * The cache path: exports with the given layers parameter, skips the opacity workaround and
     * returns the path of a temp file holding the image bytes.
     */
    protected String getImage(final TSTileCache tile, final int sublayer,
                              String url, int minLevel, int maxLevel, Envelope env, String customLayersParam) throws Exception {

        // minLevel and maxLevel end up in the "size" parameter; readDataForSublayer passes the
        // tile width and height in them.
        byte[] bytes = getImage(true, url, minLevel, maxLevel, env, customLayersParam);

        // image data are written to a temp file
        String tempFileKey = String.format(Locale.US, "%s-%s-l%d-r%d-c%d-s%d",
                GetCachePath.getInstance(this.context).getTempPath(),
                getLayerCache().getLayerHash(),
                tile.getLevel(),
                tile.getRow(),
                tile.getCol(),
                sublayer
        );

        FileOutputStream fos = null;

        try {
            // The name combines the temp path, layer hash, level, row, column and sublayer, for
            // example ending in "-l5-r10-c12-s-1" for a fused tile. The same tile and sublayer
            // always maps to the same file, which is overwritten. getLayerCache() must be set
            // first.
            fos = new FileOutputStream(tempFileKey);
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {

            throw e;
        } finally {
            if (fos != null)
                fos.close();
        }

        // The caller stores this path in the request and reads its size from the file.
        return tempFileKey;
    }

    /**
     * Exports the service image for the given extent.
     */
    @SuppressWarnings("unused")
    protected byte[] getImage(boolean forCache, String url, int minLevel, int maxLevel, Envelope env, String customLayersParam) throws Exception {
        // Shared export routine. It adds token, extent, spatial references, layers, size, format
        // and dpi parameters, sends the request, checks status and content type, and returns the
        // PNG bytes. Failures are rethrown as Esri exceptions, and redirects are retried by
        // recursion.
        byte[] result = null;

        Log.i("Layer", "Loading image for Dynamic layer %s, Thread: %d", this.getUrl(), Thread.currentThread().getId());

        HttpUriRequest request = null;
        HttpClient httpclient = null;
        HttpEntity resEntity = null;

        try {
            // The same pooled client serves all layers and threads.
            httpclient = getDefaultHttpClient();

            // set credentials
            if (credentials != null) {
                // These URL changes apply only when credentials are set.
                StringBuilder urlBuilder = new StringBuilder(url);
                if (getCredentials().isSSLRequired()
                        && urlBuilder.indexOf("http:") == 0) {
                    // Replaces the five characters "http:" with "https:" when the credentials
                    // demand SSL.
                    urlBuilder.replace(0, 5, "https:");
                }
                if (urlBuilder.indexOf("https:") == 0) {
                    // This also marks the shared credentials object as SSL-required, which affects
                    // later requests that use it.
                    credentials.setSSLRequired(true);
                }

                url = urlBuilder.toString();
            }
            // token and coordinates
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            if (credentials != null) {
                // The token comes from the helper built from the constructor's credentials.
                pairs.add(new BasicNameValuePair("token", tokenHelper.getToken()));
            }

            // Locale.US keeps "." as the decimal mark, so the four bbox numbers stay
            // comma-separated.
            pairs.add(new BasicNameValuePair("bbox", String.format(Locale.US, "%f,%f,%f,%f", env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax())));

            SpatialReference ref = getSpatialReference();
            if (ref == null) {
                ref = getDefaultSpatialReference();
            }
            // Falls back to the default spatial reference before the layer has a current one.
            pairs.add(new BasicNameValuePair("bboxSR", Integer.toString(ref.getID())));

            // "layers" param
            if (customLayersParam != null) {
                pairs.add(new BasicNameValuePair("layers", customLayersParam));
            } else {
                // Without an explicit parameter, hidden leaf layers are named in "hide:" form;
                // when the service has no layers, the parameter is left out.
                String layers = getImageRequestLayersParam();
                if (layers != null) {
                    pairs.add(new BasicNameValuePair("layers", layers));
                }
            }

            // pixel size
            pairs.add(new BasicNameValuePair("size", String.format(Locale.US, "%d,%d", minLevel, maxLevel)));
            // imageSR equals bboxSR, so the image is returned in the same reference as the
            // requested extent.
            pairs.add(new BasicNameValuePair("imageSR", Integer.toString(ref.getID())));

            // image type
            pairs.add(new BasicNameValuePair("format", "png32"));
            // A transparent PNG lets layers underneath show through empty areas.
            pairs.add(new BasicNameValuePair("transparent", "true"));
            pairs.add(new BasicNameValuePair("f", "image"));
            // Truncates the base layer's dpi to an integer.
            pairs.add(new BasicNameValuePair("dpi", Integer.toString((int) super.getDpi())));

            // The URL used for the length check already includes any https upgrade.
            if (isRequestShort(url, pairs)) {
                request = createHttpGetRequest(url, pairs, credentials != null ? credentials.getReferer() : null);

            } else {
                request = createHttpPostRequest(url, pairs, credentials != null ? credentials.getReferer() : null);
            }

            HttpParams params = request.getParams();
            // The request's own parameter takes precedence over the client's, so redirects are
            // followed for this request even though the client turns them off.
            params.setParameter("http.protocol.handle-redirects", true);
            Log.i("Layer", "Executing image load for Dynamic layer %s, Thread: %d", this.getUrl(), Thread.currentThread()
                    .getId());

            HttpResponse response = httpclient.execute(request);
            // Throws for a status of 400 or above, a missing body, or an unfollowed 301 or 302;
            // the catch block below handles all three.
            validateResponse(response);

            resEntity = response.getEntity();

            // Check on content type
            Header contentType = resEntity.getContentType();
            // A missing or empty Content-Type is accepted; only a non-empty type that does not
            // start with "image" is rejected, such as an HTML or JSON error page.
            if (contentType != null &&
                    !contentType.getValue().equals("") &&
                    !contentType.getValue().startsWith("image")) {
                // raise exception because the received content type is not expected to be an image
                throw new EsriServiceException(String.format(Locale.US, "Failed to export dynamic layer image, the response content is not an image. Service: %s, Content-Type: %s", this.getName(), contentType.getValue()));
            }

            Log.i("Layer", "Loaded image for Dynamic layer %s, Thread: %d", this.getUrl(), Thread.currentThread().getId());

            // Reads the whole body into memory.
            result = EntityUtils.toByteArray(resEntity);

            // Opacity workaround
            if (!forCache) {
                if (EnableTransparencyWorkaround && opacityWorkaroundValue < 1.00) {// Opacity workaround

                    // The bytes are decoded, drawn with reduced alpha onto a blank bitmap of the
                    // same size and config, and re-encoded as PNG at quality 100.
                    Bitmap original = BitmapFactory.decodeByteArray(result, 0, result.length);
                    Bitmap target = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
                    Canvas canvas = new Canvas(target);
                    Paint paint = new Paint();
                    // Example: opacity 0.5 gives alpha (int)(0.5 × 256) = 128. The branch needs a
                    // value below 1.0, so alpha stays at most 255.
                    paint.setAlpha((int) (opacityWorkaroundValue * 256f));
                    canvas.drawBitmap(original, 0.0f, 0.0f, paint);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    target.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    result = stream.toByteArray();
                    original.recycle();
                    target.recycle();
                }
            }

            // The finally block below still runs after this return.
            return result;
        } catch (Exception e) {
            // Aborting releases the connection instead of leaving it half-read in the pool.
            if (request != null) {
                request.abort();
            }

            // A response exception whose message contains "Unauthorized" becomes a security
            // exception with code -10001; any other is rethrown unchanged.
            if (e instanceof HttpResponseException) {
                if (e.getMessage().contains("Unauthorized")) {
                    throw new EsriSecurityException(
                            -10001,
                            "Invalid or missing user credentials", e);
                } else {
                    throw e;
                }
            } else if (e instanceof EsriServiceException) {
                EsriServiceException err = (EsriServiceException) e;
                // A 401 code or an "Unauthorized" message also becomes the -10001 security
                // exception.
                if (err.getMessage().trim().contains("Unauthorized")
                        || err.getCode() == 401) {
                    throw new EsriSecurityException(
                            -10001,
                            "Invalid or missing user credentials", e);
                }

                // try redirect URL
                if (err.getCode() == HttpStatus.SC_MOVED_TEMPORARILY
                        || err.getCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
                    int ix = err.getMessage().indexOf(':');
                    URI newUri = new URI(err.getMessage().substring(0, ix),
                            err.getMessage().substring(ix + 1), null);

                    String locUri = newUri.toString();

                    // Retries the whole export against the new location with the same parameters;
                    // each further redirect recurses again.
                    return getImage(forCache, locUri, minLevel, maxLevel, env, customLayersParam);
                }
            }

            // A DNS failure pauses the running cache generator only when the network monitor also
            // reports the URL offline.
            if (e instanceof UnknownHostException) {
                if (generator.isInProgress() && !TSNetworkMonitor.getInstance(context).UrlOnlineMonitor()) {
                    generator.pauseCachingAndProgress();
                }
            }

            Log.e("Failed to get dynamic layer image", String.format("Service: %s, Exception: %s", getName(), e.toString()));
            // Everything not handled above leaves as an EsriServiceException that keeps only the
            // message, so a service exception's status code is dropped.
            throw new EsriServiceException(e.getMessage());
        } finally {
            Log.i("Layer", "Cleaning image load for Dynamic layer %s, Thread: %d", this.getUrl(), Thread.currentThread().getId());

            try {
                // Resets the observer's count to 0 on success and on failure. Thread.interrupted()
                // also clears the thread's interrupt flag.
                if (this.getObserverDelegate() != null && !Thread.interrupted()) {
                    this.getObserverDelegate().numberOfOperationsChanged(0);
                }
                if (resEntity != null) {
                    // Consuming the rest of the body returns the connection to the thread-safe
                    // pool.
                    resEntity.consumeContent();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Async that should return quickly back main thread. Returns back after
     * putting Request into queue.
     */
    private void requestTileForCache(MultiLayerTileCacheRequest request) {
        // submit returns at once; the Future is stored so that cancelCaching can report it and
        // cachingWillStart can collect pending requests.
        cacheRequests.put(request, request.getExecutor().submit(request));
    }

    /**
     * Called in thread() Acquires image, save to temp directory and inform the
     * delegate via callBack function
     *
     * @return Return via callback function
     */
    protected void getLayerImage(MultiLayerTileCacheRequest request, ITSMultiLayerCacheRequestCallback callback) {
        // The tile's extent comes from the fixed GRID tiling scheme for the request's level, row
        // and column.
        TSTileInfo tileInfo = TSGRIDTileInfo.getGRIDTileInfo();
        Envelope tileEnvelope = tileInfo.envelopeForTileAtLevel(
                request.getTileLevel(), request.getTileRow(), request.getTileColumn());

        // If separate sublayers have to be cached
        if (request.processEachSublayer()) {

            // Each sublayer is exported alone, in the request's order, and its temp file path is
            // stored under its id.
            for (int sublayer : request.getSublayerIds()) {

                // Cancellation is checked before each download, so a canceled request stops
                // between sublayers.
                if (request.isCanceled()) {

                    callback.onRequestCanceled(request);
                    return;
                }

                try {
                    String tempFileKey = null;
                    // The full sublayer list is passed along, but readDataForSublayer uses only
                    // the single id here.
                    tempFileKey = this.readDataForSublayer(request, tileEnvelope, sublayer, request.getSublayerIds());
                    request.setDataForSublayer(sublayer, tempFileKey);
                    // Sizes add up across sublayers; the fused branch sets the size from its one
                    // file instead.
                    request.addDataSize(FileUtils.getFileSize(tempFileKey));

                    // Checking again after the download stops a canceled request before it reports
                    // completion.
                    if (request.isCanceled()) {

                        callback.onRequestCanceled(request);
                        return;
                    }

                } catch (Exception e) {

                    // Same network-loss handling as in the export routine, so the generator pauses
                    // even when only this tile fails.
                    if (e instanceof UnknownHostException) {
                        if (generator.isInProgress() && !TSNetworkMonitor.getInstance(context).UrlOnlineMonitor()) {
                            generator.pauseCachingAndProgress();
                        }
                    }

                    Log.d("Failed to get tile", String.format("Service: %s, Level: %d, Row: %d, Col: %d, Exception: %s", getName(), request.getTileLevel(), request.getTileRow(), request
                            .getTileColumn(), e.toString()));
                    // A failure of any one sublayer fails the whole request; sublayers already
                    // fetched stay stored in it.
                    callback.onRequestFailed(request);
                    return;
                }
            }

        } else { // Fused cache
            // One export covers all of the request's sublayers, passed as id -1.
            if (request.isCanceled()) {

                callback.onRequestCanceled(request);
                return;
            }

            try {
                // The file name for this tile ends in "-s-1".
                String tempFileKey = this.readDataForSublayer(request, tileEnvelope, -1, request.getSublayerIds());
                request.setFusedData(tempFileKey);
                request.setDataSize(FileUtils.getFileSize(tempFileKey));

                if (request.isCanceled()) {

                    callback.onRequestCanceled(request);
                    return;
                }

            } catch (Exception e) {

                if (e instanceof UnknownHostException) {
                    if (generator.isInProgress() && !TSNetworkMonitor.getInstance(context).UrlOnlineMonitor()) {
                        generator.pauseCachingAndProgress();
                    }
                }

                Log.d("Failed to get tile", String.format("Service: %s, Level: %d, Row: %d, Col: %d, Exception: %s", getName(), request.getTileLevel(), request.getTileRow(), request
                        .getTileColumn(), e.toString()));
                callback.onRequestFailed(request);
                return;
            }
        }

        // Reached only when no branch returned early, meaning every download succeeded and no
        // cancellation was seen.
        callback.onRequestComplete(request);
    }

    /**
     * Get Image for particular sublayer of service - synchronous mode
     *
     * @param allSublayers All sublayers used for export map.
     * @param sublayerId   Particular sublayer that will be exported as image, -1 if not particular layer.
     */
    private String readDataForSublayer(MultiLayerTileCacheRequest request,
                                       Envelope tileEnvelope, int sublayerId, int[] allSublayers) throws Exception {

        // Unlike the display path's "hide:" list, cached images name exactly the layers to draw.
        String layersParam = "show:";

        // if a particular sublayer is requested
        if (sublayerId != -1) {
            layersParam += Integer.toString(sublayerId);
        } else {
            // generate layers param from visible layers
            int ix = 0;
            // Example: allSublayers [4, 1, 7] gives "show:4,1,7"; an empty array leaves just
            // "show:".
            for (int layerId : allSublayers) {
                if (ix > 0) {
                    layersParam += ",";
                }
                layersParam += Integer.toString(layerId);
                ix++;
            }
        }

        // The false flag and the level, column and row only feed the temp file name in getImage.
        TSTileCache tile = new TSTileCache(false, request.getTileLevel(), request.getTileColumn(), request.getTileRow());

        // The image is one GRID tile in size, and these width and height values are passed in
        // getImage's minLevel and maxLevel slots.
        return this.getImage(tile, sublayerId, getUrl() + "/export", TSGRIDTileInfo.getGRIDTileInfo().getTileWidth(), TSGRIDTileInfo.getGRIDTileInfo().getTileHeight(), tileEnvelope, layersParam);
    }

    // =========================================================================
    // Helper static functions
    // =========================================================================

    public static TSDynamicMapServiceValidationResult validate(String serviceUrl) {
        TSDynamicMapServiceValidationResult result = new TSDynamicMapServiceValidationResult();
        result.originalServiceUrl = serviceUrl;

        // The URL must have at least one path segment; the lookup sits outside the try block. A
        // numeric last segment becomes customParentId, and the last "/<id>" occurrence is removed
        // from the URL.
        Uri serviceUri = Uri.parse(serviceUrl);
        // The path segments exclude the query, so a query string does not affect which segment is
        // read.
        List<String> pathSegments = serviceUri.getPathSegments();

        String lastPathSegment = pathSegments.get(pathSegments.size() - 1);

        try {
            result.customParentId = Integer.parseInt(lastPathSegment);
            int idIndex = serviceUrl.lastIndexOf("/" + lastPathSegment);
            // Example: "…/MapServer/3" cuts "/3" at its last occurrence, giving "…/MapServer" with
            // customParentId 3. A trailing query stays, so "…/MapServer/3?f=json" becomes
            // "…/MapServer?f=json".
            result.serviceUrl = serviceUrl.substring(0, idIndex) + serviceUrl.substring(idIndex + 1 + lastPathSegment.length());
        } catch (Exception e) {
            result.customParentId = -1;
            result.serviceUrl = serviceUrl;
        }

        return result;
    }

    // =========================================================================
    // ILayer interface
    // =========================================================================

    @Override
    public Envelope getEnvelopeForSubLayer(String subLayer) {
        // Every sublayer reports the whole service's full extent.
        return this.getFullExtent();
    }

    // =========================================================================
    // TSMapServiceDelegateCaller Interface
    // =========================================================================

    @Override
    public void setMapServiceDelegate(TSMapServiceDelegate mapServiceDelegate) {
        // Required by createTilesForCache for the display and fuse settings and for the request's
        // name and id.
        this.mapServiceDelegate = mapServiceDelegate;
    }

    public TSMapServiceDelegate getMapServiceDelegate() {
        return this.mapServiceDelegate;
    }

    @Override
    public void removeReferences() {
        // After this, createTilesForCache cannot be used until a delegate is set again.
        this.mapServiceDelegate = null;
    }

    // =========================================================================
    // ITSMapServiceOfflineLayerDelegate interface
    // =========================================================================

    @Override
    public List<Integer> getSelectedLayers() {
        // Fails if no offline layer has been set.
        return this.offlineLayer.getSelectedLayers();
    }

    // =========================================================================
    // ITSMultiLayerCacheRequestCallback Interface
    // =========================================================================

    @Override
    public void onRequestComplete(MultiLayerTileCacheRequest singleCacheRequest) {
        // Setting the handled flag keeps processRequest's finally block from also reporting a
        // failure.
        singleCacheRequest.setDownloaded(true);
        singleCacheRequest.setCallbackHandled(true);

        // Save results to cache
        if (singleCacheRequest.isSaveToCache()) {
            // Only requests created with isSaveToCache are written; display-only tile requests
            // just finish here.
            this.getLayerCache().writeTileToCache(singleCacheRequest);
        }
        // Removing the entry lets an equal request be created again and moves isCachingCompleted
        // toward true.
        cacheRequests.remove(singleCacheRequest);
    }

    @Override
    public void onRequestFailed(MultiLayerTileCacheRequest singleCacheRequest) {

        // Retries while the repeat count is below 3. Counts 0, 1 and 2 each lead to a retry, so
        // one tile gets at most four attempts before it is given up.
        singleCacheRequest.addDebugEvent(String.format("Download failed, number of repeats %d", singleCacheRequest.getNumberOfRepeats()));
        // Example: the first failure has 0 repeats and is resubmitted with 1; when the attempt
        // made with 3 fails, the else branch records the final failure.
        if (singleCacheRequest.getNumberOfRepeats() < 3) {
            singleCacheRequest.setRequestDate(new Date());
            singleCacheRequest.setNumberOfRepeats(singleCacheRequest.getNumberOfRepeats() + 1);
            this.getLayerCache().tileCacheFailed(singleCacheRequest);
            // Waits one second before retrying while the device reports no connection, so retries
            // do not fire back to back.
            if (!TSNetworkMonitor.isCurrentlyConnected()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and treats the request as canceled instead of
                    // retrying.
                    Thread.currentThread().interrupt();
                    onRequestCanceled(singleCacheRequest);
                    return;
                }
            }
            // The original entry is dropped before the clone is submitted.
            cacheRequests.remove(singleCacheRequest);
            // The clone carries the raised repeat count and new date into the next attempt.
            MultiLayerTileCacheRequest requestClone = singleCacheRequest.clone();
            singleCacheRequest.setCallbackHandled(true);
            // If the clone cannot be submitted, the original is recorded as finally failed with
            // the count forced to 3.
            if (!requestClone.submitToTarget()) {
                singleCacheRequest.setNumberOfRepeats(3);
                singleCacheRequest.setCallbackHandled(true);
                this.getLayerCache().tileCacheFailed(singleCacheRequest);
                cacheRequests.remove(singleCacheRequest);
            }
        } else {
            // Out of retries: the layer cache is told of the failure once more and the request is
            // forgotten.
            singleCacheRequest.setCallbackHandled(true);
            this.getLayerCache().tileCacheFailed(singleCacheRequest);
            cacheRequests.remove(singleCacheRequest);
        }
    }

    @Override
    public void onRequestCanceled(MultiLayerTileCacheRequest singleCacheRequest) {
        // Only bookkeeping is done; nothing is written to the layer cache for a canceled request.
        singleCacheRequest.setCallbackHandled(true);
        cacheRequests.remove(singleCacheRequest);
    }

    @Override
    public TSLayerCache getLayerCache() {
        return this.layerCache;
    }

    @Override
    public void setLayerCache(TSLayerCache layerCache) {
        this.layerCache = layerCache;
    }

    // =========================================================================
    // IObservableLayer interface
    // =========================================================================

    @Override
    public void layersVisibilityUpdated() {

        // Does nothing before initialization, because getAllLayers has no layers yet.
        if (isInitialized()) {

            ArcGISLayerInfo[] layers = this.getAllLayers();

            // Everything starts hidden, so layers that the offline layer does not list stay
            // hidden.
            for (ArcGISLayerInfo layerInfo : layers) {
                layerInfo.setVisible(false);
            }

            for (ArcGISLayerInfo layerInfo : layers) {

                // The offline layer's list is fetched again for each service layer.
                TSLayerInfo[] tsLayers = offlineLayer.getAllLayers();

                for (TSLayerInfo tsLayerInfo : tsLayers) {

                    // The first TSLayerInfo with the same id decides visibility, and the loop then
                    // stops.
                    if (layerInfo.getId() == tsLayerInfo.layerId) {
                        layerInfo.setVisible(tsLayerInfo.isVisible);

                        // All parent layers have to be visible to show the tile image
                        if (tsLayerInfo.isVisible) {
                            // Example: a visible leaf 5 under a hidden group 1 makes group 1
                            // visible, because isLayerVisible and the export "hide:" list require
                            // every ancestor to be visible.
                            ArcGISLayerInfo parentLayer = layerInfo.getParentLayer();
                            while (parentLayer != null) {
                                parentLayer.setVisible(true);
                                parentLayer = parentLayer.getParentLayer();
                            }
                        }
                        break;
                    }

                }
            }

            // Refreshing re-requests the displayed image with the new "hide:" list.
            this.refresh();
        }
    }

    @Override
    public void cancelCaching() {

        try {
            // Logs diagnostics only; the loop logs at most 12 entries, for i from 0 to 11, before
            // it breaks.
            if (cacheRequests.size() > 0) {
                Log.i("CANCELCACHE", "Dynamic layer %s. Remaining tile requests %d", this.originalUrl, cacheRequests.size());

                int i = 0;
                for (TileCacheRequest singleCacheRequest : cacheRequests.keySet()) {
                    Future<?> future = cacheRequests.get(singleCacheRequest);
                    Log.i("CANCELCACHE", "Request %d Level :%d, Col: %d, Row: %d, Repeats: %d, Date: %s, Display: %b, Future exists: %b, Future canceled: %b, Future done: %b",
                            i, singleCacheRequest.getTileLevel(),
                            singleCacheRequest.getTileColumn(),
                            singleCacheRequest.getTileRow(),
                            singleCacheRequest.numberOfRepeats,
                            singleCacheRequest.getRequestDate().toString(),
                            singleCacheRequest.isDisplay(),
                            future != null,
                            future != null && future.isCancelled(),
                            future != null && future.isDone());

                    // The break runs after logging, so the entry with i = 11 is still logged.
                    if (i > 10) {
                        break;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Called after the logging loop, and also from cancelAllOperations.
        cancelPendingTasks();

        // Clearing the map makes isCachingCompleted true even if queued tasks still run; their
        // later callbacks only remove keys that are already gone.
        cacheRequests.clear();
    }

    @Override
    protected void initLayer() {
        super.initLayer();
    }

    // =========================================================================
    // ILazyInitiable interface
    // =========================================================================

    @Override
    public void lazyInit() {
        // A layer that is already initialized is left as it is.
        if (!isInitialized()) {
            // without network the initialization is reported as failed right away
            if (!TSUtils.isNetworkAvailable(this.context)) {
                // Reports the failure through the status listener right away instead of attempting
                // a network call.
                changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED.getValue(),
                        GridConstants.ESRI_DISCONNECTED_EXCEPTION));
            } else {
                try {
                    // initLayer runs on the shared four-thread pool, so initialization can wait
                    // behind tile downloads.
                    getPoolExecutor().submit(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("Layer", "Initializing online dynamic service %s", TSDynamicMapServiceLayer.this.getOriginalServiceURL());
                            initLayer();
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // the executor did not accept the task
                }
            }
        }
    }

    // =====================================================================
    // Non ESRI initial extent
    // =====================================================================

    @Override
    protected Envelope getInitialExtent() {
        // Falls back to the base value until setInitialExtent has run.
        return this.internalInitialExtent != null ? this.internalInitialExtent : super.getInitialExtent();
    }

    @Override
    protected void setInitialExtent(Envelope extent) {

        // A missing or NaN extent is replaced by the full extent in the default spatial reference.
        // The value is also kept locally because getInitialExtent prefers it.
        if (extent == null || Double.isNaN(extent.getXMin()) || Double.isNaN(extent.getYMin()) || Double.isNaN(extent.getXMax()) || Double.isNaN(extent.getYMax())) {
            extent = this.getFullExtent();
        }
        this.internalInitialExtent = extent;
        super.setInitialExtent(extent);
    }

    @Override
    protected void setFullExtent(Envelope fullExtent) {
        super.setFullExtent(fullExtent);
        // Passing null makes the initial extent equal the full extent just set, so each
        // full-extent update replaces the initial extent.
        this.setInitialExtent(null);
    }

    // =========================================================================
    // IObservableLayer
    // =========================================================================

    @Override
    public TSLayerObserverDelegate getObserverDelegate() {
        return observerDelegate;
    }

    @Override
    public void setObserverDelegate(TSLayerObserverDelegate observerDelegate) {
        this.observerDelegate = observerDelegate;
    }

    // =========================================================================
    // Layers opacity
    // =========================================================================

    @Override
    public void setOpacity(float opacity) {
        // The value is stored and the layer refreshed, so new images are re-exported and redrawn
        // with the new alpha; the base layer's opacity is left as it was.
        if (EnableTransparencyWorkaround) {
            opacityWorkaroundValue = opacity;
            refresh();
        } else {
            super.setOpacity(opacity);
        }
    }

    @Override
    public float getOpacity() {
        // Reports the workaround value when the workaround is on, so getServiceDefinition records
        // it as the opacity.
        return EnableTransparencyWorkaround ? opacityWorkaroundValue : super.getOpacity();
    }

    // =========================================================================
    // Original service URL
    // =========================================================================
    @Override
    public String getOriginalServiceURL() {
        // Keeps any custom parent id suffix, unlike getUrl().
        return originalUrl;
    }

    // =========================================================================
    // Custom sublayers data (from dataset)
    // =========================================================================

    @Override
    public void setDatasetSublayers(List<? extends ITSSubLayer> sublayers) {
        // Forwards to the offline layer without a null check. getServiceDefinition reads the
        // stored list only on its first build.
        this.datasetSublayers = sublayers;
        this.offlineLayer.setDatasetSublayers(sublayers);
    }

    @Override
    public List<? extends ITSSubLayer> getDatasetSublayers() {
        return this.datasetSublayers;
    }

    /**
     * Paused by the export and tile paths when a DNS failure coincides with the monitor reporting
     * the URL offline.
     */
    private ITSCacheGenerator generator;

    /**
     * The application context from the constructor, used for network checks and the temp cache
     * path.
     */
    private Context context;

    // =========================================================================
    // TSTokenProvider and TSMultiTileRequestHandler
    // =========================================================================

    @Override
    public void submitRequest(TileCacheRequest request) {
        // Entry point from the request's submission; the request must be a
        // MultiLayerTileCacheRequest.
        this.requestTileForCache((MultiLayerTileCacheRequest) request);
    }

    @Override
    public void processRequest(TileCacheRequest request) {
        // NOTE: This is the process method executed from background thread

        try {

            long startTime = System.nanoTime();

            // Cleared before the work so the finally block can tell whether any callback ran. If
            // getLayerImage throws before a callback, onRequestFailed is still called, which can
            // start a retry.
            request.setCallbackHandled(false);
            this.getLayerImage((MultiLayerTileCacheRequest) request, this);

            long endTime = System.nanoTime();

            // Measured only when getLayerImage returns normally; an exception skips setting the
            // duration.
            request.setDuration(DurationUtils.nanoToSeconds(startTime, endTime));

        } catch (Exception ex) {

            ex.printStackTrace();

        } finally {

            // Make sure we do notify error
            if (!request.isCallbackHandled()) {
                this.onRequestFailed((MultiLayerTileCacheRequest) request);
            }

        }
    }

    @Override
    public List<PendingRequestForTile> cachingWillStart(TSLayerEngine layerEngine) {

        // Collects only requests that save to the cache, recording their tile, layer tiles and
        // sublayers; display-only requests are dropped.
        List<PendingRequestForTile> retVal = new ArrayList<>();
        // WE will store the pending tiles per layer
        for (Map.Entry<TileCacheRequest, Future<?>> pendingTileRequest : cacheRequests.entrySet()) {

            MultiLayerTileCacheRequest value = (MultiLayerTileCacheRequest) pendingTileRequest.getKey();
            // Store the pending requests for further caching ONLY if caching was requested
            if (value.isSaveToCache()) {
                // Each entry records this layer and the given engine so that caching can re-create
                // the request later.
                retVal.add(new PendingRequestForTile(
                        layerEngine, this,
                        value.getTileLevel(), value.getTileRow(), value.getTileColumn(),
                        value.getLayerTiles(), value.getSublayerIds()));
            }
        }
        // The map is emptied after collection, so isCachingCompleted returns true right after this
        // call.
        cacheRequests.clear();

        return retVal;
    }

    @Override
    public boolean isCachingCompleted() {
        // True once every submitted request has been completed, failed for good, canceled or
        // cleared.
        return cacheRequests.size() == 0;
    }

    @Override
    public void cancelAllOperations() {
        // Unlike cancelCaching, this leaves cacheRequests untouched.
        this.cancelPendingTasks();
    }

    @Override
    public int[] getSortedVisibleLayersAtScale(double scale) {
        return this.offlineLayer.getSortedVisibleLayersAtScale(scale);
    }

    /**
     * Socket factory for HTTPS in the shared client: it opens TLS sockets from one lazily built
     * context and rejects a host whose certificate name does not match.
     */
    private static class TSSocketFactory implements LayeredSocketFactory {

        /**
         * Created on first use and reused for every socket from this factory instance.
         */
        private SSLContext _context = null;

        /**
         * Initializing with nulls uses the platform's default key managers, trust managers and
         * random source.
         */
        private static SSLContext createTlsContext() throws IOException {

            try {
                SSLContext localSSLContext = SSLContext.getInstance("TLS");
                // Any setup error is rethrown as an IOException so callers deal only with I/O
                // failures.
                localSSLContext.init(null, null, null);
                return localSSLContext;
            } catch (Exception localException) {
                throw new IOException(localException.getMessage());
            }
        }

        /**
         * Not synchronized; it relies on being the only factory instance, held by the single
         * shared client.
         */
        private SSLContext getSslContext() throws IOException {
            if (_context == null) {
                _context = createTlsContext();
            }
            return _context;
        }

        /**
         * The handshake must finish first so that the session holds the peer certificate to check.
         */
        private static void verifyHostname(SSLSocket socket, String host) throws IOException {
            socket.startHandshake();
            // Uses the platform's default HTTPS host name verifier; on a mismatch the socket is
            // closed before the exception is thrown.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the certificate");
            }
        }

        /**
         * Returns an unconnected TLS socket; connectSocket connects and verifies it.
         */
        public Socket createSocket() throws IOException {
            return getSslContext().getSocketFactory().createSocket();
        }

        public Socket connectSocket(Socket sock, String host, int port,
                                    InetAddress localAddress, int localport, HttpParams params)
                throws IOException, UnknownHostException,
                ConnectTimeoutException {
            // Both timeouts come from the client's parameters, which are 240 seconds each as set
            // in getDefaultHttpClient.
            int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
            int soTimeout = HttpConnectionParams.getSoTimeout(params);
            InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

            SSLSocket sslsock = (SSLSocket) (sock != null ? sock
                    : createSocket());

            // Binds to a local address or port only when one is given.
            if (localAddress != null || localport > 0) {
                if (localport < 0) {
                    // A negative port becomes 0, which lets the system pick a free port.
                    localport = 0;
                }
                InetSocketAddress isa = new InetSocketAddress(localAddress,
                        localport);
                sslsock.bind(isa);
            }

            // Connect waits up to the connection timeout; the read timeout is applied only after
            // the connection is made.
            sslsock.connect(remoteAddress, connTimeout);
            sslsock.setSoTimeout(soTimeout);
            // Verification runs before the socket is returned, so an unverified host never carries
            // a request.
            verifyHostname(sslsock, host);
            return sslsock;

        }

        /**
         * Every socket from this factory is reported as secure, since all of them are TLS sockets.
         */
        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            return true;
        }

        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket; autoClose decides whether closing the
            // TLS socket also closes the underlying one.
            SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket,
                    host, port, autoClose);
            verifyHostname(sslsock, host);
            return sslsock;
        }

    }
}
