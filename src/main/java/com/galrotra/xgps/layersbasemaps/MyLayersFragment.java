/*
 * Shows the user's favorited map layers in three groups, Nation, State Layers and Complimentary
 * Layers, built from the layer infos that the host activity supplies. Layer infos reach
 * loadLayerInfos either when the view is created or when a LayerInfosLoaded broadcast arrives.
 * loadGroupsOfLayers then sorts them into per-group ONXDataObject lists, wraps those in
 * GroupOfLayers, and asks the adapter for one view per group. Pull-to-refresh runs a chain of
 * core-data requests (bundles, products, memberships, sort lists, access), each started from
 * coreDataRequestFinished when the previous one succeeds. Purchase, retry and state-selection
 * dialogs report back through the listener methods below, and state changes are written to the
 * user's saved states and broadcast as RegionChanged.
 */
package com.galrotra.xgps.layersbasemaps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.db.ONXDBTag;
import com.galrotra.coredata.db.ONXDBUserTag;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXTagsDto;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXUserState;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tag.ONXUserTag;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.adapters.ExpandableGridAdapter;
import com.galrotra.xgps.adapters.ILayerListAdapterListener;
import com.galrotra.xgps.adapters.LayerListAdapter;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.OnePurchasableDialogFragment;
import com.galrotra.xgps.dialogs.OptionListItem;
import com.galrotra.xgps.dialogs.OverlayDialogFragment;
import com.galrotra.xgps.dialogs.SelectStateDialogFragment;
import com.galrotra.xgps.dialogs.StateListItem;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.layerinfo.GroupOfLayers;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.region.ONXRegion;
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.Utils;
import com.reginald.swiperefresh.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

/**
 * Acts as the delegate for core-data requests, the listener for the group adapter, and the
 * listener for every dialog it opens, so all of their results come back into this one fragment.
 */
