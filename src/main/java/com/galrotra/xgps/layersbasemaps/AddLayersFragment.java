/*
 * Shows a grid of map layers the user can add, picked from the list the host activity supplies,
 * either by a header section or, for the "State Layers" header, by region. The activity must
 * implement OnLayersFragmentInteractionListener; onAttach casts it and registers a local broadcast
 * receiver for "LayerInfosLoaded", which reloads the grid when layer data arrives. loadLayerInfos
 * refills the allLayerInfos field in place, and the adapter holds that same list object, so
 * notifyDataSetChanged is enough to redraw. Tapping a thumbnail removes that item locally, sets
 * layersModifiedLocally so the next broadcast is skipped, and asks the activity to turn that layer
 * on.
 */
package com.galrotra.xgps.layersbasemaps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.customviews.autofitrecyclerview.GridAutofitLayoutManager;
import com.galrotra.xgps.customviews.autofitrecyclerview.SpaceItemDecoration;
import com.galrotra.xgps.dialogs.MessageWithCloseDialogFragment;
import com.galrotra.xgps.dialogs.OptionListItem;
import com.galrotra.xgps.dialogs.SelectStateDialogFragment;
import com.galrotra.xgps.dialogs.StateListItem;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.popupwindows.ONXPopupWindow;
import com.galrotra.xgps.region.ONXRegion;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galrotra.xgps.R;
import com.galrotra.xgps.ONXAppConstants;

public class AddLayersFragment extends Fragment implements SelectStateDialogFragment.SelectStateDialogListener, ONXPopupWindow.ONXPopupWindowInteractionListener
{
    private final static String TAG = "AddLayersFragment";
    private static final int LAYERS_ANIMATION_DURATION = 220;
    /**
     * Per instance, set by this instance's onAttach and cleared by its onDetach.
     */
    private OnLayersFragmentInteractionListener interactionListener;

    private static final String LAYER_HEADER_TAG = "LayerHeader";
    private static final String REGION_FILTER_TAG = "RegionFilter";
    /**
     * The list the adapter shows; loadLayerInfos clears and refills it but never replaces it,
     * because the adapter keeps a reference to this exact object.
     */
    private List<ONXLayerInfo> allLayerInfos = new ArrayList<ONXLayerInfo>();

    private MyRecyclerGridAdapter adapter;
    private ProgressBar loading;
    /**
     * Set by a thumbnail tap and cleared by the receiver, which then skips exactly one reload so
     * the item just removed locally is not put back by a rebuild.
     */
    private boolean layersModifiedLocally = false;


    /**
     * Each "LayerInfosLoaded" broadcast rebuilds the grid from the activity's current list and
     * hides the spinner; any exception during that is logged with the tag only and otherwise
     * ignored.
     */
    private BroadcastReceiver layerInfosChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(layersModifiedLocally) {
                // This notification is just for me so ignore;
                layersModifiedLocally = false;
                return;
            }

