package com.briritia.neotreksgrid.tslayers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.TiledLayer;
import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriErrorCode;
import com.esri.core.io.UserCredentials;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.observer.NotificationManager;
import com.briritia.neotreksgrid.tsdummylayer.TSGRIDTileInfo;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.ITSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceDefinition;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceOfflineLayer;
import com.briritia.neotreksgrid.tsimagemapservicelayer.ITSImageMapServiceLayer;
import com.briritia.neotreksgrid.tsimagemapservicelayer.TSImageMapServiceDefinition;
import com.briritia.neotreksgrid.tsimagemapservicelayer.TSImageMapServiceLayer;
import com.briritia.neotreksgrid.tsimagemapservicelayer.TSImageMapServiceOfflineLayer;
import com.briritia.neotreksgrid.tsofflinelayer.AGSLOD;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.ITSOpenStreetMapServiceLayer;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceDefinition;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceLayer;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceOfflineLayer;
import com.briritia.neotreksgrid.tsservice.objects.ITSDataset;
import com.briritia.neotreksgrid.tsservice.objects.ITSSubLayer;
import com.briritia.neotreksgrid.tstiledmapservicelayer.ITSTiledMapServiceLayer;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceDefinition;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceLayer;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceOfflineLayer;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSDevicesFeatures;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.briritia.utils.collections.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import com.briritia.neotreksgrid.GridConstants;

/**
 * Acts as the delegate for both wrapped layers: setOnlineLayer and setOfflineLayer register it
 * with setMapServiceDelegate, and configureLayerObserverDelegate registers it as observer of
 * whichever layer is current. Most map questions the layers ask, such as extent, resolution or
 * zoom, are answered by passing them on to layerViewDelegate.
 */
public class TSLayerView implements TSMapServiceDelegate, TSLayerObserverDelegate {

    /**
     * Read only by isTimedOut: 15000 ms, that is 15 s counted from the moment setLayerViewStatus
     * entered Initializing or Loading.
     */
    public static final int LOADING_TIMEOUT_MILLIS = 15000;

    /**
     * Set true at the end of initializeWithLayer and after a successful database restore;
     * initialize() checks it so that a dequeued view that already has its layers goes straight to
     * Initialized without building them again.
     */
    boolean _initialized;

    //The map service definition
    ITSMapServiceDefinition definition;
    /**
     * Written only by setLayerViewStatus, so the many direct assignments to layerViewStatus in
     * this class leave it unchanged and isTimedOut measures only statuses set through that setter.
     */
    private Date loadingTime = null;

    /**
     * Lifecycle of a view: Queued, DeQueued, Initializing, Initialized, Loading, Loaded, with
     * Failed and Unloaded as exits. Public methods check membership in an EnumSet of these values
     * and throw InvalidLayerViewStatusException when the status is outside it. The codes are
     * distinct single bits from 0x0002 to 0x0100, but the class itself compares enum values and
     * uses the code only in a log message.
     */
    public enum NTLayerViewStatus {

        // Layer view has been put to the loading queue
        NTLayerViewStatusQueued(0x0002),
        // Layer view has been get from the loading queue
        NTLayerViewStatusDeQueued(0x0004),
        // Init method has been called on the layer view
        NTLayerViewStatusInitializing(0x0008),
        // Init has finished
        NTLayerViewStatusInitialized(0x0010),
        // Add layer to the map view
        NTLayerViewStatusLoading(0x0020),
        // Adding the layer to the map has finished
        NTLayerViewStatusLoaded(0x0040),
        // Init failed
        NTLayerViewStatusFailed(0x0080),
        // Remove layer
        NTLayerViewStatusUnloaded(0x0100);

        /**
         * @return Gets the code for the enum
         */
        public int getCode() {
            return code;
        }

        /**
         * Fixed at construction; setSelected prints it with %d when a refresh is refused.
         */
        private int code;

        NTLayerViewStatus(int code) {
            this.code = code;
        }

    }

    /**
     * Checked exception thrown by the status-gated methods; it carries the status at the time of
     * the call so a caller can log or branch on it, as setSelected does with
     * getStatus().getCode().
     */
    public static class InvalidLayerViewStatusException extends Exception
    {

        public InvalidLayerViewStatusException(String message, NTLayerViewStatus status)
        {
            super(message);
            this.status = status;
        }

        /**
         * Leaves the message null, so when initializeWithLayer stores e.toString() as the error,
         * the text is only the class name.
         */
        public InvalidLayerViewStatusException(NTLayerViewStatus status)
        {
            this.status = status;
        }

        public NTLayerViewStatus getStatus() {
            return status;
        }

        private NTLayerViewStatus status;
    }


    /**
     * Built lazily and once by getLodMapping and never rebuilt by this class: the index is a LOD
     * index of the grid tile info, the value is the index of the matching LOD in this layer's
     * offline tile info, or -1 when there is none.
     */
    ArrayList<Integer> _lodMapping = null;
    TSTileHelperDelegate tileHelperDelegate;
    /**
     * Opacity from 0 to 1; the matching transparency in percent is 100 * (1 - alpha), so alpha
     * 0.75 means 25 percent transparency.
     */
    float _currentAlpha;
    /**
     * The three transparency values are percentages from 0 to 100; setAlpha turns maxTransparency
     * into the lowest allowed alpha and minTransparency into the highest.
     */
    double maxTransparency;
    double minTransparency;
    double defaultTransparency;
    public boolean loadOfflineData;
    int orderNumber;
    /**
     * Key used in the InternalId column for selection, alpha and sublayer updates and for the
     * restore query; it comes from the dataset's layer ID, or for a custom layer from a hash of
     * the service URL's MD5 digest.
     */
    int internalID;
    String thumbnailLink;
    /**
     * Chooses which of the two layers getCurrentLayer returns; setOnlineLayer, initializeWithLayer
     * and switchLayer change it.
     */
    boolean isOnline;


    private int userID;
    String userName;
    String password;
    String attributesFilter;
    String attributesOrder;
    ITSDataset dataset;
    NTLayerViewStatus layerViewStatus;
    /**
     * Filled only by shouldLoadLayer with this view's internalID the first time free layers are
     * included, so the layer keeps loading on later calls even when free layers are then excluded.
     */
    ArrayList<Integer> _loadedFreeLayers = new ArrayList<>();
    Date dateLoaded;
    TSLayerType layerType;
    TSLayerEngine layerEngine;
    TSLayerViewDelegate layerViewDelegate;
    double alpha;

    boolean canDelete;
    boolean selected;
    boolean expanded;
    boolean isCustom;
    boolean allowCache;
    boolean isGMU;
    boolean showSublayers;
    boolean isPublic;
    /**
     * Null means the layer belongs to no bundle and sends shouldLoadLayer down its simplest
     * branch; the database column may hold NULL, which parseLayerViewFromDBResult keeps as null.
     */
    Integer bundleId;
    /**
     * Each holds an object that is both a TSMapServiceDelegateCaller and an Esri Layer;
     * getOnlineLayer and getOfflineLayer cast them to Layer.
     */
    TSMapServiceDelegateCaller offlineLayer;
    TSMapServiceDelegateCaller onlineLayer;
    boolean isSubscribed;
    /**
     * Persisted flag; saveInternal sets it to true just before writing the row.
     */
    boolean isInitialized;
    boolean isFree;
    boolean freeOnly;
    boolean expired;
    Date expirationDate;
    /**
     * Comma-joined titles of the selected sublayers, written by setVisibilityOfSublayer and handed
     * to setDefaultLayers or setCustomLayers; "0" and the empty string are treated as no value by
     * isValueValidDefaultSublayer.
     */
    String defaultSublayer;
    private boolean fuseSublayerCache;
    String dbLayerName;
    String dbLayerDescription;
    boolean isDefaultCachedBasemap;
    /**
     * Primary key of the view's row in Layers; -1 means the row has not been stored yet, so
     * saveInternal inserts instead of updating, and the name of the definition file is built from
     * this value.
     */
    int dbID;
    /**
     * Application context taken from whatever context was passed in, used for cache paths and
     * dataset writes.
     */
    private Context appContext;
    /**
     * Cache version of the stored layer; on restore it is compared with the dataset's cache
     * version and a mismatch deletes both the cached tiles and the row.
     */
    int cacheID;
    String serverURL;
    String alternativeURL;
    String error;
    int errorCode;
    // Counter used to count number of load or write operations
    int numberOfLoadingOperations = 0;

    // Notifications
    NotificationManager notificationManager = new NotificationManager(false);

    // Tiled Layer View - it is the main Layer View class
    // You can get to all the underlying internal layer views from Layer View

    public TSLayerView(ITSDataset theDataset,
                       TSLayerViewDelegate theLayerViewDelegate,
                       int theUserID,
                       NTLayerViewStatus layerStatus){
        // Only records the dataset, delegate, user and status and derives engine, type and
        // selection from the dataset, a basemap dataset becoming a background layer; no layer is
        // built and appContext stays unset until initialize() runs after the view has been
        // dequeued.
        this.layerViewStatus = layerStatus;
        this.userID = theUserID;
        this.dataset = theDataset;
        this.layerEngine = theDataset.getType();
        this.layerType = theDataset.isBasemap() ? TSLayerType.TSLayerTypeBackground : TSLayerType.TSLayerTypeLayer;
        this.layerViewDelegate= theLayerViewDelegate;
        this.selected = theDataset.isCustomSelected();
        this.internalID = theDataset.getLayerID();
    }

    /**
     * Builds a view straight from an already created online layer without a dataset, so
     * initializeWithLayer takes its custom branch: the internalID becomes a hash of the service
     * URL and the stored row, if any, is read.
     */
    public TSLayerView(boolean selected,
                       TSLayerType layerType,
                       TSLayerEngine layerEngine,
                       TSLayerViewDelegate layerViewDelegate,
                       String userName, String password, int userID, String serverURL,
                       TSMapServiceDelegateCaller onlineLayer,
                       OnStatusChangedListener onStatusChangedListener,
                       ITSCacheGenerator cacheGenerator,
                       Context context) {
        // The status must be Initializing before initializeWithLayer runs, because setOnlineLayer
        // ends in configureLayerObserverDelegate, which throws for any status outside Initializing
        // through Loaded.
        this.layerViewStatus = NTLayerViewStatus.NTLayerViewStatusInitializing;
        this.initializeWithLayer(null,
                selected, layerType, layerEngine, layerViewDelegate, userName, password,
                userID,  null, serverURL, onlineLayer, null,
                onStatusChangedListener, cacheGenerator, context);
    }

