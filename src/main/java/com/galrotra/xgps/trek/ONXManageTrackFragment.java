/*
 * Shows a right-side drawer for managing one track: it lists the track's name and distance, lets
 * the user change its color, style or weight, rename, save or delete it, and reports save and
 * delete outcomes to the hosting activity. onCreateView reads the managed track from the
 * ONXTrackHelper singleton, copies its current line symbol into the helper, builds the drawer and
 * fills it with group views built by configureTrackLayout, getGroupView and getItemView. Tapping
 * an item goes through onManageItemClicked, which either flips the drawer to a property list or
 * opens a dialog. Dialog answers come back through the two listener callbacks. selectedItem is
 * saved on rotation so an open property list is rebuilt afterwards.
 */
package com.galrotra.xgps.trek;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.esri.core.symbol.SimpleLineSymbol;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.tracks.ONXTrackSketchStyle;
import com.galrotra.xgps.adapters.TrackPropertySelectArrayAdapter;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.markupsshare.ONXManageableGroup;
import com.galrotra.xgps.markupsshare.ONXManageableItem;
import com.galrotra.xgps.markupsshare.ONXManageableType;
import com.galrotra.xgps.utils.DrawerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galrotra.xgps.R;

/**
 * The fragment is its own listener for both dialog types, which is how rename, save and delete
 * answers reach it. The host activity must implement OnManageTrackInteractionListener, as enforced
 * in onAttach.
 */
public class ONXManageTrackFragment extends Fragment implements EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener {
    private static final String TAG = "ONXManageMarkupFragment";
    private static final String SELECTED_MANAGE_ITEM = "SelectedItem";
    private static final String TRACK_ID_KEY = "TrackID";
    /**
     * SAVE_TRACK_TAG and CHANGE_NAME_TAG must differ because both are answered in
     * onEnterTextDialogResult. DELETE_TRACK_TAG sharing the value 0 does not clash, because it is
     * answered in onSimpleTextDialogResult.
     */
    private static final int SAVE_TRACK_TAG = 0;
    private static final int CHANGE_NAME_TAG = 1;
    private static final int DELETE_TRACK_TAG    = 0;
    /**
     * Marks that no manage item is selected. It is what selectedItem holds on construction, on
     * return to the base layout, and when no saved value exists.
     */
    private static final int INVALID_SELECTION_POSITION = -1;
    /**
     * Indexes of the ViewFlipper children: 0 is the item list and 1 is the property picker list.
     */
    private static final int BASE_LAYOUT = 0;
    private static final int PROPERTY_LIST = 1;

    // Fields
    private int selectedItem;

    private Drawer drawer;
    /**
     * The text view of the ElementName row, captured in getItemView so that a rename can update
     * the visible name without rebuilding the list.
     */
    private TextView elementNameView;

    private ViewFlipper flipper;
    private View back;
    private TextView drawerTitle;

    /**
     * The track that is edited, read from ONXTrackHelper in onCreateView. Every dialog and
     * property change works on this object.
     */
    private ONXTrack managedTrack;

    /**
     * Set in onAttach and cleared in onDetach. It receives onTrackSaved and onTrackDeleted.
     */
    private OnManageTrackInteractionListener interactionListener;

    public interface OnManageTrackInteractionListener {
        void onTrackSaved();
        void onTrackDeleted(boolean trackDeleted);
    }

    /**
     * Stores the id in the arguments so it survives fragment recreation. The view is built from
     * the helper's managed track, not from this id.
     */
    public static ONXManageTrackFragment newInstance(Integer trackID) {
        ONXManageTrackFragment fragment = new ONXManageTrackFragment();
        Bundle args = new Bundle();
        args.putInt(TRACK_ID_KEY, trackID);
        fragment.setArguments(args);
        return fragment;
    }

