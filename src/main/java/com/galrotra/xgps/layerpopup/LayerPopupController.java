/*
 * Runs an identify query at a screen point against the map's loaded, selected, queryable,
 * non-background layers and shows the features found in a dialog. identify() builds and shows a
 * waiting dialog, then starts a background thread that locks the layer list, queries each eligible
 * layer and appends results to the shared features list. When the loop ends, the thread posts
 * IDENTIFY_COMPLETE to a main-looper handler, which adds either a feature-list page or a not-found
 * page to the dialog's ViewFlipper and flips to it. Cancelling sets a volatile flag that stops the
 * loop between layers and suppresses the result page.
 */
package com.galrotra.xgps.layerpopup;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.identify.IdentifyTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.identify.TSFeature;
import com.briritia.neotreksgrid.identify.TSFeatureAttribute;
import com.briritia.neotreksgrid.tsdummylayer.TSDefaultTileInfo;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.ITSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsofflinelayer.AGSLOD;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import galrotra.xgps.R;

public class LayerPopupController {

	/**
	 * Set in identify() from the dialog title and used by showFeatures, so identify() must run
	 * before showFeatures.
	 */
	private Button expandOrCollapse;

    /**
     * Returns a fresh set on each call, so callers can add layer-specific names without changing
     * the defaults.
     */
    protected HashSet<String> getDefaultFilter()
	{
		HashSet<String> result = new HashSet<String>();
		for(String f : _defaultFilter)
			result.add(f);
		
		return result;
	}
	/**
	 * Attribute names that are always dropped; keys are lower-cased before the lookup, so
	 * "OBJECTID" is dropped too.
	 */
	String[] _defaultFilter = {"fid", "objectid", "shape"};
	List<TSLayerView> layers;
	double x, y;
	TSMapView map;
	List<TSFeature> features;
	Handler handler;
	AlertDialog dialog;
	
	 /**
	  * The what-code the worker posts when it finishes; the handler ignores any other code.
	  */
	 static int IDENTIFY_COMPLETE = 1;
	 /**
	  * Checked with >, so at most 101 features are kept: a layer that brings the count from 100 to
	  * 101 stops at once, and every later layer returns before querying.
	  */
	 static int RESULT_LIMIT = 100;
	 
