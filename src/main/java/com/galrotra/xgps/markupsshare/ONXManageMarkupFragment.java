/*
 * Shows a right-hand drawer for managing the markup that is being sketched or edited: its name,
 * its coordinates or measurement, its style properties or symbol, and delete and save actions.
 * onCreateView builds the drawer and reads the sketch type from the shared ONXMarkupManager. It
 * then calls one of four configure methods to get groups of items and inflates each group into the
 * drawer. A ViewFlipper switches between the base item list, a property list (color, style,
 * weight) and a symbol list. selectedItem records which sub-list is open, so onSaveInstanceState
 * and onCreateView can reopen it after the fragment is recreated. Item clicks go through
 * onManageItemClicked to dialogs, whose results return through onEnterTextDialogResult and
 * onSimpleTextDialogResult and are applied to the markup manager.
 */
package com.galrotra.xgps.markupsshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.esri.core.geometry.Point;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.MarkupSelectDialogItem;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.briritia.neotreksgrid.tsmarkups.TSSketchGraphicsLayer;
import com.briritia.utils.Log;
import com.galrotra.coredata.icontypes.ONXIcon;
import com.galrotra.coredata.icontypes.ONXIconType;
import com.galrotra.coredata.icontypes.ONXIconTypesRequest;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.MarkupElementSelectArrayAdapter;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import galrotra.xgps.R;

/**
 * Implements the text-dialog, simple-dialog and symbol-load listener interfaces so that its child
 * dialogs and SymbolLoadTask can report back to it; onAttach also requires the host context to
 * implement OnManageMarkupInteractionListener.
 */
