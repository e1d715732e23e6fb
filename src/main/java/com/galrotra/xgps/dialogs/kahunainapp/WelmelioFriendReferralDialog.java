/*
 * Shows a referral prompt built from a custom layout and reports the user's choice to a listener
 * on the parent fragment or, failing that, the host activity. onCreateDialog inflates the layout,
 * wraps it in a styled AlertDialog and then wires click handlers on three views in that layout.
 * Each handler looks up the listener when it is clicked, reports a decision and dismisses the
 * fragment.
 */
package com.galrotra.xgps.dialogs.kahunainapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.welmelio.sdk.Welmelio;

import galrotra.xgps.R;

/**
 * Custom-layout referral prompt. The close icon and the negative button report false, and the
 * positive button reports true. Only the two buttons send a Welmelio event.
 */
public class WelmelioFriendReferralDialog extends DialogFragment {

    //Create a new instance of the dialog
    public static WelmelioFriendReferralDialog newInstance() {
        // No arguments are set, so every instance shows the same prompt.
        WelmelioFriendReferralDialog frag = new WelmelioFriendReferralDialog();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflating with a null root leaves the view unattached until setView hands it to the
        // builder.
        View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_welmelio_friend_referral_dialog, null, false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.FriendReferralDialogStyle);

        alertDialog.setView(rootLayout);
        // The handlers below are attached to views inside rootLayout, which the created dialog
        // already holds, so wiring them after create still takes effect.
        Dialog dialog = alertDialog.create();

        View closeIcon = rootLayout.findViewById(R.id.welmelio_friend_referral_close);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up on each click rather than cached, so it reflects the
                // parent fragment and activity current at that moment.
                WelmelioFriendReferralDialogInteractionListener listener  = getInteractionListener();
                if(listener != null) {
                    listener.onWelmelioFriendReferralDecision(false);
                }
                // Dismissal runs even when no listener was found, so the prompt still closes.
                WelmelioFriendReferralDialog.this.dismiss();
            }
        });

        View negativeBtn = rootLayout.findViewById(R.id.welmelio_friend_referral_negative_button);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelmelioFriendReferralDialogInteractionListener listener  = getInteractionListener();
                if(listener != null) {
                    listener.onWelmelioFriendReferralDecision(false);
                }

                // The decline is recorded with the Welmelio SDK only after the listener has been
                // told.
                Welmelio.getInstance().trackEvent("Friend Referral Remind Me Later Activated");
                WelmelioFriendReferralDialog.this.dismiss();
            }
        });

        View positiveBtn = rootLayout.findViewById(R.id.welmelio_friend_referral_positive_button);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelmelioFriendReferralDialogInteractionListener listener  = getInteractionListener();
                if(listener != null) {
                    listener.onWelmelioFriendReferralDecision(true);
                }

                // Acceptance is tracked after the listener call and before the dismissal.
                Welmelio.getInstance().trackEvent("Friend Referral Prompt Accepted");
                WelmelioFriendReferralDialog.this.dismiss();
            }
        });

        return dialog;
    }

    /**
     * The parent fragment wins when it implements the interface; otherwise the host activity is
     * checked, and null is returned when neither does, in which case clicks only dismiss.
     */
    private WelmelioFriendReferralDialogInteractionListener getInteractionListener() {
        WelmelioFriendReferralDialogInteractionListener listener = null;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof WelmelioFriendReferralDialogInteractionListener) {
            listener = (WelmelioFriendReferralDialogInteractionListener) parentFragment;
        } else {
            // get the parent activity
            Activity activity = getActivity();
            if (activity != null && activity instanceof WelmelioFriendReferralDialogInteractionListener) {
                listener = (WelmelioFriendReferralDialogInteractionListener) activity;
            }
        }

        return listener;
    }

    public interface WelmelioFriendReferralDialogInteractionListener {
        void onWelmelioFriendReferralDecision(boolean userClickedYes);
    }
}
