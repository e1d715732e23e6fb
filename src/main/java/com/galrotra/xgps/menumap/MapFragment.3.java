package com.galrotra.xgps.menumap;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.utils.Log;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.dialogs.CheckableOptionDialogFragment;
import com.galrotra.xgps.dialogs.ConversionDecisionDialog;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.ExpiredPurchasableDialogFragment;
import com.galrotra.xgps.dialogs.ExpiringTrialDialogFragment;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.OverlayDialogFragment;
import com.galrotra.xgps.dialogs.ReportErrorDialog;
import com.galrotra.xgps.dialogs.SelectStateDialogFragment;
import com.galrotra.xgps.dialogs.SelectTrialDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.popupwindows.ONXPopupWindow;
import com.galrotra.xgps.search.SearchType;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utilities.TSScalebar;
import com.galrotra.xgps.utils.CompassRotationManager;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.GPSButtonController;
import com.galrotra.xgps.utils.Utils;
import java.util.LinkedHashMap;
import java.util.Map;

import galrotra.xgps.R;

/**
 * Displays the map portion of the app.
 */
public class MapFragment extends Fragment implements TSMapView.ITSMapViewListener, MessageDialogFragment.MessageDialogListener, ONXRequestDelegate, ONXRegionsDelegate, CoreDataLoaderDelegate, SelectTrialDialogFragment.SelectTrialDialogListener, EditableRetryDialog.EditableRetryDialogListener, ITSCacheGeneratorDelegate, OnStatusChangedListener, OnPanListener, ONXTrackHelper.TrackHelperInteractionListener, ONXPurchaseHelper.ONXPurchaseHelperInitializedListener, SearchTypeController.SearchTypeControllerListener, EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener, ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener, PurchaseController.PurchaseControllerListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener, ConversionDecisionDialog.ConversionDecisionInteractionListener, ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener, OverlayDialogFragment.OverlayDialogInteractionListener, ImageDialogFragment.ImageDialogListener, ImageSourceDialogFragment.ImageSourceDialogListener, ReportErrorDialog.OnReportErrorDialogInteractionListener, CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener, SelectStateDialogFragment.SelectStateDialogListener

{

	private OnMapFragmentInteractionListener menuListener;
	private TSMapView map;
	private View trialNoticeLayout;
	private View acquiringTrial;
	private View offlineMapsMode;
	private boolean _offlinePopupShowing = false;
	private View centerCrosshair;
	private ImageButton gpsButton;
	private TextView coordText;
	private ViewFlipper topBarFlipper;
	private ViewFlipper bottomBarFlipper;
	private TSScalebar scalebar;
	private ImageView compass;
	private boolean restoreGrid = false;
	private boolean firstFragmentCreation = true;

	private ViewFlipper secondRowFlipper;
	private View saveButton;

	private SearchView searchInput;
	private ListView previousSearchList;
	private SearchTypeController currentType;
	private CompassRotationManager compassRotationManager;

	private TextView activeMarkupTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("MapFragment", "onCreateView");

		// A non-null bundle means the fragment is being recreated, not shown for the first time.
		if(savedInstanceState != null)
		{
			firstFragmentCreation = false;
		}

		// Inflate the layout that holds the map components
		View rootLayout = inflater.inflate(R.layout.fragment_map, container, false);

		//initialize map
		initializeMap(savedInstanceState, rootLayout);

		acquiringTrial = rootLayout.findViewById(R.id.acquiring_trial_overlay);
		acquiringTrial.setVisibility(View.GONE);

		//top toolbar buttons
		View menu = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
		menu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu help overlay appears on every menu tap until the ShowMenuOverlay
				// preference becomes false; it defaults to true.
				boolean showMenuOverlay = UserDefaults.getInstance(getActivity()).getBoolean("ShowMenuOverlay", true);
				if(showMenuOverlay)
				{
					showMenuOverlay();
				}

