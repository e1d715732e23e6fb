/*
 * One geometry query against the regions feature table, turned into lists of layer, product,
 * bundle and membership ids for the region ids found. start runs the asynchronous table query; the
 * callback gathers REGION values and asks the database classes for ids, but only for the types in
 * the set. The result lists are stored in fields and the ONXRegionsDelegate is told. Every path
 * ends in finish, which tells the operation delegate, so that delegate must be set before start or
 * cancel.
 */
package com.galrotra.coredata.regions;

import android.content.Context;
import android.util.Log;

import com.esri.android.map.FeatureLayer;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;
import com.galrotra.coredata.db.ONXDBBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ONXRegionsOperation {

	private static final String TAG = "RegionsLayerOperation";


	/**
	 * Passed unchanged to every database lookup, so set it before start to take effect.
	 */
	private boolean excludeItemsWithoutRegion = false;
	private boolean cancelled = false;
	private boolean executing = false;
	private boolean finished = false;

	private QueryParameters query;
	private FeatureLayer featureTableLayer;
	private EnumSet<ONXRegionsOperationType> types;
	private ONXRegionsOperation.ONXRegionsOperationDelegate operationDelegate;
	private Context appContext;
	private ONXRegionsDelegate delegate;

	/**
	 * Each list stays null unless its type is in the set and a successful query filled it.
	 */
	private List<Integer> productsResult;
	private List<Integer> membershipsResult;
	private List<Integer> layersResult;
	private List<Integer> bundlesResult;

	public ONXRegionsOperation(QueryParameters query, FeatureLayer featureTableLayer, EnumSet<ONXRegionsOperationType> type, ONXRegionsDelegate delegate, Context appContext) {

		this.query = query;
		this.featureTableLayer = featureTableLayer;
		this.types = type;
		this.delegate = delegate;
		this.appContext = appContext.getApplicationContext();
	}

	/**
	 * Clearing the delegate first keeps a query still in flight from reporting results after the
	 * cancel.
	 */
	public void cancel() {
		this.delegate = null;
		this.cancelled = true;
		finish();
	}

	//handle query results
	private void handleResults(FeatureResult results) {
		if (isCancelled())
			return;

		List<Integer> regionIds = new ArrayList<Integer>();
		// Expects the REGION attribute as a Short; for example, Short 7 becomes 7. A feature whose
		// value is null or of another type is logged and skipped rather than failing the whole
		// batch.
		for (Object object : results) {

			// retrieve the region uid
			try {
				Feature f = (Feature) object;

				Object attributeValue = f.getAttributeValue("REGION");
				Integer uid = ((Short) attributeValue).intValue();

				regionIds.add(uid);
			} catch (Exception e) {
				Log.e(TAG, "Error retrieving region ID.", e);
			}
		}//Features
		// Checked again because cancel can arrive from another thread while the features are read.
		if (isCancelled())
			return;
		// Get the records from the db
		if (types.contains(ONXRegionsOperationType.ONXRegionsLayerOperationTypeLayers)) {
			layersResult = ONXDBLayer.getLayerIDsWithRegionIDs(regionIds, excludeItemsWithoutRegion, ONXDBHelper.getInstance());
		}
		if (types.contains(ONXRegionsOperationType.ONXRegionsLayerOperationTypeProducts)) {
			productsResult = ONXDBProduct.getProductIDsWithRegionIDs(regionIds, excludeItemsWithoutRegion, ONXDBHelper.getInstance());
		}
		if (types.contains(ONXRegionsOperationType.ONXRegionsLayerOperationTypeBundles)) {
			bundlesResult = ONXDBBundle.getBundleIDsWithRegionIDs(regionIds, excludeItemsWithoutRegion, ONXDBHelper.getInstance());
		}

		if (types.contains(ONXRegionsOperationType.ONXRegionsLayerOperationTypeMemberships)) {
			membershipsResult = ONXDBMembership.getMembershipIDsWithRegionIDs(regionIds, excludeItemsWithoutRegion, ONXDBHelper.getInstance());
		}
		ONXRegionsDelegate delegateReference = this.delegate;
		if (delegateReference != null && !isCancelled())
			delegateReference.didFinishRegionsQuery(this, true);
	}


	/**
	 * Runs on every path; in ONXRegionsLayer the operation delegate removes this operation and
	 * starts queued ones.
	 */
	private void finish() {
		executing = false;
		finished = true;
		operationDelegate.operationFinished(this);
	}


	public void start() {
		// Marked executing before anything else so a concurrent loadFromQueue scan sees it busy. A
		// cancelled operation finishes here without querying.
		executing = true;
		if (cancelled) {
			finish();
			return;
		}
		featureTableLayer.getFeatureTable().queryFeatures(query, new CallbackListener<FeatureResult>() {

			@Override
			public void onCallback(FeatureResult features) {
				// A cancel during the query ends the operation silently, without any
				// didFinishRegionsQuery call.
				if (cancelled) {
					finish();
					return;
				}
				handleResults(features);
				finish();
			}

			@Override
			public void onError(Throwable throwable) {
				if (cancelled) {
					finish();
					return;
				}
				// Reports failure with false; any exception the delegate throws is swallowed so
				// finish still runs and the queue keeps moving.
				try {
					ONXRegionsDelegate delegateReference = delegate;
					if (delegateReference != null)
						delegateReference.didFinishRegionsQuery(ONXRegionsOperation.this, false);
				} catch (Exception e1) {
				}
				finish();
			}
		});

	}

	public boolean isCancelled() {
		return cancelled;
	}

	public List<Integer> getProductsResult() {
		return productsResult;
	}

	public List<Integer> getMembershipsResult() {
		return membershipsResult;
	}


	public List<Integer> getLayersResult() {
		return layersResult;
	}

	public List<Integer> getBundlesResult() {
		return bundlesResult;
	}

	public EnumSet<ONXRegionsOperationType> getTypes() {
		return types;
	}


	public ONXRegionsOperation.ONXRegionsOperationDelegate getOperationDelegate() {
		return operationDelegate;
	}

	public void setOperationDelegate(ONXRegionsOperation.ONXRegionsOperationDelegate operationDelegate) {
		this.operationDelegate = operationDelegate;
	}

	/**
	 * Package-private, so only classes in this package can observe operations finishing.
	 */
	interface ONXRegionsOperationDelegate {
		public void operationFinished(ONXRegionsOperation operation);
	}


	public boolean isExecuting() {
		return executing;
	}


	public boolean isFinished() {
		return finished;
	}

	public void setExcludeItemsWithoutRegion(boolean value) {
		this.excludeItemsWithoutRegion = value;
	}

	public boolean isExcludeItemsWithoutRegion() {
		return this.excludeItemsWithoutRegion;
	}
}