public class MyLayersFragment extends Fragment implements ONXRequestDelegate, ILayerListAdapterListener, OnePurchasableDialogFragment.OnePurchasableDialogFragmentInteractionListener,
        EditableRetryDialog.EditableRetryDialogListener, PurchaseController.PurchaseControllerListener, OverlayDialogFragment.OverlayDialogInteractionListener,
        SelectStateDialogFragment.SelectStateDialogListener {

    /**
     * Per instance, set by this instance's onAttach and cleared by its onDetach.
     */
    private OnMyLayersFragmentInteractionListener interactionListener;
    /**
     * Log tag; startPurchase logs under the same literal text.
     */
    private static final String TAG = "MyLayers";

    /**
     * Bundle key for the expanded group index written in onSaveInstanceState.
     */
    private static final String EXPANDED_GROUP_KEY = "ExpandedGroup";
    /**
     * Bundle key for the set of previously selected state IDs, written in onSaveInstanceState and
     * read back in onCreateView.
     */
    private static final String PREVIOUSLY_SELECTED_KEY = "PreviouslySelectedStates";

    // The duration of the layers animation
    private static final int LAYERS_ANIMATION_DURATION = 220;

    /**
     * Sentinel meaning no group is expanded.
     */
    private static final int NO_GROUP = -1;

    /**
     * Starts as NO_GROUP and is saved with the instance state on every save.
     */
    private int expandedGroup = NO_GROUP;

    /**
     * Indeterminate spinner, visible while the host has no layer infos yet;
     * layerInfosChangedReceiver hides it after a reload.
     */
    private ProgressBar loading;
    /**
     * Renders each GroupOfLayers as a view; it must exist before loadGroupsOfLayers runs, or no
     * group views are added.
     */
    private LayerListAdapter adapter;
    /**
     * Holds one child view per group; loadGroupsOfLayers does nothing but clear listOfGroups while
     * this is null, that is, before onCreateView.
     */
    private LinearLayout groupContainer;

    /**
     * Stays null until the first loadLayerInfos call, which uses that null to decide between
     * allocating the lists and clearing them.
     */
    private List<ONXLayerInfo> allLayerInfos;
    /**
     * Favorited layers under the "State Layers" header that were not turned into tag objects.
     */
    private List<ONXDataObject> stateLayerInfos = new ArrayList<ONXDataObject>();
    /**
     * Favorited "Nation" layers, plus, in the AppFlavor.Roam build, one object per distinct tag ID
     * taken from tag-enabled state layers.
     */
    private List<ONXDataObject> nationwideLayerInfos = new ArrayList<ONXDataObject>();
    /**
     * Favorited layers whose header is exactly "Complimentary Layers".
     */
    private List<ONXDataObject> complimentaryLayerInfos = new ArrayList<ONXDataObject>();
    /**
     * Handed to the adapter at construction; loadGroupsOfLayers clears and refills this same list
     * object rather than replacing it.
     */
    private List<GroupOfLayers> listOfGroups = new ArrayList<GroupOfLayers>();

    /**
     * Created lazily, only in the AppFlavor.Roam purchase path and the retry path, and then reused
     * for later purchases.
     */
    private PurchaseController purchaseController;

    //HashSet to save states previously selected
    private HashSet<Integer> previouslySelectedStates;

    //Used to keep track of tags making sure we are not adding the same tag twice to the same category
    private Set<Integer> usedTagIDs = new HashSet<Integer>();

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MyLayersFragment.
     */
    public static MyLayersFragment newInstance() {
        MyLayersFragment fragment = new MyLayersFragment();
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * newInstance simply calls it.
     */
    public MyLayersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(TAG, "onAttach");

        try {
            // Fails with ClassCastException when the host activity does not implement the
            // listener; the catch below rethrows it with a clearer message.
            interactionListener = (OnMyLayersFragmentInteractionListener) activity;

            // All three receivers are registered here and unregistered in onDetach, so they only
            // fire while the fragment is attached.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(regionChangedReceiver,
                    new IntentFilter("RegionChanged"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(layerInfosChangedReceiver,
                    new IntentFilter("LayerInfosLoaded"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseCompleteBroadcastReceiver,
                    new IntentFilter("PurchaseComplete"));

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMyLayersFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The host is told about layer changes only if the adapter reports an update, and this
        // must happen before the listener is cleared below.
        if (adapter != null && adapter.isLayersUpdated()) {
            interactionListener.onFinishedUpdatingLayers();
        }

        interactionListener = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(regionChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(layerInfosChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseCompleteBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The state set is only saved once it has been filled; the expanded group is saved
        // unconditionally.
        if (previouslySelectedStates != null) {
            state.putSerializable(PREVIOUSLY_SELECTED_KEY, previouslySelectedStates);
        }

        state.putInt(EXPANDED_GROUP_KEY, expandedGroup);
    }

    /**
     * coreDataRequestFinished ignores every response while this is null, that is, before
     * onCreateView has run.
     */
    CustomSwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_my_layers, container, false);

        // Set up top navigation bar

        // Setup menu button
        View menuButton = rootLayout.findViewById(R.id.layers_top_navigation_bar_menu_button);
        // Opens the app's left navigation drawer.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerManager.openLeftDrawer();
            }
        });

        // Title
        TextView title = (TextView) rootLayout.findViewById(R.id.layers_top_navigation_bar_title);
        title.setText(getActivity().getResources().getString(R.string.my_layers_title));

        // Basemaps button
        View basemapsButton = rootLayout.findViewById(R.id.layers_top_navigation_bar_basemaps_button);
        basemapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is delegated to the host, which swaps in the basemaps screen.
                interactionListener.onMenuItemClicked(MenuItem.Basemaps);
            }
        });

        // Map button
        View mapButton = rootLayout.findViewById(R.id.layers_top_navigation_bar_map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onMenuItemClicked(MenuItem.Map);
            }
        });

        // show the LongPress Gesture hint if needed
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        // The default is true, so the hint appears on every view creation until onOverlayDismissed
        // stores false.
        boolean showLongPressHint = userDefaults.getBoolean("ShowLongPressHint", true);
        if (showLongPressHint) {
            String hintString = getString(R.string.layer_tap_to_select_hint);
            ArrayList<String> layerInfoHints = new ArrayList<>();
            layerInfoHints.add(hintString);
            // The overlay uses dialog tag 1 and shows a single hint string.
            OverlayDialogFragment overlayDialog = OverlayDialogFragment.newInstance(1, layerInfoHints);
            overlayDialog.show(getChildFragmentManager(),"Overlay");
        }


        refreshLayout = (CustomSwipeRefreshLayout) rootLayout.findViewById(R.id.swipe_refresh);
        UserDefaults udefaults = UserDefaults.getInstance(getActivity());
        // Pull-to-refresh is enabled unless the RefreshLayers preference has been set to false.
        boolean refresh = udefaults.getBoolean("RefreshLayers", true);
        if (refresh) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
        // The same theme color is passed for all four progress bar color slots.
        refreshLayout.setProgressBarColorRes(R.color.app_theme_color,R.color.app_theme_color,R.color.app_theme_color,R.color.app_theme_color);
        MyCustomHeadView head = new MyCustomHeadView(getActivity());
        refreshLayout.setCustomHeadview(head);
        refreshLayout.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Make sure app is not in the Field Mode
                UserDefaults ud = UserDefaults.getInstance(getActivity());
                // In field mode no network request is made: the host shows its offline dialog and
                // the spinner is stopped at once so it does not hang.
                boolean fieldMode = ud.getBoolean("kTSFieldModeEnabled", false);
                if (fieldMode) {
                    interactionListener.showOfflineMapsModeOnDialog();
                    refreshLayout.refreshComplete();
                    return;
                }

                // Reset loading errors counters on refresh
                if (interactionListener != null) {
                    // The null check matters because the refresh can fire after onDetach has
                    // cleared the listener.
                    interactionListener.resetLayersLoadingErrorsCounters();
                }

                // Load data
                CoreDataLoader coreDataLoader = CoreDataLoader.getInstance(getActivity());
                // Starts the request chain; this fragment is passed as the delegate, so
                // coreDataRequestFinished is called when each step finishes.
                coreDataLoader.getBundles(MyLayersFragment.this);

            }
        });

        // load any previous saved state
        if (savedInstanceState != null) {
            // The saved set is copied into a fresh HashSet; the unchecked cast relies on
            // onSaveInstanceState having stored a HashSet under this key.
            HashSet<Integer> statesFromInstance = (HashSet<Integer>) savedInstanceState.getSerializable(PREVIOUSLY_SELECTED_KEY);
            if (statesFromInstance != null) {
                previouslySelectedStates = new HashSet<Integer>();
                previouslySelectedStates.addAll(statesFromInstance);
            }
        }

        loading = (ProgressBar) rootLayout.findViewById(R.id.my_layers_loading);
        // Tints the spinner's indeterminate drawable with the app theme color.
        loading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.app_theme_color), PorterDuff.Mode.SRC_ATOP);

        groupContainer = (LinearLayout) rootLayout.findViewById(R.id.group_container);
        // The adapter is created after groupContainer is found and before loadLayerInfos runs
        // below, because loadGroupsOfLayers needs both to draw anything.
        adapter = new ExpandableGridAdapter(getActivity(), listOfGroups, this);

        /** Log an analytic **/
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        // Records a screen view with the analytics tracker.
        tracker.setScreenName("My Layers Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Welmelio welmelio = Welmelio.getInstance();

        // The same screen is also recorded as an event with the second analytics SDK.
        welmelio.trackEvent("My Layers Screen");

        // Adjust layout depending on whether or not we have layer infos yet
        List<ONXLayerInfo> layerInfos = interactionListener.getAllLayerInfos();
        // If the host has no layer infos yet, only the spinner is shown, and the LayerInfosLoaded
        // broadcast later fills the groups.
        if (layerInfos == null || layerInfos.size() == 0) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loadLayerInfos(layerInfos);
        }

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Replaces the fragment's copy of the layer infos and rebuilds the groups. addAll copies the
     * element references into the fragment's own list, so a host that later changes its own list
     * does not change allLayerInfos.
     */
    private void loadLayerInfos(List<ONXLayerInfo> layerInfos){

        // Set the layer infos
        if (allLayerInfos == null) {
            allLayerInfos = new ArrayList<ONXLayerInfo>();
            stateLayerInfos = new ArrayList<ONXDataObject>();
            nationwideLayerInfos = new ArrayList<ONXDataObject>();
            complimentaryLayerInfos = new ArrayList<ONXDataObject>();
        }
        else{
            // Later calls reuse the same list objects, which listOfGroups from an earlier build
            // may still point at, so they are cleared rather than replaced.
            usedTagIDs.clear();
            allLayerInfos.clear();
            stateLayerInfos.clear();
            nationwideLayerInfos.clear();
            complimentaryLayerInfos.clear();
        }
        allLayerInfos.addAll(layerInfos);

        loadGroupsOfLayers();
    }

    //Check to see if a particular layerInfo is owned
    private boolean isLayerOwned(ONXLayerInfo layerInfo) {
        // The header is matched case-insensitively here. Example: a purchased layer that has
        // expired counts as owned only if it is free or sits under the complimentary header.
        if( layerInfo.getLayer().getHeader().equalsIgnoreCase("Complimentary Layers") ||
                layerInfo.isFree() || (layerInfo.isPurchased() && !layerInfo.isExpired()) ) {
            return true;
        }
        return false;
    }

    private void loadGroupsOfLayers() {
        Log.d(TAG, "loadGroupsOfLayers");

        // Cleared even when no view exists, so a rebuild before onCreateView leaves the adapter
        // with no groups.
        listOfGroups.clear();

        if (groupContainer != null) {

            // Old group views are removed first; otherwise each rebuild would add a second copy of
            // every group.
            groupContainer.removeAllViews();
            usedTagIDs.clear();
            stateLayerInfos.clear();
            nationwideLayerInfos.clear();
            complimentaryLayerInfos.clear();

            /*
                 * Create the lists of nation wide, state, and complimentary layers.
                 * The lists will contain only layers that are favorited.
                 */
            for (ONXLayerInfo layerInfo : allLayerInfos) {
                // Only layers that pass layerValid and are favorited are grouped. Headers are
                // compared case-sensitively here, so a header that differs only in case falls into
                // no group.
                if (layerValid(layerInfo) && layerInfo.isFavorite()) {
                    String header = layerInfo.getLayer().getHeader();

                    if (header.equals("Complimentary Layers")) {
                        complimentaryLayerInfos.add(new ONXDataObject(layerInfo));
                    } else if (header.equals("Nation")) {
                        // In the AppFlavor.Roam build, tag-enabled Nation layers are left out, and
                        // their place is taken by tag objects made from state layers.
                        if (Utils.getCurrentApp() == AppFlavor.Roam) {
                            if (!layerInfo.isTagsEnabled()) {
                                nationwideLayerInfos.add(new ONXDataObject(layerInfo));
                            }
                        } else {
                            nationwideLayerInfos.add(new ONXDataObject(layerInfo));
                        }
                    } else if (header.equals("State Layers")) {
                        if (Utils.getCurrentApp() == AppFlavor.Roam) {
                            // In the AppFlavor.Roam build, a tag-enabled state layer is not listed
                            // itself; each of its tags becomes an entry in the Nation group.
                            if (layerInfo.isTagsEnabled()) {

                                // Collects the tag IDs from every tag DTO of the layer; duplicates
                                // inside this list are filtered out by the usedTagIDs check that
                                // follows.
                                List<Integer> theseTagIDs = new ArrayList<Integer>();
                                for (ONXTagsDto dto : layerInfo.getLayer().getTagDtos()) {

                                    theseTagIDs.addAll(dto.getTagIDs());
                                }

                                for (Integer tagID : theseTagIDs) {
                                    // The first layer to reach a tag ID claims it. Example: layer
                                    // A with tags [5,7] followed by layer B with tags [7,9]
                                    // produces objects 5 and 7 from A, and only 9 from B.
                                    if (!usedTagIDs.contains(tagID)) {
                                        ONXDataObject tagObject = new ONXDataObject(layerInfo);
                                        // For tag objects the data ID is the tag ID;
                                        // toggleSelection relies on this to route them to
                                        // onTagSelected.
                                        tagObject.setDataID(tagID);

                                        ONXUserTag userTag = ONXDBUserTag.getUserTagWithID(tagID, getUserId(), ONXDBHelper.getInstance());
                                        if (userTag == null) {
                                            // A missing user tag is created from the owning
                                            // layer's favorite and selected flags and stored, so
                                            // the next rebuild finds it in the database.
                                            userTag = new ONXUserTag(getUserId(), tagID, layerInfo.isFavorite(), layerInfo.isSelected());
                                            ONXDBUserTag.updateUserTag(userTag, ONXDBHelper.getInstance());
                                        }

                                        ONXTag tag = ONXDBTag.getTagWithID(tagID, ONXDBHelper.getInstance());

                                        // The tag's name is applied only when the tag row exists;
                                        // otherwise the object keeps whatever name its constructor
                                        // set.
                                        if (tag != null) {
                                            tagObject.setName(tag.getName());
                                        }
                                        tagObject.setSelected(userTag.isSelected());

                                        if (!userTag.isFavorite()) {
                                            // Every user tag listed here is forced to favorite;
                                            // the object then takes its favorite flag from the
                                            // user tag read back afterwards.
                                            userTag.setFavorite(true, true);
                                        }

                                        tagObject.setFavorite(userTag.isFavorite());

                                        usedTagIDs.add(tagID);
                                        nationwideLayerInfos.add(tagObject);
                                    }
                                }

                            } else {
                                stateLayerInfos.add(new ONXDataObject(layerInfo));
                            }
                        } else {
                            stateLayerInfos.add(new ONXDataObject(layerInfo));
                        }
                    }
                }
            }

            Activity activity = getActivity();

            // Create the list of layer groups
            if (activity != null && Utils.getCurrentApp() != AppFlavor.Hunt) {
                listOfGroups.add(new GroupOfLayers("Nation", nationwideLayerInfos, 0, false));
                listOfGroups.add(new GroupOfLayers("State Layers", stateLayerInfos, 1, false));
                listOfGroups.add(new GroupOfLayers("Complimentary Layers", complimentaryLayerInfos, 2, false));
            } else {
                listOfGroups.add(new GroupOfLayers("State Layers", stateLayerInfos, 0, true));
                listOfGroups.add(new GroupOfLayers("Nation", nationwideLayerInfos, 1, false));
                listOfGroups.add(new GroupOfLayers("Complimentary Layers", complimentaryLayerInfos, 2, false));
            }

            if (adapter != null) {
                // Each group view is built fresh, with no recycled view and no parent, and then
                // added to the container in adapter order.
                for (int i = 0; i < adapter.getCount(); i++) {
                    groupContainer.addView(adapter.getView(i, null, null));
                }
            }
        }
    }

    private boolean layerValid(ONXLayerInfo layerInfo) {
        // A layer counts as valid when it is purchased, free, or has at least one purchasable.
        // Example: a layer that is neither purchased nor free and has a null purchasables list is
        // excluded.
        return layerInfo.isPurchased() || layerInfo.isFree() || ((layerInfo.getPurchasables() != null) && (layerInfo.getPurchasables().size() >= 1));
    }

    /**
     * Check if layer should be selected
     *
     * @param layerInfo the layer info
     * @return true if it should be selected
     */
    private boolean shouldSetLayerSelected(ONXLayerInfo layerInfo) {
        // Example: a purchased layer that has expired returns false unless isFreeOnly is true; a
        // layer that is neither free nor purchased always returns false.
        return (layerInfo.isFree() || layerInfo.isPurchased()) && (!layerInfo.isExpired() || layerInfo.isFreeOnly());
    }

    @Override
    public void onOverlayDismissed(Integer dialogTag) {
        // Don't show the hint again
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        // Set whatever dialogTag is passed, so dismissing any overlay hides the long-press hint
        // for good.
        userDefaults.setBoolean("ShowLongPressHint", false);
    }

    private int getUserId() {
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        // The user ID is read from preferences on every call rather than cached.
        int userID = userDefaults.getInt("UserIDKey");
        return userID;
    }


    @Override
    public void coreDataRequestFinished(ONXRequest request, final ONXResponse response) {
        // Each guard ends the callback quietly: detached fragment, no loader, no view yet, or a
        // null request or response.
        if (getActivity() == null) {
            return;
        }
        final CoreDataLoader coreDataLoader = CoreDataLoader.getInstance(getActivity());
        if (coreDataLoader == null) {
            return;
        }

        if (refreshLayout == null) {
            return;
        }
        if (request == null || response == null) {
            return;
        }

        if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
            // Each successful step starts the next one in the order bundles, products,
            // memberships, sort lists, access. A step type not listed here ends the chain without
            // further action.
            switch (request.getRequestType()) {
                case ONXRequestTypeGetBundles:
                    // A final local is needed because, inside the Runnable, this refers to the
                    // Runnable rather than the fragment.
                    final MyLayersFragment fragment = this;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coreDataLoader.getProducts(fragment);
                        }
                    });
                    break;
                case ONXRequestTypeGetProducts:
                    final MyLayersFragment nextFragment = this;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coreDataLoader.getMemberships(nextFragment);
                        }
                    });
                    break;
                case ONXRequestTypeGetMemberships:
                    final MyLayersFragment nextFragment2 = this;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coreDataLoader.getSortLists(nextFragment2);
                        }
                    });
                    break;
                case ONXRequestTypeSortLists:
                    final MyLayersFragment nextFragment3 = this;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coreDataLoader.getAccess(nextFragment3, getUserId());
                        }
                    });
                    break;
                case ONXRequestTypeGetAccess:

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The access step ends the chain: the spinner stops and the new access
                            // is passed to the host as a refresh-only update.
                            refreshLayout.refreshComplete();

                            // The listener is checked again because the fragment may have been
                            // detached before this Runnable runs.
                            if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess && interactionListener != null) {
                                ONXAccess retAccess = (ONXAccess) response.getResult();

                                interactionListener.onAccessUpdated(retAccess, true);
                            }
                        }
                    });

                    break;
            }
        } else {
            // A failure at any step stops the chain; no later request is started.
            Log.e(TAG, "Failed to refresh layers: " + response.getError());

            // The activity is captured once and used both for posting to the UI thread and as the
            // context for the toast.
            final Activity callingActivity = getActivity();
            if (callingActivity != null) {

                callingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.refreshComplete();
                        Toast.makeText(callingActivity, "Unable to refresh layers. Please try again.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void showPurchasableDialog(int purchasableId) {
        Log.d(TAG, "onePurchasableDialog");

        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        // In field mode the purchase flow is replaced by the host's offline dialog.
        boolean offlineMode = userDefaults.getBoolean("kTSFieldModeEnabled", false);
        if (offlineMode) {
            interactionListener.showOfflineMapsModeOnDialog();
        } else {
            ONXPurchasable purchasable = null;
            boolean isProduct = true;
            String purchasableType = "Product";

            // The ID is looked up as a product first and then as a membership; isProduct stays
            // true only when the product lookup found something.
            purchasable = ONXDBProduct.getProductWithProductID(purchasableId, ONXDBHelper.getInstance());
            if (purchasable == null) {
                purchasable = ONXDBMembership.getMembershipWithMembershipID(purchasableId, ONXDBHelper.getInstance());
                purchasableType = "Membership";
                isProduct = false;
            }

            // getDesc is reached only when isProduct is still true, which means the product lookup
            // returned a non-null product. Memberships, and every other flavor, go straight to the
            // host's purchase process.
            if (Utils.getCurrentApp() == AppFlavor.Roam && isProduct) {
                OnePurchasableDialogFragment dialog = OnePurchasableDialogFragment.newInstance(1, purchasableId, purchasableType, purchasable.getDesc());
                dialog.setCancelable(true);
                dialog.show(getChildFragmentManager(), "OnePurchasable");
            } else {
                interactionListener.onBeginPurchaseProcess(purchasableId, false);
            }
        }
    }

    @Override
    public void onFilterSelected() {
        // Does nothing when the host returns no regions.
        List<ONXRegion> regions = interactionListener.getRegions();
        ArrayList<OptionListItem> optionsListItems = new ArrayList<OptionListItem>();
        if(null != regions ) {
            // Collections.sort orders the host's list in place, using the regions' natural
            // ordering.
            Collections.sort(regions);
            for (ONXRegion region: regions){
                if(region.isState()) {
                    OptionListItem optionListItem = new OptionListItem(region.getRegionUID(),region.getRegionName());
                    optionsListItems.add(optionListItem);
                }
            }
            int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
            // This is the baseline that onStatesSelected compares against. The cast requires the
            // helper to return a HashSet; any other Set type throws ClassCastException here.
            previouslySelectedStates = (HashSet<Integer>) ONXUserHelper.getInstance().getUserStateIDs(userID);

            // The dialog is opened in Multiple mode, so its result arrives through
            // onStatesSelected rather than onStateSelected.
            SelectStateDialogFragment dialogFragment = SelectStateDialogFragment.newInstance(1, SelectStateDialogFragment.SelectStateMode.Multiple);
            dialogFragment.show(getChildFragmentManager(), "StateList");

        }
    }

    @Override
    public void onAddLayerSelected(String groupKey, boolean stateLayers) {
        interactionListener.setAddLayersFragment(groupKey, stateLayers);
    }

    @Override
    public TSLayerView getLayerView(int layerID) {
        return interactionListener.getLayerView(layerID);
    }

    @Override
    public void toggleSelection(ONXDataObject layerInfo, String categoryKey, boolean isSelected) {

        try {
            // Tag objects carry a tag ID and are sent to onTagSelected; any other object carries a
            // layer ID, which is loaded from the database and passed to onLayerSelected.
            if (layerInfo.isTagsEnabled()) {
                interactionListener.onTagSelected(layerInfo.getDataID(), isSelected);
            } else {
                ONXLayer layer = ONXDBLayer.getLayerWithLayerID(layerInfo.getDataID(), ONXDBHelper.getInstance());
                interactionListener.onLayerSelected(layer, categoryKey, isSelected);
            }
        } catch (TSLayerView.InvalidLayerViewStatusException e) {
            // We will suppress this exception for now
            Log.e(TAG, "Cannot change selection for the layer, because it's in invalid state: " + e.getStatus(), e);
        }
    }

    @Override
    public void showLayerSettings(ONXDataObject layerInfo, boolean tagsEnabled) {
        // The host opens the settings screen, with MyLayers recorded as the source it was opened
        // from.
        interactionListener.setLayerSettingsFragment(layerInfo, LayerSettingsSource.MyLayers);
    }


    @Override
    public ONXLayerInfo getLayerInfo(int layerId) {
        return interactionListener.getLayerInfo(layerId);
    }

    /**
     * The AppFlavor.Roam build buys through this fragment's own PurchaseController, whose result
     * returns in onPurchaseSuccess or onPurchaseFailed. Other flavors hand the ID to the host. The
     * controller cast requires the host to be an XgpsActivity.
     */
    private void startPurchase(ONXPurchasable purchasable) {
        Log.i("MyLayers", "startPurchase " + purchasable.getName());

        if (Utils.getCurrentApp() == AppFlavor.Roam) {
            if (purchaseController == null) {
                purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity) getActivity(), "Add Layers");
            }

            purchaseController.startPurchase(purchasable);
        } else {
            interactionListener.onBeginPurchaseProcess(purchasable.getID(), false);
        }
    }


    @Override
    public void onPurchaseSuccess(ONXAccess newAccess) {
        // The host is updated first. The groups are then rebuilt from the fragment's current
        // allLayerInfos, not reloaded from the host.
        interactionListener.onAccessUpdated(newAccess, true);

        // Update layers
        loadGroupsOfLayers();
    }

    @Override
    public void onPurchaseFailed(ONXPurchaseError error) {

        // Causes not matched in the switch keep this generic text.
        String errText = "Purchase failed";

        // Convert the error cause to a message for the retry dialog
        switch (error.getCause()) {
            case PurchaseInProgress:
                errText = "Another purchase is already in progress";
                break;
            case SKUNotMatching:
                errText = "Product identifier does not match SKU";
                break;
            case UnknownProduct:
                errText = "Product not found";
                break;
            case AcquireFailed:
                errText = "Failed to acquire product";
                break;
        }

        showRetryDialog("Purchase Failed", errText, 1);
    }

    private void showRetryDialog(String title, String retryMessage, Integer dialogTag) {
        String retryPurchase = getResources().getString(R.string.retry);
        String cancelPurchase = getResources().getString(R.string.cancel);
        try {
            // The flag stops a second retry dialog from stacking on an open one;
            // onEditableDialogResult clears it.
            if (dialogShowing == false) {
                EditableRetryDialog dialog = EditableRetryDialog.newInstance(title, retryMessage, retryPurchase, cancelPurchase, dialogTag);
                // Not cancelable, so the dialog can only be closed through its buttons, which
                // reach onEditableDialogResult and reset the flag.
                dialog.setCancelable(false);

                dialog.show(getChildFragmentManager(), "RetryPurchase");
                dialogShowing = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * dialogShowing is true from the moment a retry dialog is shown until its result comes back.
     * currentItem remembers the last purchasable started from onDialogResult, for retries.
     */
    private boolean dialogShowing = false;
    private ONXPurchasable currentItem = null;

    @Override
    public void onEditableDialogResult(boolean doIt, Integer dialogTag, EditableRetryDialog dialog) {
        // The dialog is dismissed and the flag reset before anything else, so a new retry dialog
        // can be shown later.
        dialog.dismiss();
        dialogShowing = false;

        if (doIt) {
            if (currentItem != null) {
                if (purchaseController == null) {
                    purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity) getActivity(), "Add Layers");
                }

                // A retry always goes through the host's purchase process, using the remembered
                // item's ID.
                interactionListener.onBeginPurchaseProcess(currentItem.getID(), false);
            } else {
                Toast.makeText(getActivity(), "Purchase failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Cancelling forgets the item, so a later retry without a new purchase shows the
            // failure toast.
            currentItem = null;
        }
    }

    @Override
    public void onDialogResult(Integer dialogID, Integer purchasableID, boolean purchase) {
        if (purchase) {
            // The same product-then-membership lookup as in showPurchasableDialog; an ID found in
            // neither table is ignored.
            ONXPurchasable purchasable = ONXDBProduct.getProductWithProductID(purchasableID, ONXDBHelper.getInstance());
            if (purchasable == null)
                purchasable = ONXDBMembership.getMembershipWithMembershipID(purchasableID, ONXDBHelper.getInstance());

            if (purchasable != null) {
                startPurchase(purchasable);
                // Remembered after the purchase starts, so the retry dialog can restart the same
                // item.
                currentItem = purchasable;
            }
        }
    }

    @Override
    public void onSelectStateDialogCancel(SelectStateDialogFragment dialog) {
        // do nothing here
    }

    @Override
    public void onStateSelected(Integer dialogTag, StateListItem stateListItem, SelectStateDialogFragment dialog) {
        // do nothing here
    }

    @Override
    public void onStatesSelected(Integer dialogTag, List<StateListItem> stateListItems, SelectStateDialogFragment dialog) {

        // Without a baseline or a selection nothing can be compared, so the dialog just closes.
        if(stateListItems == null || previouslySelectedStates == null ) {
            dialog.dismiss();
            return;
        }

        //User ID
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        int userID = userDefaults.getInt("UserIDKey");

        //The states selected
        List<Integer> stateIDs = new ArrayList<>();

        //The regions removed and added
        ArrayList<Integer> removedRegions = new ArrayList<>();
        ArrayList<Integer> addedRegions = new ArrayList<>();

        //Get the stateIDs from the list
        for(StateListItem item : stateListItems ) {
            stateIDs.add(item.getItemID());
        }

        // Example: previous {1,2} and selected [2,3]. State 1 is removed and sent with
        // added=false, then state 3 is added and sent with added=true. Each side broadcasts only
        // when it has changes, so an unchanged selection sends nothing.
        if(!stateIDs.containsAll(previouslySelectedStates)) {

            for( Integer rUID : previouslySelectedStates ) {
                if(!stateIDs.contains(rUID)) {
                    ONXUserHelper.getInstance().removeUserState(new ONXUserState(userID, rUID));
                    removedRegions.add(rUID);
                }
            }
            sendRegionChangedBroadcast(removedRegions, false);
        }

        //if previous States does not have all states create the ONXUserState and add it to DB
        if(!previouslySelectedStates.containsAll(stateIDs)) {

            for( Integer rUID : stateIDs ) {
                if(!previouslySelectedStates.contains(rUID)) {
                    ONXUserHelper.getInstance().addUserState(new ONXUserState(userID, rUID));
                    addedRegions.add(rUID);
                }
            }
            sendRegionChangedBroadcast(addedRegions, true);

        }

        dialog.dismiss();
    }

    @Override
    public List<ONXRegion> getRegions() {
        return interactionListener.getRegions();
    }

    /**
     * Sends a local broadcast with the changed region IDs and the direction of the change; this
     * fragment's own RegionChanged receiver has an empty handler.
     */
    private void sendRegionChangedBroadcast(ArrayList<Integer> regions, boolean added ) {

        // Let other app components know about the change
        Intent intent = new Intent("RegionChanged");
        intent.putExtra("RegionAdded", added);
        // An ArrayList is Serializable, so this call resolves to the Serializable overload of
        // putExtra.
        intent.putExtra("RegionIDs", regions);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnMyLayersFragmentInteractionListener {
        void onMenuItemClicked(MenuItem menuItem);
        /**
         * Can throw when the layer view is in an invalid state; toggleSelection catches this and
         * only logs it.
         */
        void onLayerSelected(ONXLayer layer, String categoryKey, boolean selected) throws TSLayerView.InvalidLayerViewStatusException;
        void onTagSelected(int tagID, boolean selected);
        void setSelectRegionsFragment();
        void setAddLayersFragment(String categoryKey, boolean stateLayers);
        void setLayerSettingsFragment(ONXDataObject layerInfo, LayerSettingsSource source);
        void zoomToLayer(ONXLayer layer);
        void onFinishedUpdatingLayers();
        /**
         * May return null or an empty list before loading finishes; onCreateView treats both as
         * "still loading".
         */
        List<ONXLayerInfo> getAllLayerInfos();
        ONXLayerInfo getLayerInfo(int layerID);
        TSLayerView getLayerView(int layerID);
        /**
         * Every call from this fragment passes true for refreshOnly.
         */
        void onAccessUpdated(ONXAccess access, boolean refreshOnly);

        void onBackPressed();
        void resetLayersLoadingErrorsCounters();

        // Open the purchase process for a purchasable
        void onBeginPurchaseProcess(Integer purchasableID, boolean fromMapMenu);
        List<ONXRegion> getRegions();
        void showOfflineMapsModeOnDialog();
    }

    // Broadcast receivers
    private BroadcastReceiver regionChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Pulls the host's current layer infos and rebuilds the groups. The spinner is hidden only
     * when the reload succeeds, because an exception skips that step.
     */
    private BroadcastReceiver layerInfosChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                //Reload the layers from the main activity
                List<ONXLayerInfo> layerInfos = interactionListener.getAllLayerInfos();
                loadLayerInfos(layerInfos);

                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
            }
            catch(Exception ex){
                // Errors while reloading are ignored
            }
        }
    };

    private BroadcastReceiver purchaseCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bundle.getBoolean returns false when the key is missing, so only an explicit success
            // triggers a rebuild from the current allLayerInfos.
            boolean purchaseSuccess = intent.getExtras().getBoolean("PurchaseSuccess");
            if (purchaseSuccess) {

                // Refresh the My Layers folder
                loadGroupsOfLayers();
            }
        }
    };

}
