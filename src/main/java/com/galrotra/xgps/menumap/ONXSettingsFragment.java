/*
 * Builds the settings screen, binding its switches, unit buttons and coordinate spinner to stored
 * UserDefaults values and reporting changes to the host activity through
 * OnONXSettingsFragmentInteractionListener. onAttach captures the host as the listener.
 * onCreateView finds the views into a SettingsMenuViewHolder, attaches listeners and calls
 * configureDefaults to load the saved state. It also registers a SharedPreferences listener so the
 * field mode switch follows later writes of kTSFieldModeEnabled, and onDestroyView unregisters it.
 * Turning field mode on can pass through a tile conversion dialog and a notice dialog before the
 * setting is saved, with answers coming back through the dialog result callbacks.
 */
package com.galrotra.xgps.menumap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.briritia.neotreksgrid.TSStorageType;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.xgps.dialogs.CheckableOptionDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galrotra.xgps.R;

/**
 * The host activity must implement OnONXSettingsFragmentInteractionListener, or onAttach throws.
 * Dialog answers arrive in onSimpleTextDialogResult and onCheckableOptionResult and are told apart
 * by the tag constants below.
 */
public class ONXSettingsFragment extends Fragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        GetCachePath.OnStorageReinitializedListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener, CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener {

    /**
     * Names the setting that a switch controls, so addCheckedChangeListener and changeSettings can
     * map it to a UserDefaults key; ids run from 0 to 6.
     */
    public enum SettingsItem {
        CenterCrosshair(0),
        LatLongCoords(1),
        FieldMode(2),
        CurrentLocation(3),
        AutoTrack(4),
        PinchRotate(5),
        ShowScalebar(6);

        private int id;

        SettingsItem(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Reverse of getId by an explicit switch; any id outside 0–6 falls through and returns
         * null, for example fromValue(7).
         */
        public static SettingsItem fromValue(int id) {
            SettingsItem item = null;
            switch (id) {
                case 0:
                    item = CenterCrosshair;
                    break;
                case 1:
                    item = LatLongCoords;
                    break;
                case 2:
                    item = FieldMode;
                    break;
                case 3:
                    item = CurrentLocation;
                    break;
                case 4:
                    item = AutoTrack;
                    break;
                case 5:
                    item = PinchRotate;
                    break;
                case 6:
                    item = ShowScalebar;
                    break;
            }
            return item;
        }
    }

    /**
     * Dialog tags passed to newInstance and matched in the result callbacks; they only need to be
     * distinct among the dialogs that report to the same callback.
     */
    private static final int AUTO_TRACKING_TAG = 1;
    private static final int FINISH_TILE_CONVERSION_TAG = 2;
    private static final int USE_SAVED_MAPS_TAG = 0;

    /**
     * Set in onAttach and cleared in onDetach, so every callback that uses it must run while the
     * fragment is attached.
     */
    private OnONXSettingsFragmentInteractionListener interactionListener;

    /**
     * Replaced on each onCreateView, so the views it holds always belong to the current layout.
     */
    private SettingsMenuViewHolder viewHolder;

    /**
     * Styles a RadioGroup so the checked button looks selected with white text and the others use
     * the theme color. For the units group it also saves the choice; it runs both for user clicks
     * routed through onClick and for the initial check in configureDefaults.
     */
    private final RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Every child of the group is cast to Button, so a non-Button child would throw
            // ClassCastException.
            for (int i = 0; i < group.getChildCount(); i++) {
                Button view = (Button) group.getChildAt(i);
                if (view.getId() == checkedId) {
                    view.setSelected(true);
                    view.setTextColor(Color.WHITE);
                } else {
                    view.setSelected(false);
                    view.setTextColor(getResources().getColor(R.color.app_theme_color));
                }
            }

