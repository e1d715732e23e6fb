/*
 * Builds an AlertDialog whose content depends on which keys the arguments bundle carries, and
 * reports button choices to a listener. newInstance adds the message to the caller's extras and
 * makes that bundle the arguments. onCreateDialog checks the trial key first, then the action key,
 * and otherwise falls back to a plain message. The trial and action buttons look up the listener
 * on the parent fragment or host activity when clicked, while the plain message's button only
 * dismisses.
 */
package com.galrotra.xgps.dialogs.kahunainapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.briritia.utils.Log;

import galrotra.xgps.R;

/**
 * Builds one of three dialogs from the argument keys: trial expiring, a Welmelio action prompt, or a
 * plain message with an OK button.
 */
public class WelmelioInAppDialog extends DialogFragment {

    /**
     * The first method receives the trial-expiring choice; the second receives an action prompt's
     * choice together with the action it concerns.
     */
    public interface WelmelioInAppDialogInteractionListener {
        void onWelmelioInAppDialogResult(boolean takeAction);
        void onWelmelioActionDialogResult(boolean takeAction, ActionIdentifier action);
    }

    /**
     * Only whether a value is present under this key matters; the value itself is never read.
     */
    private static final String EXPIRED_TRIAL_KEY = "k_trial_identifier";
    private static final String ACTION_IDENTIFIER = "k_action_identifier";
    private static final String MESSAGE_KEY = "InAppMessage";

    private final static int LEAVE_REVIEW_DIALOG = 0;
    private final static int LEAVE_FEEDBACK_DIALOG = 1;

    //The in-app actions supported by Welmelio
    public enum ActionIdentifier {
        /**
         * Each constant carries the numeric ID that arrives as a string under the action key.
         */
        Purchase(200),
        Review(201);

        private final int id;

        ActionIdentifier(int id) {
            this.id = id;
        }

        /**
         * Maps a Welmelio action ID to its constant, for example 201 to Review. Any other ID returns
         * null.
         */
        public static ActionIdentifier fromValue(int id) {
            switch (id) {
                case 200: return Purchase;
                case 201: return Review;
            }

            return null;
        }
    }

    //The in-app styles supported by Welmelio
    public enum StyleIdentifier {
        Purchase(300);

        private final int id;

        StyleIdentifier(int id) {
            this.id = id;
        }

        /**
         * Maps style IDs as fromValue does for actions: 300 gives Purchase, and any other ID gives
         * null.
         */
        public static StyleIdentifier fromValue(int id) {
            switch (id) {
                case 300: return Purchase;
            }

            return null;
        }
    }

    public WelmelioInAppDialog() {
        //Must be empty to allow reconstruction
    }
    //Create a new instance of the dialog
    public static WelmelioInAppDialog newInstance(String message, Bundle extras) {
        WelmelioInAppDialog frag = new WelmelioInAppDialog();
        // The message is written into the caller's own extras bundle, which then becomes the
        // arguments, so extras must not be null, and the other keys in it choose the dialog type.
        extras.putString(MESSAGE_KEY, message);
        frag.setArguments(extras);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Bundle bundle = getArguments();

        // These defaults serve the plain-message branch; the trial branch overrides both.
        String title = "Trailview";
        String message = bundle.getString(MESSAGE_KEY);
        Log.i("In-App", "Received In-App Message");

        String positiveButtonText = "OK";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // The icon is set on every dialog type before the branch chooses the rest.
        alertDialog.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_logo));

        // Because the trial key is checked first, a bundle carrying both a trial key and an action
        // key gets the trial-expiring dialog.
        if(bundle.getString(EXPIRED_TRIAL_KEY, null) != null) {
            title = "Trial Expiring";
            positiveButtonText = "Purchase";
            String negativeButtonText = "Not Now";
            //Create the dialog
            alertDialog.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The fragment is dismissed before the listener hears the result.
                            WelmelioInAppDialog.this.dismiss();

                            WelmelioInAppDialogInteractionListener listener  = getInteractionListener();
                            if(listener != null) {
                                listener.onWelmelioInAppDialogResult(false);
                            }
                        }
                    })
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WelmelioInAppDialog.this.dismiss();

                            WelmelioInAppDialogInteractionListener listener  = getInteractionListener();
                            if(listener != null) {
                                listener.onWelmelioInAppDialogResult(true);
                            }
                        }
                    });
        } else if(bundle.getString(ACTION_IDENTIFIER, null) != null) {
            // The action ID is stored as a string and parsed here, and a non-numeric value throws
            // NumberFormatException. For example, "201" parses to 201, which fromValue maps to
            // Review.
            int actionIdentifier = Integer.parseInt(bundle.getString(ACTION_IDENTIFIER));
            ActionIdentifier action = ActionIdentifier.fromValue(actionIdentifier);
            if (action == null) {
                // Without this, DialogFragment.onActivityCreated dereferences the null dialog.
                setShowsDialog(false);
                return null;
            }

            // Review is the only action with a prompt; Purchase, the other constant, reaches
            // default and the method returns null.
            switch (action) {
                case Review:
                    // This prompt takes its title and both button labels from string resources and
                    // sets no message.
                    alertDialog.setTitle(getString(R.string.welmelio_review_prompt_title));

                    alertDialog.setPositiveButton(getString(R.string.welmelio_review_prompt_positive_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Unlike the trial buttons, these handlers never call dismiss; they
                            // only pass the choice and the Review action on.
                            WelmelioInAppDialogInteractionListener listener  = getInteractionListener();
                            if(listener != null) {
                                listener.onWelmelioActionDialogResult(true, ActionIdentifier.Review);
                            }
                        }
                    });

                    alertDialog.setNegativeButton(getString(R.string.welmelio_review_prompt_negative_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            WelmelioInAppDialogInteractionListener listener  = getInteractionListener();
                            if(listener != null) {
                                listener.onWelmelioActionDialogResult(false, ActionIdentifier.Review);
                            }
                        }
                    });

                    break;
                default: return null;
            }
        } else {
            //Create the dialog
            alertDialog.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        // The plain message tells no listener anything; its single button only
                        // closes the fragment.
                        public void onClick(DialogInterface dialog, int which) {
                            WelmelioInAppDialog.this.dismiss();
                        }
                    });
        }

        dialog = alertDialog.create();

        return dialog;
    }

    /**
     * The parent fragment is asked first, then the host activity, and null is returned when
     * neither implements the interface, so a click then reports nothing.
     */
    private WelmelioInAppDialogInteractionListener getInteractionListener() {
        WelmelioInAppDialogInteractionListener listener = null;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof WelmelioInAppDialogInteractionListener) {
            listener = (WelmelioInAppDialogInteractionListener) parentFragment;
        } else {
            // get the parent activity
            Activity activity = getActivity();
            if (activity != null && activity instanceof WelmelioInAppDialogInteractionListener) {
                listener = (WelmelioInAppDialogInteractionListener) activity;
            }
        }

        return listener;
    }

}