    public ONXManageTrackFragment() {
        selectedItem = INVALID_SELECTION_POSITION;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootLayout becomes the drawer's custom content, while emptyContainer is what the
        // fragment returns and what hosts the drawer through its root_view child.
        View rootLayout = inflater.inflate(R.layout.fragment_manage_manageable, container, false);
        View emptyContainer = inflater.inflate(R.layout.empty_container, container, false);

        final int trackID = getArguments().getInt(TRACK_ID_KEY);

        managedTrack = ONXTrackHelper.getInstance().getManagedTrack();

        // With no managed track the fragment returns a null view, so no drawer is built.
        if(managedTrack == null) {
            emptyContainer = null;
        } else {
            // Copies the track's current color, width and style into the helper.
            // getSelectedPosition later reads them to highlight the matching row, so this must run
            // before any property list is configured.
            SimpleLineSymbol fillSymbol = (SimpleLineSymbol) managedTrack.getTrackGraphic().getSymbol();
            if (fillSymbol != null) {
                ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
                trackHelper.setCurrentTrackColor(fillSymbol.getColor());
                trackHelper.setCurrentTrackWeight((int)fillSymbol.getWidth());
                ONXTrackSketchStyle type = ONXTrackSketchStyle.fromName(fillSymbol.getStyle().name());
                trackHelper.setCurrentTrackStyle(type.getId());
            }

            LinearLayout groupContainer = (LinearLayout) rootLayout.findViewById(R.id.manage_manageable_group_container);

            drawerTitle = (TextView) rootLayout.findViewById(R.id.manage_manageable_title);
            back = rootLayout.findViewById(R.id.manage_manageable_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDisplayedChild(BASE_LAYOUT);
                }
            });

            drawerTitle.setText("Track Manager");

            flipper = (ViewFlipper) rootLayout.findViewById(R.id.manage_manageable_flipper);

            // The drawer opens from the end edge and is attached to the returned container rather
            // than to the activity's content.
            drawer = new DrawerBuilder()
                    .withActivity(getActivity())
                    .withRootView((ViewGroup) emptyContainer.findViewById(R.id.root_view))
                    .withCustomView(rootLayout)
                    .withDrawerWidthPx(getResources().getDimensionPixelSize(R.dimen.wider_tool_menu_width))
                    .withDrawerGravity(Gravity.END)
                    .withOnDrawerListener(DrawerManager.getDefaultListener())
                    .buildForFragment();

            drawer.getDrawerLayout().setFitsSystemWindows(false);
            drawer.getSlider().setFitsSystemWindows(false);
            // Registers this drawer with DrawerManager as the current right drawer.
            DrawerManager.setRightDrawer(drawer);

            // Each group becomes one header plus its item rows, in list order: Name, Distance,
            // Properties, Options.
            List<ONXManageableGroup> manageableGroups = configureTrackLayout();