            try {
                List<ONXLayerInfo> allLayerInfos = interactionListener.getAllLayerInfos();
                loadLayerInfos(allLayerInfos);
                // loading is only assigned in onCreateView, so a broadcast that arrives after
                // attach but before the view exists finds it null.
                if(loading != null)
                    loading.setVisibility(View.GONE);
            }catch(Exception ex) {
                Log.e(TAG, "onReceive");
            }
        }
    };

    /**
     * Creates a new instance of {@link AddLayersFragment}
     */
    public static AddLayersFragment newInstance(String header, boolean filter) {
        AddLayersFragment fragment = new AddLayersFragment();

        Bundle args = new Bundle();
        // The header decides both which layers loadLayerInfos keeps and whether the region button
        // is shown in onCreateView.
        args.putString(LAYER_HEADER_TAG, header);
        args.putBoolean(REGION_FILTER_TAG, filter);
        fragment.setArguments(args);

        return fragment;
    }

    public AddLayersFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        try {
            // Fails fast with a clearer message when the host activity does not implement the
            // listener.
            interactionListener = (OnLayersFragmentInteractionListener) activity;
            // Registered here and unregistered in onDetach, so the receiver only runs while the
            // fragment is attached.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(layerInfosChangedReceiver, new IntentFilter("LayerInfosLoaded"));
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLayersFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(layerInfosChangedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View rootLayout = inflater.inflate(R.layout.fragment_add_layers, container, false);

        View menuButton = rootLayout.findViewById(R.id.add_layers_top_navigation_bar_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBackPressed();
            }
        });

        TextView title = (TextView) rootLayout.findViewById(R.id.add_layers_top_navigation_bar_title);
        title.setText(getActivity().getResources().getString(R.string.layers_add_layer));

        loading = (ProgressBar)rootLayout.findViewById(R.id.add_layers_loading);
        loading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.app_theme_color), PorterDuff.Mode.SRC_ATOP);

        // The field is created as an ArrayList and never reassigned, so this cast holds; sharing
        // the list lets loadLayerInfos update the grid in place.
        adapter = new MyRecyclerGridAdapter((ArrayList<ONXLayerInfo>) this.allLayerInfos);

        int layerGridColumnWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.layer_grid_column_width);

        RecyclerView recyclerView = (RecyclerView) rootLayout.findViewById(R.id.layers_grid);

        GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(getActivity(), layerGridColumnWidth, 1, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        int spacing = getActivity().getResources().getDimensionPixelSize(R.dimen.my_layers_item_offset);
        SpaceItemDecoration divider = new SpaceItemDecoration(spacing, (int) 0);
        recyclerView.addItemDecoration(divider);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // With no layers yet the spinner shows and the grid stays empty until the broadcast
        // receiver fills it; otherwise the grid is filled immediately.
        List<ONXLayerInfo> allLayerInfos = interactionListener.getAllLayerInfos();
        if(allLayerInfos == null || allLayerInfos.size() == 0) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loadLayerInfos(allLayerInfos);
        }

        Tracker t = GoogleAnalyticsTrackers.getTracker(getActivity());
        t.setScreenName("Add Layers Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The region button appears only for the "State Layers" header, compared without case, in
        // the Roam flavor; loadLayerInfos compares the same header with case, so "state layers"
        // would show the button but filter by header instead.
        boolean regionFilter = getArguments().getString(LAYER_HEADER_TAG, "").equalsIgnoreCase("State Layers") && Utils.getCurrentApp() == AppFlavor.Roam;
        if(regionFilter) {
            View stateFilter = rootLayout.findViewById(R.id.add_layers_select_region_button);
            stateFilter.setVisibility(View.VISIBLE);
            stateFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStateList();
                }
            });
        }

        return rootLayout;
    }

    /**
     * Keeps only regions that are states, sorts them by ONXRegion's own ordering and opens a
     * single-select state dialog; the choice comes back through onStateSelected. Nothing happens
     * when the activity returns no regions.
     */
    private void showStateList()
    {
        // Get the regions
        List<ONXRegion> regions = interactionListener.getRegions();
        if (regions != null && regions.size() != 0) {
            ArrayList<OptionListItem> optionListItems = new ArrayList<OptionListItem>();
            List<ONXRegion> filterRegions = new ArrayList<ONXRegion>();

            for (ONXRegion region : regions) {
                if (region.isState()) {
                    filterRegions.add(region);
                }
            }

            // Sort list
            Collections.sort(filterRegions);

            for (ONXRegion region : filterRegions ) {
                optionListItems.add(new OptionListItem(region.getRegionUID(), region.getRegionName()));
            }

            SelectStateDialogFragment selectStateDialogFragment = SelectStateDialogFragment.newInstance(1, SelectStateDialogFragment.SelectStateMode.Single);
            selectStateDialogFragment.show(getChildFragmentManager(), "StateList");
        }
    }

    @Override
    public void onSelectStateDialogCancel(SelectStateDialogFragment dialog)
    {

    }

    @Override
    public void onStateSelected(Integer dialogTag, StateListItem state, SelectStateDialogFragment dialog)
    {
        dialog.dismiss();
        // Saves the chosen region under "AddLayerRegionID", which loadLayerInfos reads in non-Hunt
        // flavors, then rebuilds the grid at once.
        UserDefaults.getInstance(getActivity()).setInt("AddLayerRegionID", state.getItemID());

        List<ONXLayerInfo> allLayerInfos = interactionListener.getAllLayerInfos();
        loadLayerInfos(allLayerInfos);
    }

    @Override
    public void onStatesSelected(Integer dialogTag, List<StateListItem> statesTagList, SelectStateDialogFragment dialog)
    {

    }

    /**
     * Does nothing when the header is null or empty. For "State Layers", the Hunt flavor filters
     * by all state IDs of the stored user, and other flavors by the one saved region, falling back
     * to ONXAppConstants.DEFAULT_REGION.
     */
    private void loadLayerInfos(List<ONXLayerInfo> allLayerInfos) {
        String header = getArguments().getString(LAYER_HEADER_TAG);
        if(header != null && !header.isEmpty()) {
            boolean regionFilter = header.equals("State Layers");

            Set<Integer> userStates = null;
            if(regionFilter) {
                if(Utils.getCurrentApp() == AppFlavor.Hunt) {
                    int userID = UserDefaults.getInstance(getActivity()).getInt ( "UserIDKey" );
                    userStates = ONXUserHelper.getInstance().getUserStateIDs(userID);
                } else {
                    int addLayersRegionID = UserDefaults.getInstance(getActivity()).getInt ( "AddLayerRegionID", ONXAppConstants.DEFAULT_REGION );
                    userStates = new HashSet<>();
                    userStates.add(addLayersRegionID);
                }
            }

            // A layer with a region under "State Layers" is kept only if its region is in
            // userStates, it is not a favorite, and it has at least one purchasable or is
            // free-only. Any other layer is kept when its header matches and it is either
            // purchased or free and not a favorite, or has purchasables; so an unpurchased
            // favorite with two purchasables stays, while a free favorite is dropped.
            this.allLayerInfos.clear();
            for(ONXLayerInfo layerInfo : allLayerInfos){
                // If region then filter on region else filter on header
                if(regionFilter && layerInfo.getLayer().getRegionUID() != null) {
                    boolean inRegion = userStates.contains(layerInfo.getLayer().getRegionUID());

                    if(inRegion && !layerInfo.isFavorite() && layerInfo.getPurchasables() != null && layerInfo.getPurchasables().size() > 0 ) {
                        this.allLayerInfos.add(layerInfo);
                    } else if(inRegion && !layerInfo.isFavorite() && layerInfo.isFreeOnly() ) {
                        this.allLayerInfos.add(layerInfo);
                    }
                } else if(layerInfo.getLayer().getHeader().equals(header))
                {
                    if(layerInfo.isPurchased() || layerInfo.isFree()) {
                        if(!layerInfo.isFavorite()) {
                            this.allLayerInfos.add(layerInfo);
                        }
                    } else {
                        if(layerInfo.getPurchasables() != null && layerInfo.getPurchasables().size() > 0) {
                            this.allLayerInfos.add(layerInfo);
                        }
                    }
                }
            }

            // A full refresh, since any number of items may have been added or removed.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPopupWindowInteraction(int popupTag, boolean confirm)
    {

    }

    @Override
    public List<ONXRegion> getRegions()
    {
        return interactionListener.getRegions();
    }

    /**
     * Callbacks the host activity must provide; getAllLayerInfos may return null or an empty list
     * before loading ends, which onCreateView treats as still loading.
     */
    public interface OnLayersFragmentInteractionListener
    {
        void onMenuItemClicked(MenuItem item);
        void onBackPressed();
        void onUpdateLayer(int layerResourceID, boolean on);
        List<ONXLayerInfo> getAllLayerInfos();
        List<ONXRegion> getRegions();
    }

    /**
     * Binds each kept layer to a grid cell with name, info label and thumbnail, and handles taps
     * on them.
     */
    private class MyRecyclerGridAdapter extends RecyclerView.Adapter<MyRecyclerGridAdapter.ViewHolder> {
        private List<ONXLayerInfo> layerInfos;

        // Provide a suitable constructor (depends on the kind of dataset)
        MyRecyclerGridAdapter(ArrayList<ONXLayerInfo> layerInfos) {
            this.layerInfos = layerInfos;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyRecyclerGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
            // create a new view
            View rootLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_layers_grid_item, parent, false);
            MyRecyclerGridAdapter.ViewHolder vh = new MyRecyclerGridAdapter.ViewHolder(rootLayout);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final ONXLayerInfo info = layerInfos.get(position);
            if (info != null) {
                if (info.getLayer() != null) {
                    String thumbnailLink = info.getLayer().getThumbnailLink();
                    holder.layerThumbnail.setThumbnailLink(thumbnailLink);
                }

                holder.text.setText(info.getLayer().getServiceName());
                // Purchased or free layers look normal unless expired and not free-only;
                // everything else is grayed. For example, an expired purchased layer is gray, but
                // an expired free-only layer is not.
                if (info.isPurchased() || info.isFree()) {
                    if(info.isExpired() && !info.isFreeOnly()) {
                        holder.text.setTextColor(Color.GRAY);
                        holder.layerThumbnail.setGrayedOut(true);
                    } else {
                        holder.text.setTextColor(getResources().getColor(R.color.app_text_color));
                        holder.layerThumbnail.setGrayedOut(false);
                    }
                } else {
                    holder.text.setTextColor(Color.GRAY);
                    holder.layerThumbnail.setGrayedOut(true);
                }

                // The info label opens a close-only dialog with the layer's name and description.
                holder.info.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String title = info.getLayer().getServiceName();
                        String message = info.getLayer().getDesc();
                        MessageWithCloseDialogFragment messageWithCloseDialogFragment = MessageWithCloseDialogFragment.newInstance(title, message);
                        messageWithCloseDialogFragment.show(getChildFragmentManager(), "LayerDesc");
                    }
                });
                holder.layerThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPosition = holder.getAdapterPosition();
                        // NO_POSITION means the holder no longer maps to a row, so there is no
                        // valid index to remove.
                        if (currentPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Set before anything else so the next "LayerInfosLoaded" broadcast is
                        // ignored instead of rebuilding the list.
                        layersModifiedLocally = true;
                        // The holder's current adapter position is used, so it stays correct even
                        // before the rows after it have been rebound.
                        layerInfos.remove(currentPosition);
                        notifyItemRemoved(currentPosition);
                        // Rebinds the rows that moved up by one after the removal.
                        notifyItemRangeChanged(currentPosition, getItemCount());
                        // The captured info, not the list, supplies the ID, since the entry has
                        // already been removed; true asks for the layer to be turned on.
                        interactionListener.onUpdateLayer(info.getLayer().getLayerID(), true);
                    }
                });
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return layerInfos.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView text;
            public TextView info;
            public LayerThumbnail layerThumbnail;

            public ViewHolder(View v) {
                super(v);
                text = (TextView)v.findViewById(R.id.add_layers_grid_item_name);
                info = (TextView)v.findViewById(R.id.add_layers_info);
                layerThumbnail = (LayerThumbnail)v.findViewById(R.id.add_layer_item_thumbnail);
            }
        }
    }
}
