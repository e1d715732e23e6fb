package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/**
 * A retry dialog whose title, message and both button labels are given by the caller. The answer
 * goes, with the caller's tag, to the parent fragment if it implements EditableRetryDialogListener,
 * otherwise to the activity. The listener dismisses the dialog.
 */
public class EditableRetryDialog extends DialogFragment {

    private static final String TITLE_KEY = "Title";
    private static final String MESSAGE_KEY = "Message";
    private static final String POSITIVE_BUTTON_KEY = "PositiveButton";
    private static final String NEGATIVE_BUTTON_KEY = "NegativeButton";
    private static final String DIALOG_TAG_KEY = "DialogTag";

    public interface EditableRetryDialogListener {
        /**
         * @param positive true for the positive button, false for the negative one
         * @param tag      the tag given to newInstance, null if none was given
         */
        void onEditableDialogResult(boolean positive, Integer tag, EditableRetryDialog dialog);
    }

    public EditableRetryDialog() {
        // Required empty public constructor
    }

    public static EditableRetryDialog newInstance(String title, String message, String positiveButton,
                                                  String negativeButton, Integer dialogTag) {
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BUTTON_KEY, positiveButton);
        args.putString(NEGATIVE_BUTTON_KEY, negativeButton);
        // A null tag is not stored, so it reads back as null.
        if (dialogTag != null) {
            args.putInt(DIALOG_TAG_KEY, dialogTag);
        }
        EditableRetryDialog dialog = new EditableRetryDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelling with back or an outside touch, where allowed, reports nothing.
        builder.setTitle(args.getString(TITLE_KEY))
                .setMessage(args.getString(MESSAGE_KEY))
                .setPositiveButton(args.getString(POSITIVE_BUTTON_KEY, "Retry"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendResult(true);
                    }
                })
                .setNegativeButton(args.getString(NEGATIVE_BUTTON_KEY, "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendResult(false);
                    }
                });

        return builder.create();
    }

    private void sendResult(boolean positive) {
        Bundle args = getArguments();
        Integer tag = args.containsKey(DIALOG_TAG_KEY) ? Integer.valueOf(args.getInt(DIALOG_TAG_KEY)) : null;
        EditableRetryDialogListener listener = getEditableRetryDialogListener();
        if (listener != null) {
            listener.onEditableDialogResult(positive, tag, this);
        }
    }

    /**
     * The parent fragment first, then the activity; null if neither implements the listener.
     */
    private EditableRetryDialogListener getEditableRetryDialogListener() {
        Fragment parent = getParentFragment();
        if (parent instanceof EditableRetryDialogListener) {
            return (EditableRetryDialogListener) parent;
        }
        Activity activity = getActivity();
        if (activity instanceof EditableRetryDialogListener) {
            return (EditableRetryDialogListener) activity;
        }
        return null;
    }
}