	 /**
	  * Volatile so the worker thread sees a cancel set on the UI thread.
	  */
	 volatile boolean isCanceled;
	 
	 
	public LayerPopupController(double _x, double _y, TSMapView _map)
	{
		layers = _map.getGRIDLayers();
		x = _x;
		y = _y;
		map = _map;
		
		features = new ArrayList<TSFeature>();
		// Bound to the main looper so result views are built on the UI thread, even though the
		// message comes from the worker.
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
		    public void handleMessage(Message inputMessage){
				
				// A cancelled run gets no result page because cancel() has already closed the
				// dialog.
				if(inputMessage.what == IDENTIFY_COMPLETE && !isCanceled) {
					if(features.size() > 0) {		
						showFeatures();
					} else {
						noFeaturesFound();												
					}
				} 				
			}
		};
		
		
	}



	private void cancel()
	{
		// The flag is set before the dialog is cancelled, so a late completion message is dropped.
		isCanceled = true;
		dialog.cancel();
		
	}
	public void identify()
	{
		final Context context = map.getContext();
				
		LinearLayout contentLayout = new LinearLayout(context);
        LayoutInflater.from(context).inflate(R.layout.identify_feature_dialog, contentLayout);
        Button cancelButton = (Button) contentLayout.findViewById(R.id.wait_dialog_cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();				
			}
		});

        View titleView = LayoutInflater.from(context).inflate(R.layout.identify_feature_dialog_title, null);
        TextView identifyFeatureTitle = (TextView) titleView.findViewById(R.id.identify_feature_title);
        identifyFeatureTitle.setText("Features");
        identifyFeatureTitle.setBackground(null);
		// Not cancelable, so touching outside does nothing, and the back key is routed to
		// onBackPressed instead.
		dialog = new AlertDialog.Builder(context)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
							onBackPressed();
							// Returning true consumes back so only onBackPressed handles it; other
							// keys pass through.
							return true;
						}
						return false;
					}
				})
				.setView(contentLayout)
			   .setCancelable(false)			   
               .create();
		dialog.setCustomTitle(titleView);

		if(dialog != null) {
			dialog.show();
		}
		View closeButton = titleView.findViewById(R.id.identify_feature_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		expandOrCollapse = (Button) titleView.findViewById(R.id.identify_feature_featureslist_expand_or_collapse);
		Tracker tracker = GoogleAnalyticsTrackers.getTracker(context);
		tracker.setScreenName("Feature Identify Screen");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		final LayerPopupController controller = this;
		// Queries run off the UI thread because IdentifyTask.execute blocks until each layer
		// answers.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Holds the layer list's lock while iterating; this only guards against changes if
				// other code also synchronizes on the same list.
				synchronized(layers)
				{
					for(TSLayerView layerView : layers){
						// Cancel is checked only between layers, so a query already running
						// finishes first.
						if(isCanceled) break;
						
						if(layerView.getLayerType() != TSLayerType.TSLayerTypeBackground && 
								layerView.isSelected() && layerView.isQueryable() &&
									layerView.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusLoaded) {
							getAttributesForLayerView(layerView);
						}
					}
				}
				// Posted even after a cancel or when nothing was found, so the handler decides
				// which page, if any, to show.
				Message message = controller.handler.obtainMessage(IDENTIFY_COMPLETE);
	            message.sendToTarget();
			}

		};

		thread.start();
	}

	private void onBackPressed()
	{
        // Child 0 is the page shown while searching, since result pages are only added after it;
        // back there cancels the search, while on a result page it just closes the dialog.
        ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.identify_feature_flipper);
        int childToDisplay = viewFlipper.getDisplayedChild();
        switch (childToDisplay) {
        case 0:
                this.cancel();
                break;
        default:
                dialog.cancel();
		}
	}

	/**
	 * Merges the defaults with the layer's comma-separated filter; "name,area" adds "name" and
	 * "area" as written. Entries are neither trimmed nor lower-cased, while keys are lower-cased
	 * before lookup, so an entry matches only if it is written in lower case with no spaces.
	 */
	public HashSet<String> getAttributesFilterForLayerView(TSLayerView lv)
	{
		HashSet<String> result = getDefaultFilter();
		
		if(lv.getAttributesFilter() != null)
		{
			String[] filter = lv.getAttributesFilter().split(",");
			
			for(String ff : filter)
				result.add(ff);
				
		}
		
		return result;
	}
	
	/**
	 * Returns null when the layer defines no order, which getAttributesForLayerView treats as no
	 * sorting; entries are lower-cased, so matching ignores case.
	 */
	public List<String> getAttributesOrderForLayerView(TSLayerView lv)
	{
		List<String> result = null;
		
		if(lv.getAttributesOder() != null)
		{
			result = new ArrayList<String>();
			String[] order = lv.getAttributesOder().split(",");
			
			for(String s : order)
				result.add(s.toLowerCase(Locale.US));
		}
		return result;
	}
	
	public void sortAttributes(TSFeature feature, final List<String> attributesOrder)
	{
		// Attributes are ordered by their place in the order list. Unlisted names follow listed
		// ones and compare by case-sensitive name among themselves.
		Collections.sort(feature.attributes, new Comparator<TSFeatureAttribute>() {

			@Override
			public int compare(TSFeatureAttribute lhs, TSFeatureAttribute rhs) {
				// With order [area, name], the attributes Zone, Name, Area and Code sort as Area
				// (0), Name (1), then Code and Zone by compareTo.
				int left = attributesOrder.indexOf(lhs.name.toLowerCase(Locale.US));
				int right = attributesOrder.indexOf(rhs.name.toLowerCase(Locale.US));
				if(left < 0 && right < 0)
					return lhs.name.compareTo(rhs.name);
				else if(left < 0 || right < 0)
					return left < 0 ? 1 : -1;
				else
					return Integer.valueOf(left).compareTo(right);
			}
		});
	}
	
	/**
	 * Picks the level whose default tile resolution is closest to the map's; on a tie the earlier
	 * level wins because only a strictly smaller difference replaces it. Returns 0 if there are no
	 * levels.
	 */
	private int getMapZoomLevel() {
	    double mapRes = map.getResolution();
	    double diff = Double.MAX_VALUE;
	    int zoomLevel = 0;
	    for (AGSLOD lod : TSDefaultTileInfo.getDefaultTileInfo().getLods()) {
	        double cDiff = Math.abs(mapRes - lod.resolution);
	        if (cDiff < diff) { //uses the lowest diff
	            diff = cDiff;
	            zoomLevel = lod.level;
	        }
	    }
	    return zoomLevel;
	}
	protected void getAttributesForLayerView(TSLayerView layerView) {
		if(features.size() > RESULT_LIMIT) {
			return;
		}
		
		// Each layer gets its own task built from its current layer's URL and credentials.
		IdentifyTask task = new IdentifyTask(layerView.getCurrentLayer().getUrl(), layerView.getCurrentLayer().getCredentials());
		Point point = map.toMapPoint((float) x, (float) y);
		// Dynamic layers query only the sublayers visible at the current scale; other engines pass
		// null.
		IdentifyParameters params = new IdentifyParameters(point, TSUtils.polygonToEnvelope(map.getExtent()), map.getSpatialReference(), layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer ? ((ITSDynamicMapServiceLayer) layerView.getCurrentLayer()).getSortedVisibleLayersAtScale(map.getScale()) : null, map.getWidth(), map.getHeight(), TSDefaultTileInfo.getDefaultTileInfo().getDPI(), false);
		params.setLayerMode(1);
		// Tolerance grows with zoom: level 5 gives 7, and the value is clamped to 1..17, so level
		// 15 and above all give 17.
		int identifyDistance = ( getMapZoomLevel() + 2 );
		// Set boundary limits
		if (identifyDistance < 1) {
		    identifyDistance = 1;
		} else if (identifyDistance > 17) {
		    identifyDistance = 17;
		}
		params.setTolerance(identifyDistance);

		try {
			IdentifyResult[] results = null;
			// A null layer list still runs the query, but an empty list means no sublayer is
			// visible, so the query is skipped and results stays null.
			if(params.getLayers() == null || params.getLayers().length > 0) {
				results = task.execute(params);
			}
			HashSet<String> filter = getAttributesFilterForLayerView(layerView);
			List<String> attributesOder = getAttributesOrderForLayerView(layerView);
			
			if(results != null && results.length > 0) {
				for(IdentifyResult res : results) {
					TSFeature fi = new TSFeature();
					fi.name = getIdentifyResultFullTitle(res);
					fi.attributes = new ArrayList<TSFeatureAttribute>();
					// Keys are lower-cased before the filter lookup, and values that are not
					// Strings are dropped, so numeric fields never appear.
					for(String k : res.getAttributes().keySet()) {
						if(!filter.contains(k.toLowerCase(Locale.US))) {
							TSFeatureAttribute fa = new TSFeatureAttribute();
							Object v = res.getAttributes().get(k);
							if(v instanceof String) {
								fa.name = k;
								fa.value = (String) v;
								fi.attributes.add(fa);
							}
						}
					}
					// A result left with no attributes is discarded and does not count toward the
					// limit.
					if (fi.attributes.size() != 0) {
						if(attributesOder != null && attributesOder.size() > 0)
							sortAttributes(fi, attributesOder);
						features.add(fi);
						
						// Returning here leaves this layer's remaining results unread, and every
						// later layer then exits at the size check at the top.
						if(features.size() > RESULT_LIMIT)
							return;
					} 
				} // for(IdentifyResult...
			}
		} catch (Exception e) {
			// Any exception from the query or from reading results is logged, and the layer keeps
			// only the features added before it.
			Log.e("AttributesForLayerView", e.toString());
		}				
	}

	protected boolean isAttributeValueURL(String value) {
		Uri uri = Uri.parse(value);
		return (uri != null && uri.getScheme() != null && uri.getHost() != null && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")));
		
	}

	/**
	 * Returns the display-field value as text, or null if the result has no such attribute.
	 */
	protected String getIdentifyResultTitle(IdentifyResult i) {
		Object v = i.getAttributes().get(i.getDisplayFieldName());
		return v != null ? v.toString() : null;
	}

		/**
		 * Prefers the layer name and uses the display-field title only when the layer name is
		 * null, so the adapter's "Parcel" check usually tests the layer name.
		 */
		public String getIdentifyResultFullTitle(IdentifyResult result)
		{
			String name = result.getLayerName();
			String title = getIdentifyResultTitle(result);
			return name != null ? name : title;
			}

			/**
			 * Adds a not-found page to the flipper and shows it; its close button cancels the
			 * whole dialog.
			 */
			protected void noFeaturesFound()
			{
				Context context = map.getContext();

				LinearLayout contentLayout = new LinearLayout(context);
		        LayoutInflater.from(context).inflate(R.layout.identify_feature_notfound, contentLayout);
		        Button closeButton = (Button) contentLayout.findViewById(R.id.identify_feature_notfound_closebutton);
		        closeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();			
					}
				});
		        ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.identify_feature_flipper);
		        viewFlipper.addView(contentLayout);
		        dialog.setTitle("Features not found");
		        viewFlipper.showNext();
			}
			
	protected void showFeatures() {
		// Resolve the context
		Context context = this.map.getContext();
		
		// Create content layout
		RelativeLayout contentLayout = new RelativeLayout(context);
		
		// Inflate list view
		LayoutInflater.from(context).inflate(R.layout.identify_feature_featureslist, contentLayout);
		
		// Copy the list
		final TSFeature[] features = new TSFeature[this.features.size()];
		
		for (int i = 0; i < this.features.size(); i++) {
			features[i] = this.features.get(i);
		}

		TextView latLongTextView = (TextView)contentLayout.findViewById(R.id.identify_feature_featureslist_lat_long);

		Point mapPoint = this.map.toMapPoint((float) this.x, (float) this.y);
		// Stays empty when the tap does not map to a point, and the adapter then reports an empty
		// coordinate.
		String latLong = "";
		if (mapPoint != null && !mapPoint.isEmpty()) {
			Point latLongPoint = (Point)GeometryEngine.project(mapPoint, SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE), SpatialReference.create(SpatialReference.WKID_WGS84));
			// The coordinate text is formatted from the map point in the map's own spatial
			// reference, and the same string is passed to the adapter for error reports.
			latLong =  Utils.getCoordStringFromPoint(mapPoint, map.getSpatialReference());
			latLongTextView.setText(latLong);
		}

		// Resolve view
		final ExpandableListView listView = (ExpandableListView) contentLayout.findViewById(R.id.identify_feature_featureslist_list);

		listView.setIndicatorBounds(15, 15);

		// Set the list view
		listView.setAdapter(new IdentifyFeatureArrayAdapter(context, features, latLong));

		// Visually expand all rows
		for(int i=0; i < features.length; i++){
			listView.expandGroup(i);
		}

		expandOrCollapse.setText("COLLAPSE");
		// The list's selected flag doubles as the expanded state that the toggle reads and flips.
		listView.setSelected(true);
		expandOrCollapse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listView.isSelected()) {
					expandOrCollapse.setText("EXPAND");
					for(int i=0; i < features.length; i++){
						listView.collapseGroup(i);
					}
					listView.setSelected(false);
				}
				else {
					expandOrCollapse.setText("COLLAPSE");
					for(int i=0; i < features.length; i++){
						listView.expandGroup(i);
					}
					listView.setSelected(true);
				}
			}
		});

		
        ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.identify_feature_flipper);
        viewFlipper.addView(contentLayout);
        // With this off, the flipper sizes itself to the page on display rather than the tallest
        // child, so the waiting page does not pad the results.
        viewFlipper.setMeasureAllChildren(false);
        dialog.setTitle("Features");
        // Moves from the waiting page at index 0 to the page just appended.
        viewFlipper.showNext();
	}
}
