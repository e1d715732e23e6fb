/*
 * Shows the saved tracks that have more than one point, with a total distance line, an edit mode
 * that reveals per-row delete icons, an action sheet per track and a sync button. onCreateView
 * fills the `tracks` list from the track helper's map, and the adapter is handed that same list
 * object, so refilling it later and notifying the adapter refreshes the rows. The host activity
 * must implement OnLoadTrekFragmentInteractionListener; coordinate formatting, syncing, zooming
 * and managing all go through it. Tapping a row stores the track and its position, and
 * onBottomSheetSelection acts on them once the sheet reports a choice. Sync progress and failures
 * come back through the delegate methods, which hide the loading view.
 */
package com.galrotra.xgps.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.tracks.ONXTrackPoint;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentProgressDelegate;
import com.galrotra.xgps.dialogs.BottomSheet.BottomSheetFragment;
import com.galrotra.xgps.dialogs.BottomSheet.BottomSheetItem;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.menumap.MenuItem;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galrotra.xgps.R;

/**
 * Displays the saved tracks
 */
public class ONXSavedTracksFragment extends Fragment implements BottomSheetFragment.BottomSheetListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener, ONXSynchronizeUserContentProgressDelegate {

    /**
     * Set in onAttach and cleared in onDetach; the click handlers and the row binding call it
     * without a null check, so they rely on the fragment being attached.
     */
    private OnLoadTrekFragmentInteractionListener interactionListener; // The listener for interactions within this fragment

    /**
     * Each BottomSheetItem carries one of these tags, and onBottomSheetSelection switches on it to
     * pick the action.
     */
    private static final int VIEW_TAG = 0, MANAGE_TAG = 2, DELETE_TAG = 3, CANCEL_TAG = 4, SHARE_TAG = 1;

    /**
     * Built lazily by getBottomSheetItems and reused for every sheet shown afterwards.
     */
    private List<BottomSheetItem> bottomSheetItems;
    /**
     * Captured by showDialog and read when the sheet reports a choice; it is reset to null after
     * VIEW, MANAGE, DELETE and CANCEL, so a later selection with nothing pending is ignored.
     */
    private ONXTrack selectedTrack;
    private int selectedTrackPosition;

    private TextView totalDistanceTextView;
    /**
     * When true, every bound row shows its delete icon; the edit button flips it and rebinds all
     * rows.
     */
    private boolean editMode = false;
    /**
     * Singleton source of the track map, distances and times, and the sink for selection changes
     * and deletions.
     */
    private ONXTrackHelper trackHelper;

    private MySavedTrackRecyclerAdapter adapter;
    /**
     * Progress overlay shown while a confirmed sync runs.
     */
    private View loading;

    /**
     * Final so the adapter's reference to this same list stays valid; it is cleared and refilled
     * rather than replaced.
     */
    private final List<ONXTrack> tracks = new ArrayList<>();
    /**
     * Reset to zero and summed again from scratch on each setTotalDistanceText call.
     */
    private double totalDistance = 0;

    public ONXSavedTracksFragment() {
        // Required empty public constructor
    }

    public static ONXSavedTracksFragment newInstance() {
        return new ONXSavedTracksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // The interface that hosts that require me to use it must implement in order to be hooked up
    public interface OnLoadTrekFragmentInteractionListener {
        void onMenuItemClicked(MenuItem i);
        void onBackPressed();
        String getCoordStringWithLatLong(double latitude, double longitude);
        boolean syncTracks(ONXSynchronizeUserContentProgressDelegate delegate);
        void onManageTrack(ONXTrack track);
        void zoomToTrack(ONXTrack track);
        void showOfflineMapsModeOnDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Try to cast the activity to this interface
        // If it doesn't implement, throw runtime exception
        // so developer knows that it needs to be done
        try {
            interactionListener = (OnLoadTrekFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLoadTrekFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference keeps the fragment from holding the activity after detach; any
        // listener call after this point would throw a NullPointerException.
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_load_trek, container, false);

        TextView title = (TextView) rootLayout.findViewById(R.id.load_track_top_navigation_bar_title);
        title.setText(getActivity().getResources().getString(R.string.load_trek_title));

        View menu = rootLayout.findViewById(R.id.load_track_top_navigation_bar_menu_button);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBackPressed();
            }
        });

        //Handle editing layout
        final Button edit = (Button) rootLayout.findViewById(R.id.load_track_top_navigation_bar_edit);
        edit.setText(getString(R.string.edit_track_edit));

        // Load the track info for all tracks with more than one point
        trackHelper = ONXTrackHelper.getInstance();
        // The list is a field, so if the view is created again for the same fragment instance,
        // clearing first keeps tracks from being added twice.
        tracks.clear();
        Map<Integer, ONXTrack> trackMap =  trackHelper.getTrackMap();
        if(trackMap != null) {
            for(ONXTrack track: trackMap.values()) {
                // Tracks with zero or one point are skipped; a map holding tracks with 0, 1 and 5
                // points yields a one-item list.
                if(track.getTrackPoints().size() > 1) {
                    tracks.add(track);
                }
            }
        }