public class ONXManageMarkupFragment extends Fragment
        implements EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
        SymbolLoadTaskDelegate,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener {

    private static final String TAG = "ONXManageMarkupFragment";

    /**
     * SAVE_MARKUP_TAG and CHANGE_NAME_TAG are both dispatched in onEnterTextDialogResult, so they
     * must differ; DELETE_MARKUP_TAG shares the value 0 with SAVE_MARKUP_TAG but only reaches
     * onSimpleTextDialogResult, so the two values are never compared in the same switch.
     */
    private static final int SAVE_MARKUP_TAG = 0;
    private static final int CHANGE_NAME_TAG = 1;
    private static final int DELETE_MARKUP_TAG = 0;

    /**
     * Used directly as ViewFlipper child indices by setDisplayedChild, so they must follow the
     * order of the flipper's children in the layout.
     */
    private static final int BASE_LAYOUT = 0;
    private static final int PROPERTY_LIST = 1;
    private static final int WAYPOINT_LIST = 2;
    /**
     * Means that no sub-list is open when stored in selectedItem, and that no entry matched when
     * returned by getSelectedPosition.
     */
    private static final int INVALID_SELECTION_POSITION = -1;

    /**
     * Bundle key under which selectedItem, an ONXManageableType id or -1, survives recreation.
     */
    private static final String SELECTED_MANAGE_ITEM = "SelectedItem";

    private TextView drawerTitle;
    private View back;
    private ViewFlipper flipper;
    /**
     * Captured by getItemView from the ElementName item, so that a rename from the dialog can
     * update the label in place without rebuilding the groups.
     */
    private TextView elementNameView;

    private Drawer drawer;

    /**
     * Ready icons currently shown in the symbol list; refreshIcons rebuilds the list only when it
     * finds more ready icons than this list holds, and the click listener indexes into this same
     * list by position.
     */
    private List<ONXIcon> displayedIcons = new ArrayList<>();

    // Used to restore state after rotation
    private int selectedItem = INVALID_SELECTION_POSITION;

    /**
     * Default constructor. Required to keep fragment lifecycle sane.
     */
    public ONXManageMarkupFragment() {
    }

    /**
     * Creates a new instance of ONXManageMarkupFragment
     *
     * @return a new instance of ONXManageMarkupFragment
     */
    public static ONXManageMarkupFragment newInstance() {
        // Attaches an empty arguments bundle so that the fragment can be recreated by the
        // framework through the no-argument constructor.
        ONXManageMarkupFragment f = new ONXManageMarkupFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the empty container as the fragment view, with the inflated manage layout placed
     * inside a material drawer rooted in it. Returns null and cancels the markup when there is no
     * sketcher or the sketch type is not supported, so no groups are built in those cases.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_manage_manageable, container, false);
        // This container is what the fragment returns; its root_view child becomes the drawer's
        // root, so the drawer is drawn over it.
        View emptyContainer = inflater.inflate(R.layout.empty_container, container, false);

        LinearLayout groupContainer = (LinearLayout) rootLayout.findViewById(R.id.manage_manageable_group_container);

        drawerTitle = (TextView) rootLayout.findViewById(R.id.manage_manageable_title);

        back = rootLayout.findViewById(R.id.manage_manageable_back);
        // Back always returns to the base item list; setDisplayedChild then also resets the title
        // and clears selectedItem.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDisplayedChild(BASE_LAYOUT);
            }
        });

        drawerTitle.setText("Manage");

        flipper = (ViewFlipper) rootLayout.findViewById(R.id.manage_manageable_flipper);

        // Build the drawer
        drawer = new DrawerBuilder()
                .withActivity(getActivity())
                .withRootView((ViewGroup) emptyContainer.findViewById(R.id.root_view))
                .withCustomView(rootLayout)
                .withDrawerWidthPx(getResources().getDimensionPixelSize(R.dimen.wider_tool_menu_width))
                .withDrawerGravity(Gravity.END)
                .withOnDrawerListener(DrawerManager.getDefaultListener())
                .buildForFragment();
        // Keep the material drawer and its slider from fitting system windows
        drawer.getDrawerLayout().setFitsSystemWindows(false);
        drawer.getSlider().setFitsSystemWindows(false);
        // Registered globally so that other code can close this drawer, as the MoveWaypoint action
        // does through DrawerManager.closeRightDrawer.
        DrawerManager.setRightDrawer(drawer);

        // Stays null unless a manager exists, and is set from the sketcher only after the null
        // check on the sketcher below.
        TSMarkupElementType sketchType = null;
        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        List<ONXManageableGroup> manageMarkupGroup;

        if (markupManager != null) {
            TSMarkupSketcher sketcher = markupManager.getMarkupSketcher();
            // Every configure method reads the element name or the sketch type from the sketcher,
            // so nothing useful can be built without one.
            if(sketcher == null) {
                // Cancel the markup since there is no sketcher
                markupManager.cancelMarkup();
                return null; // No sketcher so can't do anything else
            } else
                sketchType = markupManager.getMarkupSketcher().getSketchType();
        }

        // Each markup kind gets its own item set. For example, a polyline gets Name, Geometry
        // (length), Properties (name, color, style, weight, units) and Options (delete, save).
        switch (sketchType) {
            case TSMarkupPhoto:
                manageMarkupGroup = configurePhotoLayout();
                break;

            case TSMarkupPolygon:
                manageMarkupGroup = configureShapeLayout();
                break;

            case TSMarkupPolyline:
                manageMarkupGroup = configureLineLayout();
                break;

            case TSMarkupSymbol:
                manageMarkupGroup = configureWaypointLayout();
                break;

            default:
                Toast.makeText(getActivity(), "Action not Supported", Toast.LENGTH_SHORT).show();
                markupManager.cancelMarkup();
                return null;

        }

        // Groups are added in list order, so the order in which a configure method adds its groups
        // is the order on screen.
        for (ONXManageableGroup group : manageMarkupGroup) {
            groupContainer.addView(getGroupView(group));
        }

        // After recreation, reopens the sub-list that was open. The saved value is an
        // ONXManageableType id that fromValue turns back into a type; for example, if the color
        // list was showing, the color list is rebuilt from the current sketcher value and shown
        // again.
        if (savedInstanceState != null) {
            int chosenItem = savedInstanceState.getInt(SELECTED_MANAGE_ITEM, INVALID_SELECTION_POSITION);
            if (chosenItem != INVALID_SELECTION_POSITION) {
                ONXManageableType itemType = ONXManageableType.fromValue(chosenItem);
                // Restored into the field so that a further save and restore keeps the same
                // sub-list.
                selectedItem = chosenItem;

                switch (itemType) {
                    case ChangeColor:
                    case ChangeStyle:
                    case ChangeWeight:
                        configurePropertyList(itemType, rootLayout);
                        setDisplayedChild(PROPERTY_LIST);
                        break;
                    case ChangeWaypoint:
                        configureWaypointList(rootLayout);
                        setDisplayedChild(WAYPOINT_LIST);
                        break;
                    // Name, Save, Delete and similar items open dialogs that the child fragment
                    // manager restores on its own, and the remaining types act at once, so there
                    // is no panel to reopen.
                    default:
                        // These are initiated via dialogs, nothing else to do
                        break;
                }
            }
        }

        // Returns the container rather than rootLayout, because rootLayout now belongs to the
        // drawer.
        return emptyContainer;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Saves -1 whenever the base list is showing, because setDisplayedChild(BASE_LAYOUT)
        // resets selectedItem.
        outstate.putInt(SELECTED_MANAGE_ITEM, selectedItem);
    }

    /**
     * Builds the Name, Coordinates, Properties and Options groups for a symbol markup. A saved
     * element supplies the name and a point geometry; otherwise the sketcher name and the sketch
     * layer's current graphic are used, and "Waypoint" or "Not Defined" remains when those are
     * absent.
     */
    private List<ONXManageableGroup> configureWaypointLayout() {
        String title = "Waypoint";
        String coordinates = "Not Defined";

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());

        if (markupManager.getMarkupElement() != null) {
            title = markupManager.getMarkupElement().getName();
            // Symbol geometry is cast to Point and formatted in the map's spatial reference.
            coordinates = Utils.getCoordStringFromPoint((Point) markupManager.getMarkupElement().getGeometry(), markupManager.getMapSpatialReference());
            // A saved element with a null or empty name falls back to the name held by the
            // sketcher.
            if (title == null || title.isEmpty()) {
                //  Load name from MarkupSketch
                title = markupManager.getMarkupSketcher().getElementName();
            }
        } else {
            final TSMarkupSketcher sketcher = markupManager.getMarkupSketcher();
            if (sketcher != null) {
                title = markupManager.getMarkupSketcher().getElementName();
            }
            TSSketchGraphicsLayer sketchLayer = markupManager.getSketchLayer();
            // The layer, its element and its graphic are checked in turn, so a sketch with no
            // placed point keeps "Not Defined".
            if (sketchLayer != null
                    && sketchLayer.getElement() != null
                    && sketchLayer.getElement().getGraphic() != null) {
                coordinates = Utils.getCoordStringFromPoint((Point) markupManager.getSketchLayer().getElement().getGraphic().getGeometry(), markupManager.getMapSpatialReference());
            }
        }

        ONXManageableGroup propertyGroup;
        ONXManageableGroup coordGroup;
        ONXManageableGroup nameGroup;
        ONXManageableGroup optionGroup;

        nameGroup = new ONXManageableGroup("Name");
        List<ONXManageableItem> items = nameGroup.getManageMarkupItems();
        // The ElementName type lets getItemView capture this label for later renames; the item
        // itself gets a click listener that goes to onManageItemClicked.
        items.add(new ONXManageableItem(title, ONXManageableType.ElementName));

        coordGroup = new ONXManageableGroup("Coordinates");
        items = coordGroup.getManageMarkupItems();
        // An item with no type gets no click listener in getItemView, so the coordinates row is
        // display-only.
        items.add(new ONXManageableItem(coordinates));

        propertyGroup = new ONXManageableGroup("Properties");
        items = propertyGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(R.drawable.ic_icon_text,
                "Change Name",
                ONXManageableType.ChangeName));
        items.add(new ONXManageableItem(R.drawable.ic_icon_waypoint,
                "Change Waypoint",
                ONXManageableType.ChangeWaypoint));
        items.add(new ONXManageableItem(R.drawable.ic_icon_location,
                "Move to GPS",
                ONXManageableType.MoveWaypoint));

        optionGroup = new ONXManageableGroup("Options");
        items = optionGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(R.drawable.ic_icon_map_error,
                "Delete",
                ONXManageableType.Delete));
        items.add(new ONXManageableItem(R.drawable.ic_icon_save_markup,
                "Save",
                ONXManageableType.Save));

        List<ONXManageableGroup> manageMarkupGroup = new ArrayList<>();
        manageMarkupGroup.add(nameGroup);
        manageMarkupGroup.add(coordGroup);
        manageMarkupGroup.add(propertyGroup);
        manageMarkupGroup.add(optionGroup);

        return manageMarkupGroup;
    }

    /**
     * Builds the groups for a polyline. The Geometry row shows getDimensionString for a saved
     * element that has geometry, getLengthString for the sketch layer's graphic when there is no
     * saved element, and "Not Defined" otherwise.
     */
    private List<ONXManageableGroup> configureLineLayout() {
        String title = "Line";
        String measurements = "Not Defined";

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());

        if (markupManager.getMarkupElement() != null) {
            title = markupManager.getMarkupElement().getName();
            if (title == null || title.isEmpty()) {
                //  Load name from MarkupSketch
                title = markupManager.getMarkupSketcher().getElementName();
            }
            // An element without geometry keeps "Not Defined" instead of asking the manager for a
            // dimension.
            if (markupManager.getMarkupElement().getGeometry() != null) {
                measurements = markupManager.getDimensionString(markupManager.getMarkupElement());
            }
        } else {
            final TSMarkupSketcher sketcher = markupManager.getMarkupSketcher();
            if (sketcher != null) {
                title = sketcher.getElementName();
            }
            TSSketchGraphicsLayer sketchLayer = markupManager.getSketchLayer();

            if (sketchLayer != null
                    && sketchLayer.getElement() != null
                    && sketchLayer.getElement().getGraphic() != null) {
                // Length is taken from the live sketch graphic, so it reflects the points drawn so
                // far.
                measurements = markupManager.getLengthString(sketchLayer.getElement().getGraphic().getGeometry());
            }
        }

        ONXManageableGroup propertyGroup;
        ONXManageableGroup nameGroup;
        ONXManageableGroup optionGroup;
        ONXManageableGroup lengthGroup;

        nameGroup = new ONXManageableGroup("Name");
        List<ONXManageableItem> items = nameGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(title, ONXManageableType.ElementName));

        lengthGroup = new ONXManageableGroup("Geometry");
        items = lengthGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(measurements));

        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        // The stored preference defaults to true when unset; it picks the starting Show Units
        // icon, and the click handler in getItemView flips both the preference and the icon.
        boolean showMeasurements = userDefaults.getBoolean("ShowMarkupsMeasurements", true);

        propertyGroup = new ONXManageableGroup("Properties");
        items = propertyGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(R.drawable.ic_icon_text,
                "Change Name",
                ONXManageableType.ChangeName));
        items.add(new ONXManageableItem(R.drawable.ic_icon_color,
                "Change Color",
                ONXManageableType.ChangeColor));
        items.add(new ONXManageableItem(R.drawable.ic_icon_line_style,
                "Change Style",
                ONXManageableType.ChangeStyle));
        items.add(new ONXManageableItem(R.drawable.ic_icon_line_weight,
                "Change Weight",
                ONXManageableType.ChangeWeight));
        items.add(new ONXManageableItem(
                (showMeasurements) ?
                        R.drawable.ic_icon_show_measurement_on :
                        R.drawable.ic_icon_show_measurement_off,
                "Show Units",
                ONXManageableType.ShowUnits));

        optionGroup = new ONXManageableGroup("Options");
        items = optionGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(R.drawable.ic_icon_map_error,
                "Delete",
                ONXManageableType.Delete));
        items.add(new ONXManageableItem(R.drawable.ic_icon_save_markup,
                "Save",
                ONXManageableType.Save));

        List<ONXManageableGroup> manageMarkupGroup = new ArrayList<>();
        manageMarkupGroup.add(nameGroup);
        manageMarkupGroup.add(lengthGroup);
        manageMarkupGroup.add(propertyGroup);
        manageMarkupGroup.add(optionGroup);

        return manageMarkupGroup;
    }

    /**
     * Builds the same groups as a line, but the Geometry row holds an area: getDimensionString for
     * a saved element with geometry, getAreaString for the sketch graphic, otherwise "Not
     * Defined".
     */
    private List<ONXManageableGroup> configureShapeLayout() {
        String title = "Shape";
        String area = "Not Defined";

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());

        // Unlike the line and waypoint builders, this one also checks the manager for null before
        // reading the element.
        if (markupManager != null && markupManager.getMarkupElement() != null) {
            title = markupManager.getMarkupElement().getName();
            if (title == null || title.isEmpty()) {
                //  Load name from MarkupSketch
                title = markupManager.getMarkupSketcher().getElementName();
            }
            if (markupManager.getMarkupElement().getGeometry() != null) {
                area = markupManager.getDimensionString(markupManager.getMarkupElement());
            }
        } else {
            final TSMarkupSketcher sketcher = markupManager.getMarkupSketcher();
            if (sketcher != null) {
                title = sketcher.getElementName();
            }
            TSSketchGraphicsLayer sketchLayer = markupManager.getSketchLayer();

            if (sketchLayer != null
                    && sketchLayer.getElement() != null
                    && sketchLayer.getElement().getGraphic() != null) {
                // Area comes from the live sketch graphic, so it changes as vertices are added.
                area = markupManager.getAreaString(sketchLayer.getElement().getGraphic().getGeometry());
            }
        }

        ONXManageableGroup propertyGroup;
        ONXManageableGroup nameGroup;
        ONXManageableGroup optionGroup;
        ONXManageableGroup lengthGroup;

        nameGroup = new ONXManageableGroup("Name");
        List<ONXManageableItem> items = nameGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(title, ONXManageableType.ElementName));

        lengthGroup = new ONXManageableGroup("Geometry");
        items = lengthGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(area));

        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        boolean showMeasurements = userDefaults.getBoolean("ShowMarkupsMeasurements", true);

        propertyGroup = new ONXManageableGroup("Properties");
        items = propertyGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(R.drawable.ic_icon_text,
                "Change Name",
                ONXManageableType.ChangeName));
        items.add(new ONXManageableItem(R.drawable.ic_icon_color,
                "Change Color",
                ONXManageableType.ChangeColor));
        items.add(new ONXManageableItem(R.drawable.ic_icon_line_style,
                "Change Style",
                ONXManageableType.ChangeStyle));
        items.add(new ONXManageableItem(R.drawable.ic_icon_line_weight,
                "Change Weight",
                ONXManageableType.ChangeWeight));
        items.add(new ONXManageableItem(
                (showMeasurements) ?
                        R.drawable.ic_icon_show_measurement_on :
                        R.drawable.ic_icon_show_measurement_off,
                "Show Units",
                ONXManageableType.ShowUnits));

        optionGroup = new ONXManageableGroup("Options");
        items = optionGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(R.drawable.ic_icon_map_error,
                "Delete",
                ONXManageableType.Delete));
        items.add(new ONXManageableItem(R.drawable.ic_icon_save_markup,
                "Save",
                ONXManageableType.Save));

        List<ONXManageableGroup> manageMarkupGroup = new ArrayList<>();
        manageMarkupGroup.add(nameGroup);
        manageMarkupGroup.add(lengthGroup);
        manageMarkupGroup.add(propertyGroup);
        manageMarkupGroup.add(optionGroup);

        return manageMarkupGroup;
    }

    /**
     * Builds the Name, Coordinates, Properties and Options groups for a photo markup, with a
     * Change Photo item in place of style or symbol items.
     */
    private List<ONXManageableGroup> configurePhotoLayout() {
        String title;
        String coordinates;

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());

        if (markupManager == null || markupManager.getMarkupElement() == null) {
            title = markupManager.getMarkupSketcher().getElementName();
            // With no saved element, the host activity supplies the coordinate text with vertical
            // coordinates requested. interactionListener is already set here, because onAttach
            // runs before onCreateView and throws when the host lacks the interface.
            coordinates = this.interactionListener.getCoordString(true);
        } else {
            title = markupManager.getMarkupElement().getName();
            // A saved photo element has point geometry, formatted like a waypoint's coordinates.
            coordinates = Utils.getCoordStringFromPoint((Point) markupManager.getMarkupElement().getGeometry(), markupManager.getMapSpatialReference());
            if (title == null || title.isEmpty()) {
                //  Load name from MarkupSketch
                title = markupManager.getMarkupSketcher().getElementName();
            }
        }

        ONXManageableGroup propertyGroup;
        ONXManageableGroup coordGroup;
        ONXManageableGroup nameGroup;
        ONXManageableGroup optionGroup;

        nameGroup = new ONXManageableGroup("Name");
        List<ONXManageableItem> items = nameGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(title, ONXManageableType.ElementName));

        coordGroup = new ONXManageableGroup("Coordinates");
        items = coordGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(coordinates));

        propertyGroup = new ONXManageableGroup("Properties");
        items = propertyGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(R.drawable.ic_icon_text,
                "Change Name",
                ONXManageableType.ChangeName));
        items.add(new ONXManageableItem(R.drawable.ic_icon_camera,
                "Change Photo",
                ONXManageableType.ChangePhoto));

        optionGroup = new ONXManageableGroup("Options");
        items = optionGroup.getManageMarkupItems();
        items.add(new ONXManageableItem(R.drawable.ic_icon_map_error,
                "Delete",
                ONXManageableType.Delete));
        items.add(new ONXManageableItem(R.drawable.ic_icon_save_markup,
                "Save",
                ONXManageableType.Save));

        List<ONXManageableGroup> manageMarkupGroup = new ArrayList<>();
        manageMarkupGroup.add(nameGroup);
        manageMarkupGroup.add(coordGroup);
        manageMarkupGroup.add(propertyGroup);
        manageMarkupGroup.add(optionGroup);

        return manageMarkupGroup;
    }

    /**
     * Fills the property ListView with the option array for the chosen type, sets the drawer
     * title, preselects the entry that matches the sketcher's current value, and installs a click
     * handler that applies the choice. Any other type falls back to the color array and leaves the
     * title unchanged.
     */
    private void configurePropertyList(final ONXManageableType itemType, View rootLayout) {
        // getView can return null, for example when onCreateView returned null, and in that case
        // nothing is configured.
        if (rootLayout != null) {

            MarkupSelectDialogItem[] list;

            switch (itemType) {
                case ChangeColor:
                    list = ONXMarkupsProperties.COLORS;
                    drawerTitle.setText("Color");
                    break;
                case ChangeStyle:
                    list = ONXMarkupsProperties.STYLES;
                    drawerTitle.setText("Style");
                    break;
                case ChangeWeight:
                    list = ONXMarkupsProperties.WIDTHS;
                    drawerTitle.setText("Weight");
                    break;
                default:
                    list = ONXMarkupsProperties.COLORS;
                    break;
            }
            ListView lv = (ListView) rootLayout.findViewById(R.id.manage_manageable_property_list_view);

            MarkupElementSelectArrayAdapter adapter =
                    new MarkupElementSelectArrayAdapter(getActivity(),
                            R.layout.markup_element_select_dialog_list_item,
                            list,
                            lv);
            // Is -1 when the sketcher's current value matches no entry, so the adapter receives -1
            // as its selection.
            int selectedPos = getSelectedPosition(list, itemType);
            adapter.setSelection(selectedPos);
            lv.setAdapter(adapter);

            // The clicked list position, not the item's stored value, is what goes to the
            // manager's setter.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());

                    if (markupManager != null) {
                        switch (itemType) {
                            case ChangeColor:
                                markupManager.setLineColor(position);
                                break;
                            case ChangeStyle:
                                markupManager.setLineStyle(position);
                                break;
                            case ChangeWeight:
                                markupManager.setLineWeight(position);
                                break;
                        }

                        // Closing the list after a choice also resets the title and clears
                        // selectedItem, so a later rotation reopens nothing.
                        setDisplayedChild(BASE_LAYOUT);
                    }
                }
            });
        }
    }

    /**
     * Reads the sketcher's current value for the property and returns the index of the first entry
     * whose getValue equals it, or -1. For example, if the entries hold the values 1, 2 and 4 and
     * the sketcher's width is 2, the result is 1; a width of 3 gives -1.
     */
    private int getSelectedPosition(MarkupSelectDialogItem[] list, ONXManageableType itemType) {
        Log.d("ONXManageMarkupFragment", "getSelectedPosition");

        int selectedValue;

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        // Without a manager or a type, there is no current value to match.
        if (markupManager == null || itemType == null) {
            return INVALID_SELECTION_POSITION;
        }

        TSMarkupSketcher sketcher = markupManager.getMarkupSketcher();

        if (itemType == ONXManageableType.ChangeColor) {
            selectedValue = sketcher.getLineColor();
        } else if (itemType == ONXManageableType.ChangeWeight) {
            selectedValue = sketcher.getWidth().getWidth();
        } else {
            selectedValue = sketcher.getLineType().getId();
        }

        // A linear scan in which the first match wins, so duplicate values always resolve to the
        // lower index.
        for (int i = 0; i < list.length; i++) {
            final MarkupSelectDialogItem dialogItem = list[i];
            if (dialogItem.getValue() == selectedValue) {
                return i;
            }
        }

        //   Could not find the value
        return INVALID_SELECTION_POSITION;
    }

    private void configureWaypointList(View rootLayout) {
        refreshIcons(rootLayout);
    }

    /**
     * Reads every icon type from the database. When there are none, it starts a SymbolLoadTask
     * whose completion calls iconTypeLoadComplete, which calls this method again. Otherwise it
     * gathers the icons of each type whose name equals the markups symbol type string, splits them
     * into ready and not-ready icons, and rebuilds the symbol list when more icons are ready than
     * are shown.
     */
    public void refreshIcons(View rootLayout) {
        if (rootLayout != null) {
            ONXIconTypesRequest iconTypesRequest = new ONXIconTypesRequest();
            List<ONXIconType> iconTypeList = iconTypesRequest.getAllFromDB(getActivity());

            // An empty database means the symbols have never been loaded, so loading is started
            // and the list stays as it is until the task completes.
            if (iconTypeList.size() == 0) {
                loadSymbols();
            } else {
                List<ONXIcon> iconList = new ArrayList<>();
                List<ONXIcon> readyIconList = new ArrayList<>();
                for (ONXIconType iconType : iconTypeList) {
                    // Every type whose name matches contributes its icons, so two types with that
                    // name are merged.
                    if (iconType.getName().equals(getResources().getString(R.string.markups_symbol_type_name))) {
                        iconList.addAll(iconType.getIcons());
                    }
                }

                // Set when any gathered icon is not yet ready; it only leads to a new load when
                // the list is rebuilt below.
                boolean reloadSymbolList = false;
                for (ONXIcon icon : iconList) {
                    if (icon.getIconState() == ONXIcon.ONXIconState.Ready) {
                        readyIconList.add(icon);
                    } else {
                        reloadSymbolList = true;
                    }
                }

                // The list is rebuilt only when the ready count grows. For example, if 10 icons
                // are shown and a load completes with 14 ready, the list is rebuilt; if still 10
                // are ready, nothing happens and no further load starts, which ends the
                // load-then-refresh cycle. With 0 ready and 0 shown, nothing is shown and no load
                // starts.
                if (readyIconList.size() > displayedIcons.size()) {

                    displayedIcons.clear();
                    displayedIcons.addAll(readyIconList);

                    // Sorting the shared list fixes the list positions that the adapter and the
                    // click listener both index by.
                    Collections.sort(displayedIcons, new ONXIconComparator());

                    final ListView listView = (ListView) rootLayout.findViewById(R.id.manage_manageable_symbols_list);

                    ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
                    // The adapter receives 0 when the sketcher has no icon id.
                    Integer iconID = markupManager.getMarkupSketcher().getIconID();
                    if (iconID == null) {
                        iconID = 0;
                    }

                    SymbolListAdapter adapter = new SymbolListAdapter(getActivity(), displayedIcons, iconID);
                    listView.setAdapter(adapter);

                    // The listener is given the same displayedIcons instance as the adapter, so a
                    // click position maps to the icon drawn in that row.
                    setUpSymbolsList(listView, displayedIcons);

                    if (reloadSymbolList) {
                        loadSymbols();
                    }
                }
            }
        }
    }

    private void loadSymbols() {
        // Passes this fragment as the delegate, so completion arrives at iconTypeLoadComplete; the
        // work runs through AsyncTask.execute.
        SymbolLoadTask symbolTask = new SymbolLoadTask(getActivity(), false, this);
        symbolTask.execute();
    }

    /**
     * Clicks look up the icon by position in the given list, which must be the list the adapter
     * shows.
     */
    private void setUpSymbolsList(final ListView listView, final List<ONXIcon> icons) {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("ONXManageMarkupFragment", "Symbols clicked item: " + position + " " + icons.get(position).getName());

                ONXIcon icon = icons.get(position);
                // The state is checked again at click time, so an icon that is no longer ready
                // shows a message instead of being applied.
                if (icon.getIconState() == ONXIcon.ONXIconState.Ready) {
                    // Returns to the base list, clearing selectedItem, before the manager applies
                    // the new symbol id.
                    setDisplayedChild(BASE_LAYOUT);
                    ONXMarkupManager.getInstance(getActivity()).setWaypointID(icon.getIconID());
                } else {
                    Toast.makeText(getActivity(), "The symbol you have selected is currently unavailable.", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * The load task may report from a background thread, so the refresh is posted to the UI
     * thread; it is skipped when the fragment is no longer attached to an activity.
     */
    @Override
    public void iconTypeLoadComplete() {
        Log.i("ONXManageMarkupFragment", "iconTypeLoadComplete");
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getView can be null at this point, and refreshIcons does nothing with a null
                    // root.
                    refreshIcons(getView());
                }
            });
        }
    }

    /**
     * Showing any sub-list makes Back visible. Returning to the base list hides Back, restores the
     * "Manage" title and clears selectedItem, so onSaveInstanceState then saves -1.
     */
    private void setDisplayedChild(int child) {
        if (child != BASE_LAYOUT) {
            back.setVisibility(View.VISIBLE);
        } else {
            drawerTitle.setText("Manage");
            selectedItem = INVALID_SELECTION_POSITION;
            back.setVisibility(View.GONE);
        }
        flipper.setDisplayedChild(child);
    }

    /**
     * Opens a dialog, a sub-list or an immediate action for the clicked item. selectedItem is set
     * to the type id after the switch for every type; only the sub-list types are reopened on
     * restore, and the rest fall into onCreateView's default branch.
     */
    private void onManageItemClicked(ONXManageableType itemType) {
        switch (itemType) {
            case Save:
                showSaveMarkupDialog();
                break;
            case ChangeName:
                showChangeNameDialog();
                break;
            case Delete:
                showDeleteMarkupDialog();
                break;
            case ChangePhoto:
                // Starts the photo replacement through the manager; the drawer stays open.
                ONXMarkupManager.getInstance(getActivity()).changePhotoMarkupImage();
                break;
            case ChangeColor:
            case ChangeStyle:
            case ChangeWeight:
                configurePropertyList(itemType, getView());
                setDisplayedChild(PROPERTY_LIST);
                break;
            case ChangeWaypoint:
                configureWaypointList(getView());
                setDisplayedChild(WAYPOINT_LIST);
                break;
            // Places the point at the current location and closes the drawer, because there is
            // nothing further to edit in it.
            case MoveWaypoint:
                ONXMarkupManager.getInstance(getActivity()).addPointAtCurrentLocation();
                DrawerManager.closeRightDrawer();
                break;
            default:
                break;
        }

        selectedItem = itemType.getId();
    }

    /**
     * Prefills the rename dialog with the saved element's name or, when no element exists, the
     * sketcher's name; the result returns to onEnterTextDialogResult under CHANGE_NAME_TAG.
     */
    private void showChangeNameDialog() {
        String markupElementLabel = getMarkupTypeName();
        // For a polyline, for example, the dialog title reads "Set new LINE name."
        String title = String.format(Locale.US, "Set new %s name.", markupElementLabel);
        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        String elementName;
        if (markupManager.getMarkupElement() == null) {
            //  Load name from MarkupSketch
            elementName = markupManager.getMarkupSketcher().getElementName();
        } else {
            elementName = markupManager.getMarkupElement().getName();
        }

        EnterTextDialogFragment changeMaruptNameDialog = EnterTextDialogFragment.newInstance(CHANGE_NAME_TAG, title, elementName,
                false);
        // Shown through the child fragment manager so that the dialog can deliver its result back
        // to this fragment.
        changeMaruptNameDialog.show(getChildFragmentManager(), "ChangeName");
    }

    /**
     * Uses the same name fallback as renaming, with a type-specific title such as "Name this Line"
     * and Save and Cancel buttons; the result comes back under SAVE_MARKUP_TAG.
     */
    private void showSaveMarkupDialog() {
        String title = getMarkupTitle();
        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        String name;
        if (markupManager.getMarkupElement() == null) {
            //  Load name from MarkupSketch
            name = markupManager.getMarkupSketcher().getElementName();
        } else {
            name = markupManager.getMarkupElement().getName();
        }

        EnterTextDialogFragment saveMarkupDialog = EnterTextDialogFragment.newInstance(SAVE_MARKUP_TAG, title, name, "Save", "Cancel", false);
        saveMarkupDialog.show(getChildFragmentManager(), "SaveMarkup");
    }

    private void showDeleteMarkupDialog() {
        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        String title = "Delete Element";
        // The confirmation quotes the sketcher's element name, even when a saved element exists.
        String message = String.format(Locale.US, "Are you sure you want to delete \"%s\"?", markupManager.getMarkupSketcher().getElementName());

        SimpleTextDialogFragment deleteMarkupDialog = SimpleTextDialogFragment.newInstance(DELETE_MARKUP_TAG, title, message, "Delete", "Cancel");
        deleteMarkupDialog.show(getChildFragmentManager(), "DeleteMarkup");
    }

    /**
     * Maps the sketch type to the save dialog title, with "Name this Markup" for any other type.
     */
    private String getMarkupTitle() {
        String title;

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        switch (markupManager.getMarkupSketcher().getSketchType()) {
            case TSMarkupSymbol:
                title = "Name this Waypoint";
                break;
            case TSMarkupPolyline:
                title = "Name this Line";
                break;
            case TSMarkupPolygon:
                title = "Name this Shape";
                break;
            case TSMarkupPhoto:
                title = "Name this Photo";
                break;
            default:
                title = "Name this Markup";
                break;
        }

        return title;
    }

    /**
     * Maps the sketch type to the upper-case label used in the rename title, with "MARKUP" for any
     * other type.
     */
    private String getMarkupTypeName() {
        String markupName;

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        switch (markupManager.getMarkupSketcher().getSketchType()) {
            case TSMarkupSymbol:
                markupName = "WAYPOINT";
                break;
            case TSMarkupPolyline:
                markupName = "LINE";
                break;
            case TSMarkupPolygon:
                markupName = "SHAPE";
                break;
            case TSMarkupPhoto:
                markupName = "PHOTO";
                break;
            default:
                markupName = "MARKUP";
                break;
        }

        return markupName;
    }

    private View getGroupView(ONXManageableGroup group) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated without a parent; groupContainer.addView in onCreateView attaches it later.
        View view = inflater.inflate(R.layout.manageable_group_layout, null);

        TextView groupText = (TextView) view.findViewById(R.id.manageable_group_header);
        groupText.setText(group.getHeaderText());

        LinearLayout itemList = (LinearLayout) view.findViewById(R.id.manageable_item_container);

        // Item rows are added in the order the configure method added them to the group.
        for (ONXManageableItem item : group.getManageMarkupItems()) {
            itemList.addView(getItemView(item, inflater));
        }

        return view;
    }

    /**
     * Builds one item row. A row with no icon id hides its image; a row with no type gets no click
     * listener; ShowUnits toggles in place, and every other typed row goes to onManageItemClicked.
     */
    private View getItemView(final ONXManageableItem item, LayoutInflater inflater) {
        final View itemLayout = inflater.inflate(R.layout.manage_markup_item_layout, null);

        TextView itemText = (TextView) itemLayout.findViewById(R.id.manageable_item_text);
        itemText.setText(item.getItemText());
        // If more than one ElementName row were built, the last one would be the one that receives
        // renames; each configure method adds exactly one.
        if (item.getItemType() != null && item.getItemType().equals(ONXManageableType.ElementName)) {
            elementNameView = itemText;
        }

        ImageView itemImage = (ImageView) itemLayout.findViewById(R.id.manageable_item_image);
        if (item.getItemIconResourceID() != null) {
            itemImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), item.getItemIconResourceID()));
        } else {
            itemImage.setVisibility(View.GONE);
        }

        if (item.getItemType() != null) {
            // Show Units is handled here without going through onManageItemClicked, so it never
            // changes selectedItem.
            if (item.getItemType() == ONXManageableType.ShowUnits) {
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                        boolean showMeasurements = userDefaults.getBoolean("ShowMarkupsMeasurements", true);
                        // Flips the stored value; for example, true becomes false, is saved, the
                        // row shows the "off" icon and the manager is told to hide measurements.
                        showMeasurements = !showMeasurements;
                        userDefaults.setBoolean("ShowMarkupsMeasurements", showMeasurements);

                        // Looks the image up again inside this row, because the itemImage local
                        // belongs to the enclosing call.
                        ImageView iconImage = (ImageView) itemLayout.findViewById(R.id.manageable_item_image);
                        Drawable newIcon = (showMeasurements) ?
                                ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_show_measurement_on) :
                                ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_show_measurement_off);
                        iconImage.setImageDrawable(newIcon);

                        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
                        if (markupManager != null) {
                            markupManager.setDisplayMeasurements(showMeasurements);
                        }

                    }
                });
            } else {
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onManageItemClicked(item.getItemType());
                    }
                });
            }
        }

        return itemLayout;
    }

    /**
     * Set in onAttach and cleared in onDetach; only configurePhotoLayout reads it.
     */
    private OnManageMarkupInteractionListener interactionListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the interface, because the photo layout
        // relies on it for coordinates.
        if (context instanceof OnManageMarkupInteractionListener) {
            interactionListener = (OnManageMarkupInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnManageMarkupInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment does not keep a reference to the activity after it
        // detaches.
        interactionListener = null;
    }

    /**
     * This interface must be implemented by your parent class
     */
    public interface OnManageMarkupInteractionListener {
        /**
         * Returns the host's current coordinate text; configurePhotoLayout passes true to request
         * vertical coordinates.
         */
        String getCoordString(boolean withVerticalCoords);
    }

    //EnterTextDialogFragmentInteractionListener
    @Override
    public void onEnterTextDialogResult(Integer dialogTagKey, boolean result, String enteredText) {
        // The Integer key is unboxed by the switch, and any tag other than the two enter-text tags
        // is ignored.
        switch (dialogTagKey) {
            case SAVE_MARKUP_TAG: {
                if (result) {
                    // Saves only on confirmation, under the name typed in the dialog.
                    ONXMarkupManager.getInstance(getActivity()).saveElement(enteredText);
                }
                break;
            }
            case CHANGE_NAME_TAG: {
                if (result) {
                    ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
                    // The new name goes to the sketcher always and to the saved element when one
                    // exists, so the two sources that the configure and dialog methods read from
                    // agree.
                    markupManager.getMarkupSketcher().setElementName(enteredText);
                    if (markupManager.getMarkupElement() != null) {
                        markupManager.getMarkupElement().setName(enteredText);
                    }
                    // Updates the visible label that getItemView captured, so the base list shows
                    // the new name without being rebuilt.
                    elementNameView.setText(enteredText);
                }
                break;
            }
        }
    }

    //SimpleTextDialogFragmentInteractionListener
    @Override
    public void onSimpleTextDialogResult(Integer dialogTag, boolean result) {
        // Only the delete confirmation uses this dialog type; other tags are ignored.
        switch (dialogTag) {
            case DELETE_MARKUP_TAG: {
                if (result) {
                    ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
                    TSMarkup markup = markupManager.getMarkup();
                    TSMarkupElement markupElement = markupManager.getMarkupElement();
                    // When nothing has been saved yet, confirming the delete cancels the markup
                    // being sketched instead of deleting a stored element.
                    if(markup == null || markupElement == null) {
                        // Nothing saved to delete; cancel the markup instead
                        markupManager.cancelMarkup();
                    } else {
                        // Deletes the saved element from its parent markup through the manager.
                        markupManager.deleteElement(markupElement, markup);
                    }
                }
                break;
            }
        }
    }
}