    /**
     * Does something only when the status is DeQueued; every other status returns at once. The
     * outcome is Initialized when already initialized or restored from the database or when a
     * layer was built for the engine, and Failed when there is no dataset or the engine has no
     * branch that builds a layer.
     */
    public void initialize(OnStatusChangedListener onStatusChangedListener, ITSCacheGenerator cacheGenerator,
                           Context context) {
        if (getLayerViewStatus() == NTLayerViewStatus.NTLayerViewStatusDeQueued) {
            // A dequeued view that already has layers only has its status moved forward.
            if (_initialized) {
                layerViewStatus = NTLayerViewStatus.NTLayerViewStatusInitialized;
            } else {

                // Set before any layer is attached so the status gates inside setOnlineLayer and
                // configureLayerObserverDelegate accept the call.
                layerViewStatus = NTLayerViewStatus.NTLayerViewStatusInitializing;

                // Get the dataset
                if (this.getDataset() == null) {
                    layerViewStatus = NTLayerViewStatus.NTLayerViewStatusFailed;
                } else {
                    // Try to initialize the layer from DB
                    if (initializeFromDB(onStatusChangedListener, cacheGenerator, context)) {
                        layerViewStatus = NTLayerViewStatus.NTLayerViewStatusInitialized;
                        _initialized = true;
                    } else {
                        // Fallback path: builds only an online layer from the dataset's fields and
                        // passes null as the offline layer, so the view starts in online mode.
                        String theNameOfLayerObject = dataset.getServiceName();
                        String theURLOfLayerObject = dataset.getUrl();
                        String username = dataset.getUserName();
                        String password = dataset.getPassword();
                        TSLayerEngine theType = dataset.getType();
                        TSLayerType layerType = dataset.isBasemap() ? TSLayerType.TSLayerTypeBackground : TSLayerType.TSLayerTypeLayer;
                        boolean layerInitialized = false;
                        // Engines whose case has no body, and any engine without a case, leave
                        // layerInitialized false and so end in Failed.
                        switch (dataset.getType()) {
                            case TSDynamicLayer:
                                int parentID = TSDynamicMapServiceLayer.parseCustomParentId(theURLOfLayerObject);
                                TSDynamicMapServiceLayer dynamicMapServiceLayer = new TSDynamicMapServiceLayer(
                                        theURLOfLayerObject,
                                        TSUtils.createCredentials(username, password),
                                        parentID,
                                        dataset != null ? dataset.getSublayers() : null,
                                        false,
                                        onStatusChangedListener,
                                        cacheGenerator,
                                        context
                                );
                                // Passing the dataset makes initializeWithLayer copy its values
                                // over the defaults, including the selection taken from the
                                // dataset's custom selection.
                                initializeWithLayer(theNameOfLayerObject, selected, layerType, theType, layerViewDelegate, username, password,
                                        userID, dataset, theURLOfLayerObject, dynamicMapServiceLayer, null, onStatusChangedListener,
                                        cacheGenerator, context);
                                // Visibility is applied after initializeWithLayer because that
                                // call may have changed the selection from the dataset.
                                dynamicMapServiceLayer.setVisible(isSelected());
                                layerInitialized = true;
                                break;
                            case TSLayerBingMapAPI:
                                break;
                            case TSOfflineTiled:
                                break;
                            case TsImageLayer:
                                TSImageMapServiceLayer imageMapServiceLayer = new TSImageMapServiceLayer(
                                        theURLOfLayerObject,
                                        TSUtils.createCredentials(username, password),
                                        false,
                                        onStatusChangedListener,
                                        context
                                );
                                initializeWithLayer(theNameOfLayerObject, selected, layerType, theType, layerViewDelegate, username, password,
                                        userID, dataset, theURLOfLayerObject, imageMapServiceLayer, null, onStatusChangedListener,
                                        cacheGenerator, context);
                                imageMapServiceLayer.setVisible(isSelected());
                                layerInitialized = true;
                                break;
                            case TSLayerWMSTiled:
                                break;
                            case TSFeaturesCollection:
                                break;
                            case TSOpenStreetMap:
                                // The primary URL comes first, then every non-blank entry of the
                                // comma-separated alternatives; entries are kept untrimmed, so "x,
                                // ,y" adds "x" and "y" while the blank middle entry is dropped.
                                ArrayList<String> alternativeURL = new ArrayList<>();
                                alternativeURL.add(theURLOfLayerObject);
                                if (dataset.getAlternativeURL() != null) {
                                    String[] subURLs = dataset.getAlternativeURL().split(",");
                                    for (String url : subURLs) {
                                        if (url != null && url.trim().length() > 0) {
                                            alternativeURL.add(url);
                                        }
                                    }
                                }

                                TSOpenStreetMapServiceLayer osmLayer =
                                        new TSOpenStreetMapServiceLayer(alternativeURL.toArray(new String[alternativeURL.size()]), onStatusChangedListener, dataset != null ?
                                                dataset.getEIMD5() :
                                                null, cacheGenerator, context
                                        );

                                initializeWithLayer(theNameOfLayerObject, selected, layerType, theType, layerViewDelegate, username, password,
                                        userID, dataset, theURLOfLayerObject, osmLayer, null, onStatusChangedListener,
                                        cacheGenerator, context);
                                layerInitialized = true;
                                osmLayer.setVisible(isSelected());
                                break;
                            case TSLayerTiled:
                                // Credentials are built from the dataset's user name and password;
                                // the tiled constructor takes them before the EIMD5 value.
                                UserCredentials credentials = TSUtils.createCredentials(username, password);
                                TSTiledMapServiceLayer tiledMapServiceLayer = new TSTiledMapServiceLayer(theURLOfLayerObject, onStatusChangedListener,
                                        credentials, dataset != null ? dataset.getEIMD5() : null, cacheGenerator, context
                                );
                                initializeWithLayer(theNameOfLayerObject, selected, layerType, theType, layerViewDelegate, username, password,
                                        userID, dataset, theURLOfLayerObject, tiledMapServiceLayer, null, onStatusChangedListener,
                                        cacheGenerator, context);
                                tiledMapServiceLayer.setVisible(isSelected());
                                layerInitialized = true;
                                break;
                            case TSUnknownLayerEngine:
                                break;
                        }
                        // Reached only when no case built a layer.
                        if (!layerInitialized) {
                            this.layerViewStatus = NTLayerViewStatus.NTLayerViewStatusFailed;
                        }
                    }
                }
            }
        }
    }

    public String getError() {
        return error;
    }

    public void setError(String msg) {
        this.error = msg;
    }

