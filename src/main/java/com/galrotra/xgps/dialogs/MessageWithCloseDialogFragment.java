package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import galrotra.xgps.R;

/**
 * This class is used as a dialog showing a title and a message with a close button
 */
public class MessageWithCloseDialogFragment extends DialogFragment {

    // Keys for the fragment arguments
    private static final String TITLE_KEY = "Title";
    private static final String MESSAGE_KEY = "Message";

    // Default constructor - left empty
    public MessageWithCloseDialogFragment() {}

    /**
     * Values go in the arguments so they survive recreation through the empty constructor.
     */
    public static MessageWithCloseDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        MessageWithCloseDialogFragment dialog = new MessageWithCloseDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Listener interface for the dialog; it declares no callbacks
     */
    public interface MessageWithCloseDialogListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE_KEY);
        String message = getArguments().getString(MESSAGE_KEY);

        // The custom layout holds the title, the message and the close control. The builder
        // therefore gets no title or buttons of its own.
        final View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.message_with_close, null);

        TextView titleText = (TextView) rootLayout.findViewById(R.id.message_with_close_title);
        TextView messageText = (TextView) rootLayout.findViewById(R.id.message_with_close_message);
        titleText.setText(title);
        messageText.setText(message);

        // Closing only dismisses the fragment; no listener is told.
        View close = rootLayout.findViewById(R.id.message_with_close_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageWithCloseDialogFragment.this.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog can also be dismissed by the default cancel behaviour, such as back, besides
        // the close view.
        builder.setView(rootLayout);
        return builder.create();
    }

    /**
     * Helper method used to find a listener for the fragment. First we try to find
     * parent fragment, then activity in which the fragment is hosted.
     */
    @Nullable
    private MessageWithCloseDialogListener getMessageWithCloseDialogInteractionListener() {
        // Try to get parent fragment
        MessageWithCloseDialogListener res = null;
        // A parent fragment that implements the listener takes precedence, then the activity; null
        // when neither does. The interface declares no callbacks.
        Fragment parentFragment = getParentFragment();
        if ((parentFragment != null) && (parentFragment instanceof MessageWithCloseDialogListener)) {
            res = (MessageWithCloseDialogListener)parentFragment;
        }
        else {
            // We were unable to find parent fragment, try to get activity
            Activity activity = getActivity();
            if ((activity != null) && (activity instanceof MessageWithCloseDialogListener)) {
                res = (MessageWithCloseDialogListener) activity;
            }
        }

        return res;
    }



}
