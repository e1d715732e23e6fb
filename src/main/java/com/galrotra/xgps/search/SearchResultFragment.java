/*
 * Shows geocoding results in a list and lets the user step through them one at a time. startSearch
 * runs one of three background tasks: a landowner lookup over the chosen layers, a reverse geocode
 * when the query parses as a comma-separated coordinate pair, or a forward geocode otherwise. Each
 * task calls back into one of the result methods. That method clears the task's field, refills the
 * shared searchResults list and refreshes the adapter that wraps the list. Clicking a row flips to
 * a second screen, whose previous and next buttons move selectedResultIndex and report each choice
 * to the host activity.
 */
package com.galrotra.xgps.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.ITSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.utils.Log;
import com.galrotra.xgps.dialogs.MessageDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galrotra.xgps.R;

public class SearchResultFragment extends ListFragment implements
        ISearchResultListener, IReverseSearchResultListener, LandOwnerSearchTask.TSSearchTaskDelegate, MessageDialogFragment.MessageDialogListener {
    // This interface defines what activities must implement in order to use this fragment.
    public interface OnSearchResultFragmentInteractionListener {
        void onSearchResultSelected(SearchResultModel selectedResult);
        void onGoBack();
        void onSearchFailed();
        /**
         * Supplies the layers that a landowner search scans; the other three methods are called on
         * a selection, on back navigation and when the no-result dialog is confirmed.
         */
        List<TSLayerView> getAllLayers();
    }

    private static final String LANDOWNER_SEARCH_KEY = "LandownerSearch";
    private OnSearchResultFragmentInteractionListener interactionListener;
    private List<String> storeItems;
    /**
     * Backing list of the list adapter. Every result callback clears and refills this same
     * instance, so it must not be reassigned, or the adapter would keep showing the old list.
     */
    private List<SearchResultModel> searchResults = new ArrayList<>();

    /**
     * Search distance passed to ReverseSearchTask along with the parsed point.
     */
    private static final double REVERSE_SEARCH_DISTANCE = 100.0;

    private static final String QUERY_ARGUMENT_KEY = "SearchQueryArgument";

    /**
     * Created on the first search and reused after that; because the instance is retained, it also
     * survives configuration changes.
     */
    private Locator locator;

    /**
     * startSearch creates at most one of these three at a time. Each callback nulls its own field,
     * which is what lets isSearching admit the next search.
     */
    private SearchTask searchTask;
    private ReverseSearchTask reverseSearchTask;
    private LandOwnerSearchTask landOwnerSearchTask;

    private View loading;
    private ViewFlipper flipper;
    /**
     * Child indexes in the ViewFlipper: the result list and the single-result cycling screen. The
     * layout must order its children this way.
     */
    private static final int RESULT_LIST_LAYOUT = 0;
    private static final int CYCLE_RESULTS_LAYOUT = 1;
    private static final String DISPLAYED_SCREEN_KEY = "DisplayedKey";
    private TextView cycleResultTitle;
    private View cyclePrevious;
    private View cycleNext;

    /**
     * Position in searchResults of the result shown on the cycling screen; it is -1 until a row is
     * clicked.
     */
    private int selectedResultIndex = -1;

    /**
     * Remembers whether the last search was a landowner search, so the no-result dialog can pick
     * the landowner-specific message.
     */
    private boolean landownerSearch = false;
    private static final int LANDOWNER_SEARCH_LIMIT = 100;

    public static SearchResultFragment newInstance(){
        SearchResultFragment fragment = new SearchResultFragment();

        return fragment;
    }

    // Required empty public constructor
    public SearchResultFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance through configuration changes. searchResults, the locator and any
        // running task therefore survive a rotation, and task callbacks still reach this fragment;
        // onAttach binds the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interaction interface. A failed cast is
            // rethrown with a message naming the activity.
            interactionListener = (OnSearchResultFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSearchResultFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a retained fragment holds no stale activity between detach and the next
        // attach.
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_search_result, container, false);

        // Navigation bar menu button
        View back = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a null selection before navigating back, so the host is told that
                // nothing is selected.
                interactionListener.onSearchResultSelected(null);
                interactionListener.onGoBack();
            }
        });

        // Navigation bar text
        TextView text = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        text.setText(getActivity().getResources().getString(R.string.search_results_title));

        loading = rootLayout.findViewById( R.id.search_pending);

        flipper = (ViewFlipper) rootLayout.findViewById(R.id.search_result_flipper);

        View cycleBack = rootLayout.findViewById(R.id.cycle_result_back_button);
        cycleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the list without changing selectedResultIndex or the host's current
                // selection.
                flipper.setDisplayedChild(RESULT_LIST_LAYOUT);
            }
        });
        View cycleDone = rootLayout.findViewById(R.id.cycle_result_close);
        cycleDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onSearchResultSelected(null);
                interactionListener.onGoBack();
            }
        });

        cyclePrevious = rootLayout.findViewById(R.id.cycle_result_previous);
        cyclePrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleResults(false);
            }
        });

        cycleNext = rootLayout.findViewById(R.id.cycle_result_next);
        cycleNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleResults(true);
            }
        });
        cycleResultTitle = (TextView) rootLayout.findViewById(R.id.cycle_result_title);

        // Only the flipper's screen index goes into the bundle; the rest of the state lives on in
        // the retained instance.
        if (savedInstanceState != null) {
            int displayedScreen = savedInstanceState.getInt(DISPLAYED_SCREEN_KEY);
            flipper.setDisplayedChild(displayedScreen);
        }

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Before the view exists nothing is saved, so a later restore reads the default of 0,
        // which is the list screen.
        if (flipper != null) {
            int displayed = flipper.getDisplayedChild();
            outstate.putInt(DISPLAYED_SCREEN_KEY, displayed);
        }
    }

    /**
     * Moves one step forward or back only when that stays within bounds, and reports the new
     * result. It then sets the arrow visibility from the new index. With three results at index 1,
     * next moves to 2, which equals size - 1, so next is hidden and previous is shown. With one
     * result the index stays 0 and next is hidden, while previous keeps the state the row click
     * gave it.
     */
    private void cycleResults(boolean next) {
        SearchResultModel model = null;
        if (next && selectedResultIndex < searchResults.size() - 1) {
            selectedResultIndex++;
            model = searchResults.get(selectedResultIndex);
            cycleResultTitle.setText(model.getAddress());
            interactionListener.onSearchResultSelected(model);
        }
        else if (!next && selectedResultIndex > 0) {
            selectedResultIndex--;
            model = searchResults.get(selectedResultIndex);
            cycleResultTitle.setText(model.getAddress());
            interactionListener.onSearchResultSelected(model);
        }
        if (selectedResultIndex == searchResults.size() -1) {
            cycleNext.setVisibility(View.GONE);
            if (selectedResultIndex > 0) {
                cyclePrevious.setVisibility(View.VISIBLE);
            }
        }
        else if (selectedResultIndex == 0) {
            cyclePrevious.setVisibility(View.GONE);
            cycleNext.setVisibility(View.VISIBLE);
        }
        else {
            cycleNext.setVisibility(View.VISIBLE);
            cyclePrevious.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ArrayAdapter keeps the list it is given, so it wraps searchResults directly, and the
        // callbacks only need notifyDataSetChanged after changing that list.
        setListAdapter(new SearchResultsListAdapter(getActivity(), searchResults));

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResultModel model = (SearchResultModel) parent.getItemAtPosition(position);
                // The arrows are set here as well, because cycleResults only runs when an arrow is
                // clicked.
                selectedResultIndex = position;
                if (selectedResultIndex == 0) {
                    cyclePrevious.setVisibility(View.GONE);
                } else {
                    cyclePrevious.setVisibility(View.VISIBLE);
                }
                if (selectedResultIndex == searchResults.size() -1) {
                    cycleNext.setVisibility(View.GONE);
                } else {
                    cycleNext.setVisibility(View.VISIBLE);
                }
                flipper.setDisplayedChild(CYCLE_RESULTS_LAYOUT);
                cycleResultTitle.setText(model.getAddress());
                interactionListener.onSearchResultSelected(model);
            }
        });

    }

    /**
     * Making the overlay clickable lets it consume touches, so the views beneath do not respond
     * while a search runs.
     */
    private void loadingStartAnimating() {
        loading.setVisibility(View.VISIBLE);
        loading.setClickable(true);
    }

    private void loadingStopAnimating() {
        loading.setVisibility(View.GONE);
        loading.setClickable(false);
    }

    /**
     * True while any of the three tasks is pending; startSearch ignores new queries until the
     * matching callback has cleared its field.
     */
    private boolean isSearching() {
        return searchTask  != null || reverseSearchTask  != null || landOwnerSearchTask != null;
    }

    /**
     * Does nothing while a search is running. The landowner flag is checked first, then whether
     * the query parses as a coordinate pair, and otherwise a forward geocode runs. The loading
     * overlay starts only if a task field is still set afterwards.
     */
    public void startSearch(String query, boolean isLandOwnerSearch, SpatialReference outputSpatialReference) {

        if (!isSearching()) {

            landownerSearch = isLandOwnerSearch;

            if (locator == null) {
                locator = Locator.createOnlineLocator("http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer");
            }

            // Parsed before the branch, even for landowner searches, which do not use the point.
            Point reverseGeocodingPoint = getPointForQuery(query);

            if (isLandOwnerSearch){
                landOwnerSearchTask = new LandOwnerSearchTask(this, outputSpatialReference, LANDOWNER_SEARCH_LIMIT);
                List<TSSearchTaskLayersParam> params = new ArrayList<>();
                // Commas are stripped from the owner text; for example "Smith, John" becomes
                // "Smith John".
                String q = query.replace(",", "");
                try
                {
                    List<TSLayerView> layers = interactionListener.getAllLayers();
                    for (TSLayerView layerView : layers)
                    {
                        // Only layers that are selected, valid and findable are queried. Dynamic
                        // map service layers also pass their sorted visible sublayer ids, while
                        // other engines pass null.
                        if (layerView.isSelected() && layerView.isLayerValid() && layerView.isFindable())
                        {
                            // Matches the query against the "Owner" and "OwnerName" columns, with
                            // 10 passed as the offset argument.
                            TSSearchTaskLayersParam param = new TSSearchTaskLayersParam(q,
                                    new String[] { "Owner", "OwnerName" },
                                    layerView.getCurrentLayer().getUrl(),
                                    layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer ? ((ITSDynamicMapServiceLayer)layerView.getCurrentLayer()).getSortedVisibleLayers() : null,
                                    10,
                                    layerView.getCurrentLayer().getCredentials() );
                            params.add(param);
                        }
                    }
                } catch (Exception e){
                    // An exception while collecting layers is only logged; the parameters built
                    // before it are still used.
                    Log.e(TAG,e.getMessage());
                }
                if(params.size()>0){
                    landOwnerSearchTask.execute(params.toArray(new TSSearchTaskLayersParam[params.size()]));
                } else {
                    // With no layer to query, the callback runs at once on an empty list. That
                    // nulls landOwnerSearchTask and shows the no-result dialog, and it leaves
                    // isSearching false below, so the overlay never appears.
                    onTaskPostExecute(new ArrayList<SearchResultModel>());
                }
            }

            else if (reverseGeocodingPoint != null){
                reverseSearchTask = new ReverseSearchTask(this, locator, reverseGeocodingPoint,
                        REVERSE_SEARCH_DISTANCE, outputSpatialReference);
                reverseSearchTask.execute();
            }
            else {

                // Create a LocatorFindParameters object - contains the input parameteres for the task.
                LocatorFindParameters params = new LocatorFindParameters(query);
                // Requests every output field.
                params.setOutFields(Arrays.asList("*"));
                // Set output spatial reference.
                params.setOutSR(outputSpatialReference);
                searchTask = new SearchTask(this, locator);
                searchTask.execute(params);
            }
            if (isSearching()) {
                loadingStartAnimating();
            }
        }
    }

    /**
     * Returns a point only for a query that contains a comma and splits into at most two numeric
     * parts; anything else yields null and leads to a forward geocode. "45.5,-122.6" gives a
     * point. "45.5,abc" and "45.5," both throw during parsing, and the caught exception leaves
     * null. "1,2,3" is rejected by the length check.
     */
    private Point getPointForQuery(String query) {

        Point point = null;

        if (query.contains(",")) {
            String coordinates[] = query.split(",");
            if (coordinates.length <= 2) {
                try {
                    double latitude = Double.parseDouble(coordinates[0]);
                    double longitude = Double.parseDouble(coordinates[1]);
                    point = new Point(latitude,longitude);
                } catch (Exception e){
                    //do nothing
                }
            }
        }
        return point;
    }

    private static final String TAG = "SearchResultFragment";

    @Override
    public void processSearchResult(List<LocatorGeocodeResult> results) {

        Log.d(TAG, "processSearchResult");

        // The overlay, the task field and the list are reset even when the fragment is not added,
        // so the next search is allowed; only the UI updates are skipped.
        loadingStopAnimating();

        searchTask = null;
        searchResults.clear();
        // Update ListView
        if (isAdded()) {
            // A null list means the geocode failed and is shown as a toast. An empty list means no
            // match and is shown as a dialog, whose OK reports onSearchFailed to the host.
            if (results == null) {
                // There was no results and caused an error
                Toast.makeText(getActivity(), getResources().getString(R.string.locator_failed), Toast.LENGTH_SHORT).show();
            }
            else if (results.size() == 0) {
                showNoResultMessage();
            } else {
                for (LocatorGeocodeResult result: results) {
                    searchResults.add(new SearchResultModel(result));
                }
            }
            ((SearchResultsListAdapter)this.getListAdapter()).notifyDataSetChanged();
        }
    }

    private void showNoResultMessage(){
        String title = getString(R.string.search_results_no_result_title);
        String message = landownerSearch?getString(R.string.search_results_no_landowner_result_message):getString(R.string.search_results_no_result_message);
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "OK");
        messageDialogFragment.show(getChildFragmentManager(), "NoResults");
    }

    @Override
    public void processReverseSearchResult(LocatorReverseGeocodeResult result) {

        // Unlike the forward geocode, a null reverse result is treated as no match rather than a
        // failure, so it gets the dialog instead of the toast.
        reverseSearchTask = null;
        searchResults.clear();
        loadingStopAnimating();


        if (isAdded()) {
            if(result == null) {

                showNoResultMessage();
            } else {
                searchResults.add(new SearchResultModel(result));
            }
            ((SearchResultsListAdapter)getListAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * Called by LandOwnerSearchTask, and directly when no layer qualifies. The results are already
     * models, so they are copied into searchResults unchanged.
     */
    @Override
    public void onTaskPostExecute(List<SearchResultModel> result) {
        Log.d(TAG, "processSearchResult");
        landOwnerSearchTask = null;

        searchResults.clear();
        // Update ListView
        loadingStopAnimating();
        if (isAdded()) {
            if (result == null) {
                // There was no results and caused an error
                Toast.makeText(getActivity(), getResources().getString(R.string.locator_failed), Toast.LENGTH_SHORT).show();
            }
            else if (result.size() == 0) {
                showNoResultMessage();
            } else {
                for (SearchResultModel resultModel: result) {
                    searchResults.add(resultModel);
                }
            }
            ((SearchResultsListAdapter)this.getListAdapter()).notifyDataSetChanged();
        }

    }

    @Override
    public void onMessageDialogOk(MessageDialogFragment dialog) {
        // Confirming the no-result dialog tells the host that the search failed.
        interactionListener.onSearchFailed();
    }

    /**
     * Shows each result's address as a single text row.
     */
    public static class SearchResultsListAdapter extends ArrayAdapter<SearchResultModel> {
        private final Activity context;

        /**
         * Constructor
         *
         * @param context  The current context.
         * @param values  The objects to represent in the ListView.
         */
        public SearchResultsListAdapter(Activity context, List<SearchResultModel> values) {
            super(context, R.layout.fragment_search_result_item_layout, values);
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();

                // Inflated without a parent, hence the lint suppression. The layout's root must be
                // a TextView, because the row is cast to one below.
                rowView = inflater.inflate(R.layout.fragment_search_result_item_layout, null);
            }

            SearchResultModel model = super.getItem(position);

            // Item name
            TextView address = (TextView) rowView;
            address.setText(model.getAddress());

            return rowView;
        }
    }

}
