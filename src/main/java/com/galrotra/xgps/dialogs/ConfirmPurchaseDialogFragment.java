/*
 * Dialog fragment for confirming a purchase: it shows the chosen OptionListItem and lets the user
 * change it through a nested BottomSheetStatePicker before confirming. The option list and an
 * optional default selection travel in the arguments. onCreateDialog wires the label and the
 * decline view to open the picker in the child fragment manager. The picker therefore finds this
 * fragment as its listener, and onStateSelection updates selectedPurchasable and the label. The
 * purchase button then passes selectedPurchasable to the
 * ConfirmPurchaseDialogFragmentInteractionListener and dismisses.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class ConfirmPurchaseDialogFragment extends DialogFragment implements BottomSheetStatePicker.BottomSheetStatePickerListener {
    private static final String DIALOG_TAG_KEY = "DialogTag";
    private static final String OPTION_LIST_KEY = "OptionListKey";
    private static final String SELECTED_PURCHASABLE_KEY = "SelectedPurchasable";
    /**
     * Current choice: seeded from the default selection in onCreateDialog, replaced by
     * onStateSelection, and required before the purchase button reports anything.
     */
    private OptionListItem selectedPurchasable;
    private static final String STATE_PICKER_TAG = "StatePicker";

    /**
     * Label for the current choice; onStateSelection writes to it, so onCreateDialog must assign
     * it before a pick can arrive.
     */
    private TextView selectedItem;

    /**
     * putInt unboxes dialogTag, so it must not be null; options must be an ArrayList for the cast.
     */
    public static ConfirmPurchaseDialogFragment newInstance(Integer dialogTag, List<OptionListItem> options) {
        ConfirmPurchaseDialogFragment fragment = new ConfirmPurchaseDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TAG_KEY, dialogTag);
        args.putParcelableArrayList(OPTION_LIST_KEY, (ArrayList<OptionListItem>) options);
        fragment.setArguments(args);

        return fragment;
    }

    public static ConfirmPurchaseDialogFragment newInstance(Integer dialogTag, List<OptionListItem> options, OptionListItem defaultSelection) {
        ConfirmPurchaseDialogFragment fragment = new ConfirmPurchaseDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TAG_KEY, dialogTag);
        args.putParcelable(SELECTED_PURCHASABLE_KEY, defaultSelection);
        args.putParcelableArrayList(OPTION_LIST_KEY, (ArrayList<OptionListItem>) options);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        List<OptionListItem> options = args.getParcelableArrayList(OPTION_LIST_KEY);
        // Overwrites the field only when a default was supplied; otherwise selectedPurchasable
        // keeps its current value, which is null for a fresh fragment.
        if (args.getParcelable(SELECTED_PURCHASABLE_KEY) != null) {
            selectedPurchasable = args.getParcelable(SELECTED_PURCHASABLE_KEY);
        }

        View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_confirm_purchase_dialog, null);

        selectedItem = (TextView) rootLayout.findViewById(R.id.purchase_flow_confirm_item_selected);
        if (selectedPurchasable == null) {
            selectedItem.setText("Choose a State");
        } else {
            selectedItem.setText(selectedPurchasable.getItemName());
        }
        // Both the label and the decline view open the picker, so tapping either one lets the user
        // choose a different option.
        setupStatePickerListener(selectedItem, options);

        View otherState = rootLayout.findViewById(R.id.purchase_flow_confirm_dialog_decline);
        setupStatePickerListener(otherState, options);

        View logIn = rootLayout.findViewById(R.id.purchase_flow_features_purchase_button);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no choice the user sees a toast and the dialog stays open. Otherwise the
                // result carries the fixed tag value 1, didSelect true and the chosen item.
                if (selectedPurchasable == null) {
                    Toast.makeText(getActivity(), "Please Select a Membership", Toast.LENGTH_SHORT).show();
                } else {
                    ConfirmPurchaseDialogFragmentInteractionListener listener = getConfirmPurchasableDialogInteractionListener();
                    listener.onConfirmPurchaseDialogResult(
                            1,
                            true,
                            selectedPurchasable
                    );
                    dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootLayout);

        return builder.create();
    }

    private void setupStatePickerListener(View target, final List<OptionListItem> options) {
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the tag first stops a second picker from being stacked when the view is
                // tapped twice before the first one is attached. Using the child fragment manager
                // makes this fragment the picker's parent fragment, which is how the selection
                // returns to onStateSelection.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(STATE_PICKER_TAG);
                if (fragment == null) {
                    final BottomSheetStatePicker dialog = BottomSheetStatePicker.newInstance(1, options);
                    dialog.show(getChildFragmentManager(), STATE_PICKER_TAG);
                }
            }
        });
    }

    /**
     * Uses the same lookup order as the other dialogs: parent fragment, then activity, else null.
     */
    private ConfirmPurchaseDialogFragmentInteractionListener getConfirmPurchasableDialogInteractionListener() {
        ConfirmPurchaseDialogFragmentInteractionListener listener = null;

        Fragment parentFragment = this.getParentFragment();
        if(parentFragment != null && parentFragment instanceof ConfirmPurchaseDialogFragmentInteractionListener) {
            listener = (ConfirmPurchaseDialogFragmentInteractionListener)parentFragment;
        } else {
            Activity parentActivity = this.getActivity();
            if(parentActivity != null) {
                if(parentActivity instanceof ConfirmPurchaseDialogFragmentInteractionListener) {
                    listener = (ConfirmPurchaseDialogFragmentInteractionListener) parentActivity;
                }
            }
        }

        return listener;
    }

    @Override
    public void onStateSelection(OptionListItem item) {
        selectedItem.setText(item.getItemName());
        selectedPurchasable = item;
    }

    public interface ConfirmPurchaseDialogFragmentInteractionListener {
        void onConfirmPurchaseDialogResult(Integer dialogTag, boolean didSelect, OptionListItem selectedPurchasable);
    }
}
