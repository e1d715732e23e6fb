/*
 * Shows the host activity's regions, filtered to states, as a list whose rows toggle each state on
 * or off for the stored user ID. onCreateView installs an adapter over the shared filterRegions
 * list and then loadRegions fills, sorts and refreshes that list. A row click adds or removes an
 * ONXUserState through ONXUserHelper, swaps the row highlight and sends a local "RegionChanged"
 * broadcast. A hint overlay appears while the "ShowRegionHint" flag is true, and dismissing it
 * clears the flag. The host must implement the interaction interface, which onAttach enforces.
 */
package com.galrotra.xgps.region;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.regions.ONXUserState;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.dialogs.OverlayDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import galrotra.xgps.R;

/**
 * A fragment representing a list of selectable regions.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnSelectRegionsFragmentInteractionListener}
 * interface.
 */
public class SelectRegionsFragment extends ListFragment implements OverlayDialogFragment.OverlayDialogInteractionListener {

    /**
     * Supplies the unfiltered region list and handles the top bar's back button; onAttach casts
     * the host activity to this type.
     */
    public interface OnSelectRegionsFragmentInteractionListener {
        List<ONXRegion> getRegions();
        void onBackPressed();
    }

    /**
     * Recycled rows keep their child views in a ViewHolder stored as the view tag, and each bind
     * rereads the user's selected state IDs to decide the highlight.
     */
    private class MyRegionListAdapter extends ArrayAdapter<ONXRegion> {

        Activity context;

        public MyRegionListAdapter(Activity context, List<ONXRegion> usersStates) {
            super(context, R.layout.select_regions_list_item, usersStates);

            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View row = view;

            // Only a new row is inflated and given a holder; a recycled row already carries its
            // holder in the tag, which the cast below relies on.
            if (row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(R.layout.select_regions_list_item, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) row.findViewById(R.id.select_regions_list_item_image);
                viewHolder.name = (TextView) row.findViewById(R.id.select_regions_list_item_name);
                viewHolder.loading = (ProgressBar) row.findViewById(R.id.region_image_loading);

                row.setTag(viewHolder);
            }

            final ViewHolder holder = (ViewHolder) row.getTag();
            final ONXRegion region = (ONXRegion) super.getItem(position);

            context.getResources().getDimension(R.dimen.layer_icon_width);

            String regionName = region.getRegionName();
            holder.name.setText(regionName);

            // Set the initial state i.e. checked/ unchecked
            int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
            // The click listener below captures this set from bind time and tests membership
            // against it, rather than fetching the user's states again on each click.
            final Set<Integer> userStateIDs = ONXUserHelper.getInstance().getUserStateIDs(userID);
            if (userStateIDs.contains(region.getRegionUID())) {
                highlightView(holder.image);
            } else {
                unHighlightView(holder.image);
            }

            // The listener is replaced on every bind because rows are recycled, so it always
            // refers to the region now shown in this row.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean addRegion;
                    // Toggle: a region already in the set is removed and unhighlighted, otherwise
                    // it is added and highlighted; addRegion records which way it went for the
                    // broadcast.
                    if (userStateIDs.contains(region.getRegionUID())) {
                        unHighlightView(holder.image);
                        // Deactivate the state
                        ONXUserHelper.getInstance().removeUserState(new ONXUserState(userID, region.getRegionUID()));
                        addRegion = false;
                    } else {
                        highlightView(holder.image);
                        // Activate a state
                        ONXUserHelper.getInstance().addUserState(new ONXUserState(userID, region.getRegionUID()));
                        addRegion = true;
                    }

                    sendRegionChangedBroadcast(region, addRegion);
                }
            });

            // The row's view ID becomes the region UID.
            row.setId(region.getRegionUID());
            return row;
        }

        private class ViewHolder {
            public ImageView image;
            public TextView name;
            public ProgressBar loading;
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; the back button and loadRegions call it without a
     * null check, so they expect the fragment to be attached.
     */
    private OnSelectRegionsFragmentInteractionListener interactionListener;

    /**
     * The same list instance backs the adapter, so loadRegions changes it in place and notifies
     * the adapter instead of assigning a new list.
     */
    private List<ONXRegion> filterRegions = new ArrayList<>();

    private final static String TAG = "SelectRegionsFragment";

    private final static String PARENT_REGION = "ParentRegion";

    /**
     * The fragment is created with an empty argument bundle and reads nothing from it.
     */
    public static SelectRegionsFragment newInstance() {
        SelectRegionsFragment fragment = new SelectRegionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SelectRegionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_select_regions, container, false);

        // Set the Fragment title
        TextView title = (TextView) v.findViewById(R.id.top_navigation_bar_title);
        title.setText(getString(R.string.select_regions_title));

        View backButton = v.findViewById(R.id.top_navigation_bar_menu_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBackPressed();
            }
        });

        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        // The flag defaults to true, so the hint shows until onOverlayDismissed stores false.
        boolean showHint = userDefaults.getBoolean("ShowRegionHint", true);
        if (showHint) {
            String message = getString(R.string.select_regions_message);
            ArrayList<String> messageList = new ArrayList<>();
            messageList.add(message);
            OverlayDialogFragment overlayDialogFragment = OverlayDialogFragment.newInstance(1, messageList);
            // The overlay is shown through the child fragment manager, and this fragment
            // implements its listener interface.
            overlayDialogFragment.show(getChildFragmentManager(), "Overlay");
        }

        // The adapter is used to display the list of regions
        MyRegionListAdapter mAdapter = new MyRegionListAdapter(getActivity(), filterRegions);
        // The adapter must be set before loadRegions, which casts getListAdapter() to BaseAdapter
        // to call notifyDataSetChanged.
        setListAdapter(mAdapter);

        loadRegions();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // that names the activity.
            interactionListener = (OnSelectRegionsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectRegionsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * Load a list of regions into the ListAdapter
     */
    private void loadRegions() {
        // If the host returns null, the list keeps its current contents and the adapter is not
        // notified.
        List<ONXRegion> regions = interactionListener.getRegions();

        if (regions != null) {
            // Keep only the states, sorted
            filterRegions.clear();
            for (ONXRegion region: regions) {
                if (region.isState()) {
                    filterRegions.add(region);
                }
            }
            // The sort uses ONXRegion's natural ordering, so ONXRegion must be Comparable.
            Collections.sort(filterRegions);
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Highlights the selected ImageView in a list
     * @param view
     */
    private void highlightView(ImageView view) {
        view.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.highlight_layer_background));
    }

    /**
     * Removes the highlighting from the selected ImageView in a list
     * @param view
     */
    private void unHighlightView(ImageView view) {
        // A null background removes the highlight drawable set by highlightView.
        view.setBackground(null);
    }

    private void sendRegionChangedBroadcast(final ONXRegion region, boolean addRegion) {
        Intent regionChanged = new Intent("RegionChanged");
        regionChanged.putExtra("RegionAdded", addRegion);
        // The single UID is wrapped in a list so "RegionIDs" has the same list form that
        // SelectedRegions uses when it broadcasts removed regions.
        regionChanged.putExtra("RegionIDs", new ArrayList<Integer>() {{ add(region.getRegionUID()); }});
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(regionChanged);
    }

    /*
    * OverlayDialogInteractionListener
    */

    @Override
    public void onOverlayDismissed(Integer dialogTag) {
        // Storing false means later views of this screen skip the hint overlay.
        UserDefaults.getInstance(getActivity()).setBoolean("ShowRegionHint", false);
    }
}