            for (ONXManageableGroup group : manageableGroups) {
                groupContainer.addView(getGroupView(group));
            }
            // On recreation, only color, style and weight selections reopen their list. Other
            // saved types leave the base layout showing.
            if (savedInstanceState != null) {
                selectedItem = savedInstanceState.getInt(SELECTED_MANAGE_ITEM, INVALID_SELECTION_POSITION);

                if (selectedItem != INVALID_SELECTION_POSITION) {
                    ONXManageableType itemType = ONXManageableType.fromValue(selectedItem);
                    switch (itemType) {
                        case ChangeColor:
                        case ChangeStyle:
                        case ChangeWeight:
                            configurePropertyList(itemType, rootLayout);
                            setDisplayedChild(PROPERTY_LIST);
                            break;
                    }
                }
            }
        }

        return emptyContainer;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        outstate.putInt(SELECTED_MANAGE_ITEM, selectedItem);
    }

    /**
     * Builds the display model: label rows without a type are not clickable, and typed rows call
     * back into onManageItemClicked. A Time group is built here but is not part of the returned
     * list.
     */
    private List<ONXManageableGroup> configureTrackLayout() {

        String trackName = managedTrack.getName();

        // The unit preference defaults to imperial. Any other stored id is labelled as kilometres.
        int prefKey = UserDefaults.getInstance(getActivity()).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());
        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
        double distValue = trackHelper.getDistance(managedTrack, prefKey);
        String suffix = (prefKey == TSUnits.TSUnitsImperial.getId()) ? " Mi" : " km";

        ONXManageableGroup nameGroup = new ONXManageableGroup("Name");
        nameGroup.getManageMarkupItems().add(new ONXManageableItem(trackName, ONXManageableType.ElementName));

        ONXManageableGroup distGroup = new ONXManageableGroup("Distance");
        // %f always prints six decimals. For example, a distance of 3.5 with the suffix " Mi"
        // gives "3.500000  Mi", with two spaces because the suffix already starts with one.
        distGroup.getManageMarkupItems().add(new ONXManageableItem(String.format(Locale.US, "%f %s", distValue, suffix)));

        ONXManageableGroup timeGroup = new ONXManageableGroup("Time");
        timeGroup.getManageMarkupItems().add(new ONXManageableItem(String.format(Locale.US,"Time: %s", trackHelper.getTime(managedTrack))));

        ONXManageableGroup propertiesGroup = new ONXManageableGroup("Properties");
        List<ONXManageableItem> proplist = propertiesGroup.getManageMarkupItems();
        proplist.add(new ONXManageableItem(R.drawable.ic_icon_text, "Change Name", ONXManageableType.ChangeName));
        proplist.add(new ONXManageableItem(R.drawable.ic_icon_color, "Change Color", ONXManageableType.ChangeColor));
        proplist.add(new ONXManageableItem(R.drawable.ic_icon_line_style, "Change Style", ONXManageableType.ChangeStyle));
        proplist.add(new ONXManageableItem(R.drawable.ic_icon_line_weight, "Change Weight", ONXManageableType.ChangeWeight));

        ONXManageableGroup optionsGroup = new ONXManageableGroup("Options");
        List<ONXManageableItem> options = optionsGroup.getManageMarkupItems();
        options.add(new ONXManageableItem(R.drawable.ic_icon_map_error, "Delete", ONXManageableType.Delete));
        options.add(new ONXManageableItem(R.drawable.ic_icon_save_markup, "Save", ONXManageableType.Save));

        List<ONXManageableGroup> manageMarkupGroup = new ArrayList<>();
        manageMarkupGroup.add(nameGroup);
        manageMarkupGroup.add(distGroup);
        manageMarkupGroup.add(propertiesGroup);
        manageMarkupGroup.add(optionsGroup);

        return manageMarkupGroup;
    }

    /**
     * Fills the property ListView for the chosen type and wires a click handler that applies the
     * picked value. It does nothing when rootLayout is null, which can happen when it is called
     * with getView() before a view exists.
     */
    private void configurePropertyList(final ONXManageableType itemType, View rootLayout) {
        if(rootLayout != null) {
            ONXTrackPropertyItem[] trackProperties;

            switch (itemType) {
                case ChangeColor:
                    drawerTitle.setText("Color");

                    trackProperties = ONXTrackProperties.COLORS;
                    break;

                case ChangeStyle:
                    drawerTitle.setText("Style");

                    trackProperties = ONXTrackProperties.STYLES;
                    break;

                case ChangeWeight:
                    drawerTitle.setText("Weight");

                    trackProperties = ONXTrackProperties.WIDTHS;
                    break;

                // An unexpected type shows the color list but leaves the title unchanged. The
                // click handler then applies nothing for it.
                default:
                    trackProperties = ONXTrackProperties.COLORS;
                    break;
            }

            ListView propertyList = (ListView) rootLayout.findViewById(R.id.manage_manageable_property_list_view);
            TrackPropertySelectArrayAdapter listAdapter = new TrackPropertySelectArrayAdapter(getActivity(),
                    R.layout.markup_element_select_dialog_list_item,
                    trackProperties, propertyList);

            // A value of -1 from getSelectedPosition means none of the rows matches the current
            // track value.
            listAdapter.setSelection(getSelectedPosition(trackProperties, itemType));

            propertyList.setAdapter(listAdapter);

            // position indexes the same array the adapter was given, because both come from
            // itemType. The array order must therefore match the displayed order.
            propertyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();

                    if(trackHelper != null) {
                        switch (itemType) {
                            case ChangeColor:
                                trackHelper.updateTrackColor(managedTrack, ONXTrackProperties.COLORS[position].getValue());
                                break;

                            case ChangeStyle:
                                trackHelper.updateTrackStyle(managedTrack, ONXTrackProperties.STYLES[position].getValue());
                                break;

                            case ChangeWeight:
                                trackHelper.updateTrackWeight(managedTrack, ONXTrackProperties.WIDTHS[position].getValue());
                                break;

                            default:
                                break;
                        }

                        // Returning to the base layout also resets the title and clears
                        // selectedItem. If the helper is null, the list stays open.
                        setDisplayedChild(BASE_LAYOUT);
                    }
                }
            });
        }
    }

    /**
     * Runs a linear search for the row whose value equals the helper's current color, weight or
     * style. Any type other than color or weight reads the style. For example, if the current
     * color is Color.BLUE, this returns 1 from COLORS. A width such as 3.7 stored as (int) 3
     * matches only a WIDTHS entry equal to 3.
     */
    private int getSelectedPosition(ONXTrackPropertyItem[] trackProperties, ONXManageableType itemType) {
        Log.d(TAG, "getSelectedPosition");

        int result = INVALID_SELECTION_POSITION;

        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();

        if(trackHelper != null && itemType != null) {
            int selectedValue;

            if(itemType == ONXManageableType.ChangeColor) {
                selectedValue = trackHelper.getCurrentTrackColor();
            } else if (itemType == ONXManageableType.ChangeWeight) {
                selectedValue = trackHelper.getCurrentTrackWeight();
            } else {
                selectedValue = trackHelper.getCurrentTrackStyle();
            }

            for (int index = 0; index < trackProperties.length; index++) {
                ONXTrackPropertyItem item = trackProperties[index];
                if (item.getValue() == selectedValue) {
                    result = index;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Showing the base layout resets the title, the selection and the back button together.
     * Showing any other child only reveals the back button.
     */
    private void setDisplayedChild(int child){
        if (child != BASE_LAYOUT){
            back.setVisibility(View.VISIBLE);
        } else {
            drawerTitle.setText("Track Manager");
            selectedItem = INVALID_SELECTION_POSITION;
            back.setVisibility(View.GONE);
        }

        flipper.setDisplayedChild(child);
    }

    /**
     * Property types flip to the picker list, while Save, ChangeName and Delete open dialogs. In
     * every case selectedItem afterwards holds the tapped type's id.
     */
    private void onManageItemClicked(ONXManageableType itemType) {
        // Update view
        switch (itemType) {
            case ChangeColor:
            case ChangeStyle:
            case ChangeWeight:
                configurePropertyList(itemType, getView());
                setDisplayedChild(PROPERTY_LIST);
                break;

            case Save:
                showSaveTrackDialog();
                break;

            case ChangeName:
                showChangeNameDialog();
                break;

            case Delete:
                showDeleteTrackDialog();
                break;
        }

        // Update selected item
        selectedItem = itemType.getId();
    }

    /**
     * The dialog starts prefilled with the current name. Its answer arrives in
     * onEnterTextDialogResult under CHANGE_NAME_TAG.
     */
    private void showChangeNameDialog() {
        String dialogText = String.format(Locale.US,"Set new Track name.");
        String trackName = managedTrack.getName();

        EnterTextDialogFragment newFragment = EnterTextDialogFragment.newInstance(CHANGE_NAME_TAG, dialogText, trackName, false);
        newFragment.show(getChildFragmentManager(), "ChangeName");
    }

    /**
     * Save also asks for a name, prefilled with the current one. The answer arrives in
     * onEnterTextDialogResult under SAVE_TRACK_TAG.
     */
    private void showSaveTrackDialog() {
        final String dialogTitle = "Save this Track";
        String trackName = managedTrack.getName();

        EnterTextDialogFragment saveMarkupDialog =
                EnterTextDialogFragment.newInstance(SAVE_TRACK_TAG,
                        dialogTitle, trackName, "Save", "Cancel", false);
        saveMarkupDialog.show(getChildFragmentManager(), "SaveTrack");
    }

    /**
     * The answer arrives in onSimpleTextDialogResult under DELETE_TRACK_TAG.
     */
    private void showDeleteTrackDialog() {
        final String dialogTitle = "Delete Track";
        String dialogMsg = String.format(Locale.US,"Are you sure you want to delete \"%s\"?", managedTrack.getName());

        SimpleTextDialogFragment deleteTrackDialog = SimpleTextDialogFragment.newInstance(DELETE_TRACK_TAG, dialogTitle,
                dialogMsg, "Delete", "Cancel");
        deleteTrackDialog.show(getChildFragmentManager(), "DeleteMarkup");
    }

    /**
     * A cancelled dialog, a null text or an empty text changes nothing for either tag.
     */
    @Override // EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener
    public void onEnterTextDialogResult(Integer dialogTag, boolean result, String enteredText) {
        switch (dialogTag) {

            case SAVE_TRACK_TAG:
                // The name is set before saveManagedTrack so the saved track carries the entered
                // name. The host is told only after saving.
                if (result && enteredText != null && !enteredText.isEmpty()) {
                    managedTrack.setName(enteredText);
                    ONXTrackHelper.getInstance().saveManagedTrack();
                    interactionListener.onTrackSaved();
                }
                break;

            case CHANGE_NAME_TAG:
                if(result && enteredText != null && !enteredText.isEmpty()) {
                    // A rename only updates the on-screen row and the track object. Nothing is
                    // saved until Save is confirmed.
                    elementNameView.setText(enteredText);
                    managedTrack.setName(enteredText);
                }
                break;
        }
    }

    /**
     * Only a confirmed delete acts. The host is then notified whether or not the deletion
     * succeeded.
     */
    @Override // SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener
    public void onSimpleTextDialogResult(Integer dialogTagKey, boolean result) {
        switch (dialogTagKey) {
            case DELETE_TRACK_TAG:
                if (result) {
                    boolean trackDeleted = false;
                    ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
                    // Reads the track from the helper again instead of using managedTrack.
                    // deleteTrack is called only when markDeleted reports success.
                    ONXTrack track = trackHelper.getManagedTrack();

                    if(track != null){
                        trackDeleted = track.markDeleted();
                    }

                    if(trackDeleted){
                        trackHelper.deleteTrack(track);
                    }

                    interactionListener.onTrackDeleted(trackDeleted);
                }
                break;
        }
    }

    /**
     * Inflates one header and appends a row view for each item of the group, in list order.
     */
    private View getGroupView(
            final ONXManageableGroup group) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View groupLayout = inflater.inflate(R.layout.manageable_group_layout, null);
        TextView groupHeader = (TextView) groupLayout.findViewById(R.id.manageable_group_header);
        groupHeader.setText(group.getHeaderText());

        LinearLayout itemLayout = (LinearLayout) groupLayout.findViewById(R.id.manageable_item_container);

        for (final ONXManageableItem item : group.getManageMarkupItems()) {
            View manageMarkupItemView = getItemView(item, inflater);
            itemLayout.addView(manageMarkupItemView);
        }

        return groupLayout;
    }

    /**
     * Builds one row: items without an icon hide the image, and items without a type get no click
     * listener, as with the distance row.
     */
    private View getItemView(final ONXManageableItem item, LayoutInflater inflater) {
        final View itemLayout = inflater.inflate(R.layout.manage_markup_item_layout, null);

        TextView itemText = (TextView) itemLayout.findViewById(R.id.manageable_item_text);
        itemText.setText(item.getItemText());

        // Only the ElementName row is remembered, which lets a later rename update it in place.
        if(item.getItemType() != null && item.getItemType().equals(ONXManageableType.ElementName)) {
            elementNameView = itemText;
        }

        ImageView itemImage = (ImageView) itemLayout.findViewById(R.id.manageable_item_image);
        if (item.getItemIconResourceID() != null) {
            itemImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), item.getItemIconResourceID()));
        } else {
            itemImage.setVisibility(View.GONE);
        }

        if (item.getItemType() != null) {
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onManageItemClicked(item.getItemType());
                }
            });
        }

        return itemLayout;
    }

    /**
     * Fails fast with a RuntimeException if the host context does not implement the listener, so
     * the later callbacks can use interactionListener directly.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnManageTrackInteractionListener) {
            interactionListener = (OnManageTrackInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnManageTrackInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }
}
