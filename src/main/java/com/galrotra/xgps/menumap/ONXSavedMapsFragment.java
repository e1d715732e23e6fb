/*
 * Lists the current user's saved offline map caches and lets the user view, rename, update or
 * delete each one. The caches are reloaded from TSCacheHistory on every resume. Tapping a row
 * records the map, its row view and its position as the selection, then opens a bottom sheet.
 * onBottomSheetSelection acts on that selection, and a rename goes on through a text dialog whose
 * result arrives in onEnterTextDialogResult. The hosting activity must implement the nested
 * listener interface, which receives map selection, cache removal, save, update and navigation
 * requests. The map list is shared with the adapter, so it is changed in place and the adapter is
 * then notified.
 */
package com.galrotra.xgps.menumap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.dialogs.BottomSheet.BottomSheetFragment;
import com.galrotra.xgps.dialogs.BottomSheet.BottomSheetItem;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class ONXSavedMapsFragment extends ListFragment implements BottomSheetFragment.BottomSheetListener, EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener {

    /**
     * Fade-out length in milliseconds for a row being deleted.
     */
    static final int ANIMATION_DURATION = 300;
    /**
     * Tags of the bottom-sheet items, read back in onBottomSheetSelection.
     */
    private static final int VIEW_TAG = 0;
    /**
     * Tags passed to EnterTextDialogFragment and compared in onEnterTextDialogResult. They only
     * need to differ from each other within that switch, not from the bottom-sheet tags.
     */
    private static final int RENAME_ONLY_TAG = 0;
    private static final int RENAME_TAG = 1;
    private static final int EDIT_TAG = 2;
    private static final int DELETE_TAG = 3;
    private static final int CANCEL_TAG = 4;
    private static final int FULL_EDIT_TAG = 1;

    private OnONXSavedMapsFragmentInteractionListener interactionListener;
    /**
     * Backing list shared with the list adapter. It is cleared and refilled in place so the
     * adapter keeps seeing the same instance.
     */
    private List<TSCacheHistory> savedMaps = new ArrayList<>();
    private boolean editMode;
    /**
     * Selection set by showDialog and cleared once a bottom-sheet or dialog action finishes. Only
     * the position is kept across recreation.
     */
    private TSCacheHistory selectedMap;
    private View selectedMapView;
    /**
     * Stays 0 on a fresh create. It becomes -1 only when a restored bundle lacks the key.
     */
    private int selectedMapPosition;
    /**
     * Built once per fragment instance, so the account state is read only on first use.
     */
    private List<BottomSheetItem> bottomSheetItems;

    public static ONXSavedMapsFragment newInstance() {
        return new ONXSavedMapsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the position so onEnterTextDialogResult can find the map again after the
            // selection object is gone.
            selectedMapPosition = savedInstanceState.getInt("selectedMapPosition", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is written only while a selection is active, so a restore with no selection
        // reads -1.
        if (selectedMap != null) {
            outState.putInt("selectedMapPosition", selectedMapPosition);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the host lacks the listener, since the button handlers and
        // delete animation call it unchecked.
        try {
            interactionListener = (OnONXSavedMapsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnONXSSavedMapsFragmentInteractionListener.");
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the layout's empty placeholder whenever the saved-map list has no rows.
        getListView().setEmptyView(getView().findViewById(R.id.listview_empty));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so caches saved or changed elsewhere show up when returning to
        // this screen.
        loadSavedMaps();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_onxsaved_maps, container, false);
        View menu = rootLayout.findViewById(R.id.saved_map_top_navigation_bar_menu_button);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerManager.openLeftDrawer();
            }
        });
        TextView title = (TextView) rootLayout.findViewById(R.id.saved_map_top_navigation_bar_title);
        title.setText(getActivity().getResources().getString(R.string.saved_maps_title));
        // The adapter wraps savedMaps directly, so loadSavedMaps and deleteCell change its rows
        // through that shared list.
        final SavedMapsListAdapter adapter = new SavedMapsListAdapter(getActivity(), savedMaps);
        setListAdapter(adapter);
        final Button edit = (Button) rootLayout.findViewById(R.id.saved_map_top_navigation_bar_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles edit mode. Notifying the adapter rebinds the visible rows so their
                // delete icons appear or hide.
                if (editMode) {
                    editMode= false;
                    edit.setText("Edit");
                } else {
                    editMode= true;
                    edit.setText("Cancel");
                }
                adapter.notifyDataSetChanged();
            }
        });

        TextView saveMap = (TextView) rootLayout.findViewById(R.id.save_map);
        saveMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The container is handed to the host's save flow.
                interactionListener.onSaveMap(container);
            }
        });

        View mapButton = rootLayout.findViewById(R.id.saved_map_top_navigation_bar_map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onMenuItemClicked(MenuItem.Map);
            }
        });

        return rootLayout;
    }

    private void loadSavedMaps() {
        savedMaps.clear();
        // Caches are looked up by the user id stored under UserIDKey, so the list holds only that
        // user's maps.
        int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
        List<TSCacheHistory> maps = TSCacheHistory.getCacheHistory(userID);
        savedMaps.addAll(maps);
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    }

    // Fades the row out, then removes the map and restores the row view so it can be recycled.
    private void deleteCell(final View view, final int index) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f);
        animator.setDuration(ANIMATION_DURATION);
        // Transient state keeps the list from recycling this row while it fades. Without it, a
        // recycled row showing another map would be animated.
        view.setHasTransientState(true);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The host is told to remove the cache before the entry at the captured index is
                // dropped. For example, deleting index 2 of 5 rows leaves 4 rows, and the later
                // rows move up by one.
                TSCacheHistory[] cachesToRemove = {savedMaps.get(index)};
                interactionListener.onCacheRemove(cachesToRemove);
                savedMaps.remove(index);
                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                // Alpha is reset because the same view will be reused for another row.
                view.setAlpha(1f);
                view.setHasTransientState(false);
            }
        });
        animator.start();
    }

    private void showDeleteDialog(final View view, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_saved_map_title).toUpperCase());
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Deletion starts only on OK; Cancel leaves the list untouched.
                deleteCell(view, pos);
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    private void showDialog(TSCacheHistory history, View view, int position) {
        // Stores the selection for onBottomSheetSelection, which runs after the bottom sheet
        // returns a choice.
        selectedMapView = view;
        selectedMapPosition = position;
        selectedMap = history;
        String title = history.getName();
        BottomSheetFragment fragment = BottomSheetFragment.newInstance(title, getBottomSheetItems());
        fragment.show(getChildFragmentManager(), "MapItems");
    }


    private List<BottomSheetItem> getBottomSheetItems() {
        if (bottomSheetItems == null) {
            bottomSheetItems = new ArrayList<>();

            int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
            ONXAccountState accountState = ONXUserHelper.getInstance().getAccountStateForUser(userID);

            BottomSheetItem viewMap = new BottomSheetItem("View", VIEW_TAG, R.drawable.ic_icon_map);
            BottomSheetItem rename = new BottomSheetItem("Rename", RENAME_TAG, R.drawable.ic_icon_text);
            BottomSheetItem editMap = new BottomSheetItem("Edit", EDIT_TAG, R.drawable.ic_icon_save_map);
            BottomSheetItem deleteMap = new BottomSheetItem("Delete", DELETE_TAG, R.drawable.ic_icon_delete_theme);
            BottomSheetItem cancel = new BottomSheetItem("Cancel", CANCEL_TAG, R.drawable.ic_icon_left_carrot);

            bottomSheetItems.add(viewMap);
            bottomSheetItems.add(rename);
            // For the Hunt flavor, the Edit entry is shown whatever the account is. Otherwise it
            // is shown only when the account is not ONXBasic, so a basic account in another flavor
            // sees View, Rename, Delete and Cancel.
            if (Utils.getCurrentApp() == AppFlavor.Hunt) {
                bottomSheetItems.add(editMap);

            } else {
                if (accountState != ONXAccountState.ONXBasic) {
                    bottomSheetItems.add(editMap);
                }
            }
            bottomSheetItems.add(deleteMap);
            bottomSheetItems.add(cancel);
        }

        return bottomSheetItems;
    }

    @Override
    public void onBottomSheetSelection(BottomSheetItem item) {
        // Choices are ignored when no map is selected.
        if (selectedMap != null) {
            switch (item.getTag()) {
                case VIEW_TAG:
                    interactionListener.onSavedMapSelected(selectedMap.getEnvelope());
                    selectedMap = null;
                    selectedMapView = null;
                    break;

                case RENAME_TAG:
                    // The selection is kept here because the rename result arrives later in
                    // onEnterTextDialogResult.
                    showEnterNameDialog(RENAME_ONLY_TAG, "Rename Saved Map?", "Save");
                    break;

                case EDIT_TAG:
                    interactionListener.onUpdateCache(selectedMap);
                    selectedMap = null;
                    selectedMapView = null;
                    break;

                case DELETE_TAG:
                    // The view and position go to the dialog before the selection is cleared, so
                    // the later deletion does not rely on these fields.
                    showDeleteDialog(selectedMapView, selectedMapPosition);
                    selectedMap = null;
                    selectedMapView = null;
                    break;

                case CANCEL_TAG:
                    selectedMap = null;
                    selectedMapView = null;
            }
        }
    }

    private void showEnterNameDialog(int tag, String dialogTitle, String positiveButton) {
        // Prefills the field with the current name, so selectedMap must be set when this is
        // called.
        EnterTextDialogFragment rename = EnterTextDialogFragment.newInstance(tag, dialogTitle, selectedMap.getName(), positiveButton, "Cancel", false);
        rename.show(getChildFragmentManager(), "RenameSavedMap");
    }

    @Override
    public void onEnterTextDialogResult(Integer dialogTag, boolean confirmed, String enteredText) {
        // After the fragment is recreated, the selection is found again from its saved position.
        if (selectedMap == null && selectedMapPosition >= 0 && selectedMapPosition < savedMaps.size()) {
            selectedMap = savedMaps.get(selectedMapPosition);
        }
        switch (dialogTag) {
            case RENAME_ONLY_TAG:
                // Renames, persists and reloads so the row shows the new name. A cancelled dialog
                // or an unrecovered selection changes nothing.
                if (confirmed && selectedMap != null) {
                    selectedMap.setName(enteredText);
                    selectedMap.SaveCache();
                    loadSavedMaps();
                }
                break;
            case RENAME_TAG:
                if (confirmed) {
                    // Saves only when the name actually changed, but still asks the host to update
                    // the cache whenever the dialog is confirmed.
                    if (!enteredText.equals(selectedMap.getName())) {
                        selectedMap.setName(enteredText);
                        selectedMap.SaveCache();
                    }
                    interactionListener.onUpdateCache(selectedMap);
                }
                break;
        }

        // The selection is cleared after every result, confirmed or not.
        selectedMap = null;
        selectedMapView = null;

    }

    /**
     * Implemented by the host activity; the fragment forwards user requests through it.
     */
    public interface OnONXSavedMapsFragmentInteractionListener {
        void onSavedMapSelected(Envelope envelope);
        void onCacheRemove(TSCacheHistory[] caches);
        void onMenuItemClicked(MenuItem clickedItem);
        void onSaveMap(ViewGroup container);
        void onUpdateCache(TSCacheHistory selectedMap);
    }

    /**
     * Binds each TSCacheHistory to a row showing its name and saved date, with the delete icon
     * visible only in edit mode.
     */
    private class SavedMapsListAdapter extends ArrayAdapter<TSCacheHistory> {

        private final Activity context;

        public SavedMapsListAdapter(Activity context, List<TSCacheHistory> values) {
            super(context, R.layout.fragment_onxsaved_maps_saved_item, values);
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A row is inflated only when no recycled view is given, and its holder caches the
            // child lookups for later binds.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.fragment_onxsaved_maps_saved_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.map_name);
                viewHolder.distance = (TextView) rowView.findViewById(R.id.map_distance);
                viewHolder.savedDate = (TextView) rowView.findViewById(R.id.map_saved_date);
                viewHolder.delete = (ImageView) rowView.findViewById(R.id.saved_map_delete);
                rowView.setTag(viewHolder);

            }

            ViewHolder holder = (ViewHolder) rowView.getTag();
            final TSCacheHistory model = super.getItem(position);

            holder.name.setText(model.getName());
            holder.savedDate.setText(model.getDate().toString());

            if (editMode) {
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.GONE);
            }

            final View view = rowView;
            final int pos = position;

            // Listeners are set on every bind because a recycled row must act on its current
            // position and model, not on those it was first built for.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(view, pos);
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(model, view, pos);
                }
            });

            return rowView;
        }

        private class ViewHolder {
            public TextView name;
            public TextView distance;
            public TextView savedDate;
            public ImageView icon;
            public ImageView delete;
        }
    }
}
