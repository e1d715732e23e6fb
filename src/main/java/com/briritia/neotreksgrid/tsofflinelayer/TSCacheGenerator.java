/*
 * Runs offline map-tile caching jobs as an Android service: downloading or updating tiles for the
 * grid's selected area, uninstalling them, deleting cache histories, recomputing history envelopes
 * after a layer removal, and converting tiles already stored in layer caches. A client binds,
 * calls initialize with layer views, grid, action type and histories, and then calls start, which
 * dispatches on the action type. Download requests run on a pausable four-thread pool; layer
 * caches report back through tileCached and tileCacheFailed, and multi-layer results are sliced on
 * a two-thread pool that reports through tileSliced. Each of these paths ends in the synchronized
 * updateProgress, which compares the shared atomic counters tilesProcessed and tilesToProcess to
 * report progress, end the job and re-arm a main-thread inactivity timeout. A static proxy
 * forwards the ITSCacheGenerator calls to whatever instance the static cacheGenerator field holds
 * at call time.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import static com.briritia.neotreksgrid.TSCacheDetailLevel.TSCacheDetailLevelBasemapScale;
import static com.briritia.neotreksgrid.TSLayerType.TSLayerTypeBackground;
import static com.briritia.neotreksgrid.tslayers.TSLayerView.NTLayerViewStatus.NTLayerViewStatusFailed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSCacheAction;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSRequestAlreadySubmittedException;
import com.briritia.neotreksgrid.tslayers.ICacheableLayer;
import com.briritia.neotreksgrid.tslayers.PendingRequestForTile;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tslayers.TSLayerView.InvalidLayerViewStatusException;
import com.briritia.neotreksgrid.tsofflinelayer.TSGrid.EnvelopeWithZoomLevel;
import com.briritia.neotreksgrid.tsofflinelayer.TSGrid.TSTileSelectionInfo;
import com.briritia.neotreksgrid.tsopenstreetmapservicelayer.TSOpenStreetMapServiceLayer;
import com.briritia.neotreksgrid.tstiledmapservicelayer.TSTiledMapServiceLayer;
import com.briritia.neotreksgrid.utilities.PausableThreadPoolExecutor;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor.ConnectionStatus;
import com.briritia.neotreksgrid.utilities.comparators.PriorityComparator;
import com.briritia.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the class responsible for downloading, updating, uninstalling,
 * removing history, and optimizing caches. The actual "caching" is done by
 * TSLayerCache. This handles coordinating with each of its layers to tell them
 * when they are ready to begin caching.
 */
public abstract class TSCacheGenerator extends Service implements ITSCacheGenerator, ITSLayerCacheDelegate, TSNetworkMonitor.ConnectionCallBack, TSTileConvertOperationDelegate {
	private final static String TAG = "TSCacheGenerator";
    private final static String TAG_TILECONVERT= "TILECONVERT";
    public static final int TILE_DOWNLOAD_THREAD_COUNT = 4;

