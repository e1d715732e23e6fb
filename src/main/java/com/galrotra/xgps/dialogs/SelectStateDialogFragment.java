package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.adapters.StateListAdapter;
import com.galrotra.xgps.popupwindows.ONXPopupWindow;
import com.galrotra.xgps.region.ONXRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import galrotra.xgps.R;

/**
 * Dialog for choosing one or more states from the host's regions. Only regions where isState() is
 * true are listed. Results go to the parent fragment or activity through
 * SelectStateDialogListener.
 */
@SuppressWarnings("unused")
public class SelectStateDialogFragment extends DialogFragment {

    private EditText stateSearch;
    private ListView stateList;
    private StateListAdapter stateListAdapter;
    private List<StateListItem> stateListItems;

    private TextView negativeButton;
    private TextView positiveButton;
    private View infoButton;

    private boolean multiSelect;
    private boolean listConfigured;

    private static final String DIALOG_TAG_KEY = "DialogTag";
    private static final String MODE_KEY = "Mode";

    public enum SelectStateMode {
        Single(0),
        Multiple(1),
        Elite(2);

        private final int id;

        SelectStateMode(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Unknown ids fall back to Multiple, not Single. A missing argument reads as 0 and so
         * gives Single.
         */
        public static SelectStateMode fromValue(int value) {
            SelectStateMode mode;
            switch (value) {
                case 0:
                    mode = Single;
                    break;
                case 1:
                    mode = Multiple;
                    break;
                case 2:
                    mode = Elite;
                    break;
                default:
                    mode = Multiple;
                    break;
            }
            return mode;
        }
    }

    /**
     * The parent fragment or Activity that shows this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     * This interface represents anything that expects a dialog to interact with, doesn't have to be an activity
     */
    public interface SelectStateDialogListener {
        /**
         * Get the states to display in the dialog.
         *
         * @return The states to display in the dialog. Returning an empty list causes an error dialog to be shown instead
         */
        List<ONXRegion> getRegions();

        /**
         * Called when the user selects only one state from the dialog. Fired independently of onStatesSelected.
         *
         * @param dialogTag Optional tag to assist with managing state if the parent dialog is being used multiple times in the same context
         * @param result The selected state
         * @param dialogFragment The backing dialog fragment
         */
        @SuppressWarnings("unused")
        void onStateSelected(Integer dialogTag, StateListItem result, SelectStateDialogFragment dialogFragment);

        /**
         * Called when the user selects one or more states from the dialog. Fired independently of onStateSelected.
         *
         * @param dialogTag Optional tag to assist with managing state if the parent dialog is being used multiple times in the same context
         * @param results The selected states
         * @param dialogFragment The backing dialog fragment
         */
        @SuppressWarnings("unused")
        void onStatesSelected(Integer dialogTag, List<StateListItem> results, SelectStateDialogFragment dialogFragment);

        /**
         * Called if the user dismisses the dialog without making a selection
         *
         * @param dialogFragment The backing dialog fragment
         */
        @SuppressWarnings("unused")
        void onSelectStateDialogCancel(SelectStateDialogFragment dialogFragment);
    }

    /**
     * Stores tag and mode in the arguments so they are available again in onCreateDialog and
     * onStart.
     */
    public static SelectStateDialogFragment newInstance(Integer tag, SelectStateMode mode) {
        Bundle args = new Bundle();
        // The tag is unboxed here, so a null tag throws NullPointerException.
        args.putInt(DIALOG_TAG_KEY, tag);
        args.putInt(MODE_KEY, mode.getId());
        SelectStateDialogFragment fragment = new SelectStateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the dialog for the mode. It returns null without a listener host, and an error dialog
     * when no states are found.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.select_state_dialog_layout, null, false);

        // The mode is read back from the arguments so the same mode is used when the fragment is
        // recreated.
        SelectStateMode stateMode = SelectStateMode.fromValue(getArguments().getInt(MODE_KEY));
        String title;
        String subtitle = null;