				//open left drawer
				DrawerManager.openLeftDrawer();
			}
		});

		View startSearch = rootLayout.findViewById(R.id.map_top_navigation_bar_start_search_button);
		startSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.setUpSearch();
			}
		});

		View markupsButton = rootLayout.findViewById(R.id.map_top_navigation_bar_markups_off_button);
		markupsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// menuListener must be non-null by the time any toolbar button is clicked.
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.Markups);
			}
		});

		View layers = rootLayout.findViewById(R.id.map_top_navigation_bar_layers_button);
		layers.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMenuItemClicked(MenuItem.Layers);
			}
		});

		//search view
		searchInput = (SearchView)rootLayout.findViewById(R.id.map_search_input);
		// Keep the search field expanded rather than collapsed to an icon, both now and when it
		// would otherwise revert to its default.
		searchInput.setIconified(false);
		searchInput.setIconifiedByDefault(false);
		//look up the internal views of the search widget to restyle them
		//TODO: these ids break really easily and may be unhappy
		int searchPlateId = searchInput.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		int searchHintIconId = searchInput.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
		int searchTextId = searchInput.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

		View searchPlate = (View)searchInput.findViewById(searchPlateId);
		if(searchPlate != null)
		{
			searchPlate.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_text_background));
		}

		ImageView searchHint = (ImageView)searchInput.findViewById(searchHintIconId);
		if(searchHint != null)
		{
			searchHint.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_search));
			searchHint.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//clear focus and start searching
					String query = MapFragment.this.searchInput.getQuery().toString();
					// An empty query is ignored, so tapping the icon on a blank field does
					// nothing.
					if(query != null && !query.isEmpty())
					{
						MapFragment.this.searchInput.clearFocus();
						MapFragment.this.startSearch(query);
					}
				}
			});
		}

		TextView searchText = (TextView)searchInput.findViewById(searchTextId);
		searchInput.clearFocus();
		//set listener to handle return button press
		searchInput.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				//remove focus and start searching
				Log.d("MapFragment", "Query text submit! Query: " + query);
				MapFragment.this.searchInput.clearFocus();
				MapFragment.this.startSearch(query);
				// Returning true marks the submit as handled, so SearchView does not run its own
				// default search action.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Returning false leaves text changes to SearchView's default handling.
				return false;
			}
		});

		View searchCancel = rootLayout.findViewById(R.id.map_search_cancel);
		searchCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//leave search and clear the search text
				MapFragment.this.setMapDisplayState(MapDisplayState.Full);
				searchText.setText("");
				MapFragment.this.menuListener.onToggleSearch(false);

			}
		});

		//GPS button
		final GPSButtonController controller = GPSButtonController.getInstance(getActivity());
		GPSButtonController.GPSButtonState currentState = controller.getCurrentState();
		gpsButton = (ImageButton)rootLayout.findViewById(R.id.map_gps_toolbar_button);
		// setGPSButtonState uses the map, so initializeMap must have run first; compass and
		// compassRotationManager may still be null here, which that method checks for.
		setGPSButtonState(currentState);
		gpsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// toggleGPSState returns the next state, and setGPSButtonState may still fall back
				// to Off if no location is available.
				GPSButtonController.GPSButtonState state = controller.toggleGPSState();
				MapFragment.this.setGPSButtonState(state);
			}
		});

		View activitiesButton = rootLayout.findViewById(R.id.map_activities_toolbar_button);
		activitiesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.Activities);
			}
		});

		View accessButton = rootLayout.findViewById(R.id.map_info_toolbar_button);
		accessButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.Access);
			}
		});

		//markup text items
		View cancelMarkup = rootLayout.findViewById(R.id.active_markup_cancel_button);
		cancelMarkup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCancelMarkupDialog();
			}
		});

		View markupSettings = rootLayout.findViewById(R.id.active_markup_reconfigure_button);
		markupSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.MarkupsReconfigure);
			}
		});

		//manage track text items
		View cancelTrack = rootLayout.findViewById(R.id.manage_track_cancel_button);
		cancelTrack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCancelTrackDialog();
			}
		});

		View manageTrack = rootLayout.findViewById(R.id.manage_track_reconfigure_button);
		manageTrack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapFragment.this.menuListener.onMapToolbarItemClick(MapToolbarItem.ManageTrack);
			}
		});


		//search view
		final RadioGroup searchOptions = (RadioGroup)rootLayout.findViewById(R.id.search_type_radiogroup);
		searchOptions.setOnCheckedChangeListener(toggleListener);

		Button placeSearch = (Button)rootLayout.findViewById(R.id.search_type_button_place);
		SearchTypeController searchController = new SearchTypeController(getActivity(), "SearchByPlace", getResources().getString(R.string.search_place_hint), placeSearch, SearchType.Place, this);

		Button addressSearch = (Button)rootLayout.findViewById(R.id.search_type_button_address);
		SearchTypeController addressController = new SearchTypeController(getActivity(), "SearchByAddress", getResources().getString(R.string.search_address_hint), addressSearch, SearchType.Address, this);

		Button longLatSearch = (Button)rootLayout.findViewById(R.id.search_type_button_long_lat);
		SearchTypeController longLatController = new SearchTypeController(getActivity(), "SearchByLongLat", getResources().getString(R.string.search_long_lat_hint), longLatSearch, SearchType.LongLat, this);

		Button landownerSearch = (Button)rootLayout.findViewById(R.id.search_type_button_landowner);
		SearchTypeController landownerController = new SearchTypeController(getActivity(), "SearchByLandowner", getResources().getString(R.string.search_landowner_hint), landownerSearch, SearchType.Landowner, this);

		previousSearchList = (ListView)rootLayout.findViewById(R.id.previous_search_list);

		// The saved search type is stored as an int and defaults to 0; any value not matched below
		// falls back to Place search.
		int selectedSearchType = UserDefaults.getInstance(getActivity()).getInt("SelectedSearchType", 0);
		SearchType type = SearchType.fromValue(selectedSearchType);
		switch(type)
		{
			case Place:
				searchOptions.check(placeSearch.getId());
				currentType = searchController;
				searchInput.setQueryHint(searchController.getSearchHint());
				break;
			case Address:
				searchOptions.check(addressSearch.getId());
				currentType = addressController;
				searchInput.setQueryHint(addressController.getSearchHint());
				break;
			case LongLat:
				searchOptions.check(longLatSearch.getId());
				currentType = longLatController;
				searchInput.setQueryHint(longLatController.getSearchHint());
				break;
			case Landowner:
				searchOptions.check(landownerSearch.getId());
				currentType = landownerController;
				searchInput.setQueryHint(landownerController.getSearchHint());
				break;
			default:
				searchOptions.check(placeSearch.getId());
				currentType = searchController;
				searchInput.setQueryHint(searchController.getSearchHint());
				break;
		}

		// The list shows the previous searches of the type chosen above.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,android.R.id.text1, currentType.getPreviousSearchesArray());
		previousSearchList.setAdapter(adapter);
		previousSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked position indexes the current type's array, so that array must keep
				// the same order and length as the adapter's items. Passing false fills in the
				// text without submitting it.
				MapFragment.this.searchInput.setQuery(currentType.getPreviousSearchesArray()[position], false);
				MapFragment.this.searchInput.requestFocus();
			}
		});

		coordText = (TextView)rootLayout.findViewById(R.id.map_center_coords);
		showCurrentLocation();
		topBarFlipper = (ViewFlipper)rootLayout.findViewById(R.id.map_top_bar_flipper);
		bottomBarFlipper = (ViewFlipper)rootLayout.findViewById(R.id.map_bottom_bar_flipper);
		scalebar = (TSScalebar)rootLayout.findViewById(R.id.map_scalebar);

		Utils.initialize(getActivity());

		//set up compass to reset orientation on click
		compass = (ImageView)rootLayout.findViewById(R.id.map_compass);
		compass.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reset both the map rotation and the compass icon so the two stay in step.
				MapFragment.this.map.setRotationAngle(0);
				MapFragment.this.compass.setRotation(0.0f);
			}
		});

		secondRowFlipper = (ViewFlipper)rootLayout.findViewById(R.id.second_row_flipper);
		saveButton = rootLayout.findViewById(R.id.floating_save_button);
		centerCrosshair = rootLayout.findViewById(R.id.map_center_crosshair);
		trialNoticeLayout = rootLayout.findViewById(R.id.trial_notice);
		offlineMapsMode = rootLayout.findViewById(R.id.fragment_map_offline_maps_mode);


		if(savedInstanceState != null)
		{
			// restoreGrid only records whether the grid was visible; getInt falls back to 0 if the
			// key is missing.
			restoreGrid = savedInstanceState.getBoolean("GridVisible");
			setMapDisplayState(MapDisplayState.fromValue(savedInstanceState.getInt("MapDisplayState")));
		}
		else
		{
			setMapDisplayState(MapDisplayState.Full);
		}

		activeMarkupTitle = (TextView)rootLayout.findViewById(R.id.active_markup_title);

		//register observer for preference changes
		SharedPreferences prefs = getActivity().getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
		// SharedPreferences holds change listeners only weakly, so the listener must stay
		// referenced by a field to keep receiving callbacks.
		prefs.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

		//offline maps
		offlineMapsMode = rootLayout.findViewById(R.id.fragment_map_offline_maps_mode);
		offlineMapsMode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignore taps while a popup is already open, so repeated taps do not stack popups;
				// the flag is cleared when the user answers.
				if(MapFragment.this._offlinePopupShowing)
				{
					return;
				}

				MapFragment.this._offlinePopupShowing = true;

				String titleText = MapFragment.this.getString(R.string.offline_mode_on_title);
				String messageText = MapFragment.this.getString(R.string.offline_mode_on_message);
				String positiveButtonText = MapFragment.this.getString(R.string.offline_mode_on_positive_button);
				String negativeButtonText = MapFragment.this.getString(R.string.offline_mode_on_negative_button);
				ONXPopupWindow.ONXPopupWindowInteractionListener listener = new ONXPopupWindow.ONXPopupWindowInteractionListener()
				{
					@Override
					public void onPopupWindowInteraction(int dialogTag, boolean positiveResponse)
					{
						MapFragment.this._offlinePopupShowing = false;
						if(!positiveResponse)
						{
							// Declining the popup turns field mode off; accepting leaves it on.
							UserDefaults.getInstance(MapFragment.this.getActivity()).setBoolean("kTSFieldModeEnabled", false);
						}
					}
				};
				// 1 is the dialogTag passed back to onPopupWindowInteraction.
				ONXPopupWindow dialog = new ONXPopupWindow(MapFragment.this.getActivity(), MapFragment.this.offlineMapsMode, listener, 1, titleText, messageText, positiveButtonText, negativeButtonText);
				dialog.showPopup(true);
			}
		});

		return rootLayout;
	}

	/**
	 * Switches the map into search mode, focuses the field, and either shows the help overlay or
	 * forces the keyboard open.
	 */
	public void setUpSearch()
	{
		setMapDisplayState(MapDisplayState.Search);
		searchInput.requestFocus();
		//TODO: need to open the keyboard, but searchview doesn't seem to support it directly?
		menuListener.onToggleSearch(true);
		sendWelmelioEvent("Search Screen");
		//if the preference is specified to show the search help overlay, then show it, otherwise, just open up search
		boolean showSearchHelp = UserDefaults.getInstance(getActivity()).getBoolean("ShowSearchOverlay", true);
		if(showSearchHelp)
		{
			String cityHint = getString(R.string.search_by_city_hint);
			String cityExample = getString(R.string.search_by_city_example);
			String latLongHint = getString(R.string.search_by_lat_long_hint);
			String latLongExample = getString(R.string.search_by_lat_long_example);
			// LinkedHashMap keeps insertion order, so the city hint is shown before the lat/long
			// hint.
			Map<String, String> overlayContent = new LinkedHashMap<String, String>();
			overlayContent.put(cityHint, cityExample);
			overlayContent.put(latLongHint, latLongExample);
			OverlayDialogFragment dialog = OverlayDialogFragment.newInstance(0, overlayContent);
			dialog.show(getChildFragmentManager(), "SearchOverlay");
		}
		else
		{
			//show the keyboard
			InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}


	/**
	 * Applies a GPS button state: the icon, selection and colour, the map navigation type, and
	 * compass rotation. It then stores the state in the shared controller, so the next toggle and
	 * a recreated view start from it.
	 */
	private void setGPSButtonState(GPSButtonController.GPSButtonState state)
	{
		Log.d("MapFragment", "setGPSButtonState " + state.name());

		boolean settings_pinchToRotate = UserDefaults.getInstance(getActivity()).getBoolean("PinchToRotate", true);
		final boolean firstTimeRun = UserDefaults.getInstance(getActivity()).getBoolean("FirstTimeRun", true);

		//get the controller
		GPSButtonController controller = GPSButtonController.getInstance(getActivity());

		switch(state)
		{
			case Off:
				gpsButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_location));
				gpsButton.clearColorFilter();
				gpsButton.setSelected(false);
				map.changeNavigationType(GridConstants.NavigationType.OFF);
				// The compass icon and rotation manager are only reset when pinch-to-rotate is
				// enabled.
				if(compass != null && settings_pinchToRotate)
				{
					compass.setRotation(0.0f);
				}
				if(compassRotationManager != null && settings_pinchToRotate)
				{
					compassRotationManager.cancel();
				}
				break;
			case MyLocation:

				//check if location is still valid
				if(!map.getLocationDisplayManager().isStarted() && !firstTimeRun)
				{
					//if not, show a toast saying no location yet
					if(this.isAdded())
					{
						Toast.makeText(getActivity(), "Location Unavailable", Toast.LENGTH_SHORT).show();
					}

					//set the state back to off, otherwise, nothing will happen because the button is already pushed!
					this.setGPSButtonState(GPSButtonController.GPSButtonState.Off);
					break;
				}

				gpsButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_location));
				gpsButton.setColorFilter(Color.WHITE);
				gpsButton.setSelected(true);
				map.changeNavigationType(GridConstants.NavigationType.NAVIGATION);
				break;
			case Compass:
				//check if location is available
				if(!map.getLocationDisplayManager().isStarted())
				{
					//if not, show a toast saying no location yet
					if(this.isAdded())
					{
						Toast.makeText(getActivity(), "Location Unavailable", Toast.LENGTH_SHORT).show();
					}

					//set the state back to off, otherwise, nothing will happen because the button is already pushed!
					this.setGPSButtonState(GPSButtonController.GPSButtonState.Off);
					break;
				}

				gpsButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_compass_mode));
				map.changeNavigationType(GridConstants.NavigationType.COMPASS);

				if(compassRotationManager != null && settings_pinchToRotate)
				{
					// Compass rotation is only driven when pinch-to-rotate is enabled and the
					// manager exists.
					compassRotationManager.startRotationManagement(map);
				}

				gpsButton.setSelected(true);
				break;
			default:
				break;
		}

		//update coordinates

		try
		{
			// Building the coordinate string can throw when there is no location yet; that case is
			// only logged.
			coordText.setText(Utils.getCoordString(map, true));
		}
		catch(Exception e)
		{
			Log.e("MapFragment", "no location");
		}

		controller.setCurrentState(state);
	}
}
