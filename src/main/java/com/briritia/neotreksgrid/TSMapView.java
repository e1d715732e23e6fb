package com.briritia.neotreksgrid;

import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusDeQueued;
import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusFailed;
import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusInitialized;
import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusInitializing;
import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusLoaded;
import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusLoading;
import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusQueued;
import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusUnloaded;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager.AutoPanMode;
import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Graphic;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.WebMap;
import com.briritia.neotreksgrid.GridConstants.NavigationType;
import com.briritia.neotreksgrid.observer.NotificationManager;
import com.briritia.neotreksgrid.search.TSSearchLayer;
import com.briritia.neotreksgrid.tracks.TSTracksLayer;
import com.briritia.neotreksgrid.tsdummylayer.ITSDummyLayerDelegate;
import com.briritia.neotreksgrid.tsdummylayer.TSDummyLayer;
import com.briritia.neotreksgrid.tsdummylayer.TSGRIDTileInfo;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceDefinition;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceOfflineLayer;
import com.briritia.neotreksgrid.tsimagemapservicelayer.TSImageMapServiceDefinition;
import com.briritia.neotreksgrid.tsimagemapservicelayer.TSImageMapServiceLayer;
import com.briritia.neotreksgrid.tsimagemapservicelayer.TSImageMapServiceOfflineLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tslayers.TSLayerView.InvalidLayerViewStatusException;
import com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus;
import com.briritia.neotreksgrid.tslayers.TSLayerViewDelegate;
import com.briritia.neotreksgrid.tsmarkups.MarkupMenuDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupsViewDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSSketchGraphicsLayer;
import com.briritia.neotreksgrid.tsofflinelayer.AGSLOD;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.ITSGridDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.ITSOfflineGraphicsLayerDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.ITSTileSelectionDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSGrid;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSOfflineGraphicsLayer;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceDefinition;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceLayer;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceOfflineLayer;
import com.briritia.neotreksgrid.tsservice.objects.ITSBundle;
import com.briritia.neotreksgrid.tsservice.objects.ITSDataset;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceDefinition;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceLayer;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceOfflineLayer;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers itself with the base view as the status, pan, zoom and long-press listener. It also
 * implements the markup and dummy-layer delegate interfaces, so the internal layers and the
 * sketcher call back into this object.
 */