        // The adapter gets the same list object, so later changes to `tracks` are what it
        // displays.
        this.adapter = new MySavedTrackRecyclerAdapter(tracks);
        totalDistanceTextView = (TextView) rootLayout.findViewById(R.id.load_trek_total_distance);

        RecyclerView recyclerView = (RecyclerView) rootLayout.findViewById(R.id.track_list);
        LinearLayoutManager llm = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.getActivity(), llm.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // With no tracks, the list and total are hidden and the empty-state view is shown instead.
        if (tracks.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            rootLayout.findViewById(R.id.listview_empty).setVisibility(View.VISIBLE);
            totalDistanceTextView.setVisibility(View.GONE);
        }
        else {
            // The total is only computed and shown when at least one track is listed.
            setTotalDistanceText();
            recyclerView.setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.listview_empty).setVisibility(View.GONE);
        }

        // notifyDataSetChanged rebinds every row, which is where onBindViewHolder shows or hides
        // the delete icon according to editMode.
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(editMode){
                    editMode = false;

                    edit.setText(getString(R.string.edit_track_edit));
                } else {
                    editMode = true;

                    edit.setText(getString(R.string.edit_track_cancel));
                }

                adapter.notifyDataSetChanged();
            }
        });

        loading = (View) rootLayout.findViewById(R.id.saved_tracks_loading);
        View syncTrackView = rootLayout.findViewById(R.id.load_track_top_navigation_bar_sync);
        syncTrackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In field mode no sync is offered and the host shows its own dialog; otherwise a
                // non-cancelable confirmation (tag 1) is shown, and its answer arrives in
                // onSimpleTextDialogResult.
                boolean kTSFieldModeEnabled = UserDefaults.getInstance(getActivity()).getBoolean("kTSFieldModeEnabled", false);
                if (kTSFieldModeEnabled) {
                    interactionListener.showOfflineMapsModeOnDialog();
                } else {
                    SimpleTextDialogFragment getNameDialog = SimpleTextDialogFragment.newInstance(1,
                            getString(R.string.track_sync_title),
                            getString(R.string.track_sync_message));
                    getNameDialog.setCancelable(false);
                    getNameDialog.show(getChildFragmentManager(), "TrackSync");
                }
            }
        });

        return rootLayout;
    }

    @Override
    public void onSimpleTextDialogResult(Integer tag, boolean positiveAction) {
        // The loading view appears only if the user confirmed and the host reports that the sync
        // started; this fragment is passed in as the progress delegate.
        if (positiveAction && interactionListener.syncTracks(this)) {
            loadingStartAnimating();
        }
    }

    private void loadingStartAnimating() {
        loading.setVisibility(View.VISIBLE);
    }

    private void loadingStopAnimating() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Only a progress value exactly equal to 1 is handled; intermediate values change nothing. On
     * completion the shared list is rebuilt with the same more-than-one-point filter even when
     * detached, but the views are touched only while the fragment is added.
     */
    @Override
    public void synchronizationProgress(float progress) {
        if (progress == 1) {
            loadingStopAnimating();

            tracks.clear();
            Map<Integer, ONXTrack> trackMap =  trackHelper.getTrackMap();
            if(trackMap != null) {
                for(ONXTrack track: trackMap.values()) {
                    if(track.getTrackPoints().size() > 1) {
                        tracks.add(track);
                    }
                }

            }
            if (isAdded() && tracks.size() > 0) {
                //Only update the views while attached to an activity
                totalDistanceTextView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.track_list).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.listview_empty).setVisibility(View.GONE);
                setTotalDistanceText();
                adapter.notifyDataSetChanged();
            } else if (isAdded()) {
                totalDistanceTextView.setVisibility(View.GONE);
                getView().findViewById(R.id.track_list).setVisibility(View.GONE);
                getView().findViewById(R.id.listview_empty).setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void couldNotStartContentSynchronization(String errorString) {
        // Both failure callbacks hide the loading view and show a long toast with the error text
        // appended.
        loadingStopAnimating();
        Toast.makeText(getActivity(), "Synchronization Failed " + errorString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void couldNotFinishContentSynchronization(String errorString) {
        loadingStopAnimating();
        Toast.makeText(getActivity(), "Synchronization Failed " + errorString, Toast.LENGTH_LONG).show();
    }

    /**
     * Sums the helper's distance for every listed track in the stored unit, which defaults to
     * imperial when no setting exists; any other unit id is labelled km. For tracks of 1.234 and
     * 2.5 the sum 3.734 formats with at most two fraction digits as "3.73", giving "Total Distance
     * Tracked: 3.73 Mi".
     */
    private void setTotalDistanceText() {

        totalDistance = 0;

        // Load the units
        int kTSUnits = UserDefaults.getInstance(getActivity()).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());

        for(ONXTrack track: tracks) {
            totalDistance = totalDistance + trackHelper.getDistance(track, kTSUnits);
        }

        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // Unit identifier
        String unit = kTSUnits == TSUnits.TSUnitsImperial.getId() ? " Mi": " km";
        totalDistanceTextView.setText("Total Distance Tracked: " + decimalFormat.format(totalDistance) + unit);
    }

    /**
     * Only notifies the adapter; the caller removes the track from the list itself. The range
     * change rebinds the rows below, so the positions their click listeners captured at bind time
     * are refreshed.
     */
    private void deleteCell(int index) {
        adapter.notifyItemRemoved(index);
        adapter.notifyItemRangeChanged(index, tracks.size() - 1);
    }

    /**
     * The order of adds sets the sheet's display order: View, Manage, Delete, Cancel.
     */
    private List<BottomSheetItem> getBottomSheetItems() {
        if (bottomSheetItems == null) {
            bottomSheetItems = new ArrayList<>();
            BottomSheetItem view = new BottomSheetItem("View", VIEW_TAG, R.drawable.ic_icon_map);
            BottomSheetItem manage = new BottomSheetItem("Manage", MANAGE_TAG, R.drawable.ic_icon_info);
            BottomSheetItem delete = new BottomSheetItem("Delete", DELETE_TAG, R.drawable.ic_icon_delete_theme);
            BottomSheetItem cancel = new BottomSheetItem("Cancel", CANCEL_TAG, R.drawable.ic_icon_left_carrot);

            bottomSheetItems.add(view);
            bottomSheetItems.add(manage);
            bottomSheetItems.add(delete);
            bottomSheetItems.add(cancel);
        }
        return bottomSheetItems;
    }

    /**
     * Stores the track and its position before showing the sheet titled with the track's name; the
     * choice comes back through onBottomSheetSelection.
     */
    private void showDialog(ONXTrack track, int position) {
        selectedTrackPosition = position;
        selectedTrack = track;
        String title = track.getName();
        BottomSheetFragment bottomSheetFragment = BottomSheetFragment.newInstance(title, getBottomSheetItems());
        bottomSheetFragment.show(getChildFragmentManager(), "TrackItems");
    }

    /**
     * VIEW and MANAGE first mark the track selected if it isn't already, persisting that with
     * updateSelected and reporting it to the helper, then pass the track to the host. DELETE
     * forwards the stored position to the confirmation dialog. A tag outside the four cases does
     * nothing and leaves the selection pending.
     */
    @Override
    public void onBottomSheetSelection(BottomSheetItem b) {
        if (selectedTrack != null) {
            switch(b.getTag()) {
                case VIEW_TAG:
                    if (!selectedTrack.isSelected()) {
                        selectedTrack.setIsSelected(true);
                        selectedTrack.updateSelected(getActivity());
                        trackHelper.handleTrackSelection(selectedTrack.getId(), selectedTrack.isSelected());
                    }
                    interactionListener.zoomToTrack(selectedTrack);
                    selectedTrack = null;
                    break;
                case MANAGE_TAG:
                    if (!selectedTrack.isSelected()) {
                        selectedTrack.setIsSelected(true);
                        selectedTrack.updateSelected(getActivity());
                        trackHelper.handleTrackSelection(selectedTrack.getId(), selectedTrack.isSelected());
                    }
                    interactionListener.onManageTrack(selectedTrack);
                    selectedTrack = null;
                    break;
                case DELETE_TAG:
                    showDeleteDialog(selectedTrack, selectedTrackPosition);
                    selectedTrack = null;
                    break;
                case CANCEL_TAG:
                    selectedTrack = null;
                    break;
            }
        }
    }

    /**
     * The negative button only dismisses the dialog. The positive button notifies the adapter,
     * removes the track from the shared list, deletes it through the helper, marks it deleted, and
     * then refreshes either the total or the empty state.
     */
    private void showDeleteDialog(final ONXTrack track, final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_track_title))
                .setNegativeButton(getString(R.string.delete_track_negative_button), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }

                }).setPositiveButton(getString(R.string.delete_track_positive_button), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        deleteCell(position);
                        tracks.remove(track);
                        trackHelper.deleteTrack(track);
                        track.markDeleted();

                        //Recalculate totals
                        if (tracks.size() == 0) {
                            totalDistanceTextView.setVisibility(View.GONE);
                            if (getView() != null) {
                                getView().findViewById(R.id.track_list).setVisibility(View.GONE);
                                getView().findViewById(R.id.listview_empty).setVisibility(View.VISIBLE);
                            }
                        } else {
                            setTotalDistanceText();
                        }
                    }

                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Holds a reference to the fragment's list rather than a copy; every change notification comes
     * from the fragment.
     */
    private class MySavedTrackRecyclerAdapter extends RecyclerView.Adapter<MySavedTrackRecyclerAdapter.ViewHolder> {

        private List<ONXTrack> tracks;

        // Provide a reference to the type of views you're using
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView  name;
            public TextView timeStamp;
            public TextView totalTime;
            public TextView distance;
            public TextView origin;
            public ImageView delete;
            public ImageView zoomTo;
            public ImageView icon;

            /**
             * Looks up each row's child views once when the holder is created, so binding doesn't
             * search the layout again.
             */
            public ViewHolder(View v) {
                super(v);
                this.name = (TextView) v.findViewById(R.id.trek_name);
                this.timeStamp = (TextView) v.findViewById(R.id.trek_time_stamp);
                this.totalTime = (TextView) v.findViewById(R.id.trek_total_time);
                this.distance = (TextView) v.findViewById(R.id.trek_distance);
                this.origin = (TextView) v.findViewById(R.id.trek_origin);
                this.zoomTo = (ImageView) v.findViewById(R.id.load_trek_goto);
                this.delete = (ImageView) v.findViewById(R.id.saved_track_delete);
                this.icon = (ImageView) v.findViewById(R.id.saved_track_image);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public MySavedTrackRecyclerAdapter(List<ONXTrack> tracks) {
            this.tracks = tracks;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MySavedTrackRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_load_trek_item, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final ONXTrack track = tracks.get(position);

            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(2);
            DecimalFormat latLongDecimalFormat = new DecimalFormat();
            latLongDecimalFormat.setMaximumFractionDigits(3);

            // Load the units
            int kTSUnits = UserDefaults.getInstance(getActivity()).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());
            String unit = kTSUnits == TSUnits.TSUnitsImperial.getId() ? " Mi" : " km";

            double startingLatitude = 0;
            double startingLongitude = 0;
            // Listed tracks pass the more-than-one-point filter, so the first point normally
            // exists; with no points, the origin falls back to 0, 0.
            if(track.getTrackPoints().size() > 0) {
                startingLatitude = ((ONXTrackPoint) track.getTrackPoints().get(0)).getLatitude();
                startingLongitude = ((ONXTrackPoint) track.getTrackPoints().get(0)).getLongitude();
            }

            Date createdDate;
            if(track.getTrackPoints() != null && track.getTrackPoints().size() > 0) { // if there are track points use the first one so that the timestamp
                // reflects when the track was started
                createdDate = ((ONXTrackPoint) track.getTrackPoints().get(0)).getCreated();
            } else { // if there are no track points, just use the track created date
                createdDate = track.getCreated();
            }

            // The fixed US pattern gives month/day/two-digit year and a 12-hour time with an AM/PM
            // marker, whatever the device locale is.
            SimpleDateFormat sdft = new SimpleDateFormat("MM/dd/yy, h:mm a", Locale.US);
            holder.name.setText(track.getName());
            holder.timeStamp.setText(String.format(Locale.US, "Date: %s", sdft.format(createdDate)));
            holder.totalTime.setText(String.format(Locale.US, "Time: %s", trackHelper.getTime(track)));
            holder.distance.setText(String.format(Locale.US, "Distance: %s%s", decimalFormat.format(trackHelper.getDistance(track, kTSUnits)), unit));
            holder.origin.setText(String.format(Locale.US, "Origin: %s", formatLatLong(startingLatitude, startingLongitude)));
            holder.zoomTo.setColorFilter(Color.GRAY);

            // The icon's selected state and white tint mirror the track's selection on every bind,
            // because recycled holders may carry the previous row's state.
            if(track.isSelected()) {
                holder.icon.setSelected(true);
                holder.icon.setColorFilter(Color.WHITE);
            } else {
                holder.icon.setSelected(false);
                holder.icon.clearColorFilter();
            }
            //Handle delete button
            if(editMode){
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.GONE);
            }

            // Tapping the icon flips the selection, persists it, reports it to the helper, and
            // rebinds all rows so the icons match.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    track.setIsSelected(!track.isSelected());

                    track.updateSelected(getActivity());
                    trackHelper.handleTrackSelection(track.getId(), track.isSelected());
                    adapter.notifyDataSetChanged();
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time; deleteCell's range notification
                    // rebinds the later rows so their captured positions stay current.
                    showDeleteDialog(track, position);
                }
            });

            // Tapping anywhere else on the row opens the action sheet for this track.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(track, position);
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Formatting comes from the host, so the origin text follows whatever coordinate style the
     * host produces.
     */
    private String formatLatLong(double latitude, double longitude) {
        return interactionListener.getCoordStringWithLatLong(latitude, longitude);
    }
}
