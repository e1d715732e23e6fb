/*
 * Lists the current user's public basemaps in the order of a stored sort list, shows the stored
 * basemap as selected, marks favorites with an icon and passes taps to the host activity. onResume
 * calls loadBasemaps, which refills basemapsItems in place and notifies the adapter. The adapter
 * was built over that same list in onCreateView. getView then binds each row, restores its
 * selected state and installs a click listener that updates selectedViewPosition and
 * currentSelection and calls the host. The host must implement OnONXBasemapsInteractionListener;
 * onAttach enforces this.
 */
package com.galrotra.xgps.layersbasemaps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.utils.DrawerManager;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

/**
 * ONXBasemaps Fragment
 *
 * Activities that contain this fragment must implement the
 * {@link OnONXBasemapsInteractionListener} interface
 * to handle interaction events.
 */
public class ONXBasemapsFragment extends ListFragment {
	/**
	 *	LOG TAG
	 */
	private static final String TAG = "ONXBasemapsFragment";

	/**
	 * Callback Listener - Interface to callback class
	 */
	private OnONXBasemapsInteractionListener interactionListener;

	/**
	 * Selected View - ListItem
	 */
	private View currentSelection;

	/**
	 * Position in basemapsItems of the row shown as selected, where -1 means none. It is static,
	 * so every instance of this fragment shares it. loadBasemaps sets it from the stored basemap
	 * ID, row clicks overwrite it, and getView compares each position against it.
	 */
	private static int selectedViewPosition = -1;

	private FavoriteBasemaps favoriteBasemaps;

	/**
	 * This is the adapter's backing list. loadBasemaps clears and refills it rather than replacing
	 * it, so the adapter built in onCreateView sees the new contents after notifyDataSetChanged.
	 */
	private final List<ONXLayer> basemapsItems = new ArrayList<>();

	/**
	 * newInstance
	 */
	public static ONXBasemapsFragment newInstance() {
		ONXBasemapsFragment fragment = new ONXBasemapsFragment();
		return fragment;
	}