            // Only the units group stores a value; other groups using this listener are styled
            // only.
            if (group == viewHolder.generalUnits) {
                updateUnits(checkedId);
            }
        }
    };

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so any
     * arguments must go through a Bundle, not constructor parameters.
     */
    public ONXSettingsFragment() {
        // Required empty public constructor
    }

    public static ONXSettingsFragment newInstance() {
        return new ONXSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, and the rethrown exception
            // names the activity.
            interactionListener = (OnONXSettingsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnONXSettingsFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to an activity it is no longer attached to.
        interactionListener = null;
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an
     * anonymous listener passed directly could be collected and stop firing. It reacts only to
     * kTSFieldModeEnabled and refreshes the field mode switch from storage.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("kTSFieldModeEnabled")) {
                updateFieldMode();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootLayout = inflater.inflate(R.layout.fragment_onxsettings, container, false);

        viewHolder = new SettingsMenuViewHolder();

        View menu = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerManager.openLeftDrawer();
            }
        });

        TextView title = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        title.setText(getResources().getString(R.string.settings_title));

        View mapButton = rootLayout.findViewById(R.id.top_navigation_bar_map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map button asks the host to switch to the map screen.
                interactionListener.onMenuItemClicked(MenuItem.Map);
            }
        });

        viewHolder.generalCrosshair = (SwitchCompat) rootLayout.findViewById(R.id.settings_switch_center_screen_crosshair);
        // Checked before its listener is attached on the next line, so this initial state is not
        // written back to UserDefaults.
        viewHolder.generalCrosshair.setChecked(UserDefaults.getInstance(getActivity()).getBoolean("kTSCrosshairEnabled", false));
        addCheckedChangeListener(viewHolder.generalCrosshair, SettingsItem.CenterCrosshair);

        // No listener is added here; updateFieldMode, called from configureDefaults, installs the
        // field mode listener.
        viewHolder.generalFieldMode = (SwitchCompat) rootLayout.findViewById(R.id.settings_switch_field_mode);

        viewHolder.generalPinchRotate = (SwitchCompat) rootLayout.findViewById(R.id.settings_switch_pinch_to_rotate);
        addCheckedChangeListener(viewHolder.generalPinchRotate, SettingsItem.PinchRotate);

        viewHolder.generalRefreshLayers = (SwitchCompat) rootLayout.findViewById(R.id.settings_switch_refresh_layers);

        viewHolder.generalRefreshLayers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserDefaults.getInstance(getActivity()).setBoolean("RefreshLayers", isChecked);
            }
        });

        viewHolder.generalCurrentLocation = (SwitchCompat) rootLayout.findViewById(R.id.settings_switch_show_location);
        addCheckedChangeListener(viewHolder.generalCurrentLocation, SettingsItem.CurrentLocation);

        // Both unit buttons go to onClick, which checks the clicked button inside its parent
        // RadioGroup.
        viewHolder.generalMetric = (Button) rootLayout.findViewById(R.id.settings_button_metric);
        viewHolder.generalMetric.setOnClickListener(this);

        viewHolder.generalImperial = (Button) rootLayout.findViewById(R.id.settings_button_imperial);
        viewHolder.generalImperial.setOnClickListener(this);

        // Adapter, selection and listener are set later in setUpCoordTypeData via
        // configureDefaults.
        viewHolder.generalCoordinates = (Spinner) rootLayout.findViewById(R.id.settings_coordinate_spinner);

        viewHolder.gpsShowScalebar = (SwitchCompat) rootLayout.findViewById(R.id.settings_switch_show_scalebar);
        addCheckedChangeListener(viewHolder.gpsShowScalebar, SettingsItem.ShowScalebar);

        TextView uuid = (TextView) rootLayout.findViewById(R.id.settings_text_uuid);
        uuid.setText(TSUtils.getDeviceUDID((getActivity())));

        TextView id = (TextView) rootLayout.findViewById(R.id.settings_text_id);
        // Any stored UserIDKey that is zero, negative or missing (default -1) shows "TRIAL"; a
        // stored 42 shows "42".
        int userId = -1;
        userId = UserDefaults.getInstance(getActivity()).getInt("UserIDKey", -1);
        if (userId > 0) {
            id.setText(userId + "");
        } else {
            id.setText("TRIAL");
        }

        // Attached before configureDefaults, so the initial check there both styles the buttons
        // and runs updateUnits, which stores kTSUnits and calls onUnitsChanged.
        viewHolder.generalUnits = (RadioGroup) rootLayout.findViewById(R.id.settings_units_radiogroup);
        viewHolder.generalUnits.setOnCheckedChangeListener(toggleListener);

        // Must run after every viewHolder field above is assigned, because configureDefaults and
        // updateFieldMode dereference them.
        configureDefaults();

        viewHolder.generalRefreshLayers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserDefaults.getInstance(getActivity()).setBoolean("RefreshLayers", isChecked);
            }
        });

        // Shown exactly as stored, with no date formatting.
        final String timeStamp = UserDefaults.getInstance(getActivity()).getString("FirstRunTimestamp");
        final TextView timeStampTextView = ((TextView) rootLayout.findViewById(R.id.fragment_user_profile_timestamp));
        timeStampTextView.setText(timeStamp);

        final TextView versionTextView = (TextView) rootLayout.findViewById(R.id.fragment_user_profile_app_version);
        // The final variable is assigned in finally so it gets a value on both paths; any failure
        // reading package info shows "Unknown".
        final String versionName;
        String versionNameTemp = "";
        try {
            versionNameTemp = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception ex) {
            versionNameTemp = "Unknown";
        } finally {
            versionName = versionNameTemp;
        }
        versionTextView.setText("Version: " + versionName);

        // Registered on the same preferences file that onDestroyView unregisters from; the two
        // calls must stay paired.
        SharedPreferences preferences = getActivity().getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        return rootLayout;
    }

    /**
     * Returns true only when the host reports location enabled; on API 23 and up this also needs
     * ACCESS_FINE_LOCATION. Without the permission it asks the host to request it and returns
     * false at once, skipping the location dialog. With the permission (or below API 23), a false
     * answer from locationEnabled makes the host show its location dialog.
     */
    private boolean checkLocation() {
        boolean ret = false;
        // check the location permission if android 6.0 and above:
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ret = interactionListener.locationEnabled(true);
            } else {
                interactionListener.onRequestLocationPermission();
                return false;
            }
        } else {
            ret = interactionListener.locationEnabled(true);
        }
        if (!ret)
            interactionListener.onShowLocationDialog();
        return ret;
    }


    /**
     * Clears the storage listener on the GetCachePath instance and unregisters the preference
     * listener, so later preference writes do not reach views from the destroyed layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        GetCachePath.getInstance(getActivity())
                .setStorageReinitializedListener(null);
        getActivity().getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnONXSettingsFragmentInteractionListener {
        /**
         * Called by checkLocation when location turns out to be disabled.
         */
        void onShowLocationDialog();

        /**
         * Called by checkLocation with true; its result decides whether onShowLocationDialog
         * follows.
         */
        boolean locationEnabled(boolean flag);

        void onRequestLocationPermission();

        void onMenuItemClicked(MenuItem menuItem);

        /**
         * Carries no value; updateCoordinates has already stored the new id under CoordinateType.
         */
        void onCoordsChanged();

        /**
         * Called only when the user confirms the tile conversion dialog.
         */
        void resumeTilesConversion();

        /**
         * A true result makes turning field mode on show the tile conversion dialog first.
         */
        boolean checkTilesConversion();

        /**
         * Receives the TSUnits id, which updateUnits has already saved under kTSUnits.
         */
        void onUnitsChanged(int units);
    }


    /**
     * Holds the views looked up in onCreateView so the listeners and update methods can reach them
     * without repeated findViewById calls.
     */
    protected class SettingsMenuViewHolder {
        SwitchCompat generalCrosshair;
        SwitchCompat generalFieldMode;
        SwitchCompat generalRefreshLayers;
        SwitchCompat generalCurrentLocation;
        Spinner generalCoordinates;
        Button generalMetric;
        Button generalImperial;
        RadioGroup generalUnits;
        SwitchCompat generalPinchRotate;
        SwitchCompat gpsShowScalebar;
    }

    /**
     * The switches do not use this fragment-level listener; each gets its own anonymous listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * The clicked view must be a Button whose parent is a RadioGroup. Checking it fires
     * toggleListener, which restyles the buttons and saves the units.
     */
    @Override
    public void onClick(View view) {
        Log.d("ONXSettingsFragment", ((Button) view).getText().toString());

        RadioGroup units = (RadioGroup) view.getParent();
        units.check(view.getId());
    }

    /**
     * The answer comes entirely from the host.
     */
    private boolean requiresTileConversion() {
        return interactionListener.checkTilesConversion();
    }

    /**
     * updateFieldMode first resets the switch to the stored value, so the switch shows the saved
     * state until a choice is saved. The dialog is tagged FINISH_TILE_CONVERSION_TAG, and its
     * answer arrives in onSimpleTextDialogResult.
     */
    private void showConvertTileDialog() {
        updateFieldMode();
        String title = getString(R.string.saved_maps_title);
        String message = getString(R.string.finish_saved_maps_conversion_message);
        String confirm = getString(R.string.finish_saved_maps_conversion_confirm);
        String deny = getString(R.string.finish_saved_maps_conversion_deny);

        SimpleTextDialogFragment convertTileDialog = SimpleTextDialogFragment.newInstance(FINISH_TILE_CONVERSION_TAG, title, message, confirm, deny);
        convertTileDialog.show(getChildFragmentManager(), "ConvertTiles");
    }

    public void onTilesConversionFinished() {

    }


    /**
     * Does nothing when either argument is null; otherwise every toggle of the switch is saved
     * through changeSettings.
     */
    private void addCheckedChangeListener(final SwitchCompat toggle, final SettingsItem item) {
        if (toggle != null && item != null) {
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    changeSettings(item, b);
                }
            });
        }


    }

    /**
     * Maps each item to its UserDefaults key and stores the new state; AutoTrack and LatLongCoords
     * store nothing.
     */
    private void changeSettings(SettingsItem item, boolean turnedOn) {
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());

        switch (item) {
            case AutoTrack:
                break;
            case CenterCrosshair:
                userDefaults.setBoolean("kTSCrosshairEnabled", turnedOn);
                break;
            case CurrentLocation:
                userDefaults.setBoolean("ShowCurrentLocation", turnedOn);
                break;
            case FieldMode:
                userDefaults.setBoolean("kTSFieldModeEnabled", turnedOn);
                break;
            case LatLongCoords:
                break;
            case PinchRotate:
                userDefaults.setBoolean("PinchToRotate", turnedOn);
                break;
            case ShowScalebar:
                userDefaults.setBoolean("ScaleBarEnabled", turnedOn);
                break;

        }
    }

    /**
     * Only the imperial button's id selects imperial; any other id, including -1 when the group is
     * cleared, selects metric. The value is saved before the host is notified, so the host can
     * read it back.
     */
    private void updateUnits(int viewID) {
        TSUnits unitType;
        if (viewID == viewHolder.generalImperial.getId())
            unitType = TSUnits.TSUnitsImperial;
        else
            unitType = TSUnits.TSUnitsMetric;

        UserDefaults.getInstance(getActivity()).setInt("kTSUnits", unitType.getId());
        interactionListener.onUnitsChanged(unitType.getId());
    }

    /**
     * Saves the metric id first so it is already stored when onCoordsChanged runs.
     */
    private void updateCoordinates(Utils.TSCoordinateMetrics metric) {
        UserDefaults.getInstance(getActivity()).setInt("CoordinateType", metric.getId());
        interactionListener.onCoordsChanged();
    }

    /**
     * Loads stored values into the views, using these defaults when a key is missing: imperial
     * units, crosshair on, refresh layers on, location on, pinch rotate off, scalebar on.
     * setChecked and check fire the listeners already attached when the state changes, so values
     * read here can be written back.
     */
    private void configureDefaults() {
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());

        // Run first so the spinner has its adapter and selection before the other views are set.
        setUpCoordTypeData();

        int currentUnits = userDefaults.getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());
        boolean showCrosshair = userDefaults.getBoolean("kTSCrosshairEnabled", true);
        boolean refreshLayers = userDefaults.getBoolean("RefreshLayers", true);
        boolean showCurrentLocation = userDefaults.getBoolean("ShowCurrentLocation", true);
        boolean pinchRotate = userDefaults.getBoolean("PinchToRotate", false);
        boolean showScalebar = userDefaults.getBoolean("ScaleBarEnabled", true);

        // A stored units id equal to the imperial id checks the imperial button; any other stored
        // value checks metric.
        viewHolder.generalUnits.check((currentUnits == TSUnits.TSUnitsImperial.getId()) ?
                R.id.settings_button_imperial : R.id.settings_button_metric);
        viewHolder.generalCrosshair.setChecked(showCrosshair);
        viewHolder.generalRefreshLayers.setChecked(refreshLayers);
        viewHolder.generalCurrentLocation.setChecked(showCurrentLocation);
        // Field mode goes through updateFieldMode so its listener is detached while the stored
        // state is applied.
        updateFieldMode();
        viewHolder.generalPinchRotate.setChecked(pinchRotate);
        viewHolder.gpsShowScalebar.setChecked(showScalebar);
    }

    /**
     * Not cancelable, so the user must choose a button; the answer and the checkbox state come
     * back to onCheckableOptionResult under USE_SAVED_MAPS_TAG.
     */
    private void showFieldModeDialog() {
        String title = getString(R.string.toggle_offline_maps_title);
        String message = getString(R.string.toggle_offline_maps_message);
        String checkbox = getString(R.string.do_not_show_checkbox_text);
        String positiveButton = getString(R.string.toggle_offline_maps_positive_button);
        String negativeButton = getString(R.string.toggle_offline_maps_negative_button);
        CheckableOptionDialogFragment showFieldModeDialog = CheckableOptionDialogFragment.newInstance(USE_SAVED_MAPS_TAG, title, message, checkbox, positiveButton, negativeButton);
        showFieldModeDialog.setCancelable(false);
        showFieldModeDialog.show(getChildFragmentManager(), "UseSavedMaps");
    }


    @Override
    public void onSimpleTextDialogResult(Integer dialogTagKey, boolean confirmed) {
        switch (dialogTagKey) {
            case AUTO_TRACKING_TAG:
                break;
            case FINISH_TILE_CONVERSION_TAG:
                if (confirmed) {
                    interactionListener.resumeTilesConversion();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckableOptionResult(Integer dialogTagKey, boolean confirmed, boolean checked) {
        switch (dialogTagKey) {
            case USE_SAVED_MAPS_TAG:
                if (confirmed) {
                    changeSettings(SettingsItem.FieldMode, true);
                } else {
                    updateFieldMode();
                }
                if (checked) {
                    UserDefaults.getInstance(getActivity()).setBoolean("ShowToggleOfflineNotice", false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shown under AUTO_TRACKING_TAG; its answer is ignored in onSimpleTextDialogResult.
     */
    private void showAutoTrackDialog() {
        String title = "Allow Auto-Tracking?";
        String message = getString(R.string.settings_auto_tracking_dialog_info);

        SimpleTextDialogFragment autoTrackingDialog = SimpleTextDialogFragment.newInstance(AUTO_TRACKING_TAG, title, message);
        autoTrackingDialog.setCancelable(false);
        autoTrackingDialog.show(getChildFragmentManager(), "AutoTracking");
    }


    /**
     * The listener is removed while setChecked applies the stored value and then installed again,
     * so loading or resetting the switch never runs the enable flow below.
     */
    public void updateFieldMode() {
        boolean isFieldMode = UserDefaults.getInstance(getActivity()).getBoolean("kTSFieldModeEnabled", false);
        viewHolder.generalFieldMode.setOnCheckedChangeListener(null);
        viewHolder.generalFieldMode.setChecked(isFieldMode);
        viewHolder.generalFieldMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning on first shows the tile conversion dialog if the host needs one. If
                // ShowToggleOfflineNotice is still set (default true), the notice dialog decides
                // whether field mode is saved. Otherwise field mode is saved at once. Both dialogs
                // can appear for one toggle.
                if (b) {
                    if (requiresTileConversion()) {
                        // Because updateFieldMode detaches this listener before setChecked, the
                        // reset inside showConvertTileDialog does not re-enter this callback.
                        showConvertTileDialog();
                    }
                    boolean showFieldModeEnabledDialog = UserDefaults.getInstance(getActivity()).getBoolean("ShowToggleOfflineNotice", true);
                    if (showFieldModeEnabledDialog) {
                        showFieldModeDialog();
                    } else {
                        changeSettings(SettingsItem.FieldMode, true);
                    }
                } else {
                    changeSettings(SettingsItem.FieldMode, false);
                }
            }
        });
    }

    /**
     * Selects the spinner item whose metric id matches the stored CoordinateType, defaulting to
     * decimal lat/long. If no model matches, the spinner keeps its default first position. The
     * listener is attached after the selection, but Spinner can still report the initial selection
     * after layout, which would store the same id and call onCoordsChanged once.
     */
    private void setUpCoordTypeData() {
        final List<CoordinateTypeModel> models = getCoordinateSelectionItems();

        CoordinateTypeAdapter coordinateTypeAdapter = new CoordinateTypeAdapter(getActivity(), models);
        viewHolder.generalCoordinates.setAdapter(coordinateTypeAdapter);

        int selectedType = UserDefaults.getInstance(getActivity()).getInt("CoordinateType", Utils.TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal.getId());
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).getMetric().getId() == selectedType) {
                viewHolder.generalCoordinates.setSelection(i);
                break;
            }
        }

        viewHolder.generalCoordinates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list given to the adapter, so the two must stay in the
                // same order.
                CoordinateTypeModel model = models.get(position);
                updateCoordinates(model.getMetric());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Order sets the spinner positions: 0 is decimal, 1 is DMS, 2 is UTM.
     */
    private List<CoordinateTypeModel> getCoordinateSelectionItems() {
        List<CoordinateTypeModel> models = new ArrayList<CoordinateTypeModel>();

        models.add(new CoordinateTypeModel("Decimal", Utils.TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal));
        models.add(new CoordinateTypeModel("DMS", Utils.TSCoordinateMetrics.TSCoordinateMetricsLatLongDMS));
        models.add(new CoordinateTypeModel("UTM", Utils.TSCoordinateMetrics.TSCoordinateMetricsUTM));

        return models;
    }

    /**
     * Internal storage comes first with a null path, followed by each writable external storage
     * numbered from 1, for example "External Storage 1" and "External Storage 2". Locale.US keeps
     * the digits ASCII.
     */
    private List<CacheStorageModel> getStorageSelectionItems() {
        List<CacheStorageModel> storageItems = new ArrayList<CacheStorageModel>();

        storageItems.add(new CacheStorageModel("Internal Storage",
                TSStorageType.TSInternalStorage, null, getFreeSpaceSafe(GetCachePath.getInstance(getActivity()).getInternalCachePath(), getActivity())));

        List<File> storagePaths = GetCachePath.getWritableExternalStorages(getActivity());
        int index = 0;
        for (File storagePath : storagePaths) {
            index++;
            final String name = String.format(Locale.US, "External Storage %d", index);
            storageItems.add(new CacheStorageModel(name, TSStorageType.TSExternalStorage, storagePath.getAbsolutePath(), getFreeSpaceSafe(storagePath.getAbsolutePath(), getActivity())));
        }

        return storageItems;
    }

    /**
     * Any exception from the free space lookup is swallowed and reported as 0.
     */
    private double getFreeSpaceSafe(String path, Context ctx) {
        double freeSpace = 0;
        try {
            freeSpace = com.galrotra.xgps.utils.Utils.getFreeDiskspaceMB(path, ctx);
        } catch (Exception ex) {
        }
        return freeSpace;
    }

    @Override
    public void onReinitializedStorage() {
        getActivity();
    }


    /**
     * Pairs a spinner label with the coordinate metric it selects.
     */
    private static class CoordinateTypeModel {
        private String name;
        private Utils.TSCoordinateMetrics metric;

        public CoordinateTypeModel(String name, Utils.TSCoordinateMetrics metric) {
            this.name = name;
            this.metric = metric;
        }

        public String getName() {
            return name;
        }

        public Utils.TSCoordinateMetrics getMetric() {
            return metric;
        }
    }

    /**
     * Describes one storage choice: label, type, absolute path (null for internal) and free space
     * from getFreeDiskspaceMB.
     */
    private static class CacheStorageModel {
        private String name;
        private TSStorageType storageType;
        private String storagePath;
        private double freeSpace;

        public CacheStorageModel(String name, TSStorageType storageType, String storagePath, double freeSpace) {
            this.name = name;
            this.storageType = storageType;
            this.storagePath = storagePath;
            this.freeSpace = freeSpace;
        }

        public String getName() {
            return name;
        }

        public TSStorageType getStorageType() {
            return storageType;
        }

        public String getStoragePath() {
            return storagePath;
        }

        public double getFreeSpace() {
            return freeSpace;
        }
    }

    /**
     * Builds the spinner's views. The closed spinner uses coord_type_item_layout and the open list
     * uses the dropdown layout with a cached holder.
     */
    private static class CoordinateTypeAdapter extends ArrayAdapter<CoordinateTypeModel> {
        private final Activity context;

        public CoordinateTypeAdapter(Activity context, List<CoordinateTypeModel> models) {
            super(context, R.layout.coord_type_item_dropdown_layout, models);
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A holder is created only for freshly inflated rows and stored in the tag, so
                // recycled rows reuse their TextView lookup.
                convertView = context.getLayoutInflater().inflate(R.layout.coord_type_item_dropdown_layout, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.coord_type_item_name);
                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            CoordinateTypeModel model = super.getItem(position);
            holder.name.setText(model.getName());
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.coord_type_item_layout, null);
            }
            // The closed-state layout's root must be a TextView, or this cast throws.
            TextView view = (TextView) convertView;
            CoordinateTypeModel model = super.getItem(position);
            view.setText(model.getName());
            return convertView;
        }

        private static class ViewHolder {
            public TextView name;
        }
    }

    /**
     * Same pattern as CoordinateTypeAdapter; dropdown rows also show free space formatted by
     * getHumanDiskSize.
     */
    private static class CacheStorageAdapter extends ArrayAdapter<CacheStorageModel> {
        private final Activity context;

        public CacheStorageAdapter(Activity context, List<CacheStorageModel> models) {
            super(context, R.layout.cache_storage_item_dropdown_layout, models);
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The holder caches both TextViews so recycled dropdown rows skip findViewById.
                convertView = context.getLayoutInflater().inflate(R.layout.cache_storage_item_dropdown_layout, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.cache_storage_item_name);
                viewHolder.freeSpace = (TextView) convertView.findViewById(R.id.cache_storage_item_free_space);
                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            CacheStorageModel model = super.getItem(position);
            holder.name.setText(model.getName());
            holder.freeSpace.setText(com.galrotra.xgps.utils.Utils.getHumanDiskSize(model.getFreeSpace()));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.cache_storage_item_layout, null);
            }
            // The closed-state layout's root must be a TextView, or this cast throws.
            TextView view = (TextView) convertView;
            CacheStorageModel model = super.getItem(position);
            view.setText(model.getName());
            return convertView;
        }

        private static class ViewHolder {
            public TextView name;
            public TextView freeSpace;
        }
    }
}
