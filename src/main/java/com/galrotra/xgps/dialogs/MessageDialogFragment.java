package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/**
 * This class is used as a dialog showing a message with a single button
 *
 * Interfaces:
 *      MessageDialogListener - interface used to be notified when the button is pressed
 */
public class MessageDialogFragment extends DialogFragment {

    // Keys for the fragment arguments
    private static final String TITLE_KEY = "Title";
    private static final String MESSAGE_KEY = "Message";
    private static final String BUTTON_TEXT  = "Button";

    /**
     * Interface used to communicate action results
     */
    public interface MessageDialogListener {
        /**
         * The fragment itself is passed, so a host showing several of these can tell them apart.
         */
        void onMessageDialogOk(MessageDialogFragment dialog);
    }

    // Default constructor - left empty
    public MessageDialogFragment() {}

    /**
     * Values go in the arguments so they survive recreation through the empty constructor.
     */
    public static MessageDialogFragment newInstance(String title, String message, String buttonText) {
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(BUTTON_TEXT, buttonText);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE_KEY);
        String message = getArguments().getString(MESSAGE_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
               .setMessage(message)
                .setNegativeButton(getArguments().getString(BUTTON_TEXT, "OK") , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is notified before the dismiss, while the fragment is still
                        // attached.
                        MessageDialogListener delegate = getMessageDialogInteractionListener();
                        if (delegate != null)
                            delegate.onMessageDialogOk(MessageDialogFragment.this);

                        // Dismissing can throw, for example after the host has saved its state.
                        // The exception is swallowed so the button press still completes.
                        try {
                            MessageDialogFragment.this.dismiss();
                        }
                        catch (Exception e) {
                            // failures to dismiss are ignored
                        }
                    }
                });

        return builder.create();
    }


    /**
     * Helper method used to find a listener for the fragment. First we try to find
     * parent fragment, then activity in which the fragment is hosted.
     */
    @Nullable
    private MessageDialogListener getMessageDialogInteractionListener() {
        // Try to get parent fragment
        MessageDialogListener res = null;
        // A parent fragment that implements the listener takes precedence, then the activity; null
        // when neither does.
        Fragment parentFragment = getParentFragment();
        if ((parentFragment != null) && (parentFragment instanceof MessageDialogListener)) {
            res = (MessageDialogListener)parentFragment;
        }
        else {
            // We were unable to find parent fragment, try to get activity
            Activity activity = getActivity();
            if ((activity != null) && (activity instanceof MessageDialogListener)) {
                res = (MessageDialogListener) activity;
            }
        }
        return res;
    }
}