        negativeButton = (TextView) contentView.findViewById(R.id.select_state_cancel_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectStateDialogListener stateDialogListener = getSelectStateDialogInteractionListener();
                if (stateDialogListener != null) {
                    stateDialogListener.onSelectStateDialogCancel(SelectStateDialogFragment.this);
                }
                // The host is told about the cancel before the dialog is dismissed.
                dismiss();
            }
        });
        negativeButton.setText(getString(R.string.negative_button));

        infoButton = contentView.findViewById(R.id.select_state_info_button);

        switch (stateMode) {
            case Multiple:
                title = getString(R.string.select_states_multiple_title);
                subtitle = getString(R.string.select_states_multiple_message);
                multiSelect = true;
                // Show search for multiple list
                stateSearch = (EditText) contentView.findViewById(R.id.select_state_dialog_search);
                stateSearch.setVisibility(View.VISIBLE);
                // Set text watcher for search
                stateSearch.addTextChangedListener(searchWatcher);
                break;

            // Elite hides the cancel button and, like Multiple, enables search and multi-select.
            case Elite:
                title = getString(R.string.select_states_elite_title);
                subtitle = getString(R.string.select_states_elite_message);
                multiSelect = true;
                // Hide negative button for ELITE dialog
                negativeButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.VISIBLE);
                configureInfoPopup();
                // Show search for multiple list
                stateSearch = (EditText) contentView.findViewById(R.id.select_state_dialog_search);
                stateSearch.setVisibility(View.VISIBLE);
                // Set text watcher for search
                stateSearch.addTextChangedListener(searchWatcher);
                break;

            default:
                title = getString(R.string.select_states_single_title);
                multiSelect = false;
        }

        AlertDialog dialog = null;
        SelectStateDialogListener stateDialogListener = getSelectStateDialogInteractionListener();
        if (stateDialogListener == null) {
            // With no listener host, no dialog is built and null is returned. onStart's null check
            // on the dialog relies on this.
            return dialog;
        }

        List<ONXRegion> regions = stateDialogListener.getRegions();
        stateListItems = new ArrayList<>();
        // Sorts the host's list in place, so getRegions must return a non-null, modifiable list.
        Collections.sort(regions);

        for (ONXRegion state : regions) {
            if (state.isState()) {
                stateListItems.add(new StateListItem(state.getRegionUID(), state.getRegionName()));
            }
        }

        // On this path stateList and positiveButton stay null, so configureList does nothing and
        // onStart wires no select button.
        if (stateListItems.size() == 0) {
            // No states could be loaded, show an error dialog instead of the list
            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
            errorBuilder
                    .setTitle("Failed to Load States")
                    .setMessage("Something went wrong while loading the list. Please select your states in My Layers")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            return errorBuilder.create();
        }

        // Get list
        stateList = (ListView) contentView.findViewById(R.id.select_state_dialog_list);
        //Create the adapter for the list
        stateListAdapter = new StateListAdapter(getActivity(), stateListItems, multiSelect);
        stateList.setAdapter(stateListAdapter);
        listConfigured = false;

        positiveButton = (TextView) contentView.findViewById(R.id.select_state_select_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(contentView);
        if (subtitle != null) {
            builder.setMessage(subtitle);
        }

        dialog = builder.create();
        // Do not allow the dialog to be canceled
        dialog.setCancelable(false);
        // Lock the screen orientation to portrait while the dialog is shown
        if (!TSUtils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set orientation back
        if (!TSUtils.isTablet(getActivity())) {
            // Resets the orientation requested in onCreateDialog. It runs only on non-tablets,
            // where that request was made.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Preselects items and wires the select button. This runs after onCreateDialog has set the
     * list and buttons.
     */
    @Override
    public void onStart() {
        super.onStart();
        //Configure buttons here
        // Get the alert dialog we created earlier
        AlertDialog alertDialog = (AlertDialog) getDialog();

        // The default of 1 applies only if the argument is absent. newInstance always stores a
        // tag.
        final int dialogTag = getArguments().getInt(DIALOG_TAG_KEY, 1);
        SelectStateMode stateMode = SelectStateMode.fromValue(getArguments().getInt(MODE_KEY));
        // This local shadows the field. Both Multiple and Elite count as multi-select, matching
        // the switch in onCreateDialog.
        final boolean multiSelect = stateMode != SelectStateMode.Single;

        if (!listConfigured) {
            configureList(multiSelect, stateListItems);
            listConfigured = true;
        }

        // The error dialog has no select button
        if (alertDialog != null && positiveButton != null) {
            // Wire up the result button and callback
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get the interaction listener for the parent fragment or activity
                    SelectStateDialogListener stateDialogListener = getSelectStateDialogInteractionListener();
                    // The select button never dismisses the dialog itself. In Elite mode it is the
                    // only button shown, and the dialog is not cancelable.
                    if (multiSelect) {
                        if (stateDialogListener != null) {
                            stateDialogListener.onStatesSelected(dialogTag, stateListAdapter.getSelectedItems(), SelectStateDialogFragment.this);
                        }
                    } else {
                        if (stateDialogListener != null) {
                            StateListItem item = stateListAdapter.getSelectedItems().get(0);
                            // In single mode the selection can hold a null placeholder added by
                            // configureList, which is why item is checked before use.
                            if (item != null) {
                                // pre-emptively store the selected state in UserDefaults
                                UserDefaults.getInstance(getActivity()).setInt("AddLayerRegionID", item.getItemID());
                                stateDialogListener.onStateSelected(dialogTag, item, SelectStateDialogFragment.this);
                            }
                        }
                    }
                }
            });
        }
    }

    private void configureInfoPopup() {
        final String infoTitle = getString(R.string.select_states_info_title);
        final String infoMessage = getString(R.string.select_states_info_message);

        final String infoButtonText = getString(R.string.select_states_info_button);

        final String stateKeyText = getString(R.string.select_states_info_message_state_key);
        final String layersKeyText = getString(R.string.select_states_info_message_my_layers_key);

        // indexOf gives -1 when a key string is missing from the message, and setSpan then throws,
        // so both key strings must appear in the info message. Example: a key of length 5 found at
        // index 10 gives a span over 10..15, and the icon is drawn in place of those five
        // characters.
        int stateStartIndex = infoMessage.indexOf(stateKeyText);
        int stateEndIndex = stateStartIndex + stateKeyText.length();

        int layersStartIndex = infoMessage.indexOf(layersKeyText);
        int layersEndIndex = layersStartIndex + layersKeyText.length();

        Drawable stateDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_filter_state);
        Drawable layersDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_layers);

        // sizes the drawables to the text line height to get small icons within the text
        stateDrawable.setBounds(0, 0, negativeButton.getLineHeight(), negativeButton.getLineHeight());
        layersDrawable.setBounds(0, 0, negativeButton.getLineHeight(), negativeButton.getLineHeight());

        ImageSpan stateSpan = new ImageSpan(stateDrawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        ImageSpan layersSpan = new ImageSpan(layersDrawable, DynamicDrawableSpan.ALIGN_BOTTOM);

        final SpannableString infoMessageSpannableString = new SpannableString(infoMessage);
        infoMessageSpannableString.setSpan(stateSpan, stateStartIndex, stateEndIndex, 0);
        infoMessageSpannableString.setSpan(layersSpan, layersStartIndex, layersEndIndex, 0);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No need to do anything here. The popup should dismiss and we should do nothing.
                ONXPopupWindow.ONXPopupWindowInteractionListener listener = new ONXPopupWindow.ONXPopupWindowInteractionListener() {
                    @Override
                    public void onPopupWindowInteraction(@SuppressWarnings("SameParameterValue") int dialogTag, boolean confirmed) {}
                };
                // The tag 1 is passed only to satisfy the popup. The listener ignores it.
                ONXPopupWindow onxPopupWindow = new ONXPopupWindow(getActivity(), infoButton, listener, 1, infoTitle, infoMessageSpannableString, infoButtonText);
                onxPopupWindow.showPopup(false);
            }

        });
    }

    /**
     * Sets the choice mode and preselects either the last single choice or the user's states, then
     * styles the select button.
     */
    private void configureList(boolean multiSelect, List<StateListItem> stateItems) {
        // Skips the error-dialog case, where no list or adapter was created.
        if (stateList != null && stateList.getAdapter() != null) {
            List<StateListItem> itemsToSelect = new ArrayList<>();
            StateListAdapter listAdapter = (StateListAdapter) stateList.getAdapter();

            if (!multiSelect) {
                // Single selection: get back the state selected most recently
                stateList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                // -1 is used when nothing was stored. It only matches an item whose ID is -1.
                int selectedItemId = UserDefaults.getInstance(getActivity()).getInt("AddLayerRegionID", -1);
                // Look for a state with a matching ID
                StateListItem selectedItem = null;
                for (int i = 0; i < stateItems.size(); i++) {
                    if (stateItems.get(i).getItemID() == selectedItemId) {
                        selectedItem = stateItems.get(i);
                        break;
                    }
                }
                // Assign it to the item to select. This will be null if no matching state was selected before, which is fine since we set the choice mode above to single on the ListView to allow them to select a state.
                // Even though this is only going to be one item here, we may as well leave it as a list since the selected items list is a list for the Multiple flow.
                itemsToSelect.add(selectedItem);
            } else {
                // Multiple selection: preselect the user's states
                stateList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                // getUserStateIDs may return null, checked below. In that case nothing is
                // preselected.
                int userId = UserDefaults.getInstance(getActivity()).getInt("UserIDKey", -1);
                Set<Integer> stateLayers = ONXUserHelper.getInstance().getUserStateIDs(userId);
                if (stateLayers != null) {
                    for (StateListItem item : stateItems) {
                        if (stateLayers.contains(item.getItemID())) {
                            itemsToSelect.add(item);
                        }
                    }
                }
            }

            listAdapter.setSelectedItems(itemsToSelect);

            if (itemsToSelect.size() > 0 && itemsToSelect.get(0) != null) {
                // Set the top item based on what the user has selected
                stateList.setSelection(stateListAdapter.getPosition(itemsToSelect.get(0)));
                positiveButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.primary_button));
                positiveButton.setTextColor(Color.WHITE);
            } else {
                // In multi mode the button styling is left unchanged when nothing is preselected.
                if (!multiSelect) {
                    positiveButton.setBackground(null);
                    positiveButton.setTextColor(Color.GRAY);
                }
            }

        }
    }

    /**
     * Get the parent fragment, or else the activity, if it implements SelectStateDialogListener. If not, null is returned.
     *
     * @return The parent fragment or activity implementing SelectStateDialogListener, null if neither does.
     */
    private SelectStateDialogListener getSelectStateDialogInteractionListener() {
        // A parent fragment that implements the listener takes precedence over the activity.
        Fragment interactionListener = getParentFragment();
        if (interactionListener != null && interactionListener instanceof SelectStateDialogListener) {
            return (SelectStateDialogListener) interactionListener;
        } else {
            Activity activity = getActivity();
            if (activity != null && (activity instanceof SelectStateDialogListener)) {
                return (SelectStateDialogListener) activity;
            } else {
                return null;
            }
        }

    }

    /**
     * Filters by case-insensitive prefix, for example "ne" matches "Nevada" and "New York" but not
     * "Maine". A new adapter is built on every change.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            List<StateListItem> stateSearchList = new ArrayList<>();
            List<StateListItem> selectedItems = stateListAdapter.getSelectedItems();
            // If the search text field is empty show the original list
            if (s.length() == 0) {
                // An empty query shows the full list itself, not a copy.
                stateSearchList = stateListItems;
            } else {
                for (StateListItem item : stateListItems) {
                    // If the search text is longer than the item name it can't be a match
                    if (s.length() > item.getItemName().length()) {
                        continue;
                    }
                    // Substring the item for the length of the search text
                    String substring = item.getItemName().substring(0, s.length());
                    // If the text is the same as the search text add it to the list
                    if (substring.equalsIgnoreCase(s.toString())) {
                        stateSearchList.add(item);
                    }
                }
            }
            // Create an adapter with the items that match the search text
            stateListAdapter = new StateListAdapter(getActivity(), stateSearchList, multiSelect);
            // Set the already selected items on the new adapter
            stateListAdapter.setSelectedItems(selectedItems);
            // Set the adapter to the list view
            stateList.setAdapter(stateListAdapter);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