	/**
	 * Download pool with four core and four maximum threads and zero keep-alive. Tile requests
	 * receive it through getExecutor and submit themselves to it. pauseCaching and resumeCaching
	 * pause and resume it, and cancel calls restart on it.
	 */
	private PausableThreadPoolExecutor executor = new PausableThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS);
	/**
	 * Slicing pool with two fixed threads. Every operation submitted here has its Future stored in
	 * conversionTasks, so cancelSliceAndDiceOperationsFor1024Tiles can interrupt them all as a
	 * group.
	 */
	private ThreadPoolExecutor tileConvertExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);

	/**
	 * Chooses the branch taken by start, the finishing branch of updateProgress, and whether pause
	 * and resume are allowed. It is set only by initialize.
	 */
	protected TSCacheAction actionType;
	/**
	 * Status text passed to the delegate with each progress update, for example "Downloading" or
	 * "Optimizing".
	 */
	private String operation;
	protected List<TSLayerView> layerViews;
	protected TSGrid grid;
	// array of cache histories
	protected TSCacheHistory[] cacheHistory;
	private NotificationCompat.Builder builder;
	private NotificationManager notificationManager;
	/**
	 * Volatile because it is read by the timeout runnable on the main thread and written by
	 * worker-thread callbacks and by the action methods.
	 */
	private volatile boolean _isInProgress;
	/**
	 * Denominator of progress. Download first sets it from the selection estimate and then
	 * replaces it with the number of submitted requests. Slicing sets it to the number of queued
	 * conversion operations.
	 */
	private AtomicInteger tilesToProcess = new AtomicInteger();
	private AtomicInteger tilesProcessed = new AtomicInteger();
	private AtomicInteger tilesFailedToCache = new AtomicInteger();
	/**
	 * dateStart is set when a download begins and dateEnd when it finishes. Their difference in
	 * whole seconds is the divisor for the throughput reported to the delegate.
	 */
	private Date dateStart;
	private Date dateEnd;
	/**
	 * Total cache size in MB as reported by the delegate. The size before is taken when a download
	 * starts and the size after when it finishes. The difference is the amount added.
	 */
	private double cacheSizeBefore;
	private double cacheSizeAfter;
	/**
	 * Bound to the main looper, so the timeout runnable runs on the UI thread no matter which
	 * thread arms it.
	 */
	private Handler downlaodTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps each queued conversion operation to its Future. Entries are added by tileCached and by
     * queueSliceAndDiceOperationsFor1024Tiles, and are removed only by clearing the whole map.
     */
    private ConcurrentHashMap<TSTileConvertOperation,Future<?>> conversionTasks = new ConcurrentHashMap<TSTileConvertOperation, Future<?>>();

    /**
     * One notification id is shared by the download notification's post, update and cancel calls,
     * so each call replaces the same notification.
     */
    private static final int downloadnotificationid = 1;

	/**
	 * Database ids of the layers that took part in an update run, each added once. The list is
	 * allocated only when actionDownload runs with update set to true.
	 */
	protected List<Integer> updatedLayerViews;
	/**
	 * 240 000 ms, that is four minutes without any progress, before the timeout runnable acts.
	 */
	private final static int downloadTimeout = 240 * 1000;
	/**
	 * Static instance that the proxy, and actionDownload's call to prepareForCaching, go through.
	 * It has to be non-null before either is used.
	 */
	public static TSCacheGenerator cacheGenerator = null;
	/**
	 * All requests built by the current download, sorted by priority before submission. It is
	 * cleared when a new download is built, on cancel and on completion, and the debug report
	 * reads it. Access is wrapped in a synchronized list because callbacks arrive from pool
	 * threads.
	 */
	private List<TileCacheRequest> requestsArray = Collections.synchronizedList(new ArrayList<TileCacheRequest>());

    /**
     * These three lists are filled only when GridConstants.DEBUG is on. The debug report uses them
     * to compare processed and failed requests against requestsArray.
     */
    private volatile List<ProcessHistory> hProcessed = Collections.synchronizedList(new ArrayList<ProcessHistory>());
	private volatile List<TileCacheRequest> rProcessed = Collections.synchronizedList(new ArrayList<TileCacheRequest>());
	private volatile List<ProcessHistory> rFailed = Collections.synchronizedList(new ArrayList<ProcessHistory>());
	/**
	 * Fires after downloadTimeout ms with no progress. While the pool is paused it only re-arms
	 * itself. For a download or update in which every cacheable layer reports caching completed,
	 * it forces completion. In every other case it cancels the job, sends a crash report with the
	 * counters and tells the delegate about the timeout.
	 */
	private Runnable downlaodTimeoutExpired = new Runnable() {
		public void run() {
			if (_isInProgress) {

				if (executor.isPaused()) {
					Log.d("CachDownloadTimeout", "download paused - restart timeout");
					resetDownloadTimeout(true);
				}
				else {
					// if all layers are cached, just finish
					if (actionType == TSCacheAction.TSCacheActionDownload || actionType == TSCacheAction.TSCacheActionUpdate) {
						// Layer views without a cache, with no cache delegate, or whose current
						// layer is not an ICacheableLayer leave the flag untouched. Views that
						// throw InvalidLayerViewStatusException are skipped, so the first
						// incomplete cacheable layer is the only thing that clears the flag.
						boolean allLayersCached = true;
						for (TSLayerView layerView : layerViews) {
							try {
								if (layerView.hasCache() && layerView.getCache().getDelegate() != null)
									if (layerView.getCurrentLayer() instanceof ICacheableLayer) {
										ICacheableLayer dyn = (ICacheableLayer) layerView.getCurrentLayer();
										if (dyn.isCachingCompleted())
											continue;
										else {
											allLayersCached = false;
											break;
										}
									}
							} catch (InvalidLayerViewStatusException e) {
								continue;
							}
						}

						// update progress to 100%
						if (allLayersCached) {
							// Making the two counters equal lets updateProgress take its
							// completion branch, which detaches delegates, runs the audit and
							// reports the finished download.
							tilesProcessed.set(tilesToProcess.get());
							updateProgress(null, "downlaodTimeoutExpired");
							return;
						}
					}

					// close popups or other all UX
					cancel();

					// send crash
					sendCrashImmediately(String.format(Locale.US, "Download timeout. Tiles to process: %d, tiles processed: %d, tiles failed: %d, date start: %s", tilesToProcess.get(), tilesProcessed.get(), tilesFailedToCache.get(), dateStart != null ? dateStart.toString() : "unknown"));

					// inform cache gen delegate
					Log.e("CachDownloadTimeout", "timeout ... expired");
					// Reached only after cancel() has already cleared _isInProgress and detached
					// the cache delegates.
					ITSCacheGeneratorDelegate delegate = getDelegate();
					if (delegate != null) {
						delegate.didTimeOutCaching();
					}
				}	
			}

		}
		

		
	};
	/**
	 * Removes any pending timeout and, when restart is true, posts a fresh one. Each progress call
	 * therefore pushes the deadline four minutes past the latest activity. Locking the handler
	 * keeps a remove from one thread and a post from another from interleaving.
	 */
	private void resetDownloadTimeout(boolean restart) {
		synchronized (downlaodTimeoutHandler) {
			downlaodTimeoutHandler.removeCallbacks(downlaodTimeoutExpired);
			if (restart == true) {
				downlaodTimeoutHandler.postDelayed(downlaodTimeoutExpired, downloadTimeout);
			}
		}

	}

	/**
	 * Receives network status changes and only logs them. Offline layers are instead filtered by
	 * isOffLine while requests are built.
	 */
	public void onConnection(ConnectionStatus status) {

		Log.d(TAG, status.name());

	}

	public boolean isPaused() {
		return executor.isPaused();
	}

	/**
	 * Written by pauseCaching and resumeCaching with their byUser argument. A successful resume
	 * therefore also overwrites it, with whatever byUser value the resume call passes.
	 */
	private boolean isPausedByUser = false;

	public boolean isPausedByUser() {
		return isPausedByUser;
	}

	/**
	 * Finalizes layer caches on a new background thread. When success is true it first saves the
	 * first cache history, then calls finalizeDownload on each eligible layer cache with the proxy
	 * instance, reporting finalization progress after each layer view, and finally calls
	 * finisher.onFinish on that same background thread.
	 */
	@Override
	public void finishCaching(final boolean success, final OnFinishCaching finisher) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (success && cacheHistory != null && cacheHistory[0] != null) {
					cacheHistory[0].SaveCache();
				}

				// total counts every layer view, including ones the filter skips, because the
				// finally block advances current for each of them. With 5 views the delegate
				// receives 0/5 first and 5/5 last.
				int total = layerViews.size();
				int current = 0;
				notifyFinalizationProgress(current,total);
				for (TSLayerView layerView : layerViews) {
					try {
						if (layerView.getLayerViewStatus() == NTLayerViewStatusFailed)
							continue; // Skip failed layers
						// Uses the same eligibility filter as prepareForCaching and
						// actionDownload. At basemap-scale detail only background layers pass. A
						// background layer passes only if it is selected when some selected
						// basemap has a cache; when none has, it passes only if it is the default
						// cached basemap. Any other layer passes only if it is selected.
						if (grid.getCacheDetailLevel() == TSCacheDetailLevelBasemapScale && layerView.getLayerType() != TSLayerTypeBackground) {
							// No cached stuff for home screen save tiles
							continue;
						}
						if (layerView.getLayerType() == TSLayerTypeBackground) {
							if (isSelectedBasemapCacheable()) {
								if (!layerView.isSelected())
									continue;// More than one basemap selected,
												// process just the selected one
							} else if (!layerView.isDefaultCachedBasemap())
								continue; // No cached basemaps selected save
											// tiles
						} else if (!layerView.isSelected())
							continue;
						if (layerView.isSelected() || layerView.getLayerType() == TSLayerTypeBackground) {
							if (layerView.hasCache()) {
								// Passes the static proxy rather than this, so the cache calls
								// back through whatever instance cacheGenerator points to.
								layerView.getCache().finalizeDownload(success, GetICacheGeneratorInstance());
							}
						}
					} catch (InvalidLayerViewStatusException e) {
					}
					finally {
						current++;
						notifyFinalizationProgress(current,total);
					}
				}
				// Runs on the background thread created above, not on the main thread.
				finisher.onFinish();

			}
		})).start();
	}

	/**
	 * Exceptions thrown by the delegate are swallowed, so a failing listener does not stop the
	 * finalization loop in finishCaching.
	 */
	private void notifyFinalizationProgress(final int current, final int total) {
		try {
			ITSCacheGeneratorDelegate delegateReference = getDelegate();
			if (delegateReference != null)
				delegateReference.cacheFinalizationProgressUpdate(current,total);
		}  catch (Exception e) {
		}
	}

	/**
	 * Calls prepareForDownload on the cache of every layer view that passes the shared eligibility
	 * filter. actionDownload runs this before it assigns delegates and histories to those caches.
	 * Layer views whose status throws are skipped.
	 */
	public void prepareForCaching() {
		for (TSLayerView layerView : layerViews) {
			if (grid.getCacheDetailLevel() == TSCacheDetailLevelBasemapScale && layerView.getLayerType() != TSLayerTypeBackground) {
				// No cached stuff for home screen
				continue;
			}
			if (layerView.getLayerType() == TSLayerTypeBackground) {
				if (isSelectedBasemapCacheable()) {
					if (!layerView.isSelected())
						continue;// More than one basemap selected, process just
									// the selected one
				} else if (!layerView.isDefaultCachedBasemap())
					continue; // No cached basemaps save tiles
			} else if (!layerView.isSelected())
				continue;
			if (layerView.isSelected() || layerView.getLayerType() == TSLayerTypeBackground) {
				try {
					if (layerView.hasCache())
						layerView.getCache().prepareForDownload();
				} catch (InvalidLayerViewStatusException e) {
				}
			}
		}

	}

	/**
	 * Called by conversion operations as each finishes. Synchronized on this, like updateProgress,
	 * tileCached and tileCacheFailed, so the counter checks and updates are not interleaved. A
	 * null request counts one tile per call, which matches slicing jobs, where tilesToProcess
	 * equals the number of queued operations.
	 */
	public synchronized void tileSliced(TSTileConvertOperation tsTileConvertOperation) {
        TileCacheRequest request = tsTileConvertOperation.getRequest();
        if ( request != null) {
            // The convert operations that tileCached creates carry MultiLayerTileCacheRequest
            // objects, which is what this cast expects. When several sublayer operations were
            // queued for one request, the request counts as processed once, when
            // getSlicingProgress reaches 1 or more, and not once per operation.
            MultiLayerTileCacheRequest multiLayerTileCacheRequest = (MultiLayerTileCacheRequest) request;
            multiLayerTileCacheRequest.tilesSliced();
            multiLayerTileCacheRequest.addDebugEvent(String.format("Tile sliced, slicing progress %f", 100 * multiLayerTileCacheRequest.getSlicingProgress()));
            // slicing of the request is finished
            if (multiLayerTileCacheRequest.getSlicingProgress() >= 1.) {
                multiLayerTileCacheRequest.setProcessed(true);
                tilesProcessed.addAndGet(1);
                logProcessedRequest(request);
            }
        }
        else {
            // Here the request is null, so no MultiLayerTileCacheRequest bookkeeping applies.
            tilesProcessed.addAndGet(1);
            logProcessedRequest(request);
        }
		updateProgress(request, "tileSliced");
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "Service created");
		// Lets the concrete service publish itself, for example into the static field the proxy
		// forwards to.
		onCreateSetStaticInstance();
	}
	
	protected abstract void onCreateSetStaticInstance();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		Log.d(TAG, "Received start id " + startId + ": " + intent);
		
		ITSCacheGeneratorDelegate delegate = getDelegate();
		if (delegate != null)
			delegate.cacheGeneratorServiceStarted();
		// START_STICKY asks Android to recreate the service after it is killed, so the service
		// lives until it is stopped explicitly.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d("TSCacheService", "Service destroyed");
		// Stops the timeout and interrupts both pools. shutdownNow leaves the pools unusable, so
		// this instance cannot run another job afterwards.
		resetDownloadTimeout(false);
		executor.shutdownNow();
		tileConvertExecutor.shutdownNow();
	}

	// Binder given to clients
	private final IBinder mBinder = new TSCacheServiceBinder();
	
	/**
	 * Class used for the client Binder.
	 */
	public class TSCacheServiceBinder extends Binder {
		/**
		 * Package-private accessor that bound clients use to reach this service instance through
		 * the binder.
		 */
		TSCacheGenerator getService() {
			// Return this instance so clients can call public methods
			return TSCacheGenerator.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("TSCacheService", "Service binded");
		return mBinder;
	}

	/**
	 * Wraps the single history in a one-element array. The download and getCacheHistory read only
	 * element 0.
	 */
	public void initialize(List<TSLayerView> layerViews, TSGrid grid, TSCacheAction actionType, TSCacheHistory cacheHistory) {
		initialize(layerViews, grid, actionType, new TSCacheHistory[] { cacheHistory });
	}

	/**
	 * Only stores the references; it does not reset counters or state. It must run before start,
	 * because start switches on actionType, and switching on a null enum throws
	 * NullPointerException.
	 */
	public void initialize(List<TSLayerView> layerViews, TSGrid grid, TSCacheAction actionType, TSCacheHistory[] cacheHistory) {
		this.layerViews = layerViews;
		this.grid = grid;
		this.actionType = actionType;
		this.cacheHistory = cacheHistory;
	}

	/**
	 * Stops the current job and rolls back shared state. It logs the debug report before
	 * requestsArray is cleared, clears the progress flag and timeout, restarts the download pool,
	 * tells each cacheable layer to cancel and detaches the cache delegates, restores the grid's
	 * detail level after a basemap-scale session, removes the download notification, reports full
	 * progress with a cancel message and deletes temporary cache files.
	 */
	public void cancel() {
		createCachingDebugReport();
		// Cleared only after createCachingDebugReport, so the report still sees the requests of
		// the cancelled run.
		requestsArray.clear();
		_isInProgress = false;
		resetDownloadTimeout(false);
		executor.restart();
		if (layerViews != null) {
			for (TSLayerView layerView : layerViews) {
				try {
					if (layerView.hasCache()) {
						if (layerView.getCurrentLayer() instanceof ICacheableLayer) {
							ICacheableLayer dyn = (ICacheableLayer) layerView.getCurrentLayer();
							dyn.cancelCaching();
						}
						// Undoes the setDelegate(this) made in actionDownload for this layer's
						// cache.
						layerView.getCache().setDelegate(null);
					}
				} catch (InvalidLayerViewStatusException e) {
				}
			}
		}
		// Basemap-scale selections are temporary. Their selected tiles are cleared and the grid
		// goes back to its optimal detail level.
		if (grid != null && grid.getCacheDetailLevel() == TSCacheDetailLevelBasemapScale) {
			grid.clearSelectedTiles();
			grid.setCacheDetailLevel(grid.getOptimalGridDetailLevel());
		}
		if (actionType == TSCacheAction.TSCacheActionDownload && notificationManager != null) {
			notificationManager.cancel(downloadnotificationid);
		}
		ITSCacheGeneratorDelegate delegate = getDelegate();
		operation = "Canceling, please wait ...";
		if (delegate != null)
			delegate.cacheProgressUpdate(1.0f, operation);
		CacheTempFile.deleteTempFilesDBAndStorage();
	}

	/**
	 * When a job is already running, start only returns the current tilesToProcess. Otherwise it
	 * runs the action chosen by actionType and returns tilesToProcess as it stands afterwards,
	 * which after a download is the number of requests actually submitted.
	 */
	public int start() {
		if (isInProgress()) {
            Log.e(TAG, "Running task which is already in progress.");
            return tilesToProcess.get();
        }
        // Any conversions still queued or running are interrupted before each new action, so a
        // slicing job does not overlap the next one.
        cancelSliceAndDiceOperationsFor1024Tiles();
		switch (actionType) {
		case TSCacheActionDownload:
			actionDownload(false);
			// The system notification is built only for plain downloads. Updates get progress
			// through the delegate only.
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}
			Intent intent = getNotificationTargetIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT makes an existing pending intent take the new intent's extras.
			PendingIntent pend = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder = new NotificationCompat.Builder(this);
			builder.setContentIntent(pend);
			builder.setContentTitle("Cache Download").setContentText("Download in progress").setSmallIcon(android.R.drawable.ic_dialog_map);
			// The maximum is the submitted request count computed by actionDownload, with current
			// progress 0.
			builder.setProgress(tilesToProcess.get(), 0, false);

			// Taking the same lock as updateProgress means that a download which already finished,
			// such as one with zero requests, has cleared _isInProgress, so no notification is
			// posted for it.
			synchronized (this) {
				if (_isInProgress)
					notificationManager.notify(downloadnotificationid, builder.build());
			}
			// Only the download branch arms the timeout here. Updates arm it on their first
			// progress report while _isInProgress is true.
			resetDownloadTimeout(true);
			break;
		case TSCacheActionRemove:
			actionRemove();
			break;
		case TSCacheActionRemoveHistory:
			actionRemoveHistory();
			break;
		case TSCacheActionUpdate:
			actionDownload(true);
			break;
		case TSCacheActionLayerRemove:
			actionUpdateHistory();
			break;
        case TSCacheActionSliceAndDiceTiles:
            actionSliceAndDiceTiles();
            break;
		}
		return tilesToProcess.get();
	}


	/**
	 * Returns cacheable basemap
	 * 
	 * @return TRUE if at least one basemap is cacheable and is selected, FALSE
	 *         otherwise
	 */
	protected boolean isSelectedBasemapCacheable() {
		// Background layer views whose status throws InvalidLayerViewStatusException are ignored.
		// An empty list gives false.
		boolean selectedCacheableBasemapFound = false;
		for (TSLayerView layerView : layerViews) {
			try {
				if (layerView.getLayerType() == TSLayerType.TSLayerTypeBackground && layerView.isSelected() && layerView.hasCache()) {
					selectedCacheableBasemapFound = true;
					break;
				}
			} catch (InvalidLayerViewStatusException e) {
			}
		}
		return selectedCacheableBasemapFound;
	}


    /**
     * Queues conversion work for every cacheable layer cache recorded in the database, skipping
     * caches whose database file is missing. Integer.MAX_VALUE is passed as the limit to
     * createTileConvertOperations. Each operation's Future is stored in conversionTasks, and the
     * number of operations is returned. Being synchronized, it cannot interleave with the cancel
     * method, which locks the same object.
     */
    protected synchronized long queueSliceAndDiceOperationsFor1024Tiles(TSTileConvertOperationDelegate tileConvertOperationDelegate) {
        long sliceAndDiceTasksCount=0;

        // read the cacheable layer caches
        List<TSLayerCache> caches = DatabaseHelper.getMainDatabaseHelper().getCursor("SELECT DISTINCT URL, CacheID FROM Layers WHERE AllowCache = 1", new String[]{}, new DatabaseHelper.CursorFill<List<TSLayerCache>>() {
            @Override
            public List<TSLayerCache> FillByCursor(Cursor cur) {
                List<TSLayerCache> retVal = new ArrayList<TSLayerCache>();
                if (cur.moveToFirst()) {
                    do {
                        // Builds a cache from the URL and CacheID columns. This needs a non-null
                        // delegate to supply the Android context.
                        retVal.add(new TSLayerCache(cur.getString(0), cur.getInt(1), getDelegate().getContext()));
                    } while (cur.moveToNext());
                }
                return retVal;
            }

        });

        for (TSLayerCache layerCache: caches) {
            String cacheFilePath = layerCache.getCacheDBFilePath();
            // A cache whose database file does not exist yet has nothing to convert and is
            // skipped.
            if (!new File(cacheFilePath).exists()) {
                continue;
            }
            // create slice and dice task for each cache
            List<TSTileConvertOperation> operations = layerCache.createTileConvertOperations(Integer.MAX_VALUE, tileConvertOperationDelegate);
            for (TSTileConvertOperation op: operations) {
                // The operation may finish and call tileSliced before its Future is stored;
                // tileSliced does not read conversionTasks.
                conversionTasks.put(op, getTileConvertExecutor().submit(op));
                sliceAndDiceTasksCount++;
            }
        }
        return sliceAndDiceTasksCount;

    }

    /**
     * Slicing job. tilesToProcess is first set to Integer.MAX_VALUE so that tileSliced callbacks
     * arriving while operations are still being queued cannot reach the completion test early.
     */
    protected void actionSliceAndDiceTiles() {
        operation = "Converting tiles";
        _isInProgress = true;
        tilesProcessed.set(0);
        tilesToProcess.set(Integer.MAX_VALUE);
        tilesFailedToCache.set(0);

        // Replaces the guard value with the real operation count; the cast takes the long count
        // down to int.
        tilesToProcess.set((int) queueSliceAndDiceOperationsFor1024Tiles(this));
        if ( tilesToProcess.get() == 0) {
            _isInProgress = false;
            ITSCacheGeneratorDelegate delegate = getDelegate();
            if (delegate != null)
                delegate.didFinishTilesSlicing();
        } else {
            // When every operation already finished during queueing, its last tileSliced call
            // still saw Integer.MAX_VALUE, so completion has to be triggered here.
            synchronized (this) {
                if (_isInProgress && tilesProcessed.get() >= tilesToProcess.get())
                    updateProgress(null, "actionSliceAndDiceTiles");
            }
        }

    }

    /**
     * cancel(true) interrupts operations that are already running, and queued ones do not start.
     * The map is then emptied, so the next job starts with no tracked tasks.
     */
    protected synchronized void cancelSliceAndDiceOperationsFor1024Tiles() {
        // for each running conversion task
        Log.d(TAG_TILECONVERT, "Canceling all operations");
        Future<?> f;
        for(TSTileConvertOperation task : conversionTasks.keySet() ) {
            f = conversionTasks.get(task);
            if (f != null) {
                try {
                    f.cancel(true);
                } catch (NullPointerException e) {
                }

            }
        }
        conversionTasks.clear();
    }

	/**
	 * Builds and submits the download or update. It merges the selection into the first cache
	 * history, attaches this generator to each eligible layer cache, expands each selected grid
	 * tile into grid subtiles and base tiles, turns those into per-layer requests, sorts them by
	 * priority, submits them to the pool and finally sets tilesToProcess to the number actually
	 * submitted.
	 */
	protected synchronized void actionDownload(boolean update) {
		operation = "Downloading";
		tilesProcessed.set(0);
		tilesFailedToCache.set(0);

        // Falls back to 0 when there is no delegate, so the size difference reported at the end is
        // then the full cache size.
        cacheSizeBefore = 0;
		ITSCacheGeneratorDelegate delegate = getDelegate();
		if (delegate != null)
			cacheSizeBefore = delegate.getTotalCacheSizeMB();

		// Read by updateProgress for throughput and by the timeout crash report.
		dateStart = new Date();

		if (update) {
			updatedLayerViews = new ArrayList<Integer>();
		}

		// Goes through the static instance rather than this.
		cacheGenerator.prepareForCaching();

        // The first history keeps only its deepest zoom. If history zoom 10 meets a selection at
        // zoom 15, the history takes the selection's envelope and zoom 15. At equal zoom the
        // envelopes are merged. A shallower selection leaves the history unchanged. When the array
        // is non-null, element 0 must be non-null too.
        if(cacheHistory != null) {
			EnvelopeWithZoomLevel currentEnvelope = grid.getSelectedTilesEnvelope();
			if (currentEnvelope.envelope != null) {
				if (cacheHistory[0].getZoomLevel() < currentEnvelope.zoomLevel) {
					cacheHistory[0].setZoomLevel(currentEnvelope.zoomLevel);
					cacheHistory[0].setEnvelope(currentEnvelope.envelope);
				} else if (cacheHistory[0].getZoomLevel() == currentEnvelope.zoomLevel) {
					cacheHistory[0].getEnvelope().merge(currentEnvelope.envelope);
				}
			}
			// A history that still has no envelope is dropped for this run, and each cache then
			// receives a null history.
			if (cacheHistory[0].getEnvelope() == null) {
				Log.d("Cache History", "Cache history is null");
				cacheHistory = null;
			}
		}

		// Layer views that pass the eligibility filter and have a cache. Their caches now report
		// to this generator and record the chosen history.
		List<TSLayerView> layersToCache = new ArrayList<TSLayerView>();
		boolean selectedCacheableBasemapFound = isSelectedBasemapCacheable();
		
		List<PendingRequestForTile> requestsDelayedAdd = new ArrayList<PendingRequestForTile>();

		// For each layer, get its cache ready for download
		for (TSLayerView layerView : layerViews) {
			if (grid.getCacheDetailLevel() == TSCacheDetailLevelBasemapScale && layerView.getLayerType() != TSLayerTypeBackground) {
				// No cached stuff for home screen save tiles
				continue;
			}
			if (layerView.getLayerType() == TSLayerTypeBackground) {
				if (selectedCacheableBasemapFound) {
					if (!layerView.isSelected())
						continue;// More than one basemap selected, process just
									// the selected one
				} else if (!layerView.isDefaultCachedBasemap())
					continue; // No cached basemaps save tiles
			} else if (!layerView.isSelected())
				continue;
			if (layerView.isSelected() || layerView.getLayerType() == TSLayerTypeBackground) {
				try {
					if (layerView.hasCache()) {
						TSLayerCache cache = layerView.getCache();
						cache.setDelegate(this);
						layersToCache.add(layerView);

						cache.setCacheHistory(cacheHistory != null ? cacheHistory[0] : null);

						if (layerView.getCurrentLayer() instanceof ICacheableLayer) {
							ICacheableLayer cacheableLayer = (ICacheableLayer) layerView.getCurrentLayer();
							// Layers that build requests asynchronously return pending requests
							// here. They are resolved into real requests only after all
							// synchronous requests are built.
							List<PendingRequestForTile> reqs = cacheableLayer.cachingWillStart(layerView.getLayerEngine());
							requestsDelayedAdd.addAll(reqs);
						}
						

					}
				} catch (InvalidLayerViewStatusException e) {
				}
			}
		}

		// These counts are only an estimate. The submitted request count replaces them once
		// submission finishes.
		TSTileSelectionInfo tsi = grid.getTileSelectionInfo();

		// These are not considering the amount of layers, the count will be
		// updated below
		if (update == false) {
			tilesToProcess.set(tsi.realNumberOf256TilesToDownload + tsi.realNumberOf1024TilesToDownload);
		} else {
			tilesToProcess.set(tsi.realNumberOf256TilesToUpdate + tsi.realNumberOf1024TilesToUpdate + tsi.realNumberOf256TilesToDownload + tsi.realNumberOf1024TilesToDownload);
		}

		// For each selected tile, get the subtiles contained inside it and add
		// them to the queue for each layer
		int firstBaseTileLevel = 0, firstLevel = 0, lastLevel = 0;
		// A set, so grid tiles shared by several selected tiles are requested once, as far as
		// TSTileCache equality allows.
		HashSet<TSTileCache> subtiles = new HashSet<TSTileCache>();

		// Selected tiles at levels 15, 10 and 2 expand to subtiles at levels 15–17, 10–12 and 2–6,
		// and to base tiles at levels 13–14, 7–9 and 0–1. Base tiles cover the levels from
		// firstBaseTileLevel up to, but not including, firstLevel.
		for (TSTileCache selectedTile : grid.getSelectedTiles()) {
			switch (selectedTile.getLevel()) {
			case 15:
				firstLevel = 15;
				lastLevel = 17;
				firstBaseTileLevel = 13;
				break;
			case 10:
				firstLevel = 10;
				lastLevel = 12;
				firstBaseTileLevel = 7;
				break;
			case 2:
				firstLevel = 2;
				lastLevel = 6;
				firstBaseTileLevel = 0;
				break;
			}

			// Get the subtiles (real tiles)
			subtiles.addAll(getSubtilesOnTileAtLevel(firstLevel, lastLevel, selectedTile.getCol(), selectedTile.getRow()));
			// Get the base tiles
			subtiles.addAll(getBaseTilesForTileAtLevel(firstLevel, firstBaseTileLevel, selectedTile.getCol(), selectedTile.getRow()));
		}

		// Empties the list left by an earlier run before building the requests for this one.
		requestsArray.clear();

		for (TSTileCache gridTile : subtiles) {
			for (TSLayerView layerView : layersToCache) {
				try {
					// If the layer isnt displayed at this level, skip it
					int layerViewTileLevel = layerView.getZoomLevelForCurrentTileInfo(gridTile.getLevel());
					if (layerViewTileLevel == -1) {
						continue;
					}

					// Layer levels above 16 are never requested from OpenStreetMap layers.
					if (layerView.getLayerEngine() == TSLayerEngine.TSOpenStreetMap && layerViewTileLevel > 16)
						continue;

					// Amount of tiles we need to create to match this
					// cached tile
					int tileSizeRatio = GridConstants.GRIDTileSize / layerView.getTileInfo().getTileWidth();

					// The LOD supplies the layer's scale and valid column and row ranges at this
					// level.
					AGSLOD currentLod = layerView.getTileInfo().getLods().get(layerViewTileLevel);

					// If the layer max scale is less than the scale of the
					// level, the layer wont be visible, skip it
					if (currentLod.scale < layerView.getMaxScale()) {
						continue;
					}

					// List of virtual tiles in 256 size
					ArrayList<TileCacheRequest> layerTiles = new ArrayList<TileCacheRequest>();

					// Go through the entire 1024 tile matching sub tiles
					// of the same size of the actual layer tile size
					for (int tsX = 0; tsX < tileSizeRatio && gridTile.getCol() * tileSizeRatio + tsX <= currentLod.endTileColumn; tsX++) {
						if (gridTile.getCol() * tileSizeRatio + tsX >= currentLod.startTileColumn) {
							for (int tsY = 0; tsY < tileSizeRatio && gridTile.getRow() * tileSizeRatio + tsY <= currentLod.endTileRow; tsY++) {
								if (gridTile.getRow() * tileSizeRatio + tsY >= currentLod.startTileRow) {
									// Built from the grid tile and then rescaled to the layer's
									// coordinates and level.
									TileCacheRequest layerTile = new TileCacheRequest(gridTile, getExecutor());

									layerTile.setTileColumn(layerTile.getTileColumn() * tileSizeRatio + tsX);
									layerTile.setTileRow(layerTile.getTileRow() * tileSizeRatio + tsY);
									layerTile.setTileLevel(layerViewTileLevel);

									layerTiles.add(layerTile);
								}
							}
						}
					}

					// Nothing falls inside the layer's extent for this grid tile.
					if (layerTiles.size() == 0) {
						continue;
					}

					// The tiles are computed before this check, but an offline layer still gets no
					// requests.
					if (layerView.isOffLine()) {
						Log.e("CACHE_DOWNLOAD", "network not available !!!");
						continue;
					}

					// Get the cache and begin downloading
					if (layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
						// Dynamic layers get a single request, priority 3, covering all of this
						// grid tile's layer tiles. Tiled layers get priority 2 per tile and
						// OpenStreetMap layers priority 1 per tile. The descending sort before
						// submission therefore queues dynamic work first.
						TSDynamicMapServiceLayer layer = (TSDynamicMapServiceLayer) layerView.getCurrentLayer();

						// If the layer hasn't been created yet, skip it
						if (layer.getMapServiceDelegate() == null) {
							continue;
						}

						// For updates, the first layer tile stands in for the whole grid tile when
						// checking the cache.
						TileCacheRequest baseLayerTile = layerTiles.get(0);

						// Stays null for plain downloads. For updates, cacheContainsTile fills it,
						// and it is then handed to createTilesForCache.
						List<Integer> missingLayerIds = null;
						if (update) {
							missingLayerIds = new ArrayList<Integer>();
							// An already cached tile is skipped unless the layer displays unfused
							// sublayers and at least one visible sublayer id is among
							// missingLayerIds. Sublayer ids are passed to the cache check only
							// when the view displays sublayers without fusing them.
							if (layerView.getCache().cacheContainsTile(baseLayerTile.getTileLevel(), baseLayerTile.getTileRow(), baseLayerTile.getTileColumn(), baseLayerTile.isBaseTile(), false,
									layerView.displaySublayers() && !layerView.isFuseSublayerCache() ? layer.getSelectedLayers() : null, false, null, missingLayerIds)) {
								if (layer.getMapServiceDelegate() == null || !layer.getMapServiceDelegate().displaySublayers()) {
									// If the map service delegate hasn't been
									// initialized, or the layer doesn't display
									// sublayers, it doesn't need to download
									// again, so continue
									continue;
								}
								if (!layer.getMapServiceDelegate().isFuseSublayersCache() && missingLayerIds != null) {
									// If all visible sublayers are already
									// cached, then continue
									if (Collections.disjoint(missingLayerIds, layer.getVisibleLayers()))
										continue;
								} else
									continue;
							}
						}

						// Add it to the queue for downloading
						TileCacheRequest request;
						try {
							// A TSRequestAlreadySubmittedException is logged, and this grid tile
							// then gets no new request from the layer.
							request = layer.createTilesForCache(gridTile.getLevel(), gridTile.getCol(), gridTile.getRow(), gridTile.isBaseTile(), layerTiles, missingLayerIds);
							request.setPriority((short) 3);
							requestsArray.add(request);
						} catch (TSRequestAlreadySubmittedException e) {
							Log.e(TAG, "Cannot create tile request for TSDynamicLayer.", e);
						}

					} else if (layerView.getLayerEngine() == TSLayerEngine.TSOpenStreetMap) {
						TSOpenStreetMapServiceLayer layer = (TSOpenStreetMapServiceLayer) layerView.getCurrentLayer();

						// If the layer hasn't been created yet, skip it
						if (layer.getMapServiceDelegate() == null) {
							continue;
						}

						// Add it to the queue for downloading
						for (TileCacheRequest layerTile : layerTiles) {
							// For updates, each OpenStreetMap layer tile already in the layer
							// cache is skipped individually.
							if (update) {
								// If we should update and the cache contains a
								// tile for this level, continue
								if (layer.getLayerCache().cacheContainsTile(layerTile.getTileLevel(), layerTile.getTileRow(), layerTile.getTileColumn(), layerTile.isBaseTile(), false, null,
										false, null, null)) {
									continue;
								}
							}

                            // -1 and the download pool are passed to createTileForCache together
                            // with the tile coordinates.
                            TileCacheRequest request;
                            try {
                                request = layer.createTileForCache(layerTile.getTileLevel(), layerTile.getTileColumn(), layerTile.getTileRow(), layerTile.isBaseTile(), -1, getExecutor());
                                request.setPriority((short) 1);
                                requestsArray.add(request);
                            }
                            catch (TSRequestAlreadySubmittedException e) {
                                Log.e(TAG, "Cannot create tile request for TSOpenStreetMap.", e);
                            }

						}
					}

					else if (layerView.getLayerEngine() == TSLayerEngine.TSLayerTiled) {
						TSTiledMapServiceLayer layer = (TSTiledMapServiceLayer) layerView.getCurrentLayer();

						// If the layer hasn't been created yet, skip it
						if (layer.getMapServiceDelegate() == null) {
							continue;
						}

						// Add it to the queue for downloading
						for (TileCacheRequest layerTile : layerTiles) {
							if (update) {
								// If we should update and the cache contains a
								// tile for this level, continue
								if (layer.getLayerCache().cacheContainsTile(layerTile.getTileLevel(), layerTile.getTileRow(), layerTile.getTileColumn(), layerTile.isBaseTile(), false, null,
										false, null, null)) {
									continue;
								}
							}

                            TileCacheRequest request;
                            try {
                                request = layer.createTileForCache(layerTile.getTileLevel(), layerTile.getTileColumn(), layerTile.getTileRow(), layerTile.isBaseTile(), -1, getExecutor());
                                // Between the dynamic requests (3) and the OpenStreetMap requests
                                // (1) in the descending sort.
                                request.setPriority((short) 2);
                                requestsArray.add(request);
                            }
                            catch (TSRequestAlreadySubmittedException e) {
                                Log.e(TAG, "Cannot create tile request for TSLayerTiled.", e);
                            }
						}
					}

					// OpenStreetMap and tiled layers are recorded here even when every tile was
					// already cached. A dynamic layer whose tile needed no update is not recorded,
					// because its continue leaves the layer loop.
					if (update) {
						// We add this layer's ID to the updated layers
						Integer layerID = layerView.getDBId();
						// contains keeps each layer id in the list only once.
						if (updatedLayerViews.contains(layerID) == false)
							updatedLayerViews.add(layerID);
					}
				} catch (InvalidLayerViewStatusException e) {
				}
			}
		}

		// Add requests from layers with async requests generation
		for (PendingRequestForTile requestForTile : requestsDelayedAdd) {
			// A pending request may resolve to null, which is skipped.
			TileCacheRequest req = requestForTile.getRequest(getExecutor());
			if ( req != null) {
				requestsArray.add(req);
			}
		}


		// Count of the requests to submit
		int tilesTotal = requestsArray.size();
		// Counts synchronous and asynchronous requests together.
		Log.d("Cache Generator", String.format("Requests to submit: %d", tilesTotal));

		// With no requests, updateProgress is called while the selection estimate is still in
		// tilesToProcess. Completion then comes from the last check below, once tilesToProcess is
		// 0.
		if (tilesTotal == 0) {
			_isInProgress = true;
			updateProgress(null, "actionDownload");
		} else {
			// Set before submitting because pool threads may call back at once, and updateProgress
			// reports only while this flag is true.
			_isInProgress = true;

			// Reused to count only the requests whose submitToTarget returns true.
			tilesTotal = 0;
            // Highest priority is submitted first.
            Collections.sort(requestsArray, PriorityComparator.descendingInstance());
			for (TileCacheRequest req : requestsArray) {
				if (req.submitToTarget())
					tilesTotal++;
			}

		}

		if (tilesTotal == 0) {
			_isInProgress = true;
			updateProgress(null, "actionDownload");
		}

		// The final denominator is the number of submitted requests. When it is 0, updateProgress
		// sees 0 >= 0 and completes the download immediately.
		tilesToProcess.set(tilesTotal);
		if (tilesToProcess.get() == 0) {
			updateProgress(null, "actionDownload");
		}

	}
	
	

	public boolean isInProgress() {
		return _isInProgress;
	}

	/**
	 * Runs synchronously on the caller's thread. For each selected grid tile and each layer with a
	 * cache, it builds that layer's tiles and deletes them, then recomputes cache histories,
	 * shrinks each cache and reports completion directly to the delegate.
	 */
	protected void actionRemove() {
		operation = "Uninstalling";
		_isInProgress = true;
		tilesProcessed.set(0);
		tilesFailedToCache.set(0);

		List<TSLayerView> layersToCache = new ArrayList<TSLayerView>();

		for (TSLayerView layerView : layerViews) {
			// Unlike downloading, every background layer qualifies here, whether selected or not;
			// other layers qualify only when selected.
			if (grid.getCacheDetailLevel() == TSCacheDetailLevelBasemapScale && layerView.getLayerType() != TSLayerTypeBackground) {
				// No cached stuff for home screen
				continue;
			}
			if (!layerView.isSelected() && !(layerView.getLayerType() == TSLayerTypeBackground)) {
				continue;
			}
			try {
				if (layerView.hasCache()) {
					layersToCache.add(layerView);
				}
			} catch (InvalidLayerViewStatusException e) {
				continue;
			}
		}

		// tilesToProcess becomes the uninstall estimate. Progress then adds the grid subtile count
		// per layer and one per shrink, and updateProgress stops reporting once processed exceeds
		// this total.
		TSTileSelectionInfo tsi = grid.getTileSelectionInfo();

		// These are not considering the amount of layers, the count will be
		// updated below
		tilesToProcess.set(tsi.realNumberOf256TilesToUninstall + tsi.realNumberOf1024TilesToUninstall);

		// For each selected tile, get the subtiles contained inside it and add
		// them to the queue for each layer
		int firstBaseTileLevel = 0, firstLevel = 0, lastLevel = 0;

		// Uses the same level mapping as actionDownload: 15 to 15–17 with base levels 13–14, 10 to
		// 10–12 with 7–9, and 2 to 2–6 with 0–1.
		for (TSTileCache selectedTile : grid.getSelectedTiles()) {

			switch (selectedTile.getLevel()) {
			case 15:
				firstLevel = 15;
				lastLevel = 17;
				firstBaseTileLevel = 13;
				break;
			case 10:
				firstLevel = 10;
				lastLevel = 12;
				firstBaseTileLevel = 7;
				break;
			case 2:
				firstLevel = 2;
				lastLevel = 6;
				firstBaseTileLevel = 0;
				break;
			}

			// Unlike download, the subtiles are gathered per selected tile, so a grid tile shared
			// by two selections is handled for each.
			HashSet<TSTileCache> subtiles = getSubtilesOnTileAtLevel(firstLevel, lastLevel, selectedTile.getCol(), selectedTile.getRow());
			// Also remove the base tiles
			subtiles.addAll(getBaseTilesForTileAtLevel(firstLevel, firstBaseTileLevel, selectedTile.getCol(), selectedTile.getRow()));

			for (TSLayerView layerView : layersToCache) {
				try {
					TSLayerCache layerCache = layerView.getCache();

					// A set of layer-coordinate tiles to delete, built the same way as in download
					// using the per-axis ratio.
					HashSet<TileCacheRequest> layerSubTiles = new HashSet<TileCacheRequest>();

					for (TSTileCache tile : subtiles) {
						// Grid levels with no matching layer level are skipped.
						int layerViewTileLevel = layerView.getZoomLevelForCurrentTileInfo(tile.getLevel());

						if (layerViewTileLevel == -1) {
							continue;
						}

						// OpenStreetMap levels above 16 were never downloaded, so there is nothing
						// to remove there.
						if (layerView.getLayerEngine() == TSLayerEngine.TSOpenStreetMap && layerViewTileLevel > 16)
							continue;

						// Amount of tiles we need to create to match this cached
						// tile
						int tileSizeRatio = GridConstants.GRIDTileSize / layerView.getTileInfo().getTileWidth();

						// Its end column and end row bound the loops; a column past the end stops
						// the column loop.
						AGSLOD currentLod = layerView.getTileInfo().getLods().get(layerViewTileLevel);

						// Go through the entire 1024 tile matching sub tiles
						// of the same size of the actual layer tile size
						for (int tsX = 0; tsX < tileSizeRatio; tsX++) {
							if (tile.getCol() * tileSizeRatio + tsX > currentLod.endTileColumn) {
								break;
							}

							for (int tsY = 0; tsY < tileSizeRatio && tile.getRow() * tileSizeRatio + tsY <= currentLod.endTileRow; tsY++) {
								TileCacheRequest layerTile = new TileCacheRequest(tile, getExecutor());
								layerTile.setTileLevel(layerViewTileLevel);
								layerTile.setTileColumn(layerTile.getTileColumn() * tileSizeRatio + tsX);
								layerTile.setTileRow(layerTile.getTileRow() * tileSizeRatio + tsY);

								layerSubTiles.add(layerTile);
							}
						}
					}

					// For dynamic layers the per-sublayer tiles of the visible sublayers are
					// deleted first, and then the layer's own tiles.
					if (layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
						TSDynamicMapServiceLayer layer = (TSDynamicMapServiceLayer) layerView.getCurrentLayer();
						layerCache.deleteTilesFromCacheForSublayers(layerSubTiles, layer.getVisibleLayers());
						layerCache.deleteTilesFromCache(layerSubTiles);
					} else {

						layerCache.deleteTilesFromCache(layerSubTiles);
					}

					// Progress grows by the number of grid subtiles, not by the number of layer
					// tiles deleted.
					tilesProcessed.addAndGet(subtiles.size());
					updateProgress(null, "actionRemove");
				} catch (InvalidLayerViewStatusException e) {

				}
			}
		}

		// shrink all layer cache to remove unused images
		operation = "Optimizing";
		// Reports the switch to the "Optimizing" phase before histories are recomputed and caches
		// shrunk.
		updateProgress(null, "actionRemove");

		// Runs after the deletions so that history envelopes reflect only the tiles that remain.
		updateCacheHistories();

		// One progress step per cache shrink.
		for (TSLayerView layerView : layersToCache) {
			try {
				TSLayerCache layerCache = layerView.getCache();
				layerCache.shrink();
			} catch (InvalidLayerViewStatusException e) {
				continue;
			}
			tilesProcessed.addAndGet(1);
			updateProgress(null, "actionRemove");
		}

		// Remove jobs report with the no-argument didFinishCaching, because the completion branch
		// in updateProgress applies only to downloads, updates and slicing.
		_isInProgress = false;
		resetDownloadTimeout(false);

		ITSCacheGeneratorDelegate delegate = getDelegate();
		if (delegate != null)
			delegate.didFinishCaching();
	}

	/**
	 * Used for TSCacheActionLayerRemove: it rebuilds every history envelope from the layer caches,
	 * showing a one-step progress of 1/1, and finishes synchronously.
	 */
	protected void actionUpdateHistory() {
		operation = "Updating Cache";
		_isInProgress = true;
		tilesToProcess.set(1);

		updateCacheHistories();

		// No progress callback is sent; the delegate learns of completion only through
		// didFinishCaching.
		tilesProcessed.set(1);

		_isInProgress = false;
		resetDownloadTimeout(false);

		ITSCacheGeneratorDelegate delegate = getDelegate();
		if (delegate != null)
			delegate.didFinishCaching();
	}

	/**
	 * Deletes the given histories from every cacheable cache in the database, shrinking each cache
	 * and counting one step per cache, then deletes the history records themselves. When at least
	 * one cache exists, cacheHistory must be non-null, since the inner loop reads it without a
	 * check.
	 */
	protected void actionRemoveHistory() {
		operation = "Uninstalling";
		_isInProgress = true;
		tilesProcessed.set(0);
		tilesFailedToCache.set(0);

		// The same query as queueSliceAndDiceOperationsFor1024Tiles, here also guarding against a
		// null cursor.
		List<TSLayerCache> caches = DatabaseHelper.getMainDatabaseHelper().getCursor("SELECT DISTINCT URL, CacheID FROM Layers WHERE AllowCache = 1", new String[] {},
				new DatabaseHelper.CursorFill<List<TSLayerCache>>() {

					@Override
					public List<TSLayerCache> FillByCursor(Cursor cursor) {
						ArrayList<TSLayerCache> result = new ArrayList<TSLayerCache>();
						if (cursor != null && cursor.moveToFirst()) {
							do {
								String URL = cursor.getString(0);
								int cacheID = cursor.getInt(1);
								TSLayerCache layerCache = new TSLayerCache(URL, cacheID, getDelegate().getContext());
								result.add(layerCache);
							} while (cursor.moveToNext());
						}
						return result;
					}
				});

		// One step per cache.
		tilesToProcess.set(caches.size());

		for (TSLayerCache layerCache : caches) {
			// Each history's rows are deleted by its database id.
			for (TSCacheHistory cache : cacheHistory) {
				layerCache.deleteCacheHistory(cache.getDbID(), true);
			}

			layerCache.shrink();
			tilesProcessed.addAndGet(1);
			updateProgress(null, "actionRemoveHistory");
		}

		// Removes the history records only after their tiles are gone from every cache.
		if (cacheHistory != null) {
			for (TSCacheHistory cache : cacheHistory) {
				cache.deleteCache();
			}
		}

		_isInProgress = false;
		resetDownloadTimeout(false);

		ITSCacheGeneratorDelegate delegate = getDelegate();
		if (delegate != null)
			delegate.didFinishCaching();
	}

	/**
	 * The single place where jobs are judged finished. A download or update ends when processed
	 * reaches the total. Slicing ends the same way but refreshes offline dynamic or WMS-tiled
	 * views and reports didFinishTilesSlicing. Otherwise, while a job is in progress, it re-arms
	 * the timeout and sends throttled progress. Remove jobs end in their own methods and use only
	 * the last branch.
	 */
	public synchronized void updateProgress(TileCacheRequest request, String comment) {
		
		// Debug-only logging of the final stretch, once fewer than 20 tiles remain.
		if (GridConstants.DEBUG && tilesToProcess.get() - tilesProcessed.get() < 20) {
			Log.w(TAG, "Processing %s tile before caching end. _isInProgress = %s", tilesToProcess.get() - tilesProcessed.get(), _isInProgress);
			Log.w(TAG, "Request in '%s': %s", comment, request);
		}

		// Because this check is >=, extra calls after completion run the completion branch again.
		if (tilesProcessed.get() >= tilesToProcess.get() && (actionType == TSCacheAction.TSCacheActionDownload || actionType == TSCacheAction.TSCacheActionUpdate)) {
			_isInProgress = false;
			resetDownloadTimeout(false);

			// Remove the delegate from every layer cache
			for (TSLayerView layerView : layerViews) {
				try {
					if (layerView.hasCache()) {
						layerView.getCache().setDelegate(null);
					}
				} catch (InvalidLayerViewStatusException e) {
				}
			}

			// need to run audit before computing size after
			prepareAndRunAudit();

			// Marks the end time used for the throughput reported below.
			dateEnd = new Date();

			createCachingDebugReport();

			// Cleared after the debug report, which reads it.
			requestsArray.clear();

			// Notify the delegate
			ITSCacheGeneratorDelegate delegate = getDelegate();
			if (delegate != null) {
				cacheSizeAfter = delegate.getTotalCacheSizeMB();
				// Reports MB per second and MB added. With 100 MB before, 130 MB after and 60 s
				// elapsed, that is 0.5 MB/s and 30 MB. Elapsed milliseconds are divided by 1000 as
				// integers, so a run under one second gives 0, and Math.max raises it to 1.
				delegate.didFinishCaching(((cacheSizeAfter - cacheSizeBefore) / Math.max(1, (dateEnd.getTime() - dateStart.getTime()) / 1000)), (cacheSizeAfter - cacheSizeBefore));
			}
			if (actionType == TSCacheAction.TSCacheActionDownload && notificationManager != null) {
				notificationManager.cancel(downloadnotificationid);
			}

		} else if (tilesProcessed.get() >= tilesToProcess.get() && actionType==TSCacheAction.TSCacheActionSliceAndDiceTiles) {

			// Slicing does not use the download timeout, so only the flag and end time are reset
			// here.
			_isInProgress = false;
			dateEnd = new Date();
			
			if (layerViews != null) {
				for (TSLayerView layerView : layerViews) {
					try {
						// Only offline views of dynamic or WMS-tiled layers with a cache are
						// refreshed, so they redraw from the converted tiles.
						if (layerView.hasCache() && (layerView.getLayerEngine() == TSLayerEngine.TSLayerWMSTiled || layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer)
								&& layerView.isOffLine()) {
							layerView.refreshLayerView();
						}
					} catch (InvalidLayerViewStatusException e) {
					}
				}
			}
			
			ITSCacheGeneratorDelegate delegate = getDelegate();
			if (delegate != null)
				delegate.didFinishTilesSlicing();

        } else if (_isInProgress == true) {
			
			// Any progress report pushes the four-minute timeout back.
			resetDownloadTimeout(true);
			
			// Reports every tenth processed tile, every call for removals, and every call when
			// fewer than 100 tiles are queued. With 500 tiles the delegate hears at 10, 20 and so
			// on; with 50 it hears on each tile. Nothing is reported once processed exceeds the
			// total.
			if ((tilesProcessed.get() % 10 == 0 || actionType == TSCacheAction.TSCacheActionRemove || tilesToProcess.get() < 100) && tilesProcessed.get() <= tilesToProcess.get()) {
				ITSCacheGeneratorDelegate delegate = getDelegate();
				if (tilesToProcess.get() == 0) {
					if (delegate !=null)
						delegate.cacheProgressUpdate((float) 1, operation);
				} else {
					if (delegate != null)
						delegate.cacheProgressUpdate((float) tilesProcessed.get() / (float) tilesToProcess.get(), operation);

					if (actionType == TSCacheAction.TSCacheActionDownload) {
						if (builder != null) {
							builder.setProgress(tilesToProcess.get(), tilesProcessed.get(), false);
							notificationManager.notify(downloadnotificationid, builder.build());
						}
					}
				}
			}
		}

	}

	/**
	 * Recomputes every history of the current user from the layer caches. Each history is reset to
	 * no envelope and zoom 0, then takes the deepest zoom found across layers, with other
	 * envelopes merged in. Histories left without an envelope are deleted and the rest are saved.
	 */
	public void updateCacheHistories() {
		// Debug
		Log.d("Cache Genrator", "Start cache history update");
		// Loads every history for the current user, not only those passed to initialize.
		List<TSCacheHistory> cacheHistoryArray = TSCacheHistory.getCacheHistory(getCurrentUserId());
		for (TSCacheHistory cacheHistoryToUpdate : cacheHistoryArray) {
			cacheHistoryToUpdate.setEnvelope(null);
			cacheHistoryToUpdate.setZoomLevel(0);
		}

		// Go through each layer and look up it's cache for each type of cache
		// history that needs to be updated
		for (TSLayerView layerView : layerViews) {
			// Layer views whose status throws are skipped and add nothing to the envelopes.
			try {
				if (layerView.hasCache()) {
					TSLayerCache cache = layerView.getCache();
					Map<Integer, TSCacheHistoryEnvelope> layerCacheEnvelopes = cache.envelopesForCacheHistory();
					for (TSCacheHistory cacheHistoryToUpdate : cacheHistoryArray) {
						TSCacheHistoryEnvelope cacheHistoryEnvelope = layerCacheEnvelopes.get(cacheHistoryToUpdate.getDbID());
						if (cacheHistoryEnvelope != null) {
							// After reset at zoom 0, layer A at zoom 15 sets the envelope. Layer B
							// at zoom 12 is merged into it. Layer C at zoom 17 replaces it, and
							// the zoom becomes 17.
							if (cacheHistoryToUpdate.getZoomLevel() < cacheHistoryEnvelope.getZoomLevel()) {
								cacheHistoryToUpdate.setEnvelope(cacheHistoryEnvelope.envelope);
								cacheHistoryToUpdate.setZoomLevel(cacheHistoryEnvelope.getZoomLevel());
							} else {
								// Runs when the layer's zoom is equal or lower. The lower-zoom
								// envelope still widens the stored one.
								cacheHistoryToUpdate.getEnvelope().merge(cacheHistoryEnvelope.envelope);
							}
						}

					}
				}
			} catch (InvalidLayerViewStatusException e) {
			}
		}

		// Save the cache for each cache history
		for (TSCacheHistory cacheHistoryToUpdate : cacheHistoryArray) {
			// A history that no layer cache refers to any more ends up with a null envelope and is
			// deleted.
			if (cacheHistoryToUpdate.getEnvelope() != null) {
				cacheHistoryToUpdate.SaveCache();
			} else {
				cacheHistoryToUpdate.deleteCache();
			}
		}

		// Debug
		Log.d("Cache Generator", "Cache history update finished");
	}

	/**
	 * Get the list of sub tiles at levels "startLevel" to "endLevel" that are
	 * contained in the tile at "startLevel" with coordinates ("col","row")
	 * 
	 * @param startLevel
	 *            - The level of the target tile and the first level returned
	 * @param endLevel
	 *            - The last level of the tiles that will be returned
	 * @param col
	 *            - Column of target tile
	 * @param row
	 *            - Row of target tile
	 * @return - A hash set of the sub tiles contained
	 */
	private HashSet<TSTileCache> getSubtilesOnTileAtLevel(int startLevel, int endLevel, int col, int row) {
		// A set, so tiles reported by more than one LOD range are kept once.
		HashSet<TSTileCache> tiles = new HashSet<TSTileCache>();

		// Uses the grid's tile info, so the coordinates are grid tiles, not layer tiles.
		Envelope envelope = grid.getTileInfo().envelopeForTileAtLevel(startLevel, row, col);

		TSTileInfo tileInfo = TSGrid.getTilesIntersectingEnvelope(envelope, TSGrid.getLodForLevel(startLevel, grid.getTileInfo()), grid.getTileInfo(), true);

		// The order of the LOD loop does not affect the result, because the tiles go into a set.
		for (int i = tileInfo.getLods().size() - 1; i >= 0; i--) {
			AGSLOD clipLod = tileInfo.getLods().get(i);

			// Keeps only levels from startLevel through endLevel, both inclusive.
			if (clipLod.level < startLevel || clipLod.level > endLevel) {
				continue;
			}

			for (int c = clipLod.startTileColumn; c <= clipLod.endTileColumn; c++) {
				for (int r = clipLod.startTileRow; r <= clipLod.endTileRow; r++) {
					TSTileCache tile = new TSTileCache(false, clipLod.level, c, r);
					tiles.add(tile);
				}
			}
		}

		return tiles;
	}

	/*
	 * Get all base tiles available for the given tile
	 * 
	 * @startLevel Level of tiles that will be searched
	 * 
	 * @endLevel Level that acts as limit
	 * 
	 * @col Tile column
	 * 
	 * @row Tile row
	 */
	public HashSet<TSTileCache> getBaseTilesForTileAtLevel(int endLevel, int startLevel, int col, int row) {
		// The first parameter is the exclusive upper level and the second the inclusive lower
		// level. The download and removal calls pass (firstLevel, firstBaseTileLevel), so (15, 13)
		// yields tiles at levels 13 and 14.
		HashSet<TSTileCache> tiles = new HashSet<TSTileCache>();

		// A tile at level 0 has no lower levels, so the set is returned empty.
		if (endLevel == 0)
			return tiles;

		Envelope envelope = grid.getTileInfo().envelopeForTileAtLevel(endLevel, row, col);

		TSTileInfo tileInfo = TSGrid.getTilesIntersectingEnvelope(envelope, TSGrid.getLodForLevel(endLevel, grid.getTileInfo()), grid.getTileInfo(), true);

		for (int i = tileInfo.getLods().size() - 1; i >= 0; i--) {
			AGSLOD clipLod = tileInfo.getLods().get(i);

			// Levels at or above endLevel, and levels below startLevel, are excluded.
			if (clipLod.level >= endLevel || clipLod.level < startLevel) {
				continue;
			}

			for (int c = clipLod.startTileColumn; c <= clipLod.endTileColumn; c++) {
				for (int r = clipLod.startTileRow; r <= clipLod.endTileRow; r++) {
					TSTileCache tile = new TSTileCache(false, clipLod.level, c, r);
					// Marks the tile as a base tile so later steps can tell it apart from ordinary
					// subtiles.
					tile.setBaseTile(true);
					tiles.add(tile);
				}
			}
		}

		return tiles;
	}

	/**
	 * True once any request has been given up after its retries.
	 */
	public boolean anyTileFailedToCache() {
		return tilesFailedToCache.get() > 0;
	}

	/**
	 * Called by a layer cache when a tile is stored. A MultiLayerTileCacheRequest marked for
	 * saving to the cache is not counted yet. Instead it gets one conversion operation per
	 * sublayer id, or a single operation with -1, and it is counted later in tileSliced. Any other
	 * request counts as processed immediately.
	 */
	public synchronized void tileCached(TileCacheRequest request, String cacheName, TSLayerCache cache) {
		request.setFailed(false);

		// The TSTileCache built below takes the request's level, column and row and is handed to
		// each conversion operation.
		if (request instanceof MultiLayerTileCacheRequest && request.isSaveToCache()) {
			MultiLayerTileCacheRequest multiLayerCacheRequest = (MultiLayerTileCacheRequest) request;

			TSTileCache baseTile = new TSTileCache(true, multiLayerCacheRequest.getTileLevel(), multiLayerCacheRequest.getTileColumn(), multiLayerCacheRequest.getTileRow());

			if (multiLayerCacheRequest.processEachSublayer()) {
				for (int sublayerId : multiLayerCacheRequest.sublayerIds) {
					TSTileConvertOperation op = cache.createTileConvertOperation(request, baseTile, sublayerId, this);
					conversionTasks.put(op, getTileConvertExecutor().submit(op));
				}
			} else {
				TSTileConvertOperation op = cache.createTileConvertOperation(request, baseTile, -1, this);
				conversionTasks.put(op, getTileConvertExecutor().submit(op));
			}

		} else {
			// Counted as processed right away, because no conversion follows.
			request.setProcessed(true);
			tilesProcessed.addAndGet(1);

			logProcessedRequest(request);

		}

		updateProgress(request, "tileCached");
	}

	/**
	 * Logs the failure and marks the request failed. The counters move only when the request has
	 * three or more repeats, at which point it counts as both failed and processed. With repeats
	 * of 0, 1 or 2 it stays unprocessed.
	 */
	public synchronized void tileCacheFailed(TileCacheRequest request, String cacheName) {

		Log.e("tileCacheFailed", "%s - %d/%d/%d - repeats: %d", cacheName, request.getTileColumn(), request.getTileRow(), request.getTileLevel(), request.getNumberOfRepeats());

		logFailedRequest(request);

		request.setFailed(true);

		// Without this threshold, every retry would be counted and progress would run ahead of the
		// real work.
		if (request.getNumberOfRepeats() >= 3) {
			tilesFailedToCache.addAndGet(1);
			request.setProcessed(true);
			tilesProcessed.addAndGet(1);
			logProcessedRequest(request);
		}

		updateProgress(request, "tileCacheFailed");
	}

	// getters
	public TSCacheAction getActionType() {
		return actionType;
	}

	public TSCacheHistory getCacheHistory() {
		return cacheHistory[0];
	}

	public ThreadPoolExecutor getExecutor() {
		return executor;
	}
	
	public ThreadPoolExecutor getTileConvertExecutor() {
		return tileConvertExecutor;
	}

	/**
	 * Pausing is refused for slicing jobs and when nothing is running or the pool is already
	 * paused. The return value tells whether the state changed. While paused, the timeout runnable
	 * keeps re-arming itself instead of cancelling.
	 */
	public boolean pauseCaching(boolean byUser) {
		boolean ret = false;
		if (actionType != TSCacheAction.TSCacheActionSliceAndDiceTiles) {
			if (_isInProgress && !executor.isPaused()) {
				executor.pause();
				isPausedByUser = byUser;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The mirror of pauseCaching. It resumes only a paused pool while a non-slicing job is
	 * running, and records byUser again.
	 */
	public boolean resumeCaching(boolean byUser) {
		boolean ret = false;

		if (actionType != TSCacheAction.TSCacheActionSliceAndDiceTiles) {
			if (_isInProgress && executor.isPaused()) {
				executor.resume();
				isPausedByUser = byUser;
				ret = true;
			}
		}

		return ret;
	}

	// Instance
	private static ITSCacheGenerator proxyInstance = new ITSCacheGenerator() {

		// The proxy reads the static cacheGenerator on each call, so it reaches the current
		// instance even if the field is replaced. A call made while the field is null throws
		// NullPointerException.
		@Override
		public boolean isInProgress() {
			return cacheGenerator.isInProgress();
		}

		@Override
		public ThreadPoolExecutor getExecutor() {
			return cacheGenerator.getExecutor();
		}

		@Override
		public TSCacheHistory getCacheHistory() {
			return cacheGenerator.getCacheHistory();
		}

		@Override
		public void pauseCachingAndProgress() {
			cacheGenerator.pauseCachingAndProgress();
		}

		@Override
		public TSCacheAction getActionType() {
			return cacheGenerator.getActionType();
		}

		@Override
		public boolean pauseCaching(boolean byUser) {
			return cacheGenerator.pauseCaching(byUser);
		}

		@Override
		public boolean resumeCaching(boolean byUser) {
			return cacheGenerator.resumeCaching(byUser);
		}

		@Override
		public boolean isPaused() {
			return cacheGenerator.isPaused();
		}

		@Override
		public boolean isPausedByUser() {
			return cacheGenerator.isPausedByUser();
		}

		@Override
		public boolean anyTileFailedToCache() {
			return cacheGenerator.anyTileFailedToCache();
		}

		@Override
		public void finishCaching(boolean success, OnFinishCaching finisher) {
			cacheGenerator.finishCaching(success, finisher);
		}

		@Override
		public int start() {
			return cacheGenerator.start();
		}

		@Override
		public void cancel() {
			cacheGenerator.cancel();
		}

		@Override
		public void initialize(List<TSLayerView> layerViews, TSGrid grid, TSCacheAction actionType, TSCacheHistory cacheHistory) {
			cacheGenerator.initialize(layerViews, grid, actionType, cacheHistory);
		}

		@Override
		public void initialize(List<TSLayerView> layerViews, TSGrid grid, TSCacheAction actionType, TSCacheHistory[] cacheHistory) {
			cacheGenerator.initialize(layerViews, grid, actionType, cacheHistory);
		}

	};

	/**
	 * Returns the same proxy on every call; it is the object passed to layer caches in
	 * finishCaching.
	 */
	public static synchronized ITSCacheGenerator GetICacheGeneratorInstance() {
		return proxyInstance;
	}

	/**
	 * Pauses as a non-user pause and then runs the subclass hook, whether or not the pause took
	 * effect.
	 */
	@Override
	public void pauseCachingAndProgress() {
		pauseCaching(false);

		onPauseCachingAndProgress();
	}

	/**
	 * May return null; most callers check for it. The cursor callbacks use it without a check to
	 * get a context.
	 */
	protected abstract ITSCacheGeneratorDelegate getDelegate();

	/**
	 * Intent the download notification opens. start adds FLAG_ACTIVITY_NEW_TASK to it because it
	 * is launched from outside an activity.
	 */
	protected abstract Intent getNotificationTargetIntent();
	
	/**
	 * Subclass hook run after every pauseCachingAndProgress call.
	 */
	protected abstract void onPauseCachingAndProgress();
	
	/**
	 * Runs when a download or update completes, before the cache size after is measured.
	 */
	protected abstract void prepareAndRunAudit();
	
	/**
	 * Selects which histories updateCacheHistories loads.
	 */
	protected abstract int getCurrentUserId();
	
	/**
	 * Receives the timeout description, including the counters and the start date.
	 */
	protected abstract void sendCrashImmediately(String description);

	/**
	 * Debug-only, for downloads and updates. It logs the counters, then each request that is
	 * unprocessed, not downloaded, failed or cancelled (following clone chains), then a CSV of
	 * processed history, then submitted requests never logged as processed, and processed requests
	 * missing from requestsArray.
	 */
	private void createCachingDebugReport() {
		if (!GridConstants.DEBUG) {
			return;
		}

		// Slicing and removal jobs do not fill requestsArray, so the report is skipped for them.
		if (actionType != TSCacheAction.TSCacheActionDownload && actionType != TSCacheAction.TSCacheActionUpdate) {
			return;
		}

		String tag = "CACHING DEBUG";
		Log.d(tag, String.format("Tiles to process: %d", tilesToProcess.get()));
		Log.d(tag, String.format("Tile requests: %d", requestsArray.size()));
		Log.d(tag, String.format("Tiles failed = %d", tilesFailedToCache.get()));
		Log.d(tag, String.format("Tiles success = %d", tilesProcessed.get()));

		Log.d(tag, String.format("H-processed = %d", hProcessed.size()));

		Log.d(tag, String.format("R-processed = %d", rProcessed.size()));
		Log.d(tag, String.format("R-failed = %d", rFailed.size()));

        // Iterating a synchronized list needs a manual lock on the list itself, which keeps pool
        // threads from changing it during the loop.
        synchronized (requestsArray) {
            for (TileCacheRequest request : requestsArray) {
                if (!request.isProcessed() || !request.isDownloaded() || request.isFailed() || request.isCanceled()) {

                    Log.d(tag, request.toString());

                    // A multi-layer request can be linked to clones through getClone; each clone
                    // in the chain is logged as well.
                    if (request instanceof MultiLayerTileCacheRequest) {
                        MultiLayerTileCacheRequest req = (MultiLayerTileCacheRequest)request;
                        while (req.getClone() != null) {
                            req = req.getClone();
                            Log.d(tag, req.toString());
                        }

                    }
                    else {
                        Log.d(tag, request.toString());
                    }
                }
            }
        }
		new TSFormatHelper.DateFormat();
		// Sized for many history rows to avoid repeated growth.
		StringBuilder sb = new StringBuilder(5000);
		List<TileCacheRequest> mr = new ArrayList<TileCacheRequest>();
		sb.append("key,date,current processed, current failed,isdynamic");
		for (ProcessHistory h: this.hProcessed) {
			sb.append(String.format("%s,%s,%d,%d,%s\n", getRequestLogKey(h.request), TSFormatHelper.DateFormat.GetISO8601(h.date), h.currentProcessed, h.currentFailed, String.valueOf(h.request instanceof MultiLayerTileCacheRequest)));
			// mr collects requests that were processed but are no longer in requestsArray.
			if (!requestsArray.contains(h.request)) {
				mr.add(h.request);
			}
		}
		Log.e(TAG, "------------------");
		Log.e(TAG, "Processed requests: \n" + sb.toString());
		

		// r collects requests that were submitted but never logged as processed.
		List<TileCacheRequest> r = new ArrayList<TileCacheRequest>();
		for (TileCacheRequest request : requestsArray) {
			if (!rProcessed.contains(request)) {
				r.add(request);
			}
		}

		Log.e(TAG, "------------------");
		Log.e(TAG, "Missing in request array: ");
		for (TileCacheRequest i : r) {
			Log.e(TAG, i.toString());
		}

		Log.e(TAG, "------------------");
		Log.e(TAG, "Missing request: ");
		for (TileCacheRequest i : mr) {
			Log.e(TAG, i.toString());
		}

		Log.e(TAG, "------------------");


	}

	/**
	 * Both lists grow only in debug builds; the history entry snapshots the counters at this
	 * moment.
	 */
	private void logProcessedRequest(TileCacheRequest request) {
		if (GridConstants.DEBUG) {
			rProcessed.add(request);
			hProcessed.add(new ProcessHistory(request));
		}
	}

	/**
	 * Failures are recorded separately because a failed request may later be retried and
	 * processed.
	 */
	private void logFailedRequest(TileCacheRequest request) {
		if (GridConstants.DEBUG) {
			rFailed.add(new ProcessHistory(request));
		}
	}

	/**
	 * The key is layer id, level, row and column, so layer 7, level 15, row 100, column 200 gives
	 * "7-15-100-200". A null request gives an empty string.
	 */
	private String getRequestLogKey(TileCacheRequest r) {
		return (r == null) ? "" : String.format(Locale.ENGLISH, "%d-%d-%d-%d", r.getLayerId(), r.getTileLevel(), r.getTileRow(), r.getTileColumn());
	}
	
	/**
	 * An inner class rather than a static one, because its constructor reads the outer counters.
	 */
	private class ProcessHistory {
		TileCacheRequest request;
		int currentProcessed;
		int currentFailed;
		Date date;

		/**
		 * Captures the processed and failed counts at creation, so each CSV row shows the progress
		 * at the moment that request finished.
		 */
		public ProcessHistory(TileCacheRequest request) {
			 this.request = request;
			 this.currentProcessed = tilesProcessed.get();
			 this.currentFailed = tilesFailedToCache.get();
			 date = new Date();
		}
	}

}