    /**
     * A null code is ignored. Otherwise the numeric code is always kept, and the message is the
     * fixed text "Disconnected" for GridConstants.ERROR_CODE_DISCONNECTED and Esri's description
     * for every other code.
     */
    public void setError(EsriErrorCode esriErrorCode) {
        if (esriErrorCode != null) {
            this.errorCode = esriErrorCode.getCode();
            if (errorCode == GridConstants.ERROR_CODE_DISCONNECTED) {
                error = "Disconnected";
            } else {
                this.error = esriErrorCode.getDescription();
            }
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public ITSDataset getDataset() {
        return this.dataset;
    }

    public NTLayerViewStatus getLayerViewStatus() {
        return this.layerViewStatus;
    }

    /**
     * Entering Initializing or Loading stamps loadingTime for isTimedOut; any other status clears
     * it, so a view that reached Loaded never counts as timed out.
     */
    public void setLayerViewStatus(NTLayerViewStatus status) {
        this.layerViewStatus = status;
        if (this.layerViewStatus == NTLayerViewStatus.NTLayerViewStatusInitializing ||
                this.layerViewStatus == NTLayerViewStatus.NTLayerViewStatusLoading) {
            loadingTime = new Date();
        } else {
            loadingTime = null;
        }
    }

    public int getCacheID() {
        return cacheID;
    }

    /**
     * True for null and for any text other than "0" (ignoring case) and the empty string: null
     * gives true, "0" gives false, "" gives false, "3" gives true.
     */
    private boolean isValueValidDefaultSublayer(String defaultSublayer) {
        if (defaultSublayer == null || !defaultSublayer.equalsIgnoreCase("0") && !defaultSublayer.isEmpty()) {
            return true;
        }
        return false;
    }

    // Initializer for layer with engine; layers without a dataset are loaded from the database.

    public void initializeWithLayer(String theName,
                                    boolean selected,
                                    TSLayerType Type,
                                    TSLayerEngine Engine,
                                    TSLayerViewDelegate delegate,
                                    String theUserName,
                                    String thePassword,
                                    int theUserID,
                                    ITSDataset theDataset,
                                    String theURL,
                                    TSMapServiceDelegateCaller theOnlineLayer,
                                    TSMapServiceDelegateCaller theOfflineLayer,
                                    OnStatusChangedListener onStatusChangedListener,
                                    ITSCacheGenerator cacheGenerator,
                                    Context context) {
        // Resets every field to its default, attaches the layers, then copies values from the
        // dataset when one is given; without a dataset the view is custom, its internalID is
        // hashed from the URL and the stored row is read. It ends in Initialized; if attaching the
        // layers or hashing throws, it records the error, sets Failed and returns early, leaving
        // _initialized false and appContext unset.
        dateLoaded = new Date();
        this.selected = selected;
        this.layerType = Type;
        this.layerEngine = Engine;
        // Set the properties from layer
        try {
            // Online first, then offline, so that setOfflineLayer can hand the offline layer to an
            // online dynamic layer that already exists; both setters throw unless the status is
            // Initializing through Loaded.
            this.setOnlineLayer(theOnlineLayer);
            this.setOfflineLayer(theOfflineLayer);
        } catch (InvalidLayerViewStatusException e) {
            setError(e.toString());
            layerViewStatus = NTLayerViewStatus.NTLayerViewStatusFailed;
            return;
        }

        // Recomputed after both setters: the online layer is preferred whenever one was given,
        // regardless of the offline layer.
        isOnline = theOnlineLayer != null;

        // Set default values
        canDelete = true;
        this.expanded = false;

        // Set the initial values

        userName = theUserName;
        password = thePassword;
        layerViewDelegate = delegate;
        userID = theUserID;
        // -1 marks a row not yet stored; internalID is reset here and filled again from the
        // dataset or from the URL hash below.
        dbID = -1;
        internalID = -1;
        allowCache = true;
        isGMU = false;
        showSublayers = true;
        isPublic = false;
        isDefaultCachedBasemap = false;
        bundleId = null;
        isSubscribed = false;
        isFree = false;
        isInitialized = false;
        attributesFilter = null;
        attributesOrder = null;
        minTransparency = 0;
        maxTransparency = 100;
        defaultTransparency = 0;
        // Alpha 1 means fully opaque until the dataset or a restore says otherwise.
        _currentAlpha = 1;
        dbLayerName = theName;

        serverURL = theURL;
        alternativeURL = null;


        // Update with the data
        if (theDataset != null) {
            // Dataset values override the defaults just set, starting with the selection from the
            // dataset's custom selection.
            this.selected = theDataset.isCustomSelected();
            // Transparency in percent becomes alpha, so a custom transparency of 30 gives 0.7.
            _currentAlpha = (float) this.transparencyToAlpha(theDataset.getCustomTransparency());
            internalID = theDataset.getLayerID();
            dbLayerName = theDataset.getServiceName();
            dbLayerDescription = theDataset.getDesc();
            thumbnailLink = theDataset.getThumbnailLink();
            allowCache = theDataset.isAllowCache();
            isGMU = dataset.isGmu();
            showSublayers = theDataset.isShowSublayers();
            fuseSublayerCache = theDataset.isFuseSublayersCache();
            isPublic = theDataset.isPublic();
            isDefaultCachedBasemap = theDataset.isDefaultCachedBasemap();
            isFree = theDataset.isFree();
            serverURL = theDataset.getUrl();
            cacheID = theDataset.getCacheVersionID();
            orderNumber = theDataset.getPosition();
            attributesFilter = theDataset.getAttributesFilter();
            attributesOrder = theDataset.getAttributesOrder();
            minTransparency = theDataset.getMinTransparency();
            maxTransparency = theDataset.getMaxTransparency();
            defaultTransparency = theDataset.getDefaultTransparency();
            // Only a value other than "0" and empty replaces defaultSublayer; otherwise the field
            // keeps what it already had.
            if (isValueValidDefaultSublayer(theDataset.getDefaultSublayer())) {
                defaultSublayer = theDataset.getDefaultSublayer();
            }
            freeOnly = theDataset.isFreeOnly();

            // expirationDate is set only by a database restore, so on a view without a restored
            // row it is null and expired ends up false.
            expired = expirationDate != null && dateIsInPast(expirationDate);

            alternativeURL = theDataset.getAlternativeURL();

            // set values to layer
            try {
                // value is double, but _currentAlpha is stored as float
                float defaultAlpha = (float) transparencyToAlpha(defaultTransparency);
                setAlpha(defaultAlpha);
            } catch (InvalidLayerViewStatusException e) {
                Log.w("LayerView", "Could not set transparency", e);
            }

        } else {
            // No dataset means a layer the user added, marked custom.
            isCustom = true;

            try {
                // The same 31-based formula as String.hashCode applied to the MD5 hex digest of
                // the original service URL, wrapping on int overflow; for the text "ab" it gives
                // 31 * 97 + 98 = 3105.
                int hashCode = 0;
                String s = this.getServiceHash();
                for (char c : s.toCharArray()) {
                    hashCode = 31 * hashCode + c;
                }
                internalID = hashCode;
            } catch (InvalidLayerViewStatusException e) {
                setError(e.toString());
                layerViewStatus = NTLayerViewStatus.NTLayerViewStatusFailed;
                return;
            }

            // The result is ignored, so a custom view becomes Initialized even when no stored row
            // was found.
            initializeFromDB(onStatusChangedListener, cacheGenerator, context);

        }
        // The context must not be null here; only the application context is kept.
        appContext = context.getApplicationContext();

        layerViewStatus = NTLayerViewStatus.NTLayerViewStatusInitialized;

        _initialized = true;
    }

    public void setAllowCache(boolean allowCache) {
        this.allowCache = allowCache;
    }

    public boolean isAllowCache() {
        return this.allowCache;
    }

    /**
     * Forwards an extent change to observers with this view as the argument.
     */
    public void envelopeChanged() {
        this.notificationManager.notifyObservers("EnvelopeChanged", this);
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    @Override
    public TSLayerType getLayerType() {
        return this.layerType;
    }

    /**
     * May return null, for example when the view is in offline mode but no offline layer was
     * attached.
     */
    public Layer getCurrentLayer() {

        Layer currentLayer;
        if (isOnline) {
            currentLayer = this.getOnlineLayer();
        } else {
            currentLayer = this.getOfflineLayer();
        }

        return currentLayer;

    }

    public Date getDateLoaded() {
        return this.dateLoaded;
    }

    @Override
    public int getInternalID() {
        return this.internalID;
    }

    public Layer getOnlineLayer() {
        return this.onlineLayer != null ? (Layer) onlineLayer : null;
    }

    public Layer getOfflineLayer() {
        return this.offlineLayer != null ? (Layer) this.offlineLayer : null;
    }

    /**
     * Set the online layer, it automatically sets the layer off-line property
     *
     * @param value new online layer value
     */
    public void setOnlineLayer(TSMapServiceDelegateCaller value) throws InvalidLayerViewStatusException {

        // Registers this view as delegate and shows the layer only if the view is selected. When
        // an offline layer is already attached, it is linked to the new online layer through casts
        // that require both to be the dynamic map service classes.
        this.onlineLayer = value;
        if (value != null) {
            this.isOnline = true;
            onlineLayer.setMapServiceDelegate(this);
            ((Layer) onlineLayer).setVisible(this.selected);

            if (getOfflineLayer() != null) {
                ((TSDynamicMapServiceLayer) getOnlineLayer()).setOfflineLayer((TSDynamicMapServiceOfflineLayer) getOfflineLayer());
            }
        } else {
            // Without an online layer the offline one becomes current.
            isOnline = false;
        }

        // Points the observer at whichever layer is now current; it throws when the status is
        // outside Initializing through Loaded, after the fields above have already changed.
        this.configureLayerObserverDelegate();

    }

    /**
     * Set the offline layer
     *
     * @param value new offline layer
     */
    public void setOfflineLayer(TSMapServiceDelegateCaller value) throws InvalidLayerViewStatusException {

        // Leaves isOnline untouched; for a dynamic engine the value, null included, is also passed
        // to the online layer, so passing null detaches the offline layer from it.
        this.offlineLayer = value;
        if (value != null) {
            ((Layer) offlineLayer).setVisible(this.selected);
            offlineLayer.setMapServiceDelegate(this);
        }

        if (getLayerEngine() == TSLayerEngine.TSDynamicLayer && getOnlineLayer() != null) {
            ((TSDynamicMapServiceLayer) getOnlineLayer()).setOfflineLayer((TSDynamicMapServiceOfflineLayer) value);
        }

        this.configureLayerObserverDelegate();

    }

    /**
     * Frees memory only in hidden layers: tiled layers of a view that is not selected drop their
     * tiles, while a selected view keeps its tiles.
     */
    public void onLowMemory() {

        Layer onlineL = this.getOnlineLayer();
        Layer offlineL = this.getOfflineLayer();

        if( onlineL != null && onlineL instanceof TiledLayer && !this.isSelected() ) {
            TiledLayer tiledLayer = (TiledLayer)onlineL;
            tiledLayer.clearTiles();
        }

        if( offlineL != null && offlineL instanceof TiledLayer && !this.isSelected() ) {
            TiledLayer tiledLayer = (TiledLayer)offlineL;
            tiledLayer.clearTiles();
        }

    }

    /**
     * Returns at once when the view is already in the requested mode. Otherwise it swaps
     * visibility, flips isOnline, and then reapplies alpha, the observer, the selection and the
     * cache, all of which act on getCurrentLayer and so must run after the flip.
     */
    public void switchLayer(boolean isOnline) throws InvalidLayerViewStatusException {

        if ((isOnline && this.isOnline) || (!isOnline && !this.isOnline)) {
            return;
        }
        if (this.getOnlineLayer() != null) {
            this.getOnlineLayer().setVisible(isOnline);
        }
        if (this.getOfflineLayer() != null) {
            this.getOfflineLayer().setVisible(!isOnline);
        }
        this.isOnline=isOnline;

        // The stored alpha is unchanged, so only the opacity of the new current layer is set;
        // nothing is written to the dataset or the row.
        this.setAlpha(_currentAlpha);

        this.configureLayerObserverDelegate();

        // Reapplies the selection to the new current layer, so a view that is not selected ends
        // hidden even though the lines above made one of its layers visible.
        this.setSelected(this.selected);

        // Throws unless the status is Initialized, Loading or Loaded.
        this.prepareCacheForLayer();

    }

    public float getCurrentAlpha() {
        return _currentAlpha;
    }

    /**
     * Allowed only while Loading or Loaded; a tiled current layer drops its tiles so they are
     * fetched again, a dynamic one is refreshed, and a null or other layer is left alone.
     */
    public void refreshLayerView() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        if (getCurrentLayer() != null && getCurrentLayer() instanceof TiledLayer) {
            ((TiledLayer) getCurrentLayer()).clearTiles();
        } else if (getCurrentLayer() != null && getCurrentLayer() instanceof DynamicLayer) {
            ((DynamicLayer) getCurrentLayer()).refresh();
        }

    }

    /**
     * Selecting through this overload also restores the default sublayers of a dynamic layer.
     */
    public void setSelected(boolean selected) {
        setSelected(selected, true);
    }

    /**
     * Updates the current layer's visibility, notifies observers, writes the selection to the
     * dataset and the Layers row, and reports zero operations when deselected.
     */
    public void setSelected(boolean selected, boolean selectDefaultLayers) {

        this.selected = selected;

        if (getCurrentLayer() != null) {

            this.getCurrentLayer().setVisible(selected);

            // For dynamic layers restore the last saved sublayers
            if (selected && layerEngine == TSLayerEngine.TSDynamicLayer && selectDefaultLayers) {
                ((ITSDynamicMapServiceLayer) this.getCurrentLayer()).setDefaultLayers(this.defaultSublayer);
            } else {
                try {
                    this.refreshLayerView();
                } catch(InvalidLayerViewStatusException e) {
                    Log.w("LayerView", String.format("Cannot refresh layer view, because it's in a status: %d", e.getStatus().getCode()));
                }
            }
        }

        // Observers are told in this order: the generic change with the view, then the named event
        // with the layer name, then a sublayer change for tiled, Bing and OpenStreetMap engines.
        this.notificationManager.notifyObservers("LayerSelectionChanged", this);
        if( selected ) {
            this.getNotificationManager().notifyObservers("Layer Selected", this.name());
        } else {
            this.getNotificationManager().notifyObservers("Layer Deselected", this.name());
        }

        if (layerEngine == TSLayerEngine.TSLayerTiled || layerEngine == TSLayerEngine.TSLayerBingMapAPI || layerEngine == TSLayerEngine.TSOpenStreetMap) {
            this.notificationManager.notifyObservers("LayerSublayerSelectionChanged", this);
        }

        // update custom data in data set
        if (dataset != null) {
            // The dataset is updated before the row; saveSelection only updates, so without a
            // stored row nothing is written to the table.
            dataset.setCustomSelected(selected, appContext, true);
        }

        this.saveSelection();

        // A hidden layer reports no pending operations to observers.
        if (!selected) {
            this.numberOfOperationsChanged(0);
        }

    }

    /**
     * For example alpha 0.6 gives 40 percent transparency.
     */
    public double currentTransparency() {
        return alphaToTransparency(_currentAlpha);
    }

    public void setCurrentTransparency(double theTransparency) throws InvalidLayerViewStatusException {
        this.setAlpha((float) transparencyToAlpha(theTransparency));
    }

    /**
     * Inverse of alphaToTransparency: 25 percent gives 0.75 and 0 gives 1.
     */
    private double transparencyToAlpha(double transparency) {
        return (1.0 - (transparency / 100.0));
    }

    private double alphaToTransparency(double alpha) {
        return (100.0 * (1.0 - alpha));
    }

    public void setAlpha(float theAlpha) throws InvalidLayerViewStatusException {
        this.setAlpha(theAlpha, true);
    }

    /**
     * Does nothing when the device lacks the transparent-layer feature. Otherwise the alpha is
     * clamped, stored in the dataset and, if shouldSave, in the row when it differs from the
     * current value, and then applied as opacity to the current layer for the listed engines.
     */
    public void setAlpha(float alpha, boolean shouldSave) throws InvalidLayerViewStatusException {

        if(!TSDevicesFeatures.isFeatureEnable(TSDevicesFeatures.DeviceFeatureType.TRANSPARENT_LAYER)){
            Log.e("setAlpha", "you try set alpha, but feature is for device disable");
            return;
        }

        // With maxTransparency 80 the lowest allowed alpha is 0.2, so 0.1 is raised to 0.2.
        double minAlpha = 1.0 - (maxTransparency / 100.0);
        if (alpha < minAlpha) {
            alpha = (float) minAlpha;
        }

        // With minTransparency 10 the highest allowed alpha is 0.9, so 0.95 is lowered to 0.9; the
        // defaults 0 and 100 allow the whole range 0 to 1.
        double maxAlpha = 1.0 - (minTransparency / 100.0);
        if (alpha > (float) maxAlpha) {
            alpha = (float) maxAlpha;
        }

        // store the alpha value in the dataset
        if (_currentAlpha != alpha) {
            if (dataset != null) {
                dataset.setCustomTransparency(alphaToTransparency(alpha), appContext, true);
            }
            _currentAlpha = alpha;
            // Save alpha value
            if (shouldSave) {
                this.saveAlpha();
            }
        }

        // This check comes after the value is stored, so in any other status the dataset and row
        // are still updated before the exception is thrown.
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        // Engines not listed, such as features collections or offline tiled, never receive an
        // opacity.
        switch (this.layerEngine) {

            case NTGAMELayer:
            case TSDynamicLayer:
            case TSLayerBingMapAPI:
            case TSLayerTiled:
            case TSLayerWMSTiled:
            case TSOpenStreetMap:
            case TsImageLayer:
                if (this.getCurrentLayer() != null) {
                    this.getCurrentLayer().setOpacity(alpha);
                }

                break;
        }

    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isCustom() {
        return this.isCustom;
    }

    /**
     * Filled by saveInternal from an initialized online layer and reset to null when a row is
     * restored.
     */
    public ITSMapServiceDefinition getLastKnownServiceDefinition() {
        return this.definition;
    }

    /**
     * getCache throws unless the status is Loading or Loaded; with no cache the answer is false,
     * and a null list of layer IDs asks about the layer as a whole.
     */
    boolean cacheContainsTileForEnvelope(Envelope envelope, int zoomLevel) throws InvalidLayerViewStatusException {
        TSLayerCache cache = getCache();
        boolean contains = false;
        if (cache != null) {
            contains = cache.cacheContainsTileForEnvelope(envelope, zoomLevel, null);
        }
        return contains;
    }

    /**
     * For a dynamic layer whose sublayers are shown and not fused, the check is limited to the
     * layer IDs behind the given sublayer; when fused or hidden, or for other engines, the whole
     * layer is checked.
     */
    boolean cacheContainsTileForEnvelope(Envelope envelope, int zoomLevel, String sublayer) throws InvalidLayerViewStatusException {
        TSLayerCache cache = getCache();
        boolean contains = false;
        if (cache != null) {
            List<Integer> layerIds = null;
            if (layerEngine == TSLayerEngine.TSDynamicLayer) {

                if (showSublayers && !fuseSublayerCache) {
                    layerIds = ((ITSDynamicMapServiceLayer) getCurrentLayer()).getLayersForSublayer(sublayer);
                }

                contains = cache.cacheContainsTileForEnvelope(envelope, zoomLevel, layerIds);

            } else {
                contains = cache.cacheContainsTileForEnvelope(envelope, zoomLevel, null);
            }
        }
        return contains;
    }

    // Returns the zoom level on the grid layer for given zoom level from current layer
    public int getGridZoomLevelFromCurrentTileInfo(int level) throws InvalidLayerViewStatusException {
        // Reverse lookup through the LOD mapping: it returns the first grid index whose mapped
        // value equals the level, or the level itself when nothing matches. With mapping [-1, 0,
        // 1, 2], level 1 gives 2 and level 5 gives 5.
        int returnValue = level;
        List<Integer> lodMapping = getLodMapping();
        if (lodMapping != null) {
            for (int i = 0; i < lodMapping.size(); i++) {
                // The Integer from the list is unboxed, so the comparison is numeric.
                if (lodMapping.get(i) == level) {
                    returnValue = i;
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * Built on first use from the grid tile info and this view's offline tiled layer, which must
     * exist as a TiledServiceLayer: each grid LOD is matched to the first layer LOD whose
     * resolution differs by less than 0.001. With grid resolutions [156543.03, 78271.52] and layer
     * resolutions [78271.52, 39135.76] the result is [-1, 0].
     */
    private List<Integer> getLodMapping() throws InvalidLayerViewStatusException {

        if (_lodMapping == null) {
            if (!EnumSet.of(
                    NTLayerViewStatus.NTLayerViewStatusInitializing,
                    NTLayerViewStatus.NTLayerViewStatusInitialized,
                    NTLayerViewStatus.NTLayerViewStatusLoading,
                    NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
                throw new InvalidLayerViewStatusException(this.layerViewStatus);
            }

            _lodMapping = new ArrayList<>();
            TiledServiceLayer tiledLayer = this.toTiledLayer();

            TSTileInfo gridLayerTileInfo = TSGRIDTileInfo.getGRIDTileInfo();
            TSTileInfo currentTileInfo = new TSTileInfo(tiledLayer.getTileInfo(), tiledLayer.getFullExtent());

            for (int i = 0; i < gridLayerTileInfo.getLods().size(); i++) {

                AGSLOD lod = gridLayerTileInfo.getLods().get(i);

                int currentLODID = -1;

                for (int j = 0; j < currentTileInfo.getLods().size(); j++) {
                    AGSLOD currentLOD = currentTileInfo.getLods().get(j);
                    if (Math.abs(currentLOD.resolution - lod.resolution) < 0.001) {
                        currentLODID = j;
                        break;
                    }
                }

                _lodMapping.add(currentLODID);

            }

        }

        return _lodMapping;
    }

    // Returns serviceLayer object
    public TiledServiceLayer toTiledLayer() throws InvalidLayerViewStatusException {

        // Only the offline layer can be returned, and only when it is a TiledServiceLayer;
        // otherwise the result is null.
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }
        return (getOfflineLayer() != null && getOfflineLayer() instanceof TiledServiceLayer) ? ((TiledServiceLayer) getOfflineLayer()) : null;
    }

    // Returns cache object for map service
    public TSLayerCache getCache() throws InvalidLayerViewStatusException {

        // Allowed only while Loading or Loaded; the result is null when the current layer is not
        // cacheable or has no cache yet, which prepareCacheForLayer provides.
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        TSLayerCache cache = null;
        if (getCurrentLayer() != null && getCurrentLayer() instanceof ICacheableLayer) {
            cache = ((ICacheableLayer) getCurrentLayer()).getLayerCache();
        }
        return cache;
    }

    /**
     * Without a bundle the answer is whether the delegate accepts the view. Within a bundle, a
     * valid subscription loads the layer unless it is free-only, a public layer always loads, and
     * otherwise the layer loads when free layers are included or it was recorded earlier. For
     * example a first call with includeFreeLayers true records the ID and returns true, and a
     * later call with false still returns true.
     */
    public boolean shouldLoadLayer(boolean includeFreeLayers, Context context) {

        boolean shouldLoad = true;

        boolean subscriptionValid = this.isSubscriptionValid();

        if (bundleId == null) {
            shouldLoad = subscriptionValid;
        } else {
            boolean isBundleSubscriptionValid = isSubscribed && subscriptionValid;
            if (isBundleSubscriptionValid) {
                shouldLoad = !freeOnly;
            } else if (isPublic) {
                // do nothing
            } else {
                boolean isLoaded = _loadedFreeLayers.contains(internalID);
                if (includeFreeLayers && !isLoaded) {
                    _loadedFreeLayers.add(internalID);
                }
                shouldLoad = includeFreeLayers || isLoaded;
            }
        }
        return shouldLoad;
    }

    /**
     * Throws unless the status is Initializing through Loaded, then registers this view as
     * observer of the current layer if it is observable; the previously current layer keeps its
     * observer until removeFromMapView clears it.
     */
    protected void configureLayerObserverDelegate() throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        if (this.getCurrentLayer() != null && this.getCurrentLayer() instanceof IObservableLayer) {
            IObservableLayer observableLayer = (IObservableLayer) this.getCurrentLayer();
            observableLayer.setObserverDelegate(this);
        }
    }

    /**
     * Runs the restore query and hands the first row to parseLayerViewFromDBResult with
     * deserialize true; no row gives false.
     */
    private boolean initializeFromDB(final OnStatusChangedListener onStatusChangedListener,
                                     final ITSCacheGenerator cacheGenerator, final Context context) {
        final DatabaseHelper dbHelper = DatabaseHelper.getMainDatabaseHelper();
        // Rows belong to this user or are shared with UserId 0, and ordering by UserId descending
        // puts the user's own row first, which is the one moveToFirst reads. The column order must
        // match the indexes 0 to 38 used in parseLayerViewFromDBResult.
        Boolean returnStatus = dbHelper.getCursor("select l.ID, l.Name, l.Type, l.Engine, l.URL, l.Selected, l.CanDelete, l.UserName, l.Password, l.OrderNumber, l.Description, l.InternalId, l.ExpirationDate, l.ThumbnailLink, l.UserId, uc.Id, uc.Date, uc.Guid, l.MinResolution, l.AllowCache, l.GMU, l.ShowSublayers,l.IsPublic,l.BundleId, l.Subscribed, l.IsFree, l.IsInitialized, l.AttributesFilter, l.DefaultSublayer, l.FreeOnly, l.Expired, l.AttributesOrder, l.CurrentAlpha, l.MinTransparency, l.MaxTransparency, l.DefaultTransparency, l.CacheID, l.IsDefaultCachedBasemap, l.AlternativeURL " +
                        "from Layers as l left join UserContent as uc on l.ContentId = uc.Id " +
                        "where l.InternalId = ? AND (l.UserId = ? or l.UserId = 0) order by l.UserId desc",
                new String[]{Integer.toString(internalID), Integer.toString(userID)},

                new DatabaseHelper.CursorFill<Boolean>() {
                    @Override
                    public Boolean FillByCursor(Cursor cur) {
                        if (cur != null && cur.moveToFirst()) {
                            // Return parse layer view from the result
                            return parseLayerViewFromDBResult(cur, layerViewDelegate, dataset, onStatusChangedListener, true,
                                    cacheGenerator, context);
                        }
                        return false;
                    }
                });
        return returnStatus.booleanValue();
    }

    /**
     * Copies one Layers row into the fields, checks it against the dataset, and with deserialize
     * rebuilds the online and offline layers from the JSON definition file named after the row ID.
     * Any exception is caught, stored as the error and turned into false, so callers fall back to
     * building from the dataset.
     */
    public boolean parseLayerViewFromDBResult(Cursor cursor, TSLayerViewDelegate parent,
                                              ITSDataset theDataset, OnStatusChangedListener onStatusChangedListener,
                                              boolean deserialize, ITSCacheGenerator cacheGenerator, Context context) {
        boolean success = true;
        try {
            // The context must not be null; it is replaced by its application context.
            this.appContext = context.getApplicationContext();
            int dbID = cursor.getInt(0);
            String dbname = cursor.getString(1);
            Log.d("BririTiaUtils", String.format("Loading layer %s with id %d from the database", dbname, dbID));
            TSLayerType dbtype = TSLayerType.fromValue(cursor.getInt(2));
            TSLayerEngine dbengine = TSLayerEngine.fromValue(cursor.getInt(3));
            String dbserverURL = cursor.getString(4);
            boolean dbselected = (cursor.getInt(5) == 1);
            // Only the path of the definition file is built here; the engine branches below read
            // it.
            String dataFileName = readDataFromFile(dbID, context);
            boolean dbcanDelete = cursor.getInt(6) == 1;
            String dbuserName = cursor.getString(7);
            String dbpassword = cursor.getString(8);
            // When this view has a dataset, its credentials replace those stored in the row.
            if( this.dataset != null ) {
                dbuserName = this.dataset.getUserName();
                dbpassword = this.dataset.getPassword();
            }
            int dborder = cursor.getInt(9);
            String dblayerDescription = cursor.getString(10);
            int dbinternalId = cursor.getInt(11);
            // Both dates are stored as ISO 8601 text and parsed with the same helper that
            // saveInternal uses to write them.
            Date dbexpirationDate = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(12));
            String dbthumbnailLink = cursor.getString(13);
            int dbuserID = cursor.getInt(14);
            int dbcontentID = cursor.getInt(15);
            Date dbDownloadDate = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(16));
            String dbcontentGUID = cursor.getString(17);
            int dbminResolution = cursor.getInt(18);
            boolean dballowCache = cursor.getInt(19) == 1;
            boolean dbisGMU = cursor.getInt(20) == 1;
            boolean dbshowSublayers = cursor.getInt(21) == 1;
            boolean dbisPublic = cursor.getInt(22) == 1;
            // A NULL bundle stays null so shouldLoadLayer treats the layer as not bundled.
            Integer dbbundleId = cursor.isNull(23) ? null : cursor.getInt(23);
            boolean dbisSubscribed = cursor.getInt(24) == 1;
            boolean dbisFree = cursor.getInt(25) == 1;
            boolean dbisInitialized = cursor.getInt(26) == 1;
            String dbattributesFilter = cursor.getString(27);
            String dbdefaultSublayer = cursor.getString(28);
            boolean dbfreeOnly = cursor.getInt(29) == 1;
            boolean dbexpired = cursor.getInt(30) == 1;
            String dbattributesOrder = cursor.getString(31);
            float dbcurrentAlpha = cursor.getFloat(32);

            int dbminTransparency = cursor.getInt(33);
            int dbmaxTransparency = cursor.getInt(34);
            int dbdefaultTransparency = cursor.getInt(35);
            int dbcacheID = cursor.getInt(36);
            boolean dbisDefaultCachedBasemap = cursor.getInt(37) == 1;
            String dbalternativeURL = cursor.getString(38);

            TSMapServiceDelegateCaller theOfflineLayer;
            TSMapServiceDelegateCaller theOnlineLayer = null;
            ITSMapServiceDefinition definition;
            // The definition is cleared here and filled again only by saveInternal.
            definition = null;
            theOfflineLayer = null;

            // The stored selection is used only without a dataset; with one, the dataset's custom
            // selection already set stays in force.
            if (theDataset == null) {
                this.selected = dbselected;
            }
            this.dbID = dbID;
            this.definition = definition;
            this.orderNumber = dborder;
            this.internalID = dbinternalId;
            this.thumbnailLink = dbthumbnailLink;
            this.expirationDate = dbexpirationDate;
            this.dbLayerDescription = dblayerDescription;
            this.layerEngine = dbengine;
            this.dbLayerName = dbname;
            this.allowCache = dballowCache;
            this.isGMU = dbisGMU;
            this.showSublayers = dbshowSublayers;
            this.isPublic = dbisPublic;
            this.bundleId = dbbundleId;
            this.isSubscribed = dbisSubscribed;
            this.isFree = dbisFree;
            this.isInitialized = dbisInitialized;
            this.attributesFilter = dbattributesFilter;
            this.defaultSublayer = dbdefaultSublayer;
            this.freeOnly = dbfreeOnly;
            this.expired = dbexpired;
            this._currentAlpha = dbcurrentAlpha;
            this.minTransparency = dbminTransparency;
            this.maxTransparency = dbmaxTransparency;
            this.defaultTransparency = dbdefaultTransparency;
            this.attributesOrder = dbattributesOrder;
            this.canDelete = dbcanDelete;
            cacheID = dbcacheID;
            serverURL = dbserverURL;
            isDefaultCachedBasemap = dbisDefaultCachedBasemap;

            if (theDataset != null) {
                // A new cache version makes the stored tiles and row obsolete: both are deleted
                // and the exception below sends the caller to build the layer again from the
                // dataset.
                if (this.cacheID != theDataset.getCacheVersionID()) {
                    TSLayerCache cache = new TSLayerCache(serverURL, cacheID, appContext);
                    cache.deleteCache();
                    DatabaseHelper.getMainDatabaseHelper().delete("Layers", "ID = ?", new String[]{Integer.toString(this.dbID)});
                    throw new Exception("The cache ID has changed, layer has to be reinitialized");
                }
                // The URLs are compared ignoring case; a changed URL deletes the row and takes the
                // same path as a changed cache version.
                if (!dbserverURL.equalsIgnoreCase(theDataset.getUrl()) ) {
                    DatabaseHelper.getMainDatabaseHelper().delete("Layers", "ID = ?", new String[]{Integer.toString(this.dbID)});
                    throw new Exception("The service URL has changed, layer has to be reinitialized");
                } else {
                    // Update the layer from the dataset
                    this.updateFromDataSet(theDataset, theDataset.getPosition());
                }
            }

            if (deserialize) {
                switch (dbengine) {
                    case TSDynamicLayer:

                        TSDynamicMapServiceDefinition dynamicServiceDefinition = TSDynamicMapServiceDefinition.fromJsonFile(dataFileName);

                        TSDynamicMapServiceLayer dynamicLayer = new TSDynamicMapServiceLayer(dbserverURL,
                                dynamicServiceDefinition.credentials != null ? dynamicServiceDefinition.credentials.toCredentials() : null,
                                dynamicServiceDefinition.customParentId,
                                theDataset.getSublayers(),
                                dbisGMU,
                                onStatusChangedListener,
                                cacheGenerator, context
                        );
                        // The online and offline dynamic layers are built from the same definition
                        // and the dataset's sublayers.
                        theOnlineLayer = dynamicLayer;
                        theOfflineLayer = new TSDynamicMapServiceOfflineLayer(dynamicServiceDefinition, theDataset.getSublayers(),
                                onStatusChangedListener);
                        break;
                    case TSLayerTiled:
                        TSTiledMapServiceDefinition tiledMapServiceDefinition = TSTiledMapServiceDefinition.fromJsonFile(dataFileName);
                        theOnlineLayer = new TSTiledMapServiceLayer(dbserverURL, onStatusChangedListener,
                                tiledMapServiceDefinition.credentials != null ? tiledMapServiceDefinition.credentials.toCredentials() : null,
                                theDataset != null ? theDataset.getEIMD5() : tiledMapServiceDefinition.getEIMD5(), cacheGenerator, context);
                        theOfflineLayer = new TSTiledMapServiceOfflineLayer(tiledMapServiceDefinition, onStatusChangedListener);
                        break;
                    case TSOpenStreetMap:
                        // The dataset can be null during the DB initialization
                        TSOpenStreetMapServiceDefinition osmMapServiceDefinition = TSOpenStreetMapServiceDefinition.fromJsonFile(dataFileName);

                        // Same URL list as in initialize(): the stored URL first, then each
                        // non-blank alternative.
                        ArrayList<String> alternativeURL = new ArrayList<>();
                        alternativeURL.add(dbserverURL);

                        if (dbalternativeURL != null) {
                            String[] subURLs = dbalternativeURL.split(",");
                            for (String url : subURLs) {
                                if (url != null && url.trim().length() > 0) {
                                    alternativeURL.add(url);
                                }
                            }
                        }

                        theOnlineLayer = new TSOpenStreetMapServiceLayer(alternativeURL.toArray(new String[0]), onStatusChangedListener,
                                theDataset != null ? theDataset.getEIMD5() : osmMapServiceDefinition.getEIMD5(), cacheGenerator, context);
                        theOfflineLayer = new TSOpenStreetMapServiceOfflineLayer(osmMapServiceDefinition, onStatusChangedListener);
                        break;
                    case TsImageLayer:
                        new TSImageMapServiceDefinition();
                        TSImageMapServiceDefinition imageServiceDefinition = TSImageMapServiceDefinition.fromJsonFile(dataFileName);

                        TSCredentials credentials = imageServiceDefinition.credentials;

                        TSImageMapServiceLayer imageLayer = new TSImageMapServiceLayer(dbserverURL,
                                credentials != null ? credentials.toCredentials() : null,
                                dbisGMU,
                                onStatusChangedListener,
                                context
                        );
                        theOnlineLayer = imageLayer;
                        theOfflineLayer = new TSImageMapServiceOfflineLayer(imageServiceDefinition, onStatusChangedListener);
                        break;

                    // Engines without deserialization return false before any layer is attached,
                    // although the fields above have already been overwritten.
                    default:
                        // unsupported engine falls back to initialization from the dataset
                        return false;
                }
            }

            // Attaching requires the status to be Initializing through Loaded; otherwise the
            // exception is caught below and the method returns false.
            this.setOnlineLayer(theOnlineLayer);
            this.setOfflineLayer(theOfflineLayer);
            if (theDataset != null) {
                try {

                    // The dataset's custom transparency is applied with shouldSave false, so the
                    // row is not written, while setAlpha still updates the dataset when the value
                    // changes.
                    float alpha = (float) transparencyToAlpha(theDataset.getCustomTransparency());
                    // setAlpha is called without saving the value to the database
                    this.setAlpha(alpha, false);

                } catch (InvalidLayerViewStatusException e) {
                    Log.w("TSLayerView", "Could not save alpha.", e);
                }

                // Set the custom layers to ITSDynamicMapServiceLayer online layer
                if (layerEngine == TSLayerEngine.TSDynamicLayer) {
                    ((ITSDynamicMapServiceLayer) this.getCurrentLayer()).setDatasetSublayers(theDataset.getSublayers());
                }
            }
        } catch (Exception ex) {
            error = ex.getMessage();
            ex.printStackTrace();
            success = false;
        }

        return success;

    }

    public boolean isOffLine() {
        return !isOnline;
    }

    /**
     * Unlike isOffLine, which reports the chosen mode, this asks whether a network is actually
     * available.
     */
    private boolean isRealOffLine(Context context) {
        return !TSUtils.isRealNetworkAvailable(context);
    }

    @Override
    public boolean displaySublayers() {
        return showSublayers;
    }

    @Override
    public Envelope getMapEnvelope() {
        return this.layerViewDelegate.getCurrentMapExtent();
    }

    @Override
    public Polygon getMapExtent() {
        return this.layerViewDelegate.getMapExtent();
    }

    @Override
    public double getResolution(boolean isTiled, boolean nativeLOD) {
        return this.layerViewDelegate.getCurrentMapResolution(isTiled, nativeLOD);
    }

    /**
     * Converts the map's zoom level into this layer's LOD index through the mapping: with mapping
     * [-1, 0, 1], zoom 2 gives 1 and zoom 0 gives -1.
     */
    @Override
    public int getZoomLevel(boolean nativeLOD) throws InvalidLayerViewStatusException {
        int zoomLevel = this.layerViewDelegate.getCurrentMapZoomLevel(nativeLOD);
        int currentLevel = getZoomLevelForCurrentTileInfo(zoomLevel);
        return currentLevel;
    }

    @Override
    public boolean isLayerValid() {
        return this.layerViewDelegate.isLayerViewValid(this);
    }

    @Override
    public boolean isFuseSublayersCache() {
        return fuseSublayerCache;
    }

    /**
     * Answers through the same delegate call as isLayerValid.
     */
    boolean isSubscriptionValid() {
        return this.layerViewDelegate.isLayerViewValid(this);
    }

    private boolean dateIsInPast(Date date) {
        return date.getTime() < System.currentTimeMillis();
    }

    /**
     * Allowed from Initialized through Loaded; only a dynamic layer loads a legend, every other
     * engine does nothing.
     */
    public void loadLegend() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        switch (layerEngine) {
            case TSDynamicLayer:
                ((ITSDynamicMapServiceLayer) getCurrentLayer()).loadLegend();
            default:
                break;
        }
    }

    /**
     * Only a dynamic current layer can report a legend; all other cases, including a null layer,
     * give false.
     */
    public boolean canHaveLegend() throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        boolean canHaveLegend = false;
        if (getCurrentLayer() != null) {
            switch (this.layerEngine) {
                case TSDynamicLayer:
                    canHaveLegend = ((ITSDynamicMapServiceLayer) this.getCurrentLayer()).canHaveLegend();
                    break;
                default:
                    break;
            }
        }
        return canHaveLegend;
    }

    /**
     * The status check is two-step: Initialized through Loaded for every engine, then Loaded for a
     * dynamic layer, which clears all its sublayers and notifies; other engines do nothing.
     */
    public void hideAllSublayers() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        switch (layerEngine) {
            case TSDynamicLayer:
                if (!EnumSet.of(
                        NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
                    throw new InvalidLayerViewStatusException(this.layerViewStatus);
                }
                ((ITSDynamicMapServiceLayer) getCurrentLayer()).unselectAllLayers();
                this.notificationManager.notifyObservers("LayerSublayerSelectionChanged", this);
                break;
            default:
                break;
        }
    }

    /**
     * For a dynamic layer it calls setDefaultLayers with defaultSublayer, the same call
     * showAllSublayers makes, and notifies observers.
     */
    public void hideAllSublayersButLast() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        switch (layerEngine) {
            case TSDynamicLayer:
                if (!EnumSet.of(
                        NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
                    throw new InvalidLayerViewStatusException(this.layerViewStatus);
                }
                ((ITSDynamicMapServiceLayer) getCurrentLayer()).setDefaultLayers(this.defaultSublayer);
                this.notificationManager.notifyObservers("LayerSublayerSelectionChanged", this);
                break;
            default:
                break;
        }
    }

    public boolean isPublic() {
        return isPublic;
    }

    public String getAlternativeURL() {
        return alternativeURL;
    }

    /**
     * Hands the ordered layer IDs and defaultSublayer to the dynamic layer; the dynamic branch
     * requires Loaded, other engines do nothing.
     */
    public void showSublayers(List<Integer> sortedLayerIDs) throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        switch (layerEngine) {
            case TSDynamicLayer:
                if (!EnumSet.of(
                        NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
                    throw new InvalidLayerViewStatusException(this.layerViewStatus);
                }

                ((ITSDynamicMapServiceLayer) getCurrentLayer()).setCustomLayers(sortedLayerIDs, defaultSublayer);
                this.notificationManager.notifyObservers("LayerSublayerSelectionChanged", this);
                break;
            default:
                break;
        }
    }

    public void showAllSublayers() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        switch (layerEngine) {
            case TSDynamicLayer:
                if (!EnumSet.of(
                        NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
                    throw new InvalidLayerViewStatusException(this.layerViewStatus);
                }
                ((ITSDynamicMapServiceLayer) getCurrentLayer()).setDefaultLayers(this.defaultSublayer);
                this.notificationManager.notifyObservers("LayerSublayerSelectionChanged", this);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false whenever the current layer is hidden; for the listed engines the current layer
     * must not be null, and the dynamic branch also requires Loaded.
     */
    public boolean getVisibilityOfSubLayer(String sublayerKey) throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }
        boolean visible = false;

        switch (layerEngine) {
            case TSDynamicLayer:
                if (!EnumSet.of(
                        NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
                    throw new InvalidLayerViewStatusException(this.layerViewStatus);
                }
                if (getCurrentLayer().isVisible()) {
                    visible = ((ITSDynamicMapServiceLayer) getCurrentLayer()).isSubLayerVisible(sublayerKey);
                }
                break;
            case TSLayerTiled:
                if (getCurrentLayer().isVisible()) {
                    visible = ((ITSTiledMapServiceLayer) getCurrentLayer()).isSublayerVisible(sublayerKey);
                }
                break;
            case TSOpenStreetMap:
                if (getCurrentLayer().isVisible()) {
                    visible = ((ITSOpenStreetMapServiceLayer) getCurrentLayer()).isSublayerVisible(sublayerKey);
                }
                break;
            case TsImageLayer:
                if (getCurrentLayer().isVisible()) {
                    visible = ((ITSImageMapServiceLayer) getCurrentLayer()).isSublayerVisible(sublayerKey);
                }
                break;
            default:
                break;
        }
        return visible;
    }

    public int getZoomLevelForCurrentTileInfo(int level) throws InvalidLayerViewStatusException {
        // Forward lookup through the mapping: a level within the list is replaced by its mapped
        // value, so with mapping [-1, 0, 1] level 1 gives 0; a level past the end, such as 5, is
        // returned unchanged, and levels are expected to be non-negative.
        int returnValue = level;
        List<Integer> lodMapping = getLodMapping();
        if (lodMapping != null && lodMapping.size() > returnValue) {
            int currentLevel = lodMapping.get(level);
            returnValue = currentLevel;
        }
        return returnValue;
    }

    private void deleteCache() {

        switch (layerEngine) {
            case NTGAMELayer:
                break;
            case TSDynamicLayer:
                break;
            case TSFeaturesCollection:
                break;
            case TSLayerBingMapAPI:
                break;
            case TSLayerTiled:
                break;
            case TSLayerWMSTiled:
                break;
            case TSOfflineTiled:
                break;
            case TSOpenStreetMap:
                break;
            case TSUnknownLayerEngine:
                break;
            case TsImageLayer:
                break;
        }
    }

    /**
     * Allowed from Initialized through Loaded; a features collection returns without deleting, and
     * a view never stored, with dbID -1, has no row to delete.
     */
    public void delete() throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        int layerID = dbID;
        if (layerEngine == TSLayerEngine.TSFeaturesCollection) {
            return;
        }
        if (layerID != -1) {
            DatabaseHelper.getMainDatabaseHelper().delete("Layers", "ID = ?", new String[]{Integer.toString(layerID)});
        }
        deleteCache();
    }

    /**
     * The update matches on InternalId, so every row with that ID is changed, whichever user it
     * belongs to.
     */
    private void saveLayerOrder() {
        ContentValues values = new ContentValues();
        values.put("OrderNumber", orderNumber);
        DatabaseHelper.getMainDatabaseHelper().update("Layers", values, "InternalId = ?", new String[]{Integer.toString(this.internalID)});
    }

    /**
     * Stores 1 or 0 in every row with this InternalId; getExplicitlySelectedLayers and
     * getExplicitlyDeselectedLayers read these values back.
     */
    private void saveSelection() {
        ContentValues values = new ContentValues();
        values.put("Selected", this.isSelected() ? 1 : 0);
        DatabaseHelper.getMainDatabaseHelper().update("Layers", values, "InternalId = ?", new String[]{Integer.toString(this.internalID)});
    }

    /**
     * Stores the already clamped alpha in every row with this InternalId.
     */
    private void saveAlpha() {
        ContentValues values = new ContentValues();
        values.put("CurrentAlpha", _currentAlpha);
        DatabaseHelper.getMainDatabaseHelper().update("Layers", values, "InternalId = ?", new String[]{Integer.toString(this.internalID)});
    }

    /**
     * A null value is not written, so the stored default sublayer stays as it was.
     */
    private void saveDefaultSublayer() {
        if (defaultSublayer != null) {
            ContentValues values = new ContentValues();
            values.put("DefaultSublayer", defaultSublayer);
            DatabaseHelper.getMainDatabaseHelper().update("Layers", values, "InternalId = ?", new String[]{Integer.toString(this.internalID)});
        }
    }

    /**
     * Allowed only in Loaded; the work runs on a new thread, and a status change before that
     * thread runs is caught by the second check in saveInternal, with failures only logged.
     */
    public void save() throws InvalidLayerViewStatusException {

        if (this.layerViewStatus != NTLayerViewStatus.NTLayerViewStatusLoaded) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    saveInternal();
                } catch (InvalidLayerViewStatusException e) {
                    Log.e("LayerView", "Failed to save layer, invalid status");
                }
            }
        });
        // save the layer in the background
        t.start();

    }

    /**
     * Synchronized so that two saves of the same view cannot both see dbID -1 and insert two rows.
     */
    private synchronized void saveInternal() throws InvalidLayerViewStatusException {
        if (this.layerViewStatus != NTLayerViewStatus.NTLayerViewStatusLoaded) {
            return;
        }

        // Set before the row is built so the stored row records that the layer was initialized.
        isInitialized = true;

        boolean writeDefinition = false;
        // serialize definition
        switch (layerEngine) {
            case TSDynamicLayer:

                TSDynamicMapServiceLayer dynamicServiceLayer = (TSDynamicMapServiceLayer) this.getOnlineLayer();
                if (dynamicServiceLayer != null && dynamicServiceLayer.isInitialized()) {
                    definition = dynamicServiceLayer.getServiceDefinition();
                    writeDefinition = true;
                }

                break;
            case TsImageLayer:

                TSImageMapServiceLayer imageServiceLayer = (TSImageMapServiceLayer) this.getOnlineLayer();
                if (imageServiceLayer != null && imageServiceLayer.isInitialized()) {
                    definition = imageServiceLayer.getServiceDefinition();
                    writeDefinition = true;
                }


                break;
            case TSLayerTiled:

                TSTiledMapServiceLayer tiledServiceLayer = (TSTiledMapServiceLayer) this.getOnlineLayer();
                if (tiledServiceLayer != null && tiledServiceLayer.isInitialized()) {
                    definition = tiledServiceLayer.getServiceDefinition();
                    writeDefinition = true;
                }

                break;
            case TSOpenStreetMap:

                TSOpenStreetMapServiceLayer osmServiceLayer = (TSOpenStreetMapServiceLayer) this.getOnlineLayer();
                if (osmServiceLayer != null && osmServiceLayer.isInitialized()) {
                    definition = osmServiceLayer.getServiceDefinition();
                    writeDefinition = true;
                }
                break;
        }
        ContentValues values = new ContentValues();
        values.put("Name", this.name());
        values.put("Type", layerType.getId());
        values.put("Engine", layerEngine.getId());
        values.put("URL", this.getOriginalServiceUrl());
        // The Data column gets the fixed "-"; the definition itself goes to the file written
        // below.
        values.put("Data", "-");
        values.put("Selected", this.isSelected());
        values.put("CanDelete", this.canDelete);
        // Credentials are stored only for views without a dataset; on restore the dataset's
        // credentials are preferred whenever a dataset exists.
        if (dataset == null) {
            values.put("UserName", userName);
            values.put("Password", password);
        }
        values.put("OrderNumber", orderNumber);
        values.put("UserId", this.getUserID());
        values.put("ThumbnailLink", thumbnailLink);
        values.put("ExpirationDate", TSFormatHelper.DateFormat.GetISO8601(expirationDate));
        values.put("InternalId", this.internalID);
        values.put("Description", this.serviceDescription());
        values.put("MinResolution", 0);
        values.put("AllowCache", this.allowCache);
        values.put("GMU", this.isGMU);
        values.put("ShowSublayers", this.showSublayers);
        values.put("IsPublic", this.isPublic);
        values.put("BundleId", bundleId);
        values.put("Subscribed", this.isSubscribed);
        values.put("IsFree", this.isFree);
        values.put("IsInitialized", this.isInitialized);
        values.put("AttributesFilter", this.attributesFilter);
        values.put("DefaultSublayer", this.defaultSublayer);
        values.put("FreeOnly", this.freeOnly);
        values.put("Expired", this.expired);
        values.put("AttributesOrder", this.attributesOrder);
        values.put("MinTransparency", this.minTransparency);
        values.put("MaxTransparency", this.maxTransparency);
        // A new row stores the alpha from the default transparency, so 20 percent gives 0.8; an
        // existing row keeps the current alpha.
        values.put("CurrentAlpha", dbID == -1 ? transparencyToAlpha(this.defaultTransparency) : _currentAlpha);
        values.put("CacheID", this.cacheID);
        values.put("IsDefaultCachedBasemap", this.isDefaultCachedBasemap);
        values.put("AlternativeURL", this.alternativeURL);

        // The ID returned by the insert becomes dbID and so names the definition file.
        if (dbID == -1) {
            dbID = (int) DatabaseHelper.getMainDatabaseHelper().insert("Layers", null, values);
        } else {
            DatabaseHelper.getMainDatabaseHelper().update("Layers", values, "ID = ?", new String[]{Integer.toString(dbID)});
        }

        // Runs after dbID is known, because the file name is built from it.
        if (writeDefinition) {
            WriteLayerDataToFile(dbID);
        }
    }

    /**
     * The path is the library path, a separator when it does not already end with one, the row ID
     * and ".def": a library path ".../lib" and ID 12 give ".../lib/12.def". It uses appContext,
     * which must already be set.
     */
    private void WriteLayerDataToFile(int uid) throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        StringBuilder path = new StringBuilder();
        path.append(GetCachePath.getInstance(this.appContext).getLibraryPath());
        path.append(path.toString().endsWith(File.separator) ? Integer.toString(uid)
                : File.separator + Integer.toString(uid));
        path.append(".def");

        definition.toJsonFile(path.toString());
    }

    /**
     * Builds exactly the same path as WriteLayerDataToFile without touching the file; the two must
     * stay in step for a saved definition to be found on restore.
     */
    private static String readDataFromFile(int uid, Context context) {
        StringBuilder path = new StringBuilder();
        path.append(GetCachePath.getInstance(context).getLibraryPath());
        path.append(path.toString().endsWith(File.separator) ? Integer.toString(uid)
                : File.separator + Integer.toString(uid));
        path.append(".def");
        return path.toString();
    }

    @Override
    public String name() {
        // The stored name wins, then the current layer's name, then the internalID as decimal
        // text.
        String name;
        if (this.dbLayerName != null) {
            name = this.dbLayerName;
        } else {
            Layer currentLayer = this.getCurrentLayer();
            name = currentLayer != null ? currentLayer.getName() : String.format("%d", internalID);
        }
        return name;
    }

    public String serviceDescription() {
        // Falls back to the name when there is no stored description.
        return this.dbLayerDescription != null ? this.dbLayerDescription : this.name();
    }

    /**
     * Requires a non-null current layer; its full extent is projected to Web Mercator auxiliary
     * sphere unless its spatial reference is already a Web Mercator one, so all envelopes compared
     * with the map share one reference.
     */
    public Envelope getFullEnvelope() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        SpatialReference layerSRS = getCurrentLayer().getDefaultSpatialReference();
        Envelope layerEnvelope = getCurrentLayer().getFullExtent(); // full envelope
        if (!layerSRS.isAnyWebMercator()) {
            layerEnvelope = (Envelope) GeometryEngine
                    .project(
                            layerEnvelope,
                            layerSRS,
                            SpatialReference
                                    .create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
        }
        return layerEnvelope;
    }

    /**
     * Tile info comes only from an offline layer that is a TiledServiceLayer; otherwise null,
     * which isLayerVisibleForZoomLevel treats as visible at every level.
     */
    public TSTileInfo getTileInfo() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        return (getOfflineLayer() != null && getOfflineLayer() instanceof TiledServiceLayer) ? new TSTileInfo(((TiledServiceLayer) getOfflineLayer()).getTileInfo(), ((TiledServiceLayer) getOfflineLayer()).getFullExtent()) : null;
    }

    /**
     * Gives a cacheable current layer a new TSLayerCache built for this view only when it has
     * none; an existing cache is kept.
     */
    public void prepareCacheForLayer() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        if (this.getCurrentLayer() != null && this.getCurrentLayer() instanceof ICacheableLayer) {
            ICacheableLayer cacheableLayer = (ICacheableLayer) this.getCurrentLayer();
            if (cacheableLayer.getLayerCache() == null) {
                TSLayerCache layerCache = new TSLayerCache(this, null, appContext);
                cacheableLayer.setLayerCache(layerCache);
            }
        }
    }

    /**
     * Evaluated left to right, so with caching disallowed or an invalid subscription getCache is
     * never reached and cannot throw for the wrong status.
     */
    public boolean hasCache() throws InvalidLayerViewStatusException {
        return this.allowCache && this.isSubscriptionValid() && this.getCache() != null;
    }

    public TSLayerEngine getLayerEngine() {
        return this.layerEngine;
    }

    // returns number of sublayers selected
    public int getNumberOfSelectedSublayers() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        int subLayers = 1;
        switch (layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer dynamicServiceLayer = (ITSDynamicMapServiceLayer) this.getCurrentLayer();

                if (displaySublayers() && !isFuseSublayersCache()) {
                    subLayers = dynamicServiceLayer.getVisibleLayers().size();
                }
                break;
            case TSLayerTiled:
                ITSTiledMapServiceLayer tiledTSLayer = (ITSTiledMapServiceLayer) this.getCurrentLayer();

                subLayers = tiledTSLayer.getAvailableLayerKeys() != null ? tiledTSLayer.getAvailableLayerKeys().size() : 0;
                break;
            case TSOpenStreetMap:
            case TsImageLayer:
                // Do nothing
                break;
            default:
                subLayers = 0;
        }
        return subLayers;
    }

    public int getDBId() {
        return this.dbID;
    }

    public boolean isQueryable() {
        return true;
    }

    /**
     * A layer is findable when its capabilities include "Data".
     */
    public boolean isFindable() throws InvalidLayerViewStatusException {
        return existAttributte("Data");
    }

    /**
     * A dynamic layer supplies the comma-separated capabilities of its service definition, a tiled
     * layer supplies "Data" when it supports data, and other engines none. The comparison ignores
     * case but does not trim, so "Map, Data" yields " Data", which does not match "data".
     */
    private boolean existAttributte(String value) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        String capabilities = null;
        switch (layerEngine) {

            case TSDynamicLayer:
                if ((getCurrentLayer() instanceof TSDynamicMapServiceLayer) && ((TSDynamicMapServiceLayer) getCurrentLayer()) != null) {
                    // get the capabilitiy
                    TSDynamicMapServiceLayer dynamicMapServiceLayer = (TSDynamicMapServiceLayer) getCurrentLayer();

                    capabilities = dynamicMapServiceLayer.getServiceDefinition().capabilities;
                }
                break;
            case TSLayerTiled:
                if ((getCurrentLayer() instanceof TSTiledMapServiceLayer) && ((TSTiledMapServiceLayer) getCurrentLayer()) != null) {
                    capabilities = ((TSTiledMapServiceLayer) this.getCurrentLayer()).getCapabilities().isDataSupported() ? "Data" : null;
                }
                break;
            case TSOpenStreetMap:
            case TsImageLayer:
            default:
                break;
        }

        if (capabilities == null || value == null) {
            return false;
        } else {
            String[] capability = capabilities.split(",");
            for (int i = 0; i < capability.length; i++) {
                if (value.toLowerCase(Locale.US).compareToIgnoreCase(capability[i]) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getAttributesFilter() {
        return this.attributesFilter;
    }

    public String getAttributesOder() {
        return this.attributesOrder;
    }

    /**
     * With no previous check, the default answer is true.
     */
    public boolean isLayerCachedAtCurrentMapExtent() throws InvalidLayerViewStatusException {
        return isLayerCachedAtCurrentMapExtent(true, false);
    }

    /**
     * Returns defaultValue unless an offline layer exists, the view is offline or alwaysCheck is
     * set, and the map extent is known. The zoom level follows the offline layer's
     * native-resolution flag, and the cache lookup needs Loading or Loaded, so the Initialized
     * status passes this gate but throws in getCache.
     */
    public boolean isLayerCachedAtCurrentMapExtent(boolean defaultValue, boolean alwaysCheck) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }
        boolean cached = defaultValue;
        if (getOfflineLayer() != null && (isOffLine() || alwaysCheck)) {
            Envelope mapEnvelope = this.layerViewDelegate.getCurrentMapExtent();
            if (mapEnvelope != null) {
                int zoomLevel = this.layerViewDelegate.getCurrentMapZoomLevel(getOfflineLayer().isRenderNativeResolution());
                cached = this.cacheContainsTileForEnvelope(mapEnvelope, zoomLevel);
            }
        }
        return cached;
    }

    /**
     * Same as the layer check but limited to one sublayer, checked only in offline mode and true
     * by default.
     */
    public boolean isSublayerCachedAtCurrentMapExtent(String sublayerKey) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }
        boolean cached = true;
        if (getOfflineLayer() != null && isOffLine()) {
            Envelope mapEnvelope = this.layerViewDelegate.getCurrentMapExtent();
            if (mapEnvelope != null) {
                int zoomLevel = this.layerViewDelegate.getCurrentMapZoomLevel(getOfflineLayer().isRenderNativeResolution());
                cached = this.cacheContainsTileForEnvelope(mapEnvelope, zoomLevel, sublayerKey);
            }
        }
        return cached;
    }

    /**
     * Compares the layer's projected full extent with the map's current extent.
     */
    public boolean isLayerExtentVisible() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }
        Envelope layerEnvelope = getFullEnvelope();
        return isCurrentExtentVisible(layerEnvelope);
    }

    /**
     * The sublayer envelope comes back projected to Web Mercator, or null for engines without
     * sublayer envelopes, which counts as visible.
     */
    public boolean isSublayerExtentVisible(String sublayerKey) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }
        Envelope layerEnvelope = getEnvelopeForSubLayer(sublayerKey);
        return isCurrentExtentVisible(layerEnvelope);
    }

    /**
     * Unknown envelopes count as visible: the answer is false only when both envelopes exist and
     * do not intersect.
     */
    protected boolean isCurrentExtentVisible(Envelope layerEnvelope) {
        if (layerEnvelope != null) {
            Envelope mapEnvelope = this.layerViewDelegate.getCurrentMapExtent();
            if (mapEnvelope != null) {
                if (!mapEnvelope.isIntersecting(layerEnvelope)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Copies the sublayer keys into an array of the same order; a null list stays null.
     */
    public String[] getSublayersArray() throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        List<String> sublayers = this.getSublayers();
        String[] array = null;

        if (sublayers == null) {
            array = null;
        } else {
            array = new String[sublayers.size()];
            for (int i = 0; i < sublayers.size(); i++) {
                array[i] = sublayers.get(i);
            }
        }
        return array;
    }

    /**
     * Dynamic layers give their sorted layer keys, tiled and OpenStreetMap layers their available
     * keys, and every other engine null.
     */
    public List<String> getSublayers() throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        List<String> sortedLayerKeys = null;

        switch (this.layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer dynamicLayer = (ITSDynamicMapServiceLayer) getCurrentLayer();
                sortedLayerKeys = dynamicLayer.getSortedLayerKeys();
                break;
            case TSLayerTiled:
                ITSTiledMapServiceLayer tsLayer = (ITSTiledMapServiceLayer) getCurrentLayer();
                sortedLayerKeys = tsLayer.getAvailableLayerKeys();
                break;
            case TSOpenStreetMap:
                ITSOpenStreetMapServiceLayer osmLayer = (ITSOpenStreetMapServiceLayer) getCurrentLayer();
                sortedLayerKeys = osmLayer.getAvailableLayerKeys();
                break;
            default:
                break;
        }

        return sortedLayerKeys;
    }

    public boolean isLayerVisibleForCurrentResolutionAndScale() throws InvalidLayerViewStatusException {
        // Tiled and OpenStreetMap layers always use the tiled scale and resolution, and a dynamic
        // layer does so only in offline mode; the native-resolution flag comes from the current
        // layer, which must not be null.
        boolean isTiled = getLayerEngine() == TSLayerEngine.TSLayerTiled ||
                getLayerEngine() == TSLayerEngine.TSOpenStreetMap ||
                (getLayerEngine() == TSLayerEngine.TSDynamicLayer && isOffLine());
        double currentScale = this.layerViewDelegate.getCurrentMapScale(isTiled, getCurrentLayer().isRenderNativeResolution());
        double currentResolution = this.layerViewDelegate.getCurrentMapResolution(isTiled, getCurrentLayer().isRenderNativeResolution());
        return this.isLayerVisibleForResolutionAndScale(currentResolution, currentScale);
    }

    /**
     * The zoom level indexes the tile info's resolution and scale arrays directly; without offline
     * tile info the layer counts as visible.
     */
    @Override
    public boolean isLayerVisibleForZoomLevel(int zoomLevel) throws InvalidLayerViewStatusException {
        TSTileInfo tileInfo = getTileInfo();
        boolean isLayerVisibleForZoomLevel = true;

        if (tileInfo != null) {
            isLayerVisibleForZoomLevel = isLayerVisibleForResolutionAndScale(tileInfo.getResolutions()[zoomLevel], tileInfo.getScales()[zoomLevel]);
        }
        Log.d("LAYER", "Zoomlevel: %d, visible: %s, service = %s", zoomLevel, isLayerVisibleForZoomLevel, dataset == null ? "" : dataset.getServiceName());
        return isLayerVisibleForZoomLevel;
    }

    /**
     * The dataset's scale limits are checked first, and then only the first sublayer decides for
     * the whole layer.
     */
    public boolean isLayerVisibleForResolutionAndScale(double resolution, double scale) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        boolean isVisible = isScaleVisible(scale, getDataset());

        if (isVisible) {
            List<String> sublayers = getSublayers();
            if (CollectionUtils.isNotEmpty(sublayers)) {
                // check only the first sublayer
                String subLayer = sublayers.get(0);
                isVisible = isSublayerVisibleForScale(subLayer, scale, resolution);
            }
        }

        return isVisible;
    }

    /**
     * Fails at once when the dataset's limits exclude the scale; otherwise the engine's own
     * sublayer scale check decides, and engines without one count as visible.
     */
    public boolean isSublayerVisibleForScale(String sublayerKey, double scale, double resolution) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        boolean isSublayerVisible = true;
        if (!isScaleVisible(scale, getDataset())) {
            isSublayerVisible = false;
        } else {
            switch (layerEngine) {
                case TSDynamicLayer:
                    ITSDynamicMapServiceLayer dynamicLayer = (ITSDynamicMapServiceLayer) getCurrentLayer();
                    isSublayerVisible = dynamicLayer.isSublayerVisibleForScale(sublayerKey, scale);
                    break;

                case TSLayerTiled:
                    ITSTiledMapServiceLayer tsLayer = (ITSTiledMapServiceLayer) getCurrentLayer();
                    isSublayerVisible = tsLayer.isSublayerVisibleForScale(sublayerKey, scale);
                    break;

                case TSOpenStreetMap:
                    ITSOpenStreetMapServiceLayer osmLayer = (ITSOpenStreetMapServiceLayer) getCurrentLayer();
                    isSublayerVisible = osmLayer.isSublayerVisibleForScale(sublayerKey, scale);

                    break;
                default:
                    break;
            }
        }
        return isSublayerVisible;
    }

    /**
     * A limit of 0 or less means no limit. The layer is hidden below maxScale and above minScale:
     * with maxScale 1000 and minScale 100000, scale 500 is hidden, 50000 visible and 200000
     * hidden. A null dataset is always visible.
     */
    private boolean isScaleVisible(double scale, ITSDataset dataset) {
        return dataset == null
                || (!(dataset.getMaxScale() > 0) || !(scale < dataset.getMaxScale()))
                && (!(dataset.getMinScale() > 0) || !(scale > dataset.getMinScale()));
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean value) {
        this.expanded = value;
    }

    public boolean showSublayers() {
        return this.showSublayers;
    }

    public String getThumbnailLink() {
        // An empty link is returned as null.
        return (this.thumbnailLink != null && !TextUtils.isEmpty(this.thumbnailLink)) ? this.thumbnailLink : null;
    }

    @Override
    public void numberOfOperationsChanged(int nuOfOps) {
        this.numberOfLoadingOperations = nuOfOps;
        this.notificationManager.notifyObservers("NumberOfOperationsChanged", this);
        Log.d("LAYER", String.format("Layer %s number of operations changed to %d", this.name(), nuOfOps));
    }

    public int getNumberOfLoadingOperations() {
        return this.numberOfLoadingOperations;
    }

    /**
     * Dynamic, tiled and OpenStreetMap layers give their own titles; every other engine gives
     * null.
     */
    public String getTitleForSubLayer(String sublayerKey) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        String title = null;
        switch (layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer dynamicLayer = (ITSDynamicMapServiceLayer) this.getCurrentLayer();
                title = dynamicLayer.getTitleForSubLayer(sublayerKey);
                break;
            case TSLayerTiled:
                ITSTiledMapServiceLayer tsLayer = (ITSTiledMapServiceLayer) this.getCurrentLayer();
                title = tsLayer.getTitleForSubLayer(sublayerKey);
                break;
            case TSOpenStreetMap:
                ITSOpenStreetMapServiceLayer osmLayer = (ITSOpenStreetMapServiceLayer) this.getCurrentLayer();
                title = osmLayer.getTitleForSubLayer(sublayerKey);
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Same dispatch as getTitleForSubLayer, returning the sublayer's description or null.
     */
    public String getDescriptionForSubLayer(String sublayerKey) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        String description = null;
        switch (layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer dynamicLayer = (ITSDynamicMapServiceLayer) this.getCurrentLayer();
                description = dynamicLayer.getDescriptionForSubLayer(sublayerKey);
                break;
            case TSLayerTiled:
                ITSTiledMapServiceLayer tsLayer = (ITSTiledMapServiceLayer) this.getCurrentLayer();
                description = tsLayer.getDescriptionForSubLayer(sublayerKey);
                break;
            case TSOpenStreetMap:
                ITSOpenStreetMapServiceLayer osmLayer = (ITSOpenStreetMapServiceLayer) this.getCurrentLayer();
                description = osmLayer.getDescriptionForSubLayer(sublayerKey);

                break;
            default:
                break;
        }
        return description;
    }

    /**
     * Unlike the title and description lookups, this one is also allowed while Initializing.
     */
    public String getThumbnailLinkForSubLayer(String sublayerKey, String tapestryURL) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        String thumbnailLink = null;
        switch (layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer dynamicLayer = (ITSDynamicMapServiceLayer) this.getCurrentLayer();
                thumbnailLink = dynamicLayer.getThumbnailLinkForSubLayer(sublayerKey, tapestryURL);
                break;
            case TSLayerTiled:
                ITSTiledMapServiceLayer tsLayer = (ITSTiledMapServiceLayer) this.getCurrentLayer();
                thumbnailLink = tsLayer.getThumbnailLinkForSubLayer(sublayerKey, tapestryURL);
                break;
            case TSOpenStreetMap:
                ITSOpenStreetMapServiceLayer osmLayer = (ITSOpenStreetMapServiceLayer) this.getCurrentLayer();
                thumbnailLink = osmLayer.getThumbnailLinkForSubLayer(sublayerKey, tapestryURL);
                break;
            default:
                break;
        }
        return thumbnailLink;
    }

    /**
     * The spatial reference is read before the switch, so a current layer is required; engines
     * without sublayer envelopes return null before any projection, the others are projected to
     * Web Mercator when needed.
     */
    public Envelope getEnvelopeForSubLayer(String sublayerKey) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        Envelope env = null;

        SpatialReference srs = getCurrentLayer().getDefaultSpatialReference();

        switch (layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer dynamicLayer = (ITSDynamicMapServiceLayer) this.getCurrentLayer();
                env = dynamicLayer.getEnvelopeForSubLayer(sublayerKey);
                break;
            case TSLayerTiled:
                ITSTiledMapServiceLayer tsLayer = (ITSTiledMapServiceLayer) this.getCurrentLayer();
                env = tsLayer.getEnvelopeForSubLayer(sublayerKey);
                break;
            case TSOpenStreetMap:
                ITSOpenStreetMapServiceLayer osmLayer = (ITSOpenStreetMapServiceLayer) this.getCurrentLayer();
                env = osmLayer.getEnvelopeForSubLayer(sublayerKey);
                break;
            default:
                return null;
        }

        if (!srs.isAnyWebMercator()) {
            env = (Envelope) GeometryEngine.project(env, srs, SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
        }

        return env;
    }

    /**
     * Allowed only in Loaded and acting only on dynamic layers. Showing a sublayer also selects
     * the layer, and a GMU layer first clears its other sublayers so only one stays selected;
     * hiding the last selected sublayer deselects the whole layer.
     */
    public void setVisibilityOfSublayer(String sublayerKey, boolean visible) throws InvalidLayerViewStatusException {

        if (this.layerViewStatus != NTLayerViewStatus.NTLayerViewStatusLoaded) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        switch (layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer dynamicLayer = (ITSDynamicMapServiceLayer) this.getCurrentLayer();

                {
                    if (visible) {
                        if (!this.selected) {
                            // Passing false keeps setSelected from restoring the default
                            // sublayers, which would override the choice being made.
                            this.setSelected(visible, false);
                        }
                        if (isGMU) {
                            dynamicLayer.unselectAllLayers();
                        }
                        dynamicLayer.select(sublayerKey);
                    } else {
                        dynamicLayer.deselect(sublayerKey);
                        if (dynamicLayer.getSelectedLayers().size() == 0) {
                            this.setSelected(false);
                        }
                    }

                    // The selected layer IDs are turned into titles, so IDs 3 and 5 titled "Roads"
                    // and "Rivers" become the default sublayer "Roads,Rivers", which is then
                    // saved.
                    List<String> selectedLayersArray = new ArrayList<>(dynamicLayer.getSelectedLayers().size());

                    for (Integer l : dynamicLayer.getSelectedLayers()) {
                        String title = this.getTitleForSubLayer(Integer.toString(l));
                        selectedLayersArray.add(title);
                    }

                    this.defaultSublayer = TextUtils.join(",", selectedLayersArray);

                    this.saveDefaultSublayer();
                    this.getNotificationManager().notifyObservers("LayerSelectionChanged", this);
                    if (visible) {
                        this.getNotificationManager().notifyObservers("Sublayer Selected", this.getTitleForSubLayer(sublayerKey));
                    } else {
                        this.getNotificationManager().notifyObservers("Sublayer Deselected", this.getTitleForSubLayer(sublayerKey));
                    }
                }

                break;
            default:
                break;
        }

    }

    public boolean isSublayerVisibleForCurrentResolution(String sublayer_key) throws InvalidLayerViewStatusException {
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        // Uses the same tiled rule and current-layer values as
        // isLayerVisibleForCurrentResolutionAndScale, but for one sublayer.
        boolean isTiled = getLayerEngine() == TSLayerEngine.TSLayerTiled ||
                getLayerEngine() == TSLayerEngine.TSOpenStreetMap ||
                (getLayerEngine() == TSLayerEngine.TSDynamicLayer && isOffLine());
        double currentScale = this.layerViewDelegate.getCurrentMapScale(isTiled, getCurrentLayer().isRenderNativeResolution());
        double currentResolution = this.layerViewDelegate.getCurrentMapResolution(isTiled, getCurrentLayer().isRenderNativeResolution());
        return isSublayerVisibleForScale(sublayer_key, currentScale, currentResolution);
    }

    /**
     * Only dynamic layers report a tree level; every other engine gives 0.
     */
    public int getTreeLevelForSubLayer(String sublayer_key) throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        int level = 0;
        switch (layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer tsLayer = (ITSDynamicMapServiceLayer) getCurrentLayer();
                level = tsLayer.getTreeLevelForSubLayer(sublayer_key);
                break;
            case TSLayerTiled:
            case TSOpenStreetMap:
        }
        return level;
    }

    /**
     * Removes the online and offline layers from a map
     *
     * @param mMapView
     *            map to remove layer from
     */
    public void removeFromMapView(MapView mMapView) {
        // When the view is not Loading or Loaded it is marked Unloaded at once, so status-gated
        // calls reject it during the teardown.
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            this.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusUnloaded);
        }

        Log.d("LAYER", String.format("Removing layer %s", this.name()));

        Layer layer = this.getOnlineLayer();
        Layer layer1 = this.getOfflineLayer();

        // The fields are cleared before the teardown, so getCurrentLayer returns null from here on
        // and no callback reaches the old layers through this view.
        this.onlineLayer = null;
        this.offlineLayer = null;

        // Each layer has its operations cancelled, its observer and references dropped, is removed
        // from the map and recycled, in that order.
        if (layer != null) {
            if (layer instanceof ICancelableLayer) {
                ((ICancelableLayer) layer).cancelAllOperations();
            }
            if (layer instanceof IObservableLayer) {
                ((IObservableLayer) layer).setObserverDelegate(null);
            }
            if (layer instanceof TSMapServiceDelegateCaller) {
                ((TSMapServiceDelegateCaller) layer).removeReferences();
            }
            // A failed removal is only logged, so the layer is still recycled.
            try {
                mMapView.removeLayer(layer);
            } catch (Exception e) {
                Log.e("LAYER", "Failed to remove layer %d, %s", layer.getID(), e.toString());
            }
            layer.recycle();
        }
        if (layer1 != null) {
            if (layer1 instanceof ICancelableLayer) {
                ((ICancelableLayer) layer1).cancelAllOperations();
            }
            if (layer1 instanceof IObservableLayer) {
                ((IObservableLayer) layer1).setObserverDelegate(null);
            }
            if (layer1 instanceof TSMapServiceDelegateCaller) {
                ((TSMapServiceDelegateCaller) layer1).removeReferences();
            }
            try {
                mMapView.removeLayer(layer1);
            } catch (Exception e) {
                Log.e("LAYER", "Failed to remove layer %d, %s", layer1.getID(), e.toString());
            }
            layer1.recycle();
        }
        // Always ends Unloaded, whichever status the view had.
        this.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusUnloaded);
    }

    public String getOriginalServiceUrl() throws InvalidLayerViewStatusException {

        // Dynamic layers report the original URL themselves, or null without a current layer;
        // every other engine uses serverURL.
        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        String serviceUrl;
        switch (layerEngine) {
            case TSDynamicLayer:
                ITSDynamicMapServiceLayer dynamicLayer = (ITSDynamicMapServiceLayer) getCurrentLayer();
                serviceUrl = dynamicLayer == null ? null : dynamicLayer.getOriginalServiceURL();
                break;
            default:
                serviceUrl = this.serverURL;
        }
        return serviceUrl;
    }


    public Integer getBundleId() {
        return this.bundleId;
    }

    public String getServiceUrl() {
        return serverURL;
    }

    /**
     * MD5 hex digest of the original service URL, computed on first use and kept even if the URL
     * later changes.
     */
    private String serviceHash;

    public String getServiceHash() throws InvalidLayerViewStatusException {

        if (serviceHash == null) {
            String tmpUrl = new String(this.getOriginalServiceUrl());
            serviceHash = TSUtils.md5HexDigest(tmpUrl);
        }
        return serviceHash;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public boolean isGMU() {
        return isGMU;
    }


    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public double getMinTransparency() {
        return minTransparency;
    }

    public double getMaxTransparency() {
        return maxTransparency;
    }

    public double getDefaultTransparency() {
        return defaultTransparency;
    }

    public String getServerURL() {
        return serverURL;
    }

    public String getDefaultSublayer() {
        return this.defaultSublayer;
    }

    public boolean isFreeOnly() {
        return this.freeOnly;
    }

    public boolean isFuseSublayerCache() {
        return fuseSublayerCache;
    }

    public void setFuseSublayerCache(boolean fuseSublayerCache) {
        this.fuseSublayerCache = fuseSublayerCache;
    }

    private void updateFromDataSet(ITSDataset dataSet, int position) {
        // Refreshes the stored metadata from the dataset, leaving the selection and default
        // transparency untouched.
        this.dbLayerName = dataSet.getServiceName();
        this.dbLayerDescription = dataSet.getDesc();
        this.thumbnailLink = dataSet.getThumbnailLink();
        this.layerType = dataSet.isBasemap() ? TSLayerType.TSLayerTypeBackground : TSLayerType.TSLayerTypeLayer;
        this.allowCache = dataSet.isAllowCache();
        this.isGMU = dataSet.isGmu();
        this.fuseSublayerCache = dataSet.isFuseSublayersCache();
        this.showSublayers = dataSet.isShowSublayers();
        this.isPublic = dataSet.isPublic();
        this.isDefaultCachedBasemap = dataSet.isDefaultCachedBasemap();
        this.isFree = dataSet.isFree();
        this.attributesFilter = dataSet.getAttributesFilter();
        this.attributesOrder = dataSet.getAttributesOrder();
        this.minTransparency = dataSet.getMinTransparency();
        this.maxTransparency = dataSet.getMaxTransparency();
        this.cacheID = dataSet.getCacheVersionID();
        this.serverURL = dataSet.getUrl();
        // A negative position means the dataset's own position is used.
        this.orderNumber = position < 0 ? dataSet.getPosition() : position;
        // A valid stored default sublayer is kept; otherwise the view's dataset supplies one if
        // valid, and the value becomes null when neither is.
        if (!isValueValidDefaultSublayer(this.defaultSublayer)) {
            if (isValueValidDefaultSublayer(this.dataset.getDefaultSublayer())) {
                this.defaultSublayer = this.dataset.getDefaultSublayer();
            } else {
                this.defaultSublayer = null;
            }
        }
        this.freeOnly = dataSet.isFreeOnly();

        // Recomputed from the expiration date, overriding the Expired value just read from the
        // row.
        this.expired = expirationDate != null &&  dateIsInPast(expirationDate);

        this.alternativeURL = dataSet.getAlternativeURL();

    }

    /**
     * Only dynamic layers keep dataset sublayers; every other engine gives null.
     */
    public List<? extends ITSSubLayer> getDatasetSublayers() throws InvalidLayerViewStatusException {

        if (!EnumSet.of(
                NTLayerViewStatus.NTLayerViewStatusInitializing,
                NTLayerViewStatus.NTLayerViewStatusInitialized,
                NTLayerViewStatus.NTLayerViewStatusLoading,
                NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
            throw new InvalidLayerViewStatusException(this.layerViewStatus);
        }

        if (layerEngine == TSLayerEngine.TSDynamicLayer) {
            return ((ITSDynamicMapServiceLayer) getCurrentLayer()).getDatasetSublayers();
        }
        return null;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public double getMaxScale() throws InvalidLayerViewStatusException {
        // The dataset's max scale wins when it is above 0. Otherwise, for a tiled current layer,
        // the last scale of its tile info is used, which is the most zoomed-in level; missing tile
        // info is logged and other layers give 0.
        double scale = 0.0;

        if (this.getDataset() != null && this.getDataset().getMaxScale() > 0) {
            scale = this.getDataset().getMaxScale();
        } else {

            if (!EnumSet.of(
                    NTLayerViewStatus.NTLayerViewStatusInitializing,
                    NTLayerViewStatus.NTLayerViewStatusInitialized,
                    NTLayerViewStatus.NTLayerViewStatusLoading,
                    NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
                throw new InvalidLayerViewStatusException(this.layerViewStatus);
            }

            if (this.getCurrentLayer() instanceof TiledServiceLayer) {
                TiledServiceLayer.TileInfo tileInfo = ((TiledServiceLayer) this.getCurrentLayer()).getTileInfo();
                if (tileInfo != null) {
                    scale = tileInfo.getScales()[tileInfo.getScales().length - 1];
                } else {
                    Layer currentLayer = this.getCurrentLayer();
                    if(currentLayer == null ) {
                        Log.e("TSLayerView", "currentLayer is null");
                    } else {
                        Log.e("TSLayerView", String.format("tileInfo is null Layer name: %s id: %d title: %s", currentLayer.getName(), currentLayer.getID(), currentLayer.getTitle()));
                    }
                }
            }
        }
        return scale;
    }

    public double getMinScale() throws InvalidLayerViewStatusException {
        // Like getMaxScale, but falls back to the first scale of the tile info, which is the most
        // zoomed-out level.
        double scale = 0.0;

        if (this.getDataset() != null && this.getDataset().getMinScale() > 0) {
            scale = this.getDataset().getMinScale();
        } else {

            if (!EnumSet.of(
                    NTLayerViewStatus.NTLayerViewStatusInitializing,
                    NTLayerViewStatus.NTLayerViewStatusInitialized,
                    NTLayerViewStatus.NTLayerViewStatusLoading,
                    NTLayerViewStatus.NTLayerViewStatusLoaded).contains(this.layerViewStatus)) {
                throw new InvalidLayerViewStatusException(this.layerViewStatus);
            }

            if (this.getCurrentLayer() instanceof TiledServiceLayer) {
                TiledServiceLayer.TileInfo tileInfo = ((TiledServiceLayer) this.getCurrentLayer()).getTileInfo();
                if (tileInfo != null) {
                    scale = tileInfo.getScales()[0];
                } else {
                    Layer currentLayer = this.getCurrentLayer();
                    if(currentLayer == null ) {
                        Log.e("TSLayerView", "currentLayer is null");
                    } else {
                        Log.e("TSLayerView", String.format("tileInfo is null Layer name: %s id: %d title: %s", currentLayer.getName(), currentLayer.getID(), currentLayer.getTitle()));
                    }
                }
            }
        }
        return scale;
    }

    public int getUserID() {
        return userID;
    }

    public boolean isDefaultCachedBasemap() {
        return isDefaultCachedBasemap;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setDBID(int dbID) {
        this.dbID = dbID;
    }

    public boolean isFree() {
        return isFree;
    }

    /**
     * Checks for the definition file of this row; a view never stored looks for the file named
     * after -1.
     */
    public boolean offlineDataExist(Context context) {
        String dataFileName = readDataFromFile(dbID, context);
        File file = new File(dataFileName);
        return file.exists();
    }

    /**
     * Collects the internal IDs of every row marked selected, across all users; an ID can appear
     * here and in the deselected set when different rows for it disagree.
     */
    public static Set<Integer> getExplicitlySelectedLayers() {
        final DatabaseHelper dbHelper = DatabaseHelper.getMainDatabaseHelper();
        Set<Integer> layerIDs = dbHelper.getCursor("SELECT DISTINCT InternalId FROM Layers WHERE Selected = ?",
                new String[] { "1" },
                new DatabaseHelper.CursorFill<Set<Integer>>() {

                    @Override
                    public Set<Integer> FillByCursor(Cursor cur) {
                        Set<Integer> selectedIDs = new HashSet<>();
                        if (cur.moveToFirst()) {
                            do {
                                selectedIDs.add(cur.getInt(0));
                            } while (cur.moveToNext());
                        }
                        return selectedIDs;
                    }
                });
        return layerIDs;
    }

    /**
     * Same query as getExplicitlySelectedLayers but for rows marked not selected.
     */
    public static Set<Integer> getExplicitlyDeselectedLayers() {
        final DatabaseHelper dbHelper = DatabaseHelper.getMainDatabaseHelper();
        Set<Integer> layerIDs = dbHelper.getCursor("SELECT DISTINCT InternalId FROM Layers WHERE Selected = ?",
                new String[] { "0" },
                new DatabaseHelper.CursorFill<Set<Integer>>() {

                    @Override
                    public Set<Integer> FillByCursor(Cursor cur) {
                        Set<Integer> selectedIDs = new HashSet<>();
                        if (cur.moveToFirst()) {
                            do {
                                selectedIDs.add(cur.getInt(0));
                            } while (cur.moveToNext());
                        }
                        return selectedIDs;
                    }
                });
        return layerIDs;
    }

    /**
     * Reads loadingTime once so the null check and the subtraction see the same value; a stamp
     * taken 16000 ms ago is timed out, and a view whose stamp was cleared never is.
     */
    public boolean isTimedOut() {

        Date lodingTimeLocal = loadingTime;
        if (lodingTimeLocal != null) {
            Date current = new Date();
            if (current.getTime() - lodingTimeLocal.getTime() > LOADING_TIMEOUT_MILLIS) {
                return true;
            }
        }
        return false;
    }
}