public class TSMapView extends MapView
	implements
    		OnStatusChangedListener,
    		OnLongPressListener,
    		OnPanListener,
    		OnZoomListener,
    		ITSDummyLayerDelegate,
    		TSMarkupsViewDelegate,
    		TSMarkupDelegate {

	/**
	 * Host-side callbacks, all invoked through mapViewListener, which initialize stores.
	 * networkChanged comes from the connection check, and layerLoadingFinished may come from a
	 * queue worker thread or from the status callback. onLongPress is asked only when the external
	 * long-press listener did not consume the press.
	 */
	public interface ITSMapViewListener extends IMessageBoxGenerator, ITSOfflineGraphicsLayerDelegate, ITSGridDelegate, ITSTileSelectionDelegate, TSLayerViewDelegate {
		//map did load
		void mapDidLoad();
		// locationListenerFailed 
		void locationListenerFailed(boolean failed);
		//networkChanged
		void networkChanged(boolean networkAvailable);
		//cacheDetailLevelChanged 
		void cacheDetailLevelChanged(TSCacheDetailLevel newCacheDetailLevel);
		//onLongPress
		boolean onLongPress(float arg0, float arg1);
		//onEnvelopeChanged
		void onEnvelopeChanged(boolean changeFinished, boolean zoomLevelChanged, TSMapEnvelopeInfo currentEnvelopeInfo);
		//layerLoadingFinished
		void layerLoadingFinished(boolean success, TSLayerView layerView);
		//layersLoadingFinished
		void layersLoadingFinished();
		//layersLoadingFinished this is the first layer that did load
		void firstLayerDidLoad();
		// auto basemap
		void firstBasemapLoaded(TSLayerView layerView);
		//NavigationTypeChaged
		void navigationTypeDidChange(NavigationType newType, boolean gpsSignalFound);
		//getCurrentUserId
		int getCurrentUserId();
		//getBundles 
		List<? extends ITSBundle> getBundles();
		// Get the bundle generator of this Map View
		ITSCacheGenerator getTSCacheGenerator();
	}

	// Layers loading error counter 
	private Map<Integer, Integer> layersLoadingErrorCounters;
	// map view listener
	ITSMapViewListener mapViewListener;

	//all map layers
	List<TSLayerView> layers = Collections.synchronizedList( new ArrayList<TSLayerView>() );
	
	//number of system layers in the map
	int internalLayersCount = 6;
	
	/**
	 * Created in initialize. getCurrentMapZoomLevel, zoomToGrid and onEnvelopeChanged dereference
	 * it, so initialize must have run first.
	 */
	TSGrid grid = null;

	/**
	 * Internal layers, each created once in initialize and added in the order dummy, offline
	 * graphics, tracks, sketch, graphics, search, grid. onStatusChanged recognizes them by
	 * reference identity before treating any other object as a GRID layer.
	 */
	TSDummyLayer dummyLayer = null;
	TSGraphicsLayer grLayer = null;
	TSSketchGraphicsLayer skLayer = null;
	TSSearchLayer searchLayer = null;
	TSOfflineGraphicsLayer offlineGraphicsLayer = null;
	TSTracksLayer tracksLayer = null;
		
	/**
	 * Current navigation mode. It is set at the top of changeNavigationType and read by the pan,
	 * zoom and centering paths to decide whether to restore auto-pan or drop back to OFF.
	 */
	NavigationType navigationType = NavigationType.OFF;
	// pauses loading of the queued layers
	private volatile boolean queuePaused = false;

	/**
	 * Set the first time startGPS creates its one-shot location listener; from then on
	 * changeNavigationType skips startGPS.
	 */
	private boolean gpsStarted = false;

	/**
	 * One-shot listener for the first location. startGPS creates it only while this is null, and
	 * the listener sets it back to null after delivering a location.
	 */
	LocationListener locationListener = null;
	
	/**
	 * Makes initialize a one-time operation; later calls return without touching any state.
	 */
	private boolean isInitialized = false;
	
	/**
	 * Guard flags for centerAtPointAnimated and zoomToResolution: while one is set, a further
	 * request of the same kind is logged and dropped. The background polling thread clears it once
	 * the map reaches the target or 20 polls have passed.
	 */
	private boolean isCentering;
	private boolean isZooming;

	/**
	 * Network state last reported to the listener. The connection task compares each poll against
	 * it, so networkChanged fires only on a change. It is seeded in initialize so the first poll
	 * does not report the starting state.
	 */
	boolean _lastTimeNetworkAvailable = false;
	
	//connection checking timer 
	Timer connectionTimer = null;
	
	/**
	 * Body of the connectivity check. It is never handed to a Timer directly: each Timer gets a
	 * fresh wrapper task, and fieldModeChanged runs it synchronously on the caller's thread.
	 */
	TimerTask connectionTimerTask = new TimerTask(){
			@Override        
			public void run() { 
				// While the cache generator is busy, the availability result is computed but not
				// acted on. The online/offline switch is therefore deferred to a later poll that
				// still sees a difference.
				ITSCacheGenerator cacheGenerator = mapViewListener.getTSCacheGenerator();
				boolean generationInProgress = (cacheGenerator != null && cacheGenerator.isInProgress());
				boolean networkNow = TSUtils.isNetworkAvailable(generationInProgress, getContext());
					// Example: the last state is true and this poll returns false with no
					// generation running. The stored state becomes false, the host gets
					// networkChanged(false), and every view is asked to switch to offline.
					if(networkNow != _lastTimeNetworkAvailable && !generationInProgress){
					_lastTimeNetworkAvailable = networkNow;
					mapViewListener.networkChanged(networkNow);
					if(networkNow){
						switchToOnline();
					}else{
						switchToOffline();
					}
				}
			}
		};

	//timer for periodically re-checking the layers queue
	Timer checkTimeoutsInLayersQueueTimer = null;
	/**
	 * Re-runs the queue loader every 15 s once loadFromQueue has started its timer. A view stuck
	 * in Initializing or Loading is passed over after it times out (see skipLayer), so the next
	 * queued view can start.
	 */
	TimerTask checkTimeoutsInLayersQueueTask = new TimerTask()
		{
			@Override        
			public void run() { 
				loadFromQueue();
			}
		};
	
	//device compass
	Compass compass = null;

	// MAP VIEW LOADED
	private boolean mapViewLoaded = false;
	
	/**
	 * The constructors only forward to the base view. None of them creates layers, timers or
	 * listeners; that is left to initialize.
	 */
	public TSMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TSMapView(Context context) {
		super(context);
	}

	public TSMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TSMapView(Context context, MapOptions options) {
		super(context, options);
	}

	public TSMapView(Context context, SpatialReference sr, Envelope initialExtent) {
		super(context, sr, initialExtent);
	}

	public TSMapView(Context context, WebMap webmap, BaseMap baseMap, String bingMapsKey, OnMapEventListener listener) {
		super(context, webmap, baseMap, bingMapsKey, listener);
	}
	
	public TSMapView(Context context, WebMap webmap, String bingMapsKey, OnMapEventListener listener) {
		super(context, webmap, bingMapsKey, listener);
	}

	public TSMapView(Context context, String url, UserCredentials userCredentials, String bingMapsKey, OnMapEventListener listener) {
		super(context, url, userCredentials, bingMapsKey, listener);
	}

	public TSMapView(Context context, String url, String username, String password) {
		super(context, url, username, password);
	}

	public TSMapView(Context context, String url, String username, String password, String bingMapsKey) {
		super(context, url, username, password, bingMapsKey);
	}
	
	public TSMapView(Context context, String url, String username, String password, String bingMapsKey, OnMapEventListener listener) {
		super(context, url, username, password, bingMapsKey, listener);
	}

	//initialization
	public void initialize(final ITSMapViewListener mapViewListener, MarkupMenuDelegate markupMenu ){
        if(!isInitialized){

			 this.isInitialized = true;
	
			// The error counters are keyed by layer ID and are touched from the status callback
			// and from queue worker threads. A ConcurrentHashMap allows that without extra
			// locking.
			layersLoadingErrorCounters = new ConcurrentHashMap<Integer, Integer>();

		    this.mapViewListener = mapViewListener;
		    
		    // The compass is consulted only by changeNavigationType, to check whether COMPASS mode
		    // is supported.
		    this.compass = new Compass( (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE));
		    		    
		    // Seeding the last known state here means the first timer poll, 10 s later, reports a
		    // change only if connectivity changed after initialization.
		    _lastTimeNetworkAvailable = TSUtils.isNetworkAvailable(getContext());
		    
		    // Scheduled after mapViewListener is stored, because the timer task dereferences it on
		    // every poll.
		    scheduleConnectionTimer();
	                
		    //setting delegates to initialized standard layers
	        setOnStatusChangedListener(this);
	    	
	        // Registered through super because the overridden setters in this class only store an
	        // external listener. The base view must call this object, which then forwards to that
	        // external listener.
	        super.setOnPanListener(this);  
	    	
	        super.setOnZoomListener(this);
	       
	    	// Set map long press and onPan listener
	        super.setOnLongPressListener(this);
	    	
	    	// set map background color
	        setMapBackground(Color.argb(255, 169, 169, 169), 0, 0F, 0F);
	        
	        //initialization of the layers
		    getGrid().setVisibility(false);
		    
		    // initialize and load the dummy layer
		    dummyLayer = new TSDummyLayer(null, this);

		    // Added before all internal layers so it takes map slot 0, which getLayerInsertIndex
		    // assumes when it starts counting at 1.
		    addLayer( dummyLayer );
		    
		    // number of internal layers in the GRID map
		    int layersCount = 0;
		        
		    //Init offline graphics layer
		    offlineGraphicsLayer = new TSOfflineGraphicsLayer(this, getContext(), this, this.mapViewListener);
		    // Each internal layer is lazily initialized before it is added, then counted; the
		    // final count becomes internalLayersCount.
		    offlineGraphicsLayer.lazyInit();
		    
		    addLayer( offlineGraphicsLayer );
		    layersCount++;
		    
		    tracksLayer = new TSTracksLayer(this, getContext(), this);
		    tracksLayer.lazyInit();
		    
		    addLayer( tracksLayer );
		    layersCount++;
		    
		    //Init sketch layer
		    skLayer = new TSSketchGraphicsLayer(getContext(), this, this);
		    // skLayer must exist before grLayer is built, because grLayer receives it in its
		    // constructor.
		    skLayer.lazyInit();
		    
		    addLayer( skLayer );
		    layersCount++;
	
		    //Init grLayer
		    grLayer = new TSGraphicsLayer(skLayer, this, this, markupMenu, this.mapViewListener);
		    // grLayer is the default map touch listener. onStatusChanged registers it once the
		    // sketch layer initializes, and hideGrid hands touch input back to it.
		    grLayer.lazyInit();
		    
		    addLayer( grLayer );
		    layersCount++;
		    
		    //Init searchLayer
		    searchLayer = new TSSearchLayer(getContext(), this, this, this.mapViewListener);
		    searchLayer.lazyInit();
		    
		    addLayer( searchLayer );
		    layersCount++;
		    
		    // The grid reads the live GRID layer list through this delegate rather than a
		    // snapshot.
		    grid = new TSGrid( this, TSGRIDTileInfo.getGRIDTileInfo(), getContext(), new ITSGridDelegate() {
						@Override
						public List<TSLayerView> getLayers() {
							return TSMapView.this.getGRIDLayers();
						}
					}, this );
		    grid.lazyInit();
		    
			addLayer(grid);
		    layersCount++;

		    // Six internal layers are counted here; the dummy is not. Once all are added the map
		    // holds internalLayersCount + 1 layers, and onStatusChanged and loadFromQueueInternal
		    // wait for that count before loading queued views.
		    internalLayersCount = layersCount;
		    				
			// is sketch mode
			this.sketchMode = false;
			
			// Init markup sketcher
			this.sketcher = new TSMarkupSketcher(this, grLayer);
        }
	}

	//map long touch listener
	OnLongPressListener onLongPressListener;
	/**
	 * Returns the external listener if one was set. Otherwise it returns the base view's listener,
	 * which initialize points at this object.
	 */
	@Override
	public OnLongPressListener getOnLongPressListener() {
		return onLongPressListener == null ? super.getOnLongPressListener() : onLongPressListener;
	}

	@Override
	public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
		// Stores the listener without registering it with the base view; onLongPress consults it
		// first.
		this.onLongPressListener = onLongPressListener;
	}

	//map zoom listener
	OnZoomListener onZoomListener;
	@Override
	public OnZoomListener getOnZoomListener() {
		return onZoomListener == null ? super.getOnZoomListener() : onZoomListener;
	}

	@Override
	public void setOnZoomListener(OnZoomListener onZoomListener) {
		this.onZoomListener = onZoomListener;
	}

	// map pan listener
	OnPanListener onPanListener;
	/**
	 * Stored only. prePointerMove, postPointerMove, prePointerUp and postPointerUp forward to it
	 * after their own handling.
	 */
	@Override
	public void setOnPanListener(OnPanListener panListener) {
		this.onPanListener = panListener;
	}
	
	@Override
	public OnPanListener getOnPanListener() {
		return onPanListener == null ? super.getOnPanListener() : onPanListener;
	}

    /**
     * Idempotent: a second call while the timer exists does nothing. The first check runs after 10
     * s, then every 5 s.
     */
    public final void scheduleConnectionTimer(){
    	//start connection check timer
    	if(connectionTimer == null){
			connectionTimer = new Timer();
			// A fresh wrapper is needed for each Timer because java.util.Timer rejects a TimerTask
			// that was already scheduled or cancelled. That would happen to connectionTimerTask
			// after stopConnectionTimer followed by a reschedule.
			connectionTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					connectionTimerTask.run();
				}
			}, 10000, 5000);
    	}
    }
    
    /**
     * Cancels the Timer and drops the reference so scheduleConnectionTimer can create a new one
     * later.
     */
    public void stopConnectionTimer(){
    	//stop connection check timer
    	if(connectionTimer != null){
    		connectionTimer.cancel();
    		connectionTimer = null;
    	}
    }

    /**
     * Requires initialize, which creates the dummy layer.
     */
    public void setNoMapDataImage(byte[] image){
    	dummyLayer.setNoMapDataImage(image);
    }

    public boolean isInitialized() {
    	return isInitialized;
    }

    /**
     * Delegates to the tile grid, passing the flag through unchanged.
     */
    public int getCurrentMapZoomLevel(boolean isRenderingNative){
    	return grid.getMapZoomLevel(isRenderingNative);
    }
    
    public TSGrid getGRID(){
        return grid;
    }
            
    public TSTracksLayer getTracksLayer(){
        return tracksLayer;
    }

    public TSGraphicsLayer getGraphicsLayer(){
        return grLayer;
    }

    public TSDummyLayer getDummyLayer(){
        return dummyLayer;
    }

    public TSSketchGraphicsLayer getSketchGraphicsLayer(){
        return skLayer;
    }

    public TSSearchLayer getSearchLayer(){
        return searchLayer;
    }

    public TSOfflineGraphicsLayer getOfflineGraphicsLayer(){
        return offlineGraphicsLayer;
    }
            
    /**
     * Returns the live synchronized list, not a copy. Callers that iterate it must hold its lock,
     * as the methods in this class do.
     */
    public List<TSLayerView> getGRIDLayers(){
    	return layers;
    }
    
    /**
     * Null until onEnvelopeChanged first gets a non-null envelope. It is replaced on every later
     * call, whether the change is finished or not.
     */
    TSMapEnvelopeInfo lastMapEnvelopeInfo = null;
    public TSMapEnvelopeInfo getCurrentMapEnvelopeInfo(){
    	return lastMapEnvelopeInfo;
    }
                
    /**
     * Matches a map layer against both the online and the offline layer of each view. Only views
     * that have an online layer are considered, and the result is null when nothing matches.
     */
    private TSLayerView getLayerViewForLayer(Object layer) {
    	synchronized (layers) {
	    	for (TSLayerView lw : layers){
	            if (lw.getOnlineLayer() != null && (lw.getOnlineLayer() == layer || lw.getOfflineLayer() == layer) ){
	                return lw;
	            }
	        }
	        return null;
    	}
    }
        
    /**
     * Makes firstLayerDidLoad fire once, for the first non-internal layer that reports
     * INITIALIZED, whether that layer is online or offline.
     */
    private boolean _firstLayerDidLoad = false;
    /**
     * Dispatches map status events in three tiers: the map itself, the internal layers matched by
     * identity, and otherwise GRID layers, whose online/offline state transitions are driven from
     * here.
     */
    @Override
    public void onStatusChanged(Object object, STATUS status) {

		Log.d("LAYER", "Number of loaded layers: %d", this.getLayers().length);

        // map is initialized
        if(object == this && status == STATUS.INITIALIZED){
            //trigger load event to set grid LOD level
            this.onEnvelopeChanged( true, true );
            // The map's own INITIALIZED event only computes the first envelope and grid detail
            // level; it does not feed the queue.
            return;
        }else if(status == STATUS.LAYER_LOADING_FAILED){
			Log.d("LAYER LOADING FAILED", status.getError().getDescription());
        }

        // top-level layers
        if(this.getLayers().length == internalLayersCount+1){
            //loading of layers can start only after all top-level layers are initialized (dummy layer is added)
            this.loadFromQueue();
        }

        // top level layers
        if(object == dummyLayer && status == STATUS.LAYER_LOADED){ // Dummy Layer Loaded
			Log.d("LAYER", "Dummy Layer Loaded");

			 // The dummy layer stays in the map but is hidden once it has loaded.
			 dummyLayer.setVisible( false );
        }else if(object == offlineGraphicsLayer && status == STATUS.INITIALIZED){ // Offline Graphics Layer Initialized
			Log.d("LAYER", "Offline Graphics Layer Initialized");

			// Shown only when there is no network at the moment it initializes.
			offlineGraphicsLayer.setVisible( !TSUtils.isNetworkAvailable(getContext()) );
			offlineGraphicsLayer.update();
        }else if(object == tracksLayer && status == STATUS.INITIALIZED){ // Tracks Graphics Layer Initialized
			Log.d("LAYER", "Tracks Graphics Layer Initialized");
        }else if(object == grLayer && status == STATUS.INITIALIZED){ // Graphics Layer Initialized
			Log.d("LAYER", "Graphics Layer Initialized");
			// The graphics and search layers report readiness through their optional on-loaded
			// listener.
			if(grLayer.getOnLoadedListener() != null){
				grLayer.getOnLoadedListener().layerLoadingFinished();
			}
        }else if(object == skLayer && status == STATUS.INITIALIZED){ // Sketch Layer Initialized
			Log.d("LAYER", "Sketch Layer Initialized");

			// The sketch layer starts hidden until enterSketchMode. Touch handling goes to the
			// graphics layer at this point, after both markup layers are in the map.
			skLayer.setVisible( false );
            grLayer.registerAsMapTouchListener();
        }else if(object == searchLayer && status == STATUS.INITIALIZED){ // Search Layer Initialized
			Log.d("LAYER", "Search Layer Initialized");
			if(searchLayer.getOnLoadedListener() != null){
				searchLayer.getOnLoadedListener().layerLoadingFinished();
			}
        }else if(object == grid && status == STATUS.INITIALIZED && !mapViewLoaded){ // Grid Layer Initialized
			Log.d("LAYER", "Grid Layer Initialized");

			// Guarded by mapViewLoaded, so a repeated INITIALIZED from the grid does not re-run
			// this block or repeat mapDidLoad. A repeat falls through to the GRID-layer branch
			// instead, where no view matches.
			grid.setVisible( false );
            grid.updateGrid();

			//map has loaded correctly. Alow loading graphics, search results....
			mapViewLoaded = true;
			mapViewListener.mapDidLoad();

        }else{
			// handle loading of other layers
			TSLayerView layerView = getLayerViewForLayer(object);
			// Checks run in this order: no view found; a failure already recorded for this view; a
			// view unloaded while it was loading, which only advances the queue; otherwise the
			// event is handled by layer class.
			if(layerView == null){
				// SOMETHING IS REALLY WRONG !!!???
				Log.d("LAYER", "layer view was not found");
			}else if(status == STATUS.INITIALIZATION_FAILED && layerView.getLayerViewStatus() == NTLayerViewStatusFailed){
				// this layer was allready processed
				Log.d("LAYER", "layer was allready processed");
			} else if(layerView.getLayerViewStatus() == NTLayerViewStatusUnloaded){
				// this layer is no longer wanted
				loadFromQueue();
			}else{ //this layer should be addede

				if(!_firstLayerDidLoad && status == STATUS.INITIALIZED){
					// first layer did load
					mapViewListener.firstLayerDidLoad();
					_firstLayerDidLoad = true;
				}

				// is network available
				boolean isNetworkAvailable = TSUtils.isNetworkAvailable(getContext());

				// tile layers
				if(object instanceof TSTiledMapServiceLayer){ // Online Tile Layer Something
					// All online layer types follow one pattern. On INITIALIZED, an offline twin
					// is built from the same service definition and inserted just above the online
					// layer. On INITIALIZATION_FAILED, an existing offline twin is used when there
					// is no network; otherwise the view is marked Failed. Both paths return,
					// because the view becomes Loaded only when its offline twin reports
					// INITIALIZED.
					TSTiledMapServiceLayer tiledMapLayer = (TSTiledMapServiceLayer)object;
					if(status == STATUS.INITIALIZED){
						Log.d("LAYER", String.format("Online Tiled Map Service Layer %s loaded", layerView.name()));
						// online layer was nitialized
						TSTiledMapServiceDefinition serviceDefinition = tiledMapLayer.getServiceDefinition();
						TSTiledMapServiceOfflineLayer offlineTiledMapService = new TSTiledMapServiceOfflineLayer(serviceDefinition, this);


						try {
							layerView.setOfflineLayer(offlineTiledMapService);
						} catch (InvalidLayerViewStatusException e) {
							Log.e("LAYER", "Invalid layer view status", e);
						}

						//loading the offline layer
						offlineTiledMapService.lazyInit();
						// The twin is visible only for a selected view that is currently in
						// offline mode.
						offlineTiledMapService.setVisible(layerView.isSelected() && layerView.isOffLine());
						//insert offline Layer into map
						int index = getLayerInsertIndex(layerView)+1;
						// getLayerInsertIndex does not yet count this view as Loaded, so its
						// result is normally the online layer's slot, and + 1 places the twin
						// directly above it.
						super.addLayer(offlineTiledMapService, index);

					}else if(status == STATUS.INITIALIZATION_FAILED){
						//remove online layer
						removeLayerFromMap((Layer)object, true);

						// The tiled and dynamic branches remove the failed online layer from the
						// map first; the OSM and image branches leave it in place.
						if(layerView.getOfflineLayer() != null && !isNetworkAvailable){
							Log.d("LAYER", "Loading last known definition of the Offline Tiled Map Service Layer " + layerView.name());
							TSTiledMapServiceOfflineLayer offlineTiledMapService = (TSTiledMapServiceOfflineLayer)layerView.getOfflineLayer();
							// An offline twin set on the view earlier is reused: it is
							// initialized, the view is switched to offline, and the twin takes the
							// slot the online layer had.
							offlineTiledMapService.lazyInit();

							try {
								//finish switching online to offline
								layerView.switchLayer(false);
							} catch (InvalidLayerViewStatusException e) {
								Log.e("LAYER", "Invalid layer view status", e);
							}

							int index = getLayerInsertIndex(layerView);
							super.addLayer(offlineTiledMapService, index);
						}else{
                        	Log.e("LAYER", String.format("Online Tiled Map Service Layer %s initialization failed %s", layerView.name(), status.getError()));
                        	// Failure path: the status and error are recorded on the view, the
                        	// per-ID error counter grows, the host is told, and the queue moves on
                        	// to the next view.
                        	layerView.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusFailed);
                        	layerView.setError(status.getError());
                        	//increas the layer loading errors counter 
                        	increaseLayerLoadingErrorCounter(layerView.getInternalID());
                        	mapViewListener.layerLoadingFinished(false, layerView);
                        	loadFromQueue();
                        }
					}
					// online layers are finished when their offline layer initializes
					return;
				}else if(object instanceof TSTiledMapServiceOfflineLayer && status == STATUS.INITIALIZED){ // Offline Tile Layer
					// Reaching this branch completes the view: it is marked Loaded, its error
					// counter is cleared and the host is told of success. The common block after
					// the if-chain then runs.
					Log.d("LAYER", String.format("Offline Tiled Map Service Layer %s loaded", layerView.name()));
					// did load offline layer
					layerView.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusLoaded);
					//reset counters 
					resetLayersLoadingErrorCounter(layerView.getInternalID());
                	mapViewListener.layerLoadingFinished(true, layerView);
				}else if(object instanceof TSOpenStreetMapServiceLayer){ // Online OSM Layer
					TSOpenStreetMapServiceLayer osmLayer = (TSOpenStreetMapServiceLayer)object;
					if(status == STATUS.INITIALIZED){
						Log.d("LAYER", String.format("Online OSM Service Layer %s initialized", layerView.name()));
						TSOpenStreetMapServiceDefinition osmServiceDefinition = osmLayer.getServiceDefinition();
						TSOpenStreetMapServiceOfflineLayer offlineOSMMapService = new TSOpenStreetMapServiceOfflineLayer(osmServiceDefinition, this);

						try {
							layerView.setOfflineLayer(offlineOSMMapService);
						} catch (InvalidLayerViewStatusException e) {
							Log.e("LAYER", "Invalid layer view status", e);
						}

						//loading the offline layer
						offlineOSMMapService.lazyInit();
						offlineOSMMapService.setVisible(layerView.isSelected() && layerView.isOffLine());
						//insert offline Layer into map
						int index = getLayerInsertIndex(layerView)+1;
						super.addLayer(offlineOSMMapService, index);

					}else if(status == STATUS.INITIALIZATION_FAILED){
						if(layerView.getOfflineLayer() != null && !isNetworkAvailable){
							Log.d("LAYER", "Loading last known definition of the Offline OSM Service Layer " + layerView.name());
							TSOpenStreetMapServiceOfflineLayer offlineOSMMapService = (TSOpenStreetMapServiceOfflineLayer)layerView.getOfflineLayer();
							offlineOSMMapService.lazyInit();

							try {
								//finish switching online to offline
								layerView.switchLayer(false);
							} catch (InvalidLayerViewStatusException e) {
								Log.e("LAYER", "Invalid layer view status", e);
							}

							int index = getLayerInsertIndex(layerView);
							super.addLayer(offlineOSMMapService, index);
						}else{
                        	Log.e("LAYER", String.format("Online OSM Service Layer %s initialization failed %s", layerView.name(), status.getError()));
                        	layerView.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusFailed);
                        	layerView.setError(status.getError());
                        	//increas the layer loading errors counter 
                        	increaseLayerLoadingErrorCounter(layerView.getInternalID());
                        	mapViewListener.layerLoadingFinished(false, layerView);
                        	loadFromQueue();
                        }
					}
					return;
				}else if(object instanceof TSOpenStreetMapServiceOfflineLayer && status == STATUS.INITIALIZED){ // Offline OSM Layer
					Log.d("LAYER", String.format("Offline OSM Service Layer %s initialized", layerView.name()));
					// did load offline layer
					layerView.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusLoaded);
					//reset counters 
					resetLayersLoadingErrorCounter(layerView.getInternalID());
                	mapViewListener.layerLoadingFinished(true, layerView);
				}else if(object instanceof TSDynamicMapServiceLayer){ // Online Dynamic Map Layer
					TSDynamicMapServiceLayer dynamicMapLayer = (TSDynamicMapServiceLayer)object;
					if(status == STATUS.INITIALIZED){
						TSDynamicMapServiceDefinition serviceDefinition = dynamicMapLayer.getServiceDefinition();
						Log.d("LAYER", String.format("Online Dynamic Map Service Layer %s loaded", layerView.name()));
						// The dynamic-service twin also receives the online layer's dataset
						// sublayers.
						TSDynamicMapServiceOfflineLayer offlineDynamicMapService = new TSDynamicMapServiceOfflineLayer(serviceDefinition, dynamicMapLayer.getDatasetSublayers(), this);


                    	try {
							layerView.setOfflineLayer(offlineDynamicMapService);
						} catch (InvalidLayerViewStatusException e) {
							Log.e("LAYER", "Invalid layer view status", e);
						}

						//loading the offline layer
						offlineDynamicMapService.lazyInit();
						offlineDynamicMapService.setVisible(layerView.isSelected() && layerView.isOffLine());
						//insert offline Layer into map
						int index = getLayerInsertIndex(layerView)+1;
						super.addLayer(offlineDynamicMapService, index);

					}else if(status == STATUS.INITIALIZATION_FAILED){
						//remove online layer
						removeLayerFromMap((Layer)object, true);

						if(layerView.getOfflineLayer() != null && !isNetworkAvailable){
							Log.d("LAYER", "Loading last known definition of the Offline Dynamic Map Service Layer " + layerView.name());
							TSDynamicMapServiceOfflineLayer offlineDynamicMapService = (TSDynamicMapServiceOfflineLayer)layerView.getOfflineLayer();
							offlineDynamicMapService.lazyInit();

							try {
								//finish switching online to offline
								layerView.switchLayer(false);
							} catch (InvalidLayerViewStatusException e) {
								Log.e("LAYER", "Invalid layer view status", e);
							}

							int index = getLayerInsertIndex(layerView);
							super.addLayer(offlineDynamicMapService, index);
						}else{
                        	Log.e("LAYER", String.format("Online Dynamic Map Service Layer %s initialization failed %s", layerView.name(), status.getError()));
                        	layerView.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusFailed);
                        	layerView.setError(status.getError());
                        	//increas the layer loading errors counter 
                        	increaseLayerLoadingErrorCounter(layerView.getInternalID());
                        	mapViewListener.layerLoadingFinished(false, layerView);
                        	loadFromQueue();
                        }
					}
					return;
				}else if(object instanceof TSDynamicMapServiceOfflineLayer && status == STATUS.INITIALIZED){ // Offline Dynamic Map Layer
					Log.d("LAYER", String.format("Offline Dynamic Map Service Layer %s loaded", layerView.name()));
					// did load offline layer
					layerView.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusLoaded);
					//reset counters 
					resetLayersLoadingErrorCounter(layerView.getInternalID());
                	mapViewListener.layerLoadingFinished(true, layerView);
				}else if(object instanceof TSImageMapServiceLayer){ // Online Image Map Layer

					TSImageMapServiceLayer imageMapLayer = (TSImageMapServiceLayer)object;
					if(status == STATUS.INITIALIZED){
						Log.d("LAYER", String.format("Online Image Service Layer %s initialized", layerView.name()));
						TSImageMapServiceDefinition imageMapDefinition = imageMapLayer.getServiceDefinition();
						TSImageMapServiceOfflineLayer offlineImageMapService = new TSImageMapServiceOfflineLayer(imageMapDefinition, this);


						try {
							layerView.setOfflineLayer(offlineImageMapService);
						} catch (InvalidLayerViewStatusException e) {
							Log.e("LAYER", "Invalid layer view status", e);
						}

						//loading the offline layer
						offlineImageMapService.lazyInit();
						offlineImageMapService.setVisible(layerView.isSelected() && layerView.isOffLine());
						//insert offline Layer into map
						int index = getLayerInsertIndex(layerView)+1;
						super.addLayer(offlineImageMapService, index);

					}else if(status == STATUS.INITIALIZATION_FAILED){
						if(layerView.getOfflineLayer() != null && !isNetworkAvailable){
							Log.d("LAYER", "Loading last known definition of the Offline Image Service Layer " + layerView.name());
							TSImageMapServiceOfflineLayer offlineImageMapService = (TSImageMapServiceOfflineLayer)layerView.getOfflineLayer();

							offlineImageMapService.lazyInit();

							try {
								//finish switching online to offline
								layerView.switchLayer(false);
							} catch (InvalidLayerViewStatusException e) {
								Log.e("LAYER", "Invalid layer view status", e);
							}

							int index = getLayerInsertIndex(layerView);
							super.addLayer(offlineImageMapService, index);
						}else{
                        	Log.e("LAYER", String.format("Online Image Service Layer %s initialization failed %s", layerView.name(), status.getError()));
                        	layerView.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusFailed);
                        	layerView.setError(status.getError());
                        	//increas the layer loading errors counter 
                        	increaseLayerLoadingErrorCounter(layerView.getInternalID());
                        	mapViewListener.layerLoadingFinished(false, layerView);
                        	loadFromQueue();
                        }
					}
					return;

				} else if (object instanceof TSImageMapServiceOfflineLayer && status == STATUS.INITIALIZED) { // Offline Image Map Layer
					Log.d("LAYER", String.format("Offline Image Map Service Layer %s loaded", layerView.name()));
					layerView.setLayerViewStatus(NTLayerViewStatus.NTLayerViewStatusLoaded);
					//reset counters 
					resetLayersLoadingErrorCounter(layerView.getInternalID());
                	mapViewListener.layerLoadingFinished(true, layerView);
				}

                // Common tail for INITIALIZED events that did not return above, reached by the
                // offline twins and by any other layer class. The cache is prepared, sublayer
                // visibility is set by selection, a selected background view is reported as the
                // first basemap, the queue is advanced and the view is saved.
                if(layerView != null && status == STATUS.INITIALIZED){
                    try {

						layerView.prepareCacheForLayer();
                        if(layerView.isSelected()){
                            layerView.hideAllSublayersButLast();

							if (layerView.getLayerType() == TSLayerType.TSLayerTypeBackground) {
								mapViewListener.firstBasemapLoaded(layerView);
							}
                        }else{
                            layerView.hideAllSublayers();
                        }

                        // Called before save, so a save that throws the layer-view exception still
                        // leaves the next view started.
                        loadFromQueue();
                        
                        layerView.save();
                    } catch (InvalidLayerViewStatusException e) {
                        Log.e("LAYER", "Invalid layer view status", e);
                    }
                }
			}
		}
	}
    
    /**
     * Retries once after 100 ms when removal throws. A second failure is only logged, and an
     * interrupted sleep abandons the retry silently.
     */
    private void removeLayerFromMap(Layer layer, boolean tryLaterIfFailed){
    	//remove online layer
    	try{
			removeLayer(layer);
    	}catch(Exception e){
    		if(tryLaterIfFailed){
    			try{
	                Thread.sleep(100);
	                removeLayerFromMap(layer, false);
	            }catch(InterruptedException ie){}
	    	}else{
	    		Log.e("LAYER", "Error removing layer from the map", e);
	    	}
        }
    }
        
    /**
     * Switches every view while holding the list lock. A view whose status does not allow
     * switching throws InvalidLayerViewStatusException, which is ignored so the remaining views
     * are still switched.
     */
    private void switchToOnline(){
    	synchronized (layers) {
	        for (TSLayerView layerView : layers){
	            try{
					layerView.switchLayer(true);
	            }catch(InvalidLayerViewStatusException ve){}
	        }
    	}
    }
    	
    private void switchToOffline(){
    	synchronized (layers) {
	        for (TSLayerView layerView : layers){
	            try{
					layerView.switchLayer(false);
	            }catch(InvalidLayerViewStatusException ve){}
	        }
    	}
    }

    /**
     * Never loads on the caller's thread: each call starts a new worker thread running
     * loadFromQueueInternal, which returns at once if another view is still in progress.
     * Synchronizing on this only serializes thread start and the lazy creation of the recheck
     * timer.
     */
    protected synchronized void loadFromQueue(){
    	Thread t = new Thread( new Runnable(){

			@Override
			public void run() {
				loadFromQueueInternal();
			}
    		
    	});
    	t.start();

    	// periodically re-check the queue
    	if(checkTimeoutsInLayersQueueTimer == null){
    		checkTimeoutsInLayersQueueTimer = new Timer();
    		// Created on the first call; it re-runs the loader every 15 s until
    		// onDetachedFromWindow cancels it. It is wrapped for the same Timer-reuse reason as
    		// the connection task.
    		checkTimeoutsInLayersQueueTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					checkTimeoutsInLayersQueueTask.run();
				}
			}, 15000, 15000);
    	}
    }

    /**
     * Locks this, as loadFromQueue does, so the recheck timer cannot be created and cancelled at
     * the same time. The connection timer is not touched here; stopConnectionTimer handles it
     * separately.
     */
    @Override
    protected void onDetachedFromWindow() {
    	synchronized (this) {
    		if(checkTimeoutsInLayersQueueTimer != null){
    			checkTimeoutsInLayersQueueTimer.cancel();
    			checkTimeoutsInLayersQueueTimer = null;
    		}
    	}
    	super.onDetachedFromWindow();
    }
    
    /**
     * Works out where a view's layer goes in the map. Slot 0 is the dummy layer, so counting
     * starts at 1. Each Loaded view ahead of this one in the list adds 2 when that view has an
     * online layer (online plus offline twin) and 1 otherwise. The result is capped at the map
     * layer count minus internalLayersCount, so GRID layers always sit under the internal layers.
     * Example: the dummy, one loaded pair and the 6 internal layers make 9 map layers; the next
     * view gets 1 + 2 = 3, and the cap is 9 - 6 = 3.
     */
    private int getLayerInsertIndex(TSLayerView layerView){
    	int index = 1;
    	synchronized (layers) {
	        for (TSLayerView lw : layers){
	            if(lw == layerView){
	               break;
	            }else if(lw.getLayerViewStatus() == NTLayerViewStatusLoaded){
	                //insert offline Layer into map
	            	index += lw.getOnlineLayer() != null ? 2 : 1;
	            }
	        }
    	}
        if(index > this.getLayers().length - internalLayersCount){
            index = this.getLayers().length - internalLayersCount;
        }

        return index;
    }
    
    /**
     * Loads at most one queued view per call. Preconditions: the queue is not paused, no view is
     * in an active state (see isQueueInProgress), and the internal layers plus the dummy are
     * already in the map. The new layer is inserted at getLayerInsertIndex, and its own status
     * events continue the process in onStatusChanged.
     */
    protected void loadFromQueueInternal(){

        if(queuePaused){return;}
        
        if(this.isQueueInProgress()){
        	return;
        }

    	// Taking the view flips it from Queued to DeQueued under the list lock. Concurrent workers
    	// therefore cannot pick the same view, and isQueueInProgress now reports work in progress.
    	TSLayerView queuedLayerView = getFirstQueuedLayerView();
        	
    	if (queuedLayerView != null && this.getLayers().length >= internalLayersCount + 1) {
	            	
    		//loading log
    		Log.i("LAYERS QUEUE", "Loading layer from queue");
    		int layerAdded = 0;
            // Views built from a dataset are initialized here. A view given to addGRIDLayerView
            // without a dataset must already carry an online layer, because the else branch calls
            // setVisible on it directly.
            if(queuedLayerView.getDataset() != null){
                // initialize builds the view's online layer and leaves the view Failed on error.
                queuedLayerView.initialize(this, this.mapViewListener.getTSCacheGenerator(), this.getContext());

                // An initialization failure is counted under the dataset's layer ID and reported,
                // and the queue is kicked again so the next view can load.
                if(queuedLayerView.getLayerViewStatus() == NTLayerViewStatusFailed)
                {
                    // layer initialization failed
                	Log.d("LAYERS QUEUE", "Failed to initialize layer");
                	//increas the layer loading errors counter 
                	increaseLayerLoadingErrorCounter(queuedLayerView.getDataset().getLayerID());
                	mapViewListener.layerLoadingFinished(false, queuedLayerView);
                	loadFromQueue();
                }else{

	                // Set layer loading
	                queuedLayerView.setLayerViewStatus(NTLayerViewStatusLoading);

	                Layer layerToLoad = queuedLayerView.getOnlineLayer();
	                // init
	                if (layerToLoad != null && layerToLoad instanceof ILazyInitiable) {
							Log.d("LAYER", "layer lazyInit");
							((ILazyInitiable) layerToLoad).lazyInit();
	                }

	                // Set layer visibility
	                layerToLoad.setVisible(queuedLayerView.isSelected());

	                // The add is done while holding the list lock, so list edits from other
	                // threads wait until the layer is in the map.
	                int index = getLayerInsertIndex(queuedLayerView);
	            	synchronized (layers) {
						layerAdded = super.addLayer(layerToLoad, index);
	                }
                }

            }else{
                // Same steps as the dataset path, without the initialization step.
                queuedLayerView.setLayerViewStatus(NTLayerViewStatusLoading);
                
                Layer layerToLoad = queuedLayerView.getOnlineLayer();
                
                // init
                if (layerToLoad != null && layerToLoad instanceof ILazyInitiable) {
						Log.d("LAYER", "layer lazyInit");
						((ILazyInitiable) layerToLoad).lazyInit();
                }

                // Set layer visibility
                layerToLoad.setVisible(queuedLayerView.isSelected());

	                int index = getLayerInsertIndex(queuedLayerView);
	        
	            //add layer into map
	        	synchronized (layers) {
					layerAdded = super.addLayer(layerToLoad, index);
	            }
            }
            
			Log.d("LAYERS QUEUE", String.format("Add layer result = %d", layerAdded));
            //the layer was not added and we can try with next layer
			if(layerAdded == 0){
				// A zero result from the base addLayer is treated as "not added", and the loader
				// immediately tries again; the view is left in Loading.
				Log.d("LAYERS QUEUE", "Failed to add layer");
				loadFromQueue();
			}
        }	
    }
                
    /**
     * Returns the first Queued view in list order, so list position also sets load priority.
     * Returns null when no view is queued.
     */
    private TSLayerView getFirstQueuedLayerView(){
    	synchronized (layers) {
	        for (TSLayerView lw : layers){
	            if(lw.getLayerViewStatus() == NTLayerViewStatusQueued){
					//layer was dequeued
	            	lw.setLayerViewStatus(NTLayerViewStatusDeQueued);

	                return lw;
	            }
	        }
	    }
        return null;
    }
        
    /**
     * True when any view with this internal ID is in the list, whatever its status, including
     * Queued and Failed. Used to reject duplicates.
     */
    private boolean isLayerLoaded(int layerID){
    	synchronized (layers) {
	        for (TSLayerView lw : layers){
	            if(lw.getInternalID() == layerID){
	                return true;
	            }
	        }
    	}
        return false;
    }
    
    /**
     * A view already present by internal ID is ignored. Otherwise it is forced to Queued, appended
     * and loading is kicked.
     */
    public void addGRIDLayerView(TSLayerView layerView) {
    	if (!isLayerLoaded(layerView.getInternalID())) {
    		// Add the layer into waiting layers
    		synchronized (layers) {
				layerView.setLayerViewStatus(NTLayerViewStatusQueued);
				layers.add(layerView);
    		}
    		// Load layers
    		loadFromQueue();
    	}
	}
    
    /**
     * Returns false and creates nothing when a view with the dataset's layer ID already exists.
     * Otherwise it appends a new Queued view, which loads after every view ahead of it in the
     * list.
     */
    public boolean addGRIDLayer(ITSDataset dataset, int myUserID, TSLayerViewDelegate layerViewDelegate){
		boolean success = false;
		if(!isLayerLoaded(dataset.getLayerID())){
            TSLayerView layerView = new TSLayerView(dataset, layerViewDelegate, myUserID, NTLayerViewStatusQueued);
            
            // Add the layer into waiting layers
        	synchronized (layers) {
            	layers.add(layerView);
	        }
            
            //load layers
            loadFromQueue();
            success = true;
        }
    	
    	return success;
    }
                
    public void addGRIDLayers(List<ITSDataset> datasets, int myUserID, TSLayerViewDelegate layerViewDelegate){
    	for (ITSDataset layer : datasets) {
    		addGRIDLayer(layer, myUserID, layerViewDelegate);
		}
	}
        
    public boolean insertGRIDLayer(ITSDataset dataset, int myUserID, TSLayerViewDelegate layerViewDelegate, int index){
    	boolean success = false;
        if(!isLayerLoaded(dataset.getLayerID())){
            TSLayerView layerView = new TSLayerView(dataset, layerViewDelegate, myUserID, NTLayerViewStatusQueued);
            
            // Add the layer into waiting layers
        	synchronized (layers) {
	            // ArrayList.add(index, …) throws IndexOutOfBoundsException for an index beyond the
	            // list size. An earlier list position also means a lower map index, since
	            // getLayerInsertIndex counts the Loaded views ahead of it.
	            layers.add(index, layerView);
        	}
            
            //load layers
            loadFromQueue();
            
            success = true;
        }
        
        return success;
    }
                
    public void insertGRIDLayers(List<ITSDataset> datasets, int myUserID, TSLayerViewDelegate layerViewDelegate, int index){
    	int ind = index;
        for (ITSDataset layer : datasets) {
        	// ind advances even when a dataset is skipped as a duplicate. Starting at 2 with the
        	// middle one of three datasets already present, the other two go to 2 and 4.
        	insertGRIDLayer(layer, myUserID, layerViewDelegate, ind++);
        }
    }

    //unload
    public void unloadGRIDLayer(ITSDataset datasetToUnload){
    	// Wraps the single dataset so the List<ITSDataset> overload collects its layer ID.
    	List<ITSDataset> toRemove = new ArrayList<ITSDataset>();
    	toRemove.add(datasetToUnload);
    	unloadGRIDLayers(toRemove);
    }

    public void unloadGRIDLayerWithID(int layerID){
        // Arrays.asList boxes the int into a List<Integer>, which selects the Collection<Integer>
        // overload rather than the dataset one.
        unloadGRIDLayers( Arrays.asList(layerID) );
    }
        
    // ########## Public zooming navigation methods ##########

    /**
     * Center at point animated.
     * @param center the center
     */
    public void centerAtPointAnimated(final Point center) {
		// Nothing happens unless both the target and the current center are non-empty. Coordinates
		// are compared after rounding to 3 decimals, so centering counts as done once both axes
		// agree to that precision.
		if(center != null && !center.isEmpty() && getCenter() != null && !getCenter().isEmpty()){
			getResolution();
			final double currX = TSUtils.round(getCenter().getX(),3);
			final double currY = TSUtils.round(getCenter().getY(),3);
	
			final double newX = TSUtils.round(center.getX(),3);
			final double newY = TSUtils.round(center.getY(),3);
	
			if (currX == newX && currY == newY) {
				isCentering = false;
				Log.d("CENTER", "centering finished ... centering end");
				// Already at the target: snap without animation, restore the auto-pan mode for the
				// current navigation type, and report a finished envelope change.
				centerAt(center, false);
	
				if(navigationType == NavigationType.COMPASS){
					//Set pan mode to compass
					getLocationDisplayManager().setAutoPanMode(AutoPanMode.COMPASS);
				}else if(navigationType == NavigationType.NAVIGATION){
					//Set pan mode to Navigation
					getLocationDisplayManager().setAutoPanMode(AutoPanMode.LOCATION);
				}
	
				this.onEnvelopeChanged(true, false);
			}else if (isCentering) {
				Log.d("CENTER", "centering canceled ... centering");
			} else {
				// Starts one background thread per centering. It posts the animated centerAt to
				// the UI thread, then polls every 100 ms, at most 20 times (about 2 s), until the
				// rounded center equals the target. It then clears isCentering and posts the
				// pan-mode restore and envelope notification back to the UI thread. getContext()
				// must be an Activity for runOnUiThread.
				isCentering = true;
				Log.d("CENTER", "start centering ... x:%f    y:%f",center.getX(), center.getY());
	
				Runnable r = new Runnable() {
					@Override
					public void run() {
	                ((Activity) getContext()).runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
							Log.d("CENTER", "CENTER centerToPoint ....");
							centerAt(center, true);
	                    }
	                });

						Log.d("CENTER", "CENTER called ....");
	                int trying = 0;
	                // Exits when the center is reached or after 20 polls. Example: a target of
	                // (1000.1234, 2000.5) is compared as (1000.123, 2000.5).
	                while(trying < 20 && (getCenter() == null || getCenter().isEmpty() || TSUtils.round(getCenter().getX(), 3) != newX || TSUtils.round(getCenter().getY(), 3) != newY)) {
	                    trying ++;
	                    try {
							Log.d("CENTER", "CENTER centering in progress ....sleep : %d", trying);
	                        Thread.sleep(100);
						} catch (InterruptedException e) { return;}
	                }

	                //centering finished
	                isCentering = false;
	
						// notify envelope change
	                ((Activity) getContext()).runOnUiThread(new Runnable() {
	
	                    @Override
	                    public void run() {

							Log.d("CENTER", "CENTER onEnvelopeChanged true ....");

							//Set pan mode to compass
							if(navigationType == NavigationType.COMPASS){
	                            getLocationDisplayManager().setAutoPanMode(AutoPanMode.COMPASS);
								//Set pan mode to Navigation
							}else if( navigationType == NavigationType.NAVIGATION ){
	                            getLocationDisplayManager().setAutoPanMode(AutoPanMode.LOCATION);
	                        }
	
						onEnvelopeChanged(true, false);

	                    }
	                });
	
	            }
			};
	
			Thread t = new Thread(r);
	        t.start();
	    }
	    
		}
	}

	/**
	 * Zoom to resolution animated, then center at the point.
	 * 
	 * @param center
	 *            the center point
	 * @param res
	 *            the resolution
	 */
    @Override
    public void zoomToResolution(final Point center, final double res) {
    	// Resolutions are compared after rounding to 3 decimals. For example, 2.0004 and 2.0001
    	// both become 2.0, which counts as already there and goes straight to centering.
    	final double currRes = getResolution();
    	
    	final double currRes1 = TSUtils.round(res,3);
    	final double currRes2 = TSUtils.round(currRes,3);
    	if (currRes1 == currRes2) {
            isZooming = false;
            Log.d("ZOOM", "zoom finished ... zooming end");

            // Only this branch centers on the point. The threaded branch below passes the point to
            // the base zoom and ends with onEnvelopeChanged.
            centerAtPointAnimated(center);
        }else{
    		// zoomIn is true when the target resolution is larger than the current one. The
    		// polling loop then waits while the resolution is still below the target; otherwise it
    		// waits while it is still above. Example: current 10 and target 20 give true, and the
    		// loop waits while getResolution() < 20.
    		boolean zoomIn = res > currRes;
            
            if(isZooming){
                Log.d("ZOOM", "zoom canceled ... zooming");
            }else{
                // Same single-flight pattern as centering: the zoom runs on the UI thread,
                // followed by up to 20 polls of 100 ms. Then isZooming is cleared and
                // onEnvelopeChanged(true, true) is posted to the UI thread.
                isZooming = true;
                Log.d("ZOOM", "start zomming ... newRes:%f    currRes:%f",res, currRes);
                
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
	                    	Log.d("ZOOM", "ZOOM zoomToResolution ....");
	                    	// Cover the zoom operation in UI thread
                            zoomToResolutionArcGIS(center, res);
                            }
                        });

						Log.d("ZOOM", "ZOOM called ....");
                        //wait until the zoom is performed
                        int trying = 0;
                        while((zoomIn ? getResolution() < res : getResolution() > res) && trying < 20) {
                        	trying ++;
                        	try {
								Log.d("ZOOM", "ZOOM zooming in progress ....sleep : %d", trying);
								Thread.sleep(100);
							} catch (InterruptedException e) {
		                        return;
		                    }
                        }
                        
                        //zoom finished
                        isZooming = false;
                
                    	// fire events
                    	((Activity)getContext()).runOnUiThread(new Runnable(){
                        	
                        	@Override
                            public void run() {
								Log.d("ZOOM", "ZOOM onEnvelopeChanged true ....");
                            	// On envelope changed
                        		onEnvelopeChanged(true, true);
	                        		
                            }
	                    });

                    }
                };
                
                Thread t = new Thread(r);
                t.start();
            }
        }

	}

    /* (non-Javadoc)
	 * @see com.esri.android.map.MapView#zoomToResolution(com.esri.core.geometry.Point, double)
	 */
    public void zoomToResolutionArcGIS(Point centerPoint, double resolution) {
		// Gives direct access to the base zoom without going through the override above. The
		// override's worker thread calls it on the UI thread.
		super.zoomToResolution(centerPoint, resolution);
	}
    
    /**
     * Gets the current navigation type.
     *
     * @return the current navigation type
     */
    public NavigationType getCurrentNavigationType() {
    	return (navigationType);
    }

    /**
     * Change navigation type.
     *
     * @param type
     *            the type
     */
    public void changeNavigationType(final NavigationType type) {

    	// Stored before GPS is checked. Even when startGPS fails and the method returns early, the
    	// new type is kept, but navigationTypeDidChange is not sent.
    	this.navigationType = type;
    	
        if (!gpsStarted) {
            // startGPS may deliver a last known location synchronously. Its listener then calls
            // changeNavigationType again with the stored type before this call continues.
            if (!this.startGPS()) {
                return;
            }
        }

        // isGPSKnown decides whether the map recenters right away, and it is reported to the host
        // as gpsSignalFound.
        boolean isGPSKnown = getLocationDisplayManager().getLocation() != null;
        
		switch (type) {
			case COMPASS:
	            // Unsupported compass hardware falls back to OFF through a recursive call, which
	            // reports OFF to the host. This call then returns without sending its own report.
	            if(!this.compass.isSupported((Activity)this.getContext())){
	                this.changeNavigationType(NavigationType.OFF);
	                return;
	            }
				if (!getLocationDisplayManager().isStarted()) {
					getLocationDisplayManager().start();
				}
				if(isGPSKnown){
					final Point mercatorPoint = getLocationDisplayManager().getPoint();
					centerAtPointAnimated(mercatorPoint);
				}
				//Set pan mode to compass
				getLocationDisplayManager().setAutoPanMode(AutoPanMode.COMPASS);
	                // The replacement location listener projects each location from WGS 84
	                // longitude/latitude (WKID 4326) into the map's spatial reference and
	                // recenters on it. Null locations are ignored.
	                getLocationDisplayManager().setLocationListener(new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}
					@Override
					public void onProviderEnabled(String provider) {}
					@Override
					public void onProviderDisabled(String provider) {}
					@Override
					public void onLocationChanged(Location location) {
						if(location == null) { return; }
						Point gps = new Point(location.getLongitude(), location.getLatitude());
						//Projection transformation into pseudo mercator
						Point gpsProjected = (Point) GeometryEngine.project(gps,
								SpatialReference.create(4326), TSMapView.this.getSpatialReference());
						//Centering to GPS position
						centerAtPointAnimated(gpsProjected);
					}
				});
				break; 
			case NAVIGATION:
				if (!getLocationDisplayManager().isStarted()) {
					getLocationDisplayManager().start();
				}
				// NAVIGATION differs from COMPASS in three ways: it shows the accuracy circle,
				// uses LOCATION auto-pan and resets rotation to 0. It does not check the compass.
				getLocationDisplayManager().setAccuracyCircleOn(true);
				if(isGPSKnown){
					final Point mercatorPoint = getLocationDisplayManager().getPoint();
					centerAtPointAnimated(mercatorPoint);
				}
				//Set pan mode to Navigation
				getLocationDisplayManager().setAutoPanMode(AutoPanMode.LOCATION);
	                getLocationDisplayManager().setLocationListener(new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}
					@Override
					public void onProviderEnabled(String provider) {}
					@Override
					public void onProviderDisabled(String provider) {}
					@Override
					public void onLocationChanged(Location location) {
						if(location == null) { return; }
						Point gps = new Point(location.getLongitude(), location.getLatitude());
						//Projection transformation into pseudo mercator
						Point gpsProjected = (Point) GeometryEngine.project(gps, SpatialReference.create(4326), TSMapView.this.getSpatialReference());
						//Centering to GPS position
						centerAtPointAnimated(gpsProjected);
					}
				});
	            setRotationAngle(0.0);
				break;
			case OFF:
				// OFF stops auto-pan, removes the location listener and resets rotation, but
				// leaves the location display running.
				getLocationDisplayManager().setAutoPanMode(AutoPanMode.OFF);
	                getLocationDisplayManager().setLocationListener(null);
	            setRotationAngle(0.0);
				break;
	        default:
	            break;
    	}
    	
    	// Reached for every type the compass check did not turn into OFF. It carries whether a
    	// location was known before the switch.
    	this.mapViewListener.navigationTypeDidChange(navigationType, isGPSKnown);
	}
        
	/* (non-Javadoc)
	 * @see com.esri.android.map.MapView#zoomTo(com.esri.core.geometry.Point, float)
	 */
	@Override
	public void zoomTo(Point centerPt, float factor) {
		super.zoomTo(centerPt, factor);
	}
	/* (non-Javadoc)
	 * @see com.esri.android.map.MapView#centerAndZoom(double, double, float)
	 */
	@Override
	public void centerAndZoom(double centerLat, double centerLon, float levelOrFactor) {
		super.centerAndZoom(centerLat, centerLon, levelOrFactor);
	}
	/* (non-Javadoc)
	 * @see com.esri.android.map.MapView#setExtent(com.esri.core.geometry.Geometry, int, boolean)
	 */
	@Override
	public void setExtent(Geometry geometry, int viewPadding, boolean allowMorePadding) {
		super.setExtent(geometry, viewPadding, allowMorePadding);
                
        //trigger load event to set grid LOD level
        this.onEnvelopeChanged( true, true );
	}
	/**
	 * Gets the max scale of visible layers.
	 * 
	 * @param globalMax
	 *            the global max
	 * @return the max scale of visible layers
	 */
    public double getMaxScaleOfVisibleLayers(int globalMax){
    	
    	// Takes the smallest max scale among the selected views; views that throw
    	// InvalidLayerViewStatusException are skipped. Example: selected max scales 2000 and 5000
    	// with globalMax 0 give 2000. With globalMax 3000 the result is raised to 3000, and with
    	// no selected view the result is globalMax.
    	double maxScale = Double.MAX_VALUE;

    	ArrayList<TSLayerView> currentListOfLayers = new ArrayList<TSLayerView>();
    	currentListOfLayers.addAll(layers);
    	for (TSLayerView lw : currentListOfLayers){
            if(lw.isSelected()){
                try{
                    double s = lw.getMaxScale();
                    if(s < maxScale){ maxScale = s; }
            	}catch(InvalidLayerViewStatusException ve){}
            }
        }

        if(maxScale == Double.MAX_VALUE || maxScale < globalMax){
            maxScale = globalMax;
        }

        return maxScale;
    }

    /**
     * Zooms the map into the resolution range of the grid.
     * @return true, if a zoom was started
     */
    public boolean zoomToGrid(){
    	 // Example with grid resolutions 0.5 to 10: a current resolution of 20 zooms to 10, 0.2
    	 // zooms to 0.5, and 5 returns false without zooming. Comparisons use values rounded to 3
    	 // decimals.
    	 boolean zoomed = false;
    	// need to set max resolution of the grid
    	if (TSUtils.round(grid.getMaxGridResolution(),3) < TSUtils.round(this.getResolution(),3)) {
    		zoomToResolution(this.getCenter(), grid.getMaxGridResolution());
    		zoomed = true;
    	} else if (TSUtils.round(grid.getMinGridResolution(),3) > TSUtils.round(this.getResolution(),3)) {
    		zoomToResolution(this.getCenter(), grid.getMinGridResolution());
    		zoomed = true;
    	}
    	
    	return zoomed;
    }
    /**
     * Show GRID.
     */
	public void showGrid(){
		// If a zoom is needed, the grid update is left to the envelope change that ends the zoom;
		// otherwise the grid is redrawn right away. The grid then takes map touch input from the
		// graphics layer.
		this.grid.setVisible( true );

		if (!zoomToGrid()) {
			grid.updateGrid(false);
		}

		// register grid to map as touch listener
		grid.registerAsMapTouchListener();
	}
	
	/**
	 * Hide GRID.
	 */
	public void hideGrid(){
		// Touch input returns to the graphics layer.
		this.grid.setVisible( false );

		// register graphics layer to map as touch listener
		grLayer.registerAsMapTouchListener();
	}

	/**
	 * Resume layers loading.
	 */
	public void resumeLayersLoading(){
		// Only a real transition out of the paused state kicks the queue; resuming while already
		// running does nothing.
		if(queuePaused){
			queuePaused = false;
			this.loadFromQueue();
		}
	}
                
    /**
	 * Pause layers loading.
	 */
	public void pauseLayersLoading(){
        // Stops new views from being taken from the queue. A layer already added keeps loading,
        // and its status events still run, but the 15 s recheck returns at once.
        queuePaused = true;
	}

	/**
	 * Clears the GRID layers.
	 */
	public void finish(){
		// Only empties the view list; layers already in the map are not removed from it.
		layers.clear();
	}
        
	/**
	 * Delete grid layer.
	 * 
	 * @param layer
	 *            the layer
	 * @param deleteCachedTiles
	 *            the delete cached tiles
	 */
    public void deleteGRIDLayer(TSLayerView layer, boolean deleteCachedTiles){
        if(layer != null){
            try {
				// The tile cache is deleted only when requested and the view has one. The view is
				// then removed from the map and deleted. The finally block drops it from the list
				// even when a step throws InvalidLayerViewStatusException.
				if(layer.hasCache() && deleteCachedTiles) {

						TSLayerCache cache = new TSLayerCache(layer
								.getServiceUrl(), layer.getCacheID(), getContext());
                cache.deleteCache();
            }
					layer.removeFromMapView(this);
					layer.delete();

            } catch (InvalidLayerViewStatusException e) {
                Log.e("LAYER", "Invalid layer view status", e);
            }finally{
            	synchronized (layers) {
					layers.remove(layer);
            	}
            }
        }
    }

	/**
	 * Checks if grid layers are loading in progress.
	 * 
	 * @return true, if is loading in progress
	 */
	public boolean isLoadingInProgress(){
    	synchronized (layers) {
	        for (TSLayerView lw : layers){
				// skip not reponsive layers
	            if((lw.getLayerViewStatus().getCode() & ( NTLayerViewStatusQueued.getCode() | NTLayerViewStatusDeQueued.getCode() | NTLayerViewStatusInitialized.getCode() | NTLayerViewStatusInitializing.getCode() | NTLayerViewStatusLoading.getCode() )) > 0 && !skipLayer(lw)){
	                return true;
	            }
	        }
    	}
        return false;
    }
            
	/**
	 * Checks if is queue in progress.
	 * 
	 * @return true, if is queue in progress
	 */
    private boolean isQueueInProgress(){
    	synchronized (layers) {
	        for (TSLayerView lw : layers){
				// Views in Initialized, DeQueued, Initializing or Loading block the loader.
				// Timed-out Initializing and Loading views are ignored, so a hung layer does not
				// stall the queue indefinitely.
				if ((lw.getLayerViewStatus().getCode() & (NTLayerViewStatusInitialized.getCode() | NTLayerViewStatusDeQueued.getCode() | NTLayerViewStatusInitializing
						.getCode() | NTLayerViewStatusLoading.getCode())) > 0 && !skipLayer(lw)) {
	                return true;
	            }
	        }
    	}
        return false;
    }

    private boolean skipLayer(TSLayerView layerView){
        // Only Initializing and Loading views can be skipped, and only after isTimedOut reports
        // true. DeQueued and Initialized views always block the queue.
        return EnumSet.of(NTLayerViewStatusInitializing, NTLayerViewStatusLoading).contains(layerView.getLayerViewStatus()) && layerView.isTimedOut();
    }
        
    //Unload all layers
    public void unloadGRIDLayers(){

    	Log.d("LayerLoad", "Unloading layers");
        // The empty check reads size() outside the lock. Removal happens under the list lock, with
        // each view also locked while it removes its layers from the map.
        if(layers.size() == 0){return;}
        synchronized (layers) {
        	ArrayList<TSLayerView> toRemove = new ArrayList<TSLayerView>();
        	
            for (TSLayerView layer : layers){

               	toRemove.add(layer);
            	
                synchronized(layer){
                    layer.removeFromMapView(this);
                }
                	
            }
            layers.removeAll(toRemove);
        }
    }

     //Unload grid layers with datasets in given list
	public void unloadGRIDLayers(List<ITSDataset> datasetsToUnload){
    
	    Log.d("LayerLoad", "Unloading layers");
	    // Returns at once when the view list is empty or the input is null or empty. Null datasets
	    // are skipped, and duplicate IDs collapse in the set.
	    if(layers.size() == 0 || datasetsToUnload == null || datasetsToUnload.size() == 0){return;}
	    
	    Set<Integer> layerIDsToUnload = new HashSet<Integer>();
	    for (ITSDataset dataset : datasetsToUnload) {
	    	if (dataset != null) {
	    		layerIDsToUnload.add(dataset.getLayerID());
	    	}
		}
	    unloadGRIDLayers(layerIDsToUnload);
	}

	public void unloadGRIDLayers(Collection<Integer> layerIDs){
            
        if(layerIDs == null || layerIDs.size() == 0){return;}
        synchronized (layers) {
        	ArrayList<TSLayerView> toRemove = new ArrayList<TSLayerView>();

            for (TSLayerView layer : this.layers){
                // Matches by internal ID, so one ID removes every view that carries it. Matching
                // views are collected and removed after the loop, because removing during
                // iteration would break the iterator.
                if(layerIDs.contains(layer.getInternalID())){

                	toRemove.add(layer);

                	synchronized(layer){
                        layer.removeFromMapView(this);
                    }
                    
                }
            }
            layers.removeAll(toRemove);
        }
    }
                
	/**
	 * Cancel layers loading.
	 */
	public void cancelLayersLoading(){
		synchronized (layers) {
        	ArrayList<TSLayerView> layersToCancel = new ArrayList<TSLayerView>();
	        for (TSLayerView lw : layers) {
	        	// Only views still in Queued are dropped; a view already DeQueued, Initializing or
	        	// Loading continues.
	        	if(lw.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusQueued)
	        		layersToCancel.add(lw);
			}
			layers.removeAll(layersToCancel);
			
		}
	}
                
	/**
	 * Number of layers to load.
	 * 
	 * @return the int
	 */
	public int numberOfLayersToLoad(){
        int count = 0;
		synchronized (layers) {
	        for (TSLayerView lw : layers) {
	            // Counts every status other than Loaded and Failed, so Queued, in-flight and
	            // Unloaded views are all included.
	            if(lw.getLayerViewStatus() != NTLayerViewStatusLoaded && lw.getLayerViewStatus() != NTLayerViewStatusFailed){
	                ++count;
	            }
	        }
		}

        return count;
    }
    
    /**
     * Snapshot of the map view, built by onEnvelopeChanged. x and y hold the envelope center and
     * have no getters; classes in this package read them as protected fields.
     */
    public static class TSMapEnvelopeInfo {
    	protected Envelope mapEnvelope;
    	
    	protected double scale;
        protected double resolution;
        protected double x;
        protected double y;
		/**
		 * Gets the envelope.
		 * @return the envelope
		 */
		public Envelope getEnvelope(){
			return mapEnvelope;
		}
	    /**
	     * The scale of the map
	     * @return the scale
	     */
		public double getScale(){
			return scale;
		}
		/**
	     * The resolution of the map
	     * @return the resolution
	     */
		public double getResolution(){
			return resolution;
		}
    }

    /**
	 * Map envelope changed handler.
	 * 
	 * @param changeFinished
	 *            the change finished
	 * @param zoomLevelChanged
	 *            the zoom level changed
	 */
    protected void onEnvelopeChanged(boolean changeFinished, boolean zoomLevelChanged)
    {
        //get map envelope
        Envelope mapEnvelope = TSUtils.polygonToEnvelope(this.getExtent());
        // Without an extent, nothing is recorded and the host is not notified.
        if(mapEnvelope == null) { return; }
        
		Log.d("MAPCHANGED", String.format("MINX = %f, MINY = %f, MAXX = %f, MAXY = %f",
				mapEnvelope.getLowerLeft().getX(), mapEnvelope.getLowerLeft().getY(),
				mapEnvelope.getUpperRight().getX(), mapEnvelope.getUpperRight().getY()));

        //create extent info object
        TSMapEnvelopeInfo newEnvelope = new TSMapEnvelopeInfo();
        newEnvelope.scale = this.getScale();
        newEnvelope.resolution = this.getResolution();
        newEnvelope.x = mapEnvelope.getCenterX();
        newEnvelope.y = mapEnvelope.getCenterY();
        newEnvelope.mapEnvelope = mapEnvelope;

        //assign the last map extent info
        lastMapEnvelopeInfo = newEnvelope;

        if(changeFinished)
        {
			// The max-scale check runs first. If the current scale, rounded to 3 decimals, is
			// below the limit from the selected views, the map zooms to that limit and this call
			// returns before the grid, layers or host are updated.
			double visibleLayersScaleLimit = this.getMaxScaleOfVisibleLayers(0);
            if(TSUtils.round(this.getScale(),3) < TSUtils.round(visibleLayersScaleLimit,3)){
				this.zoomToScale(mapEnvelope.getCenter(), visibleLayersScaleLimit);
                return;
            }

			//set the new grid detail level
			TSCacheDetailLevel possibleLevel = grid.getOptimalGridDetailLevel();

            //change cache detail level if needed
            if(possibleLevel != grid.getCacheDetailLevel()){
				// The host hears about the detail level only when the grid's optimal level differs
				// from its current one.
				grid.setCacheDetailLevel(possibleLevel);
				this.mapViewListener.cacheDetailLevelChanged(possibleLevel);
            }


            //update grid only if envelope has changed
            if(grid != null && grid.isVisible() && !zoomToGrid()){
                // When zoomToGrid starts a zoom, the update is skipped here and left to the
                // envelope change that follows the zoom.
                grid.updateGrid(false);
            }

            //notify only after zoom or pan is finished
            NotificationManager.getDefaultNotificationManager().notifyObservers("EnvelopeChanged", mapEnvelope);


			// Layers are copied under the lock and notified outside it, so layer callbacks can
			// touch the list without this method holding its lock.
			ArrayList<TSLayerView> currentListOfLayers = new ArrayList<TSLayerView>();
            synchronized (layers) {
				currentListOfLayers.addAll(layers);
			}
			//trigger end zoom on all layers
			for (TSLayerView layerView : currentListOfLayers){
                layerView.envelopeChanged();
            }
            //trigger end zoom
			for (TSLayerView layerView : currentListOfLayers){
                if(layerView.isOffLine() && layerView.isSelected()){
                	// Only selected views in offline mode on the dynamic engine refresh, and only
                	// when the zoom level changed; pans leave them alone.
                	if(layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer && zoomLevelChanged){
                        try {
							layerView.refreshLayerView();
                        } catch (InvalidLayerViewStatusException e) {}
                    }
                }
            }

            // The dummy layer's tiles are cleared after every finished change.
            dummyLayer.clearTiles();
        }

        // Sent for both in-progress and finished changes. An in-progress call (changeFinished
        // false) only refreshes lastMapEnvelopeInfo before reaching this line.
        mapViewListener.onEnvelopeChanged(changeFinished, zoomLevelChanged, lastMapEnvelopeInfo);
    }
    
    @Override
	public void prePointerMove(float fromx, float fromy, float tox, float toy) {
        // Only logs and forwards; the pan itself is handled in postPointerMove.
        Log.d("TSGridTouchHandler", "ACTIVITY prePointerMove ....");
        if(onPanListener != null) {
        	onPanListener.prePointerMove(fromx, fromy, tox, toy);
        }
	}
	/* (non-Javadoc)
	 * @see com.esri.android.map.event.OnPanListener#postPointerMove(float, float, float, float)
	 */
    @Override
	public void postPointerMove(float fromx, float fromy, float tox, float toy) {
        Log.d("TSGridTouchHandler", "ACTIVITY postPointerMove ....");
        this.onEnvelopeChanged(false, false);

        // A drag of 3 px or more on either axis ends NAVIGATION or COMPASS mode. Example: a move
        // from (100,100) to (102,104) covers 4 px vertically and switches to OFF; a move to
        // (102,102) does not.
        if((navigationType == NavigationType.NAVIGATION || navigationType == NavigationType.COMPASS) &&
                (Math.abs(fromx - tox) >= 3 || Math.abs(fromy - toy) >= 3)){
            //map pan detected
            this.changeNavigationType(NavigationType.OFF);
        }
        
        if(onPanListener != null) {
        	onPanListener.postPointerMove(fromx, fromy, tox, toy);
        }
	}
    
	/* (non-Javadoc)
	 * @see com.esri.android.map.event.OnPanListener#prePointerUp(float, float, float, float)
	 */
	@Override
	public void prePointerUp(float fromx, float fromy, float tox, float toy) {
    	Log.d("TSGridTouchHandler", "ACTIVITY prePointerUp ....");
    	if((navigationType == NavigationType.NAVIGATION || navigationType == NavigationType.COMPASS)
                && (Math.abs(fromx - tox) >= 3 || Math.abs(fromy - toy) >= 3)){
    		//map pan detected
            this.changeNavigationType(NavigationType.OFF);
    		Log.d("TSGridTouchHandler", "ACTIVITY onMove ....changeNavigationType OFF");
    	}else if(navigationType != NavigationType.OFF){
    		// Taps and smaller moves re-apply the current mode, which recenters on the known
    		// location and restores its auto-pan mode.
    		this.changeNavigationType( navigationType );
    	}

        this.onEnvelopeChanged(false, false);
        
        if(onPanListener != null) {
        	onPanListener.prePointerUp(fromx, fromy, tox, toy);
        }
    }
            
    @Override
	public void postPointerUp(float fromx, float fromy, float tox, float toy) {
        if((navigationType == NavigationType.NAVIGATION || navigationType == NavigationType.COMPASS)
        		&& (Math.abs(fromx - tox) >= 3 || Math.abs(fromy - toy) >= 3)){
        	//map pan detected
            this.changeNavigationType(NavigationType.OFF);
        }else if(navigationType != NavigationType.OFF){
            this.changeNavigationType( navigationType );
        }

        // Only the pointer-up after the move reports the change as finished; the earlier pan
        // callbacks report it as in progress.
        this.onEnvelopeChanged(true, false);
        
        if(onPanListener != null) {
        	onPanListener.postPointerUp(fromx, fromy, tox, toy);
        }
	}
	/* (non-Javadoc)
	 * @see com.esri.android.map.event.OnZoomListener#preAction(float, float, double)
	 */
	@Override
	public void preAction(float pivotX, float pivotY, double factor) {
        Log.d("TSGridTouchHandler", "ACTIVITY preAction ....");

    	if(onZoomListener != null) {
			onZoomListener.preAction(pivotX, pivotY, factor);
    	}
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        Log.d("TSGridTouchHandler", String.format("ACTIVITY onTouchEvent ....%d",event.getAction()));

		return super.onTouchEvent(event);
	}

    /* (non-Javadoc)
	 * @see com.esri.android.map.event.OnZoomListener#postAction(float, float, double)
	 */
	@Override
	public void postAction(float pivotX, float pivotY, double factor) {
        Log.d("TSGridTouchHandler", "ACTIVITY postAction ....");
        
        // A completed zoom gesture counts as a finished change with a zoom-level change. In either
        // navigation mode it then recenters on the known location.
        this.onEnvelopeChanged(true, true);

		boolean isGPSKnown = getLocationDisplayManager().getLocation() != null;

		if( navigationType == NavigationType.NAVIGATION && isGPSKnown){
			centerAtPointAnimated(getLocationDisplayManager().getPoint());
            getLocationDisplayManager().setAutoPanMode(AutoPanMode.LOCATION);
		}else if( navigationType == NavigationType.COMPASS && isGPSKnown){
			centerAtPointAnimated(getLocationDisplayManager().getPoint());
            getLocationDisplayManager().setAutoPanMode(AutoPanMode.COMPASS);
        }
		
		if(onZoomListener != null) {
	    	onZoomListener.postAction(pivotX, pivotY, factor);
		}
	}
    
    /**
     * Start gps.
     *
     * @return true, if location services are enabled
     */
    @SuppressWarnings("deprecation")
	private boolean startGPS(){

        LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		// Location services count as enabled when either the GPS or the network provider is on.
		boolean locationServicesEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

        boolean result = true;
        // Disabled services are reported and make the result false, but the one-shot listener
        // below is still set up.
        if(!locationServicesEnabled){
            mapViewListener.locationListenerFailed(true);
            result = false;
        }

        	// Runs only while no first-location listener is pending. A call made after a location
        	// has been delivered creates a new listener.
        	if(locationListener == null) {

			gpsStarted = true;

				locationListener = new LocationListener() {
				@Override
					public void onStatusChanged(String paramString,
							int paramInt, Bundle paramBundle) {
					}
				@Override
					public void onProviderEnabled(String paramString) {
					// When a provider is turned on, the last known GPS location, or failing that
					// the network location, is fed straight to onLocationChanged. Exceptions from
					// the location manager are printed and treated as no location.
					if(locationListener != null) {
							Location location = null;
							try {
								location = locationManager
										.getLastKnownLocation(LocationManager.GPS_PROVIDER);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
                    	if(location == null) {
								try {
									location = locationManager
											.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							if (location != null)
								locationListener.onLocationChanged(location);
					}
				}
				@Override
					public void onProviderDisabled(String paramString) {
				}
				@Override
					public void onLocationChanged(Location location2) {
						// On the first non-null location: the location display is started, this
						// listener unregisters itself, and the stored navigation type is applied
						// again with a known location. The field is then cleared so a later
						// startGPS can create a new listener.
						if(location2 != null && locationListener != null) {
                    	if(!TSMapView.this.getLocationDisplayManager().isStarted())
								TSMapView.this.getLocationDisplayManager().start();
							locationManager.removeUpdates(this);
                    	TSMapView.this.changeNavigationType(navigationType);
							locationListener = null;
						}
					}
					};

				// A cached location is tried first, GPS before network. Only when neither exists
				// are updates requested from both providers, with no minimum time or distance.
				Location location = null;

            try {
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


            } catch (Exception ex) {
					ex.printStackTrace();
            }

            if (location == null) {
            	try {
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


            	} catch (Exception ex) {
					ex.printStackTrace();
            }
            }

            if (location != null){
					locationListener.onLocationChanged(location);
            }else{
            	try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
            }
        }

        // The result reflects only whether location services were enabled, not whether a location
        // exists.
        return result;
    }

    @Override
    public Envelope getCurrentMapExtent() {
		return TSUtils.polygonToEnvelope(getExtent());
    }

    @Override
	public boolean getLastTimeNetworkAvailable() {
        // Reports the state last seen by the connection check, not the result of a fresh test.
        return _lastTimeNetworkAvailable;
    }

    /* (non-Javadoc)
	 * @see com.esri.android.map.event.OnLongPressListener#onLongPress(float, float)
	 */
    @Override
    public boolean onLongPress(float arg0, float arg1) {
    	// The external long-press listener is asked first. The host listener is asked only when
    	// that listener is absent or returns false.
    	if((onLongPressListener != null 
    			&& onLongPressListener.onLongPress(arg0, arg1)) 
    			|| mapViewListener.onLongPress(arg0, arg1)) {
            return true;
        }

		return false;
	}

    /**
     * Runs one connectivity check synchronously on the caller's thread, so a change is acted on
     * now instead of at the next poll.
     */
    public void fieldModeChanged(){
    	//re-check the network connection now
        this.connectionTimerTask.run();
    }

    /**
     * Same lookup as getLayerViewForLayerID, locking the list through getGRIDLayers.
     */
    private TSLayerView getAlreadyLoadedLayerView(int layerID){
    	synchronized (this.getGRIDLayers()) {
	        for (TSLayerView lw : this.getGRIDLayers()){
	            if(lw.getInternalID() == layerID){
	                return lw;
	            }
	        }
	    }
        return null;
    }
    
    /**
     * Counts how many of the view's online and offline layers are in the given array: 0, 1 or 2. A
     * null or empty array gives 0.
     */
    private int getAddedLayersCount(Layer[] mapLayers, TSLayerView layerView) {
    	int retVal = 0;
		if (mapLayers != null && mapLayers.length != 0) {
	        List<Layer> mapLayerList = Arrays.asList( mapLayers );
	    	if (mapLayerList != null && mapLayerList.size() != 0) {
		    	if (layerView.getOnlineLayer() != null &&
		        		mapLayerList.contains(layerView.getOnlineLayer())) {
		    		++ retVal;
		    	}
		    	if (layerView.getOfflineLayer() != null &&
		        		mapLayerList.contains(layerView.getOfflineLayer())) {
		        	++ retVal;
		        }
		    }
		}
    	return retVal;
    }
    
    /**
	 * Gets the markups.
	 * 
	 * @return the markups
	 */
    public List<TSMarkup> getMarkups() {
    	// Requires initialize; the list comes from grLayer.
    	return this.grLayer.getMarkups();
    }		
	/**
	 * The sketcher
	 */
	private TSMarkupSketcher sketcher;
	/**
	 * Gets the sketcher.
	 * 
	 * @return the sketcher
	 */
	public TSMarkupSketcher getSketcher() {
		return sketcher;
	}
	/**
	 * Sets the sketcher
	 * @param sketcher The sketcher
	 */
	public void setSketcher(TSMarkupSketcher sketcher) {
		// A non-null sketcher is wired back to this view and to the current graphics layer; null
		// simply clears the field.
		this.sketcher = sketcher;
		if(this.sketcher != null) {
			this.sketcher.setMarkupsViewDelegate(this);
			this.sketcher.setGraphicsLayer(this.grLayer);
		}
	}
	
	/**
	 * Flag indicating wheter is in sketch mode
	 */
	private boolean sketchMode;
	
	/**
	 * @see TSMarkupDelegate#isInSketchMode()
	 */
	@Override
	public boolean isInSketchMode() {
		return sketchMode;
	}
	
	/**
	 * @see TSMarkupDelegate#enterSketchMode() 
	 */
	@Override
	public TSSketchGraphicsLayer enterSketchMode() {
		// Both methods are idempotent. Entering shows the sketch layer and hides the markup
		// graphics; leaving does the reverse.
		if(!sketchMode) {
			this.skLayer.setVisible(true);
			this.grLayer.setVisible(false);
			sketchMode = true;
		}
		return getSketchGraphicsLayer();
	}
	
	/**
	 * @see TSMarkupDelegate#leaveSketchMode()
	 */
	@Override
	public void leaveSketchMode() {
		if(sketchMode) {
			this.skLayer.setVisible(false);
			this.grLayer.setVisible(true);
			sketchMode = false;
		}
	}

	@Override
	public void clearSketchLayer() {
		this.skLayer.clearLayer();
	}

	/**
	 * @see TSMarkupDelegate#getMapView()
	 */
	@Override
	public TSMapView getMapView() {
		return this;
	}

	/**
	 * @see TSMarkupsViewDelegate#willRequireGPS()
	 */
	@Override
	public boolean willRequireGPS() {
	  // Goes through startGPS, so it can re-apply the navigation type when a cached location
	  // exists. It reports only whether location services are on.
	  return this.startGPS();
	}
	
	/**
	 * @see TSMarkupDelegate#markupWillEdit()
	 */
	@Override
	public void markupWillEdit() {
		//do nothing here
	}

	/**
	 * Gets the GPS position
	 * @return The GPS position
	 */
	@Override 
	public Point getCurrentGPSPosition() {
		Point gps = getLocationDisplayManager().getPoint();
		// Null when the location display has no point; otherwise the point is projected into the
		// map's spatial reference.
		return gps != null ? (Point) GeometryEngine.project(gps, null, getSpatialReference()) : null;
	}

	/**
	 * @see TSMarkupDelegate#centerToPoint(Point)
	 */
	@Override
	public void centerToPoint(Point point) {
		this.centerAtPointAnimated(point);
	}

	
	/**
	 * Starts drawing a new markup element.
	 */
	public TSMarkupSketcher drawMarkupElement(TSMarkup markup, TSMarkupElementType elementType, boolean displayMeasurement, boolean keepStyling, boolean currentLocation) {
		//Initialize the sketcher
		if(sketcher == null) {
			this.sketcher = new TSMarkupSketcher(this, this.grLayer);
		}
		
		// Each draw or edit request first creates the sketcher if setSketcher cleared it. It then
		// cancels any sketch in progress before reinitializing the sketcher.
		if(sketcher.isInitialized()){
			sketcher.cancel();
		}
		
		//Reinitialize the sketcher
		sketcher.initializeWithNewType(elementType, markup, displayMeasurement, keepStyling, currentLocation, this.getContext());
		return sketcher;
	}
	
	/**
	 * Starts drawing a new markup element from the start point.
	 */
	public TSMarkupSketcher drawMarkupElement(TSMarkup markup, TSMarkupElementType elementType, boolean displayMeasurement, boolean keepStyling, Point startPoint) {
		//Initialize the sketcher
		if(sketcher == null) {
			this.sketcher = new TSMarkupSketcher(this, this.grLayer);
		}
		
		if(sketcher.isInitialized()){
			sketcher.cancel();
		}
		
		//Reinitialize the sketcher
		sketcher.initializeWithNewType(elementType, markup, displayMeasurement, keepStyling, startPoint, this.getContext());
		return sketcher;
	}
	
	/**
	 * Starts drawing a new markup element without using the current location.
	 */
	public TSMarkupSketcher drawMarkupElement(TSMarkup markup, TSMarkupElementType elementType, boolean displayMeasurement, boolean keepStyling) {
		return this.drawMarkupElement(markup, elementType, displayMeasurement, keepStyling, false);
	}
	
	

	/**
	 * Starts editing the markup element.
	 */
	public TSMarkupSketcher editMarkupElement(TSMarkup markup, TSMarkupElement element, boolean displayMeasurement) {	 //Initialize the sketcher
		if(sketcher == null) {
			this.sketcher = new TSMarkupSketcher(this, this.grLayer);
		}
		
		if(sketcher.isInitialized()){
			sketcher.cancel();
		}
		
		//Initialize the sketcher
		sketcher.initializeWithMarkupElement(element, markup, displayMeasurement, this.getContext());
		return sketcher;
	}

	/**
	 * Reloads the markups.
	 */
	public void loadMarkups() {
		this.grLayer.reload();
	}

	/**
	 * Gets the layer view with the given layer id.
	 */
	public TSLayerView getLayerViewForLayerID(int layerID){
		// Linear scan in list order: the first view with the ID wins, and the result is null when
		// there is none.
		synchronized (layers) {
	        for (TSLayerView lw : layers){
	            if(lw.getInternalID() == layerID){
	                return lw;
	            }
	        }
		}
        return null;
    }

    /**
	 * Gets the ids of the current layers.
	 */
    public List<Integer> getCurrentLayerIDs(boolean includeBasemaps, boolean includeCustomLayers){
        List<Integer> layerIDs = new ArrayList<Integer>();
		synchronized (layers) {
	        for (TSLayerView lw : layers){
	            // Background views are left out unless includeBasemaps is set, and custom views
	            // unless includeCustomLayers is set. The order follows the list.
	            if ((includeBasemaps || lw.getLayerType() != TSLayerType.TSLayerTypeBackground) && (includeCustomLayers || !lw.isCustom())){
	            	layerIDs.add(lw.getInternalID());
	            }
	        }
		}
        
        return layerIDs;
	}
	
	/**
	 * Set the visibility of the markup element with given id
	 * @param graphicUID	The id of the markup
	 * @param isVisible		True if the graphic will be visible, false otherwise
	 */
	@Override
	public void setMarkupElementVisibility(int graphicUID, boolean isVisible){
		grLayer.setGraphicVisible(graphicUID, isVisible);
	}
	
	/**
	 * Set visibility of all markup elements with given ids 
	 * @param graphicUIDs	Array of graphic uids which visibility will be changed
	 * @param isVisible		Whether the graphics will be visible or hidden
	 */
	@Override
	public void setMarkupElementsVisibility(int[] graphicUIDs, boolean isVisible){
		// Go through markup graphics
		for (int graphicID : graphicUIDs) {
			// Set visibility of the graphic
			setMarkupElementVisibility(graphicID, isVisible);
		}
	}
	
	/**
	 * Remove markup elements with given ids
	 * @param graphicsIds Array of graphic UIDs which will be removed
	 */
	@Override
	public void removeMarkupElements(int[] graphicsIds) {
		// Remove markup elements from the map
		grLayer.removeGraphics(graphicsIds);
	}

	/**
	 * Add markup elements from the collection and set their graphic UID back to the markup element
	 * @param markupElements Collection markup elements which will be added into the map
	 */
	@Override
	public void addMarkupElements(List<TSMarkupElement> markupElements) {
		// Create a array with markup graphics
		Graphic[] markupGraphics = new Graphic[markupElements.size()];
		// Convert markup elements into the graphics list
		for (int i = 0; i < markupGraphics.length; i++) {
			// Graphics are added in one batch, and the returned IDs are written back by position,
			// so element i receives the ID at index i.
			markupGraphics[i] = markupElements.get(i).getMarkupGraphic();
		}
		// Add list of graphics into the grLayer and get their graphic ids
		int[] addedGraphicIds = grLayer.addGraphics(markupGraphics);
		// Setting the graphic uis into the origin markup elements
		for (int i = 0; i < addedGraphicIds.length; i++) {
			markupElements.get(i).setGraphicId(addedGraphicIds[i]);
		}
	}
	
	/**
	 * Update drawing order of the markup elements associated with the markup
	 * @param markup	The markup whose markup elements drawing order will be updated
	 */
	@Override
	public void updateMarkupsDrawingOrder(TSMarkup markup) {
		throw new UnsupportedOperationException("Not implemented yet!");
	}
	
	/**
	 * @see TSMarkupDelegate#markupDeleted(TSMarkup)
	 */
	@Override
	public void markupDeleted(TSMarkup markup) {
		// Remove the markup from the grLayer
		grLayer.removeMarkup(markup);
	}

	/**
	 * @see TSMarkupDelegate#centerToGeometry(Geometry)
	 */
	@Override
	public void centerToGeometry(Geometry geometry) {
		// Center the map into geometry
		setExtent(geometry, 200, true);
	}
	
	/**
	 * Centers the map into the geometry.
	 */
	public void centerToGeometry(Geometry geometry, boolean animated) {
		// Center the map into geometry with or without animation
		setExtent(geometry, 200, animated);
	}

	/**
	 * Gets the current map scale.
	 */
	public double getCurrentMapScale(boolean mapServiceScales) {
		// Gets the currentMapResolution
		double currentMapResolution = getCurrentMapResolution(mapServiceScales);
		// Produces the current map scale value from current mapResolution (pixels per meter)
		return 3779.52 * currentMapResolution;
	}
	
	/**
	 * Gets the current map resolution, optionally snapped to the nearest GRID tile info resolution.
	 */
	public double getCurrentMapResolution(boolean mapServiceResolutions) {
		double currentMapResolution = getResolution();
		
		// Are the map scales required?
		if (mapServiceResolutions) {
			double minResolutionDiff = Double.MAX_VALUE;
			double mapServiceResolution = Double.MAX_VALUE;
			TSGRIDTileInfo tileInfo = TSGRIDTileInfo.getGRIDTileInfo();
			// Scans the GRID LODs in order, keeping the closest resolution, and stops at the first
			// LOD that is not strictly closer; the LODs must therefore run in one direction.
			// Example: with LODs 8, 4, 2, 1 and a current resolution of 3, the differences are 5,
			// 1, 1. 8 and then 4 are taken, 2 ties and ends the scan, and the result is 4.
			for (AGSLOD currentLod : tileInfo.getLods()) {
				// Current resolution difference from current map resolution
				double currentResolutionDiff = Math.abs(currentLod.resolution - currentMapResolution);

				// Is the current resolution difference better than minimum resolution difference?
				if (minResolutionDiff == Double.MAX_VALUE
						|| minResolutionDiff > currentResolutionDiff) {
					// Current LOD by resolution is a best candidate
					// Update the map service resolution according the LOD resolution
					mapServiceResolution = currentLod.resolution;
					// Update minimum resolution difference
					minResolutionDiff = currentResolutionDiff;
				} else {
					//The previous resolution is a better candidate, so break off the cycle
					break;
				}
			}

			// With an empty LOD list, the scan leaves Double.MAX_VALUE here.
			currentMapResolution = mapServiceResolution;
		}
		
		
		return currentMapResolution;
	}
	
	// MARKUPS DELEGATE METHODS	
	/**
	 * @see TSMarkupDelegate#markupUpdated(TSMarkup)
	 */
	@Override
	public void markupUpdated(TSMarkup markup) {
		grLayer.markupUpdated(markup);
	}

	/**
	 * @see TSMarkupDelegate#markupElementsUpdated()
	 */
	@Override
	public void markupElementsUpdated() {
	}

	/**
	 * @see TSMarkupDelegate#markupInserted(TSMarkup)
	 */
	@Override
	public void markupInserted(TSMarkup markup) {
		this.getMarkups().add(markup);
	}

	/**
	 * @see TSMarkupDelegate#markupWillRevert(TSMarkup)
	 */
	@Override
	public void markupWillRevert(TSMarkup savedVersion) {
	}

	/**
	 * @see TSMarkupDelegate#markupDidRevert(TSMarkup)
	 */
	@Override
	public void markupDidRevert(TSMarkup savedVersion) {
	}
	
	/**
	 * @see TSMarkupDelegate#markupsViewControllerDelegate()
	 */
	@Override
	public TSMarkupsViewControllerDelegate markupsViewControllerDelegate() {
		return null;
	}

	/**
	 * Get number of layer loading errors for layer with id
	 * @param layerID - ID of the layer which number of loading errors will be returned
	 */
	public int numberOfLayerLoadErrors(int layerID) {
		// Zero for IDs with no recorded failure, including after a reset. Requires initialize,
		// which creates the map.
		Integer counter = layersLoadingErrorCounters.get(layerID);
		return counter != null ? counter : 0;
	}
	
	/**
	 * Increase the layer loading error counter for layer with id
	 * @param layerID ID of the layer which counter will be increased
	 */
	private void increaseLayerLoadingErrorCounter(int layerID) {
		Integer counter = layersLoadingErrorCounters.get(layerID);
    	// The first failure stores 1 and each later failure adds 1; a successful load of the same
    	// ID removes the entry.
    	int newValue = counter != null ? counter + 1 : 1 ;
    	layersLoadingErrorCounters.put(layerID, newValue);
	}

	/**
	 * Resets the layer loading error counter for layer with id
	 * @param layerID ID of the layer which counter will be reset
	 */
	private void resetLayersLoadingErrorCounter(int layerID) {
		// Boxed explicitly so the key matches the Integer keys stored in the map.
		layersLoadingErrorCounters.remove(Integer.valueOf(layerID));
	}

	/**
	 * Resets all layers loading error counters
	 */
	public void resetLayersLoadingErrorCounters() {
		// Clears the counts for every layer ID at once.
		layersLoadingErrorCounters.clear();
	}
}