	/**
	 * ONXBasemapsFragment
	 */
	public ONXBasemapsFragment() {
		// getView asks this favorites store whether each row's layer ID is a favorite.
		this.favoriteBasemaps = FavoriteBasemaps.getInstance(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
			// The cast fails for a host that does not implement the listener. It is rethrown with
			// the activity named in the message. The click handlers call the listener without a
			// null check, so it must be set while the fragment is attached.
			interactionListener = (OnONXBasemapsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnONXBasemapsFragmentInteractionListener.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment keeps no reference to the detached activity.
		interactionListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootLayout = inflater.inflate(R.layout.fragment_onxbasemaps, container, false);
		// Top Navigation Bar
		// MenuButton
		View menu = rootLayout.findViewById(R.id.basemaps_top_navigation_bar_menu_button);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerManager.openLeftDrawer();
			}
		});
		// Layers Button
		View basemaps = rootLayout.findViewById(R.id.basemaps_top_navigation_bar_layers_button);
		basemaps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host decides what showing the Layers item means.
				interactionListener.onMenuItemClicked(MenuItem.Layers);
			}
		});
		// Map Button
		View map = rootLayout.findViewById(R.id.basemaps_top_navigation_bar_map_button);
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionListener.onMenuItemClicked(MenuItem.Map);
			}
		});
		// Set the title
     	TextView title = ((TextView) rootLayout.findViewById(R.id.basemaps_top_navigation_bar_title));
     	title.setText(getActivity().getResources().getString(R.string.basemaps_fragment_title));
		// Populate Adapter
		BasemapsListAdapter adapter = new BasemapsListAdapter(getActivity(), basemapsItems);
		setListAdapter(adapter);
		return rootLayout;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	/**
	 * drawFavoriteIcon
	 */
	private void drawFavoriteIcon(View v) {
		ImageView favoriteIcon = (ImageView) v.findViewById(R.id.fragment_onxbasemaps_list_item_quick_icon);
		// VISIBLE and INVISIBLE are the only two states used, so the icon's space is always kept
		// in the row layout.
		favoriteIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * unDrawFavoriteIcon
	 */
	private void unDrawFavoriteIcon(View v) {
		ImageView favoriteIcon = (ImageView) v.findViewById(R.id.fragment_onxbasemaps_list_item_quick_icon);
		// INVISIBLE rather than GONE, so rows without a favorite keep the same layout as rows with
		// one.
		favoriteIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Reloaded on every resume, so changes to the database, the sort list or the stored
		// basemap appear when the screen returns.
		loadBasemaps();
	}

	private void loadBasemaps() {
		int userId = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
		ONXBasemapsRequest basemapRequest = new ONXBasemapsRequest(userId);
		List<ONXLayer> basemaps = basemapRequest.getAllFromDB(getActivity());
		// Get the sort list for layers
		ONXSortList displaySortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
		// With no stored sort list, the database order is kept.
		if(displaySortList != null) {
			displaySortList.sortLayers(basemaps);
		}
		basemapsItems.clear();
		for (ONXLayer basemap: basemaps) {
			// Filtering runs after sorting, so the public layers keep their sorted relative order.
			if (basemap.isPublic()) {
				basemapsItems.add(basemap);
			}
		}

		int basemapID = UserDefaults.getInstance(getActivity()).getInt("BasemapIDKey");
		// Reset first so that a stored ID matching no listed basemap leaves no row selected.
		// Example: listed IDs [7, 12, 30] with a stored ID of 12 give position 1, and a stored ID
		// of 99 leaves -1.
		selectedViewPosition = -1;
		int i = 0;
		for (ONXLayer basemap: basemapsItems) {
			if (basemap.getLayerID() == basemapID) {
				selectedViewPosition = i;
				break;
			}
			i += 1;
		}
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * setSelectionClickListener
	 */
	private void setSelectionClickListener(final View view, final int position) {
		// The thumbnail of this row view is captured at bind time; every click marks it selected.
		final LayerThumbnail thumbnail = ((LayerThumbnail) view.findViewById(R.id.basemap_item_thumbnail));
        view.setOnClickListener( new View.OnClickListener() {
       		@Override
       		public void onClick(View v) {
       			Log.d(TAG, "Basemap clicked: " + position);
       			// A tap on the already selected position only re-marks its thumbnail; the host is
       			// not called again.
       			if (position != selectedViewPosition) {
       				// Unmarks the thumbnail of the last recorded selected row view before the host
       				// hears of the new choice.
       				if (currentSelection != null) {
       					((LayerThumbnail) currentSelection.findViewById(R.id.basemap_item_thumbnail)).setSelected(false);
       				}

					// The host receives the layer at this position in basemapsItems.
					interactionListener.onBasemapSelected(basemapsItems.get(position));

					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
       			thumbnail.setSelected(true);
				currentSelection = view;
      			// Recording the position lets getView redraw the selection correctly when rows are
      			// rebound.
      			selectedViewPosition = position;
      		}
        });
	}

	/**
	 * This interface must be implemented by activities that contain this fragment to allow an
	 * interaction in this fragment to be communicated to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnONXBasemapsInteractionListener {
		// Menu Item Clicked
		public void onMenuItemClicked(MenuItem menuItem);
		// Info icon clicked, show the basemap details
		public void setBasemapDetailsFragment(int layerID);
		// Basemap Selected
		public void onBasemapSelected(ONXLayer basemap);
	}

	/**
	 *  Custom Adapter
	 */
	private class BasemapsListAdapter extends ArrayAdapter<ONXLayer> {

		/**
		 * Kept for its layout inflater when new rows are created.
		 */
		private final Activity context;

		/**
		 * BasemapsListAdapter
		 */
		public BasemapsListAdapter(Activity context, List<ONXLayer> values) {
			super(context, R.layout.fragment_onxbasemaps_list_item, values);
			this.context = context;
		}

		/**
		 * Rows are inflated with a null parent, which this annotation tells lint to accept.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuse Existing views
			View rowView = convertView;
			// Cache View
			ViewHolder viewHolder;
			// First time through create the cached view
			if (rowView == null) {
				// Runs only when there is no recycled view to reuse.
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.fragment_onxbasemaps_list_item, null);
				// Configure its view
				viewHolder = new ViewHolder();
				viewHolder.layerThumbnail = (LayerThumbnail) rowView.findViewById(R.id.basemap_item_thumbnail);
				viewHolder.text = (TextView) rowView.findViewById(R.id.fragment_onxbasemaps_list_item_detail_name);
				viewHolder.info = (ImageView) rowView.findViewById(R.id.fragment_onxbasemaps_list_item_info_icon);
				viewHolder.availableOffline = (TextView) rowView.findViewById(R.id.fragment_onxbasemaps_list_item_available_offline);
				// Save the viewHolder for quick recall
				rowView.setTag(viewHolder);
			}
			// Set the internal state for the view we are displaying
			final int pos = position;
			// The holder was attached when this row view was first inflated; recycled views bring
			// their own.
			ViewHolder holder = (ViewHolder) rowView.getTag();
			ONXLayer model = (ONXLayer) super.getItem(position);
			if (model != null) {
                holder.layerThumbnail.setThumbnailLink(model.getThumbnailLink());
				holder.text.setText(model.getServiceName());
			}
			// Detail Callback Listener
			holder.info.setColorFilter(Color.GRAY);
			// The listener is replaced on every bind, so the captured pos always matches the
			// position this view currently shows.
			holder.info.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Basemap clicked: " + pos);
					ONXLayer basemap = basemapsItems.get(pos);
					int layerID = basemap.getLayerID();
					// Only the layer ID goes to the host for its details screen.
					interactionListener.setBasemapDetailsFragment(layerID);
				}
			});
			// Restore the selected thumbnail
			if (position == selectedViewPosition) {
				// Set only when empty, so the first view bound at the selected position stays
				// recorded until a click replaces it.
				if (currentSelection == null) {
					currentSelection = rowView;
				}
				holder.layerThumbnail.setSelected(true);
			}
			else{
				// Recycled views may still carry a selected thumbnail from their earlier position,
				// so it is cleared explicitly.
				holder.layerThumbnail.setSelected(false);
			}

			// Favorites are keyed by layer ID.
			if(favoriteBasemaps.containsBasemap(basemapsItems.get(position).getLayerID())) {
				drawFavoriteIcon(rowView);
			}
			else {
				unDrawFavoriteIcon(rowView);
			}

			// Display message if basemap is available offline
			boolean isAllowCache = true;
			// With no model, isAllowCache stays true and the offline label is shown.
			if (model != null) {
				isAllowCache = model.isAllowCache();
			}

			if (isAllowCache) {
				holder.availableOffline.setVisibility(View.VISIBLE);
			} else {
				// GONE removes the label's space from the row.
				holder.availableOffline.setVisibility(View.GONE);
			}
			// Set the Selection Listener
			setSelectionClickListener(rowView, position);
			// Return the view for rendering
			return rowView;
		}

		/**
		 * ViewHolder - internal class to cache views
		 */
		private class ViewHolder {
			/**
			 * Cached so that findViewById runs once per inflated row rather than on every bind.
			 */
			public TextView text;
			public LayerThumbnail layerThumbnail;
			public ImageView info;
			public TextView availableOffline;
		}
	}

}
