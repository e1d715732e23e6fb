/*
 * Dialog fragment that shows a title, a message and one checkbox, and reports which button was
 * pressed together with the checkbox state. newInstance packs every text and an integer tag into
 * the arguments bundle. onCreateDialog reads them back into an AlertDialog whose button handlers
 * dismiss and then call the CheckableOptionDialogFragmentInteractionListener found on the parent
 * fragment or activity. The tag is passed back unchanged, so one listener can tell several of
 * these dialogs apart.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.briritia.utils.Log;

import galrotra.xgps.R;

public class CheckableOptionDialogFragment extends DialogFragment {
    private static final String TITLE_KEY = "Title";
    private static final String MESSAGE_KEY = "Message";
    private static final String CHECKBOX_KEY = "Checkbox";
    private static final String POSITIVE_BUTTON_KEY = "PositiveButton";
    private static final String NEGATIVE_BUTTON_KEY = "NegativeButton";

    private static final String DIALOG_TAG_KEY = "DialogTag";

    private static final String TAG = "ExpiredPurchasable";

    /**
     * A null tag is stored as -1, and a null positive label becomes Ok. The negative label is
     * stored only when given, so a missing one leaves a single button. For example,
     * newInstance(null, t, m, c, null, null) yields tag -1 and one Ok button.
     */
    public static CheckableOptionDialogFragment newInstance(Integer dialogTagKey, @NonNull String title, @NonNull String message, @NonNull String checkBox, String positiveButton, String negativeButton) {
        CheckableOptionDialogFragment frag = new CheckableOptionDialogFragment();
        Bundle args = new Bundle();

        if (dialogTagKey != null) {
            args.putInt(DIALOG_TAG_KEY, dialogTagKey);
        } else {
            args.putInt(DIALOG_TAG_KEY, -1);
        }
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(CHECKBOX_KEY, checkBox);

        if (positiveButton == null) positiveButton = "Ok";
        if (negativeButton != null) {
            args.putString(NEGATIVE_BUTTON_KEY, negativeButton);
        }
        args.putString(POSITIVE_BUTTON_KEY, positiveButton);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        // Everything is read from the arguments rather than from fields, so the dialog rebuilds
        // the same way after recreation.
        final Bundle args = getArguments();

        View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_checkable_option_dialog, null);
        // The checkbox is captured as final, so both button handlers read its state at the moment
        // of the click.
        final CheckBox checkbox = (CheckBox) rootLayout.findViewById(R.id.offline_info_checkbox);

        String title = args.getString(TITLE_KEY);
        String message = args.getString(MESSAGE_KEY);
        String checkBoxText = args.getString(CHECKBOX_KEY);
        String positiveButtonText = args.getString(POSITIVE_BUTTON_KEY);
        String negativeButtonText = args.getString(NEGATIVE_BUTTON_KEY);

        checkbox.setText(checkBoxText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Dismisses first and then reports, with positivePick true and checkedResult
                    // set to the current checkbox state. Nothing is reported when no listener is
                    // found.
                    CheckableOptionDialogFragment.this.dismiss();

                    CheckableOptionDialogFragmentInteractionListener listener = CheckableOptionDialogFragment.this.getInteractionListener();
                    if(listener != null) {
                        Log.d(TAG, "Return checked %s", String.valueOf(checkbox.isChecked()));
                        listener.onCheckableOptionResult(args.getInt(DIALOG_TAG_KEY), true, checkbox.isChecked());
                    }
                }
            })
            .setView(rootLayout);

        // Adds the second button only for a non-empty label. Its handler reports positivePick
        // false, still together with the checkbox state.
        if(negativeButtonText != null && !negativeButtonText.isEmpty()){
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CheckableOptionDialogFragment.this.dismiss();

                    CheckableOptionDialogFragmentInteractionListener listener = CheckableOptionDialogFragment.this.getInteractionListener();
                    if(listener != null) {
                        listener.onCheckableOptionResult(args.getInt(DIALOG_TAG_KEY), false, checkbox.isChecked());
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * Prefers the parent fragment when it implements the interface, otherwise the activity;
     * returns null when neither does.
     */
    private CheckableOptionDialogFragmentInteractionListener getInteractionListener() {
        CheckableOptionDialogFragmentInteractionListener listener = null;

        Fragment parentFragment = this.getParentFragment();
        if(parentFragment != null && parentFragment instanceof CheckableOptionDialogFragmentInteractionListener) {
            listener = (CheckableOptionDialogFragmentInteractionListener)parentFragment;
        } else {
            Activity parentActivity = this.getActivity();
            if(parentActivity != null) {
                if(parentActivity instanceof CheckableOptionDialogFragmentInteractionListener) {
                    listener = (CheckableOptionDialogFragmentInteractionListener) parentActivity;
                }
            }
        }

        return listener;
    }

    public interface CheckableOptionDialogFragmentInteractionListener {
        /**
         * optionKey is the tag given to newInstance, or -1 when that tag was null.
         */
        void onCheckableOptionResult(Integer optionKey, boolean positivePick, boolean checkedResult);
    }
}
