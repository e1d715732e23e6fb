/*
 * Lists the host's saved markups as one group per markup with a row per drawable element, and
 * turns taps on those rows into calls on the host activity's listener. Each reload asks the
 * listener for the markups, rebuilds every view, and refills myMarkups keyed by markup database id
 * so row actions can find the parent markup again. A row tap stores the row in the selection
 * fields and opens a bottom sheet; onBottomSheetSelection reads and clears that selection. Sync is
 * confirmed through a dialog, and the loading view stays up until progress reaches 1 or a failure
 * callback arrives. The listener is set in onAttach, before onCreateView first loads the list.
 */
package com.galrotra.xgps.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupsViewDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSSketchGraphicsLayer;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentProgressDelegate;
import com.galrotra.xgps.dialogs.BottomSheet.BottomSheetFragment;
import com.galrotra.xgps.dialogs.BottomSheet.BottomSheetItem;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.markupsshare.ShareUtils;
import com.galrotra.xgps.menumap.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galrotra.xgps.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ONXSavedMarkupsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class ONXSavedMarkupsFragment extends Fragment implements SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        ONXSynchronizeUserContentProgressDelegate,
        BottomSheetFragment.BottomSheetListener {

    /**
     * Length in milliseconds of the fade-out that deleteCell plays before a row's element is
     * deleted.
     */
    static final int ANIMATION_DURATION = 300;

    private OnONXSavedMarkupsFragmentInteractionListener interactionListener;

    private LinearLayout groupContainer;

    /**
     * Set by showDialog and read by onBottomSheetSelection, which clears it once an action is
     * handled.
     */
    private MarkupModel selectedMarkupModel;
    private View selectedMarkupView;
    private int selectedMarkupPosition;

    /**
     * Maps each markup's database id to the markup; cleared and refilled on every loadMarkupGroups
     * so it matches the rows on screen.
     */
    private Map<Integer, TSMarkup> myMarkups = new HashMap<>();

    /**
     * Progress view shown while a sync runs.
     */
    private View loading;

    /**
     * Read when each row is built, to decide whether that row's delete icon is visible.
     */
    private boolean editMode = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ONXSavedMarkupsFragment.
     */
    public static ONXSavedMarkupsFragment newInstance() {
        ONXSavedMarkupsFragment fragment = new ONXSavedMarkupsFragment();

        return fragment;

    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ONXSavedMarkupsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_onxsavedmarkups, container, false);

        // The top bar's menu button hands navigation back to the host through onGoBack.
        View back = rootLayout.findViewById(R.id.saved_markups_top_navigation_bar_menu_button);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onGoBack();
            }
        });

        TextView titleText = (TextView)rootLayout.findViewById(R.id.saved_markups_top_navigation_bar_title);
        titleText.setText("My Markups");



        View deleteAll = rootLayout.findViewById(R.id.saved_markups_top_navigation_bar_delete_all);

        // Kept in a field so the sync callbacks can show and hide it later.
        loading = rootLayout.findViewById(R.id.saved_markups_loading);

        groupContainer = (LinearLayout)rootLayout.findViewById(R.id.group_container);


        final Button edit = (Button)rootLayout.findViewById(R.id.saved_markups_top_navigation_bar_edit);
        edit.setText("Edit");
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the mode and the button label; for example, a first tap sets editMode to
                // true and the label to Cancel.
                if (editMode) {
                    editMode = false;
                    edit.setText("Edit");

                }
                else {
                    editMode = true;
                    edit.setText("Cancel");
                }

                // Existing rows only read editMode when they are built, so the whole list is
                // rebuilt to show or hide the delete icons.
                loadMarkupGroups();
            }
        });

        // Safe to call here because onAttach has already set interactionListener.
        loadMarkupGroups();



        View sync = rootLayout.findViewById(R.id.saved_markups_top_navigation_bar_sync);
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field-mode flag is read from UserDefaults and defaults to false when it was
                // never stored.
                boolean fieldMode = UserDefaults.getInstance(getActivity())
                            .getBoolean("kTSFieldModeEnabled", false);

                // In field mode no sync is offered, and the host shows its own dialog instead.
                if(fieldMode)
                {
                    interactionListener.showOfflineMapsModeOnDialog();
                }
                else
                {
                    // Popup Dialog

                    SimpleTextDialogFragment simpleTextDialogFragment =
                            SimpleTextDialogFragment.newInstance(1,
                                    "Synchronize Markups?",
                                    getString(R.string.markups_sync_message));

                    // The dialog cannot be dismissed without answering, and the answer comes back
                    // through onSimpleTextDialogResult, which this fragment implements.
                    simpleTextDialogFragment.setCancelable(false);
                    simpleTextDialogFragment.show(getChildFragmentManager(), "MarkupsSync");
                }
            }
        });

        return rootLayout;
    }

    private void deleteAllMarkups()
    {
        for (TSMarkup markup : myMarkups.values()) {

            markup.deleteAllElements(new TSMarkupsViewDelegate() {
                @Override
                public void markupWillEdit() {

                }

                @Override
                public void removeMarkupElements(int[] ints) {

                }

                @Override
                public void addMarkupElements(List<TSMarkupElement> list) {

                }

                @Override
                public void setMarkupElementVisibility(int i, boolean b) {

                }

                @Override
                public void setMarkupElementsVisibility(int[] ints, boolean b) {

                }

                @Override
                public void centerToPoint(Point point) {

                }

                @Override
                public void centerToGeometry(Geometry geometry) {

                }

                @Override
                public TSMapView getMapView() {
                    return null;
                }

                @Override
                public boolean willRequireGPS() {
                    return false;
                }

                @Override
                public Point getCurrentGPSPosition() {
                    return null;
                }

                @Override
                public TSSketchGraphicsLayer enterSketchMode() {
                    return null;
                }

                @Override
                public boolean isInSketchMode() {
                    return false;
                }

                @Override
                public void leaveSketchMode() {

                }

                @Override
                public void clearSketchLayer() {

                }

                @Override
                public void updateMarkupsDrawingOrder(TSMarkup tsMarkup) {

                }

                @Override
                public void markupDeleted(TSMarkup tsMarkup) {

                }
            });
        }

        loadMarkupGroups();
    }

    /**
     * Builds every group view from scratch: clears the old views and the id map, asks the listener
     * for markups with reload set to true, then adds one group per markup in list order. If two
     * markups share a database id, both groups are shown but the map keeps only the later one.
     */
    private void loadMarkupGroups()
    {
        groupContainer.removeAllViews();
        myMarkups.clear();
        MarkupListAdapter adapterField = new MarkupListAdapter();

        List<TSMarkup> markups = interactionListener.getMarkups(true);


        // Add a group view for each markup
        for (TSMarkup markup : markups) {

            myMarkups.put(markup.getDbID(), markup);

            View group = adapterField.getParentView(markup);
            groupContainer.addView(group);
        }

    }

    // Callback

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement the listener interface, otherwise attaching fails with
        // a ClassCastException that names the interface.
        super.onAttach(activity);
        try {
            interactionListener = (OnONXSavedMarkupsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnONXSavedMarkupsFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, so the click handlers and callbacks here depend on
        // the fragment still being attached.
        interactionListener = null;
    }



    //region Private Methods

    private void loadingStartAnimating() {
        loading.setVisibility(View.VISIBLE);
    }
    private void loadingStopAnimating() {
        loading.setVisibility(View.GONE);
    }

    //endregion

    public void refreshMarkups()
    {
        // Hides the loading view and rebuilds the list from the listener's current markups.
        loadingStopAnimating();
        loadMarkupGroups();
    }

    /**
     * Fades the given view to alpha 0 over ANIMATION_DURATION. When the fade ends, it asks the
     * listener to delete the element from the parent markup, found through the model's markup id,
     * and then rebuilds the list.
     */
    private void deleteCell(final View view, final MarkupModel model)
    {
        ObjectAnimator animator;
        animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0);
        animator.setDuration(ANIMATION_DURATION);

        // Need to hold on to view while it is animating.
        view.setHasTransientState(true);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                interactionListener.onDeleteMarkupElement(myMarkups.get(model.getMarkupID()), model.getElement());
                loadMarkupGroups();

                // Alpha is put back to 1 so the view is not left invisible after the animation.
                view.setAlpha(1);
                view.setHasTransientState(false);
            }
        });
        animator.start();


    }

    /**
     * The dialog id is ignored. Because && short-circuits, syncMarkups only runs on a
     * confirmation, and the loading view only appears when the listener reports that the sync
     * started. Passing this as the delegate routes progress and failures back to the callbacks at
     * the end of this class.
     */
    @Override
    public void onSimpleTextDialogResult(Integer id, boolean confirmed) {

        // Sync
        if (confirmed && interactionListener.syncMarkups(this)) {
            loadingStartAnimating();
        }
    }

    /**
     * Each tag identifies one bottom sheet action in onBottomSheetSelection's switch, so the five
     * values must stay distinct.
     */
    private static final int VIEW_TAG = 0;
    private static final int SHARE_TAG = 1;
    private static final int MANAGE_TAG = 2;
    private static final int DELETE_TAG = 3;
    private static final int CANCEL_TAG = 4;

    /**
     * One list is reused: every call to getBottomSheetItems clears it and fills it again.
     */
    private List<BottomSheetItem> bottomSheetItems;

    /**
     * Builds View, then Manage only when manageable, then Delete and Cancel. For example,
     * manageable false gives three items: View, Delete and Cancel.
     */
    private List<BottomSheetItem> getBottomSheetItems(boolean manageable) {


        if(bottomSheetItems == null)
            bottomSheetItems = new ArrayList<>();

        bottomSheetItems.clear();

        BottomSheetItem view = new BottomSheetItem("View", VIEW_TAG, R.drawable.ic_icon_map);
        BottomSheetItem manage = new BottomSheetItem("Manage", MANAGE_TAG, R.drawable.ic_icon_info);
        BottomSheetItem delete = new BottomSheetItem("Delete", DELETE_TAG, R.drawable.ic_icon_delete_theme);
        BottomSheetItem cancel = new BottomSheetItem("Cancel", CANCEL_TAG, R.drawable.ic_icon_left_carrot);

        bottomSheetItems.add(view);
        if(manageable)
            bottomSheetItems.add(manage);
        bottomSheetItems.add(delete);
        bottomSheetItems.add(cancel);

        return bottomSheetItems;
    }

    /**
     * Records the tapped row for onBottomSheetSelection and opens a bottom sheet titled with the
     * element's name.
     */
    private void showDialog(final MarkupModel model, final View view, int position) {
        String title = model.getElement().getName();

        selectedMarkupModel = model;
        selectedMarkupView = view;
        selectedMarkupPosition = position;

        boolean manageable = true;
        // Text and point elements get no Manage item; a polyline, for instance, keeps manageable
        // true and shows four items.
        if(model.getElement().getType() == TSMarkupElementType.TSMarkupText ||
                model.getElement().getType() == TSMarkupElementType.TSMarkupPoint)
        {
            manageable = false;
        }

        BottomSheetFragment bottomSheetFragment = BottomSheetFragment.newInstance(title,
                getBottomSheetItems(manageable));
        bottomSheetFragment.show(getChildFragmentManager(), "TrackItems");
    }

    private void showDeleteDialog(final MarkupModel model, final View view)
    {

        // Asks for confirmation. Cancel only closes the dialog, while OK flags the element and
        // starts the fade-out delete on the given view.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());


        alertDialogBuilder.setTitle("DELETE THIS MARKUP?")
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                // The element is flagged for deletion before the fade starts; the actual removal
                // happens through the listener when the fade ends.
                model.element.setToDelete(true);
                deleteCell(view, model);
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();

        dialog.show();
    }

    @Override
    public void onBottomSheetSelection(BottomSheetItem item) {

        // Does nothing if no row is selected. Each handled branch except Share clears the
        // selection.
        if (selectedMarkupModel != null) {

            switch (item.getTag()) {
                case VIEW_TAG:
                    // An unselected element is marked selected and saved under its markup's id
                    // before the zoom, and the host is told that the selection changed.
                    if (!selectedMarkupModel.getElement().isSelected()) {
                        selectedMarkupModel.getElement().setSelected(true);
                        selectedMarkupModel.getElement().save(selectedMarkupModel.markupID);
                        interactionListener.onMarkupIconClicked();

                    }

                    // Zoom to and center on location
                    interactionListener.zoomToMarkup(selectedMarkupModel.getElement(), true);

                    selectedMarkupModel = null;
                    selectedMarkupView = null;
                    break;
                case DELETE_TAG:
                    // The model and view are handed to the dialog first, so clearing the fields
                    // afterwards does not affect the pending delete.
                    showDeleteDialog(selectedMarkupModel, selectedMarkupView);
                    selectedMarkupModel = null;
                    selectedMarkupView = null;
                    break;
                case CANCEL_TAG:
                    selectedMarkupModel = null;
                    selectedMarkupView = null;
                    break;
                case MANAGE_TAG: {

                    // The parent markup comes from myMarkups, so it matches the markup that was
                    // loaded when the row was built.
                    TSMarkup currentMarkup = myMarkups.get(selectedMarkupModel.getMarkupID());

                    if (!selectedMarkupModel.getElement().isSelected()) {
                        selectedMarkupModel.getElement().setSelected(true);
                        selectedMarkupModel.getElement().save(selectedMarkupModel.markupID);

                        interactionListener.onMarkupIconClicked();
                    }

                    interactionListener.onManageMarkup(currentMarkup, selectedMarkupModel.getElement());

                    selectedMarkupModel = null;
                    selectedMarkupView = null;


                    break;
                }
                case SHARE_TAG: {

                    if (!selectedMarkupModel.getElement().isSelected()) {
                        selectedMarkupModel.getElement().setSelected(true);
                        selectedMarkupModel.getElement().save(selectedMarkupModel.markupID);

                        interactionListener.onMarkupIconClicked();
                    }

                    // share reads selectedMarkupModel, so this branch leaves the selection in
                    // place.
                    share();

                    break;
                }
                default:
            }
        }
    }


    /**
     * Logs a screen view for analytics, then asks the host for a map screenshot. A null screenshot
     * shows an error dialog. Otherwise the screenshot is saved to a temporary file and shared
     * through a content URI.
     */
    private void share()
    {
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        // Track when user enters this view
        tracker.setScreenName("Share Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // The screenshot is taken before the zoom call below, so the saved image shows the map as
        // it was when Share was chosen.
        Bitmap screenshot = interactionListener.getMapScreenshot();

        if (screenshot != null)
        {
            final Activity activity = getActivity();

            interactionListener.zoomToMarkup(selectedMarkupModel.getElement(), false);

            final File photo = ShareUtils.savePhotoTemp(screenshot, getActivity());


            // FileProvider resolves this authority, the package name plus ".provider", against the
            // provider declared in the app manifest.
            final Uri photoURI = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider", photo);

            // Share the screenshot after a short delay
            Handler handler = new Handler();
            // The Handler is created on the thread that runs this UI callback, and the share
            // intent is sent after 1000 ms.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ShareUtils.sendGeneric(photoURI, activity);
                }
            }, 1000);
        }
        else
        {
            String title = "Screenshot Error";
            String message = "Something went wrong while trying to take a screenshot of your map. Your device may be low on memory.";

            MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, message, "Ok");
            dialog.show(getChildFragmentManager(), "LowMemory");
        }
    }


    // Markups

    private class MarkupModel
    {
        private int markupID;
        private TSMarkupElement element;

        public MarkupModel(int markupID, TSMarkupElement element)
        {
            this.markupID = markupID;
            this.element = element;
        }

        public int getMarkupID()
        {
            return  markupID;
        }

        public TSMarkupElement getElement() {
            return element;
        }

    }

    /**
     * Builds the group and row views directly and reuses no views, so every call inflates new
     * layouts.
     */
    private class MarkupListAdapter
    {
        /**
         * Inflates a group header named after the markup and adds one row for each element whose
         * geometry is not null. For example, three elements with one null geometry give two rows.
         */
        public View getParentView(TSMarkup markup)
        {
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.markup_list_group, null);

            final ParentViewHolder parentViewHolder = new ParentViewHolder();
            parentViewHolder.name = (TextView)convertView.findViewById(R.id.vertical_group_header);
            parentViewHolder.container = (LinearLayout)convertView.findViewById(R.id.vertical_group_markup_list);


            parentViewHolder.name.setText(markup.getName());

            for (int i = 0; i < markup.getElements().size(); i++)
            {
                if (markup.getElements().get(i).getGeometry() != null) {
                    View child = getChildView(new MarkupModel(markup.getDbID(), markup.getElements().get(i)));
                    parentViewHolder.container.addView(child);
                }
            }

            return convertView;
        }

        /**
         * Builds one row: an icon chosen by element type, with the waypoint icon as fallback; a
         * white tint when the element is selected; a delete icon shown only in edit mode; and
         * click handlers for the icon, the delete icon and the whole row.
         */
        public View getChildView(final MarkupModel myModel) {
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.saved_markup_list_item, null);

            ChildViewHolder viewHolder = new ChildViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.saved_markup_image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.saved_markup_name);
            viewHolder.zoomTo = (ImageView) convertView.findViewById(R.id.saved_markup_selector);
            viewHolder.delete = (ImageView) convertView.findViewById(R.id.saved_markup_delete);


            final MarkupModel model = myModel;
            final int markupId = model.getMarkupID();
            final TSMarkupElement element = model.getElement();



            if (element.getType() == TSMarkupElementType.TSMarkupPolyline) {
                viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_draw_line));
            } else if (element.getType() == TSMarkupElementType.TSMarkupPolygon) {
                viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_draw_polygon));
            } else if (element.getType() == TSMarkupElementType.TSMarkupPoint) {
                viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_waypoint));
            } else if (element.getType() == TSMarkupElementType.TSMarkupPhoto) {
                viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_photo_waypoint));
            } else if (element.getType() == TSMarkupElementType.TSMarkupText) {
                viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_text));
            }
            else {
                viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_waypoint));
            }

            viewHolder.name.setText(element.getName());

            if (element.isSelected()) {
                viewHolder.icon.setColorFilter(Color.WHITE);
            } else {
                viewHolder.icon.clearColorFilter();
            }

            if (editMode) {
                viewHolder.delete.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.delete.setVisibility(View.GONE);
            }

            viewHolder.zoomTo.setColorFilter(Color.GRAY);


            // The icon's selected state mirrors the element so its click handler can toggle from
            // the view alone.
            viewHolder.icon.setSelected(element.isSelected());

            // A tap flips the icon's state and tint, copies the new state to the element, saves it
            // under the markup id and notifies the host. For example, an unselected element
            // becomes selected and turns white.
            viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (v.isSelected()) {
                        v.setSelected(false);
                        ((ImageView) v).clearColorFilter();
                    } else {
                        v.setSelected(true);
                        ((ImageView) v).setColorFilter(Color.WHITE);
                    }

                    element.setSelected(v.isSelected());
                    element.save(markupId);

                    interactionListener.onMarkupIconClicked();
                }
            });

            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The view handed on for fading here is the delete icon that was tapped.
                    showDeleteDialog(model, v);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap on the row opens the action bottom sheet for this element, with the
                    // row as the view to fade if Delete is chosen.
                    showDialog(model, v, 0);
                }
            });

            return convertView;
        }

        /**
         * Holder Class which contains all the elements of the child view.
         */
        private class ChildViewHolder {
            public ImageView icon;
            public TextView name;
            public ImageView zoomTo;
            public ImageView delete;
        }

        /**
         * Holder Class which contains all the elements of the parent view
         */
        private class ParentViewHolder {
            public TextView name;
            public LinearLayout container;

        }
    }

    //region Interface

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnONXSavedMarkupsFragmentInteractionListener {

        // Navigation
        void onGoBack();

        /**
         * Returns whether the sync started; the delegate then receives progress and failure
         * callbacks.
         */
        boolean syncMarkups(ONXSynchronizeUserContentProgressDelegate delegate);

        void zoomToMarkup(TSMarkupElement element, boolean centerOn);

        void onMarkupIconClicked();


        /**
         * Called with true each time the list is rebuilt.
         */
        List<TSMarkup> getMarkups(boolean reload);

        void onDeleteMarkupElement(TSMarkup parentMarkup, TSMarkupElement element);

        void onManageMarkup(TSMarkup parentMarkup, TSMarkupElement element);

        void onMenuItemClicked(MenuItem item);
        void showOfflineMapsModeOnDialog();


        /**
         * A null result is treated as a failed screenshot.
         */
        Bitmap getMapScreenshot();
    }

    @Override
    public void synchronizationProgress(float percent) {

        // The loading view is hidden only when percent equals exactly 1; for example, 0.5 leaves
        // it showing.
        if (percent == 1)
        {
            loadingStopAnimating();
        }
    }

    @Override
    public void couldNotStartContentSynchronization(String errorDescription) {
        // A sync that never started hides the loading view and shows a long toast with the error
        // text appended.
        loadingStopAnimating();

        Toast.makeText(getActivity(), "Synchronization Failed " +
                errorDescription, Toast.LENGTH_LONG).show();
    }

    @Override
    public void couldNotFinishContentSynchronization(String errorDescription) {
        // A failure partway through is handled the same way as a failure to start.
        loadingStopAnimating();

        Toast.makeText(getActivity(), "Synchronization Failed " +
                errorDescription, Toast.LENGTH_LONG).show();
    }

    //endregion
}
