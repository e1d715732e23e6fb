/*
 * Copies the bundled regions geodatabase into the cache, opens its first table as a feature layer
 * on a background thread, and then answers region queries against it. The constructor starts
 * loading at once, so callers must wait for regionsLayerDidLoad or isLoaded before querying.
 * queryInGeometry returns null until then, and the other query methods use the layer that
 * loadFromResource sets. Geometry queries become ONXRegionsOperation objects kept in a shared list
 * guarded by synchronizing on it. A new query cancels listed operations with the same type set,
 * and each finished operation reports back through operationFinished, which removes it and scans
 * the list again.
 */
package com.galrotra.coredata.regions;

import android.content.Context;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.query.QueryParameters;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.utils.Log;
import com.galrotra.coredata.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ONXRegionsLayer implements OnStatusChangedListener, ONXRegionsOperation.ONXRegionsOperationDelegate {

	private static final String TAG = "ONXRegionsLayer";


	private ONXRegionsDelegate delegate;
	private Context appContext;
	/**
	 * Volatile because the loader thread sets it while other threads read it in queryInGeometry
	 * and isLoaded.
	 */
	private volatile boolean loaded;
	private FeatureLayer featureTableLayer;
	private List<ONXRegionsOperation> operations;
	private Executor executor;

	private long loadingTime;

	public ONXRegionsLayer(Context appContext) {
		this(null, appContext);
	}

	/**
	 * Pass the delegate here rather than via setDelegate if it must receive regionsLayerDidLoad or
	 * regionsLayerLoadFailed, since loading may finish before a later setDelegate call.
	 */
	public ONXRegionsLayer(ONXRegionsDelegate delegate, Context appContext) {

		this.appContext = appContext.getApplicationContext();
		this.delegate = delegate;
		this.loaded = false;
		operations = new ArrayList<ONXRegionsOperation>();
		executor = Executors.newSingleThreadExecutor();
		// Load the regions database asynchronously
		loadFromResourceAsync();
	}

	private void loadFromResourceAsync() {
		Runnable loadRunnable = new Runnable() {
			@Override
			public void run() {
				loadFromResource();
			}
		};
		// The single-thread executor runs only this load task, then is shut down so its thread
		// ends once loading is done.
		executor.execute(loadRunnable);
		((ExecutorService) executor).shutdown();
	}

	private void loadFromResource() {
		long timeStart = System.currentTimeMillis();
		// load regions from geodatabase
		Geodatabase geodatabase;
		try {
			// Any failure, from a missing asset or copy error to an unreadable database, lands in
			// the catch below and leaves loaded false.
			File geodatabaseFile = getGeodatabaseFile(appContext);
			geodatabase = new Geodatabase(geodatabaseFile.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "Geodatabase could not be loaded.", e);
			// Reading the field once into a local keeps the null check and the call on the same
			// object even if setDelegate runs on another thread meanwhile.
			ONXRegionsDelegate delegateReference = this.delegate;
			if (delegateReference != null)
				delegateReference.regionsLayerLoadFailed();
			return;
		}

		// Only the first table of the geodatabase is used as the regions source.
		FeatureTable localFeatureTable = (FeatureTable) geodatabase.getGeodatabaseTables().get(0);

		featureTableLayer = new FeatureLayer(localFeatureTable);
		// Registering this listener is what later triggers featureLayerInitialized through
		// onStatusChanged.
		featureTableLayer.setOnStatusChangedListener(this);

		// Set before the delegate is told, so a delegate calling queryInGeometry from
		// regionsLayerDidLoad is not refused.
		loaded = true;
		long timeEnd = System.currentTimeMillis();
		loadingTime = timeEnd - timeStart;

		// Integer division truncates: 1500 ms logs as 1 second.
		Log.i(TAG, "Loading time (seconds): " + (loadingTime / 1000));
		ONXRegionsDelegate delegateReference = this.delegate;
		if (delegateReference != null)
			delegateReference.regionsLayerDidLoad(this);
	}

	/**
	 * Asks for features with geometry whose REGION column equals the id; for example, 12 gives the
	 * filter "REGION=12". Needs a finished load.
	 */
	public void getFeaturesForRegionUID(int regionUID, CallbackListener<FeatureResult> callbackListener) {
		QueryParameters params = new QueryParameters();
		params.setReturnGeometry(true);
		params.setWhere("REGION=" + regionUID);
		featureTableLayer.getFeatureTable().queryFeatures(params, callbackListener);
	}

	/**
	 * No where clause, so every row comes back, without geometry to keep results small.
	 */
	public void getAllRegions(CallbackListener<FeatureResult> callbackListener) {
		QueryParameters params = new QueryParameters();
		params.setReturnGeometry(false);
		featureTableLayer.getFeatureTable().queryFeatures(params, callbackListener);
	}

	public ONXRegionsOperation queryInGeometry(Geometry geometry, EnumSet<ONXRegionsOperationType> types) {

		if (!loaded)
			return null;
		synchronized (operations) {
			// Cancel any existing operations of the same type
			List<ONXRegionsOperation> operationsCopy = new ArrayList<ONXRegionsOperation>(operations);
			for (ONXRegionsOperation operation : operationsCopy) {
				// EnumSet equality means the exact same set: a {Products} query does not cancel a
				// {Products, Bundles} one.
				if (operation.getTypes().equals(types)) {
					operation.cancel();
				}
			}
			QueryParameters queryParameters = new QueryParameters();
			queryParameters.setGeometry(geometry);
			ONXRegionsOperation operation = new ONXRegionsOperation(queryParameters, featureTableLayer,
					types, this.delegate, appContext);
			operation.setOperationDelegate(this);
			operations.add(operation);
			// The new operation is already in the list here, so the scan can start it at once.
			loadFromQueue();
			return operation;
		}
	}

	/**
	 * Walks the list in insertion order, returns at the first operation already executing, and
	 * calls start on each unfinished one it passes before that.
	 */
	private void loadFromQueue() {
		synchronized (operations) {
			for (ONXRegionsOperation operation : operations) {
				if (operation.isExecuting())
					return;
				if (!operation.isFinished()) {
					operation.start();
				}
			}
		}
	}

	@Override
	public void operationFinished(ONXRegionsOperation operation) {
		synchronized (operations) {
			this.operations.remove(operation);
			loadFromQueue();
		}
	}

	@Override
	public void onStatusChanged(Object source, STATUS status) {
		Log.i(TAG, "onStatusChanged");
		// Other status values are only logged.
		if (status == STATUS.INITIALIZED) {
			ONXRegionsDelegate delegate = getDelegate();
			if (delegate != null)
				delegate.featureLayerInitialized();
		}

	}

	public ONXRegionsDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(ONXRegionsDelegate delegate) {
		this.delegate = delegate;
	}

	public long getLoadingTime() {
		return loadingTime;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Copies the "regions.geodatabase" asset over any existing file of that name in the temp cache
	 * path on every load. Both streams are closed in finally whether or not the copy succeeds.
	 */
	private static File getGeodatabaseFile(Context context) throws IOException {
		File outputGeodatabaseFile = new File(GetCachePath.getInstance(context).getTempPath(), "regions.geodatabase");
		InputStream assetDatabaseStream = null;
		OutputStream outputStream = null;
		try {
			assetDatabaseStream = context.getAssets().open("regions.geodatabase");
			outputStream = new FileOutputStream(outputGeodatabaseFile);
			FileUtils.copyFile(assetDatabaseStream, outputStream);
		} finally {
			if (assetDatabaseStream != null) {
				assetDatabaseStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		return outputGeodatabaseFile;
	}

}
