/*
 * Asks the user whether to continue, pause or abandon a saved-maps conversion and reports the
 * choice to a listener. An integer tag passed through newInstance lets the receiver tell which
 * dialog answered. Continue is reported at once, while Pause and Abandon first open a confirmation
 * dialog built on the owner activity of the stored parent dialog, so onCreateDialog must have run
 * first. Confirming reports the decision and closes both dialogs, and cancelling the confirmation
 * shows the first dialog again. The listener is the parent fragment if it implements the
 * interface, otherwise the activity.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import galrotra.xgps.R;

public class ConversionDecisionDialog extends DialogFragment {

    /**
     * Argument key under which newInstance stores the caller's tag and onCreateDialog reads it
     * back.
     */
    private static final String DIALOG_TAG_KEY = "DialogTag";

    /**
     * The dialog built in onCreateDialog. The confirmation dialogs take their owner activity from
     * it and dismiss it or show it again.
     */
    private Dialog parentDialog;

    /**
     * The decision reported to the listener. Each constant carries an int id matching the cases in
     * fromValue.
     */
    public enum ConversionDecision
    {
        Abandon(0),
        Pause(1),
        Continue(2);

        private final int id;

        ConversionDecision(int id) {
            this.id = id;
        }

        /**
         * Maps an int back to a decision. Any id outside 0 to 2 falls to Continue, so fromValue(7)
         * yields Continue rather than failing.
         */
        public static ConversionDecision fromValue(int id) {
            switch (id) {
                case 0:
                    return Abandon;
                case 1:
                    return Pause;
                case 2:
                    return Continue;
                default:
                    return Continue;
            }
        }
    }

    /**
     * Implemented by the parent fragment or the hosting activity to receive the tag given to
     * newInstance along with the chosen decision.
     */
    public interface ConversionDecisionInteractionListener {
        void onConversionDecisionDialogResult(Integer dialogTag, ConversionDecision decision);
    }

    /**
     * putInt unboxes the tag into the argument bundle, so a null tag throws NullPointerException
     * here.
     */
    public static ConversionDecisionDialog newInstance(Integer dialogTagKey) {
        ConversionDecisionDialog fragment = new ConversionDecisionDialog();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TAG_KEY, dialogTagKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A bundle without the key gives -1 as the tag passed to the listener.
        final Integer dialogTag = getArguments().getInt(DIALOG_TAG_KEY, -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getString(R.string.cancel_saved_maps_conversion_title);
        String message = getString(R.string.cancel_saved_maps_conversion_message);
        String continueButton = getString(R.string.cancel_saved_maps_conversion_continue);
        String pauseButton = getString(R.string.cancel_saved_maps_conversion_pause);
        String abandonButton = getString(R.string.cancel_saved_maps_conversion_abandon);

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(continueButton, new DialogInterface.OnClickListener() {
                    // Continue needs no confirmation: the dialog is dismissed and the decision is
                    // reported straight away.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ConversionDecisionInteractionListener listener = getDecisionDialogInteractionListener();
                        if (listener != null) {
                            listener.onConversionDecisionDialogResult(dialogTag, ConversionDecision.Continue);
                        }
                    }
                })
                .setNegativeButton(pauseButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Pause and Abandon hand off to a confirmation dialog, and the tag is
                        // forwarded so the final report carries it.
                        showPauseDialog(dialogTag);
                    }
                })
                .setNeutralButton(abandonButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showAbandonDialog(dialogTag);
                    }
                });

        // Create the AlertDialog object and return it
        parentDialog = builder.create();

        return parentDialog;
    }

    private void showPauseDialog(final Integer dialogTag) {
        // The hosting DialogFragment sets the owner activity on its dialog, so this relies on the
        // dialog from onCreateDialog already being attached and shown.
        Activity myOwnerActivity = parentDialog.getOwnerActivity();
        // The listener is resolved now, while the fragment is attached, and captured for the
        // confirm button.
        final ConversionDecisionInteractionListener decisionListener = getDecisionDialogInteractionListener();

        String title = myOwnerActivity.getString(R.string.pause_saved_maps_title);
        String message = myOwnerActivity.getString(R.string.pause_saved_maps_message);
        String confirmButton = myOwnerActivity.getString(R.string.pause_saved_maps_confirm);
        String cancelButton = myOwnerActivity.getString(R.string.pause_saved_maps_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(myOwnerActivity);

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                    // Reports Pause before closing anything, then dismisses the first dialog and
                    // then this confirmation.
                    public void onClick(DialogInterface dialog, int id) {
                        if (decisionListener != null) {
                            decisionListener.onConversionDecisionDialogResult(dialogTag, ConversionDecision.Pause);
                        }
                        // Dismiss decision dialog
                        parentDialog.dismiss();
                        // Dismiss confirm dialog
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    // An AlertDialog closes itself after any button press, so the first dialog is
                    // already hidden while this confirmation is up. Cancelling shows it again so
                    // the user can choose once more.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        parentDialog.show();
                    }
                });

        AlertDialog pauseConfirmDialog = builder.create();

        pauseConfirmDialog.show();
    }

    private void showAbandonDialog(final Integer dialogTag) {
        Activity myOwnerActivity = parentDialog.getOwnerActivity();
        // Same flow as showPauseDialog, differing only in the strings and in reporting Abandon on
        // confirm.
        final ConversionDecisionInteractionListener decisionListener = getDecisionDialogInteractionListener();

        String title = myOwnerActivity.getString(R.string.abandon_saved_maps_title);
        String message = myOwnerActivity.getString(R.string.abandon_saved_maps_message);
        String confirmButton = myOwnerActivity.getString(R.string.abandon_saved_maps_confirm);
        String cancelButton = myOwnerActivity.getString(R.string.abandon_saved_maps_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(myOwnerActivity);

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (decisionListener != null) {
                            decisionListener.onConversionDecisionDialogResult(dialogTag, ConversionDecision.Abandon);
                        }
                        // Dismiss decision dialog
                        parentDialog.dismiss();
                        // Dismiss confirm dialog
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        parentDialog.show();
                    }
                });

        AlertDialog abandonConfirmDialog = builder.create();

        abandonConfirmDialog.show();
    }

    // Prefers the parent fragment as listener, otherwise falls back to the activity
    private ConversionDecisionInteractionListener getDecisionDialogInteractionListener() {
        // Returns null when neither the parent fragment nor the activity implements the interface,
        // and every caller then skips the report.
        ConversionDecisionInteractionListener listener = null;
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment != null && parentFragment instanceof ConversionDecisionInteractionListener) {
            listener = (ConversionDecisionInteractionListener) parentFragment;
        } else {
            Activity activity = this.getActivity();
            if (activity != null) {
                if (activity instanceof ConversionDecisionInteractionListener) {
                    listener = (ConversionDecisionInteractionListener) activity;
                }
            }
        }
        return listener;
    }

}
