/*
 * Shows a purchase prompt built from a custom layout and reports the user's yes or no to a
 * listener on the parent fragment or host activity. onCreateDialog inflates the purchase layout
 * into an AlertDialog with the same style as the referral prompt. It then attaches click handlers
 * to the close icon and the two buttons. Each handler finds the listener when clicked, passes its
 * decision on and dismisses the fragment, whether or not a listener exists.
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
 * Custom-layout purchase prompt. The close icon and the negative button report false, and the
 * positive button reports true. Only the two buttons send a Welmelio event.
 */
public class WelmelioPurchaseDialog extends DialogFragment {

    //Create a new instance of the dialog
    public static WelmelioPurchaseDialog newInstance() {
        // The instance carries no arguments, so nothing varies between prompts.
        WelmelioPurchaseDialog frag = new WelmelioPurchaseDialog();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_welmelio_purchase_dialog, null, false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.FriendReferralDialogStyle);

        alertDialog.setView(rootLayout);
        // Handlers are attached after create; they act on views inside rootLayout, which the
        // dialog already holds as its content.
        Dialog dialog = alertDialog.create();

        View closeIcon = rootLayout.findViewById(R.id.welmelio_purchase_close);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelmelioPurchaseDialogInteractionListener listener  = getInteractionListener();
                if(listener != null) {
                    listener.onWelmelioPurchaseDecision(false);
                }
                // The close icon reports false and sends no tracking event.
                WelmelioPurchaseDialog.this.dismiss();
            }
        });

        View negativeBtn = rootLayout.findViewById(R.id.welmelio_purchase_negative_button);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelmelioPurchaseDialogInteractionListener listener  = getInteractionListener();
                if(listener != null) {
                    listener.onWelmelioPurchaseDecision(false);
                }

                // The decline is sent to the Welmelio SDK only after the listener has been told
                // the answer.
                Welmelio.getInstance().trackEvent("Friend Referral Remind Me Later Activated");
                WelmelioPurchaseDialog.this.dismiss();
            }
        });

        View positiveBtn = rootLayout.findViewById(R.id.welmelio_purchase_positive_button);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelmelioPurchaseDialogInteractionListener listener  = getInteractionListener();
                if(listener != null) {
                    listener.onWelmelioPurchaseDecision(true);
                }

                // Acceptance is likewise tracked after the listener call and before the dismissal.
                Welmelio.getInstance().trackEvent("Friend Referral Prompt Accepted");
                WelmelioPurchaseDialog.this.dismiss();
            }
        });

        return dialog;
    }

    /**
     * The parent fragment comes first, then the host activity; null means neither implements the
     * interface, so clicks only dismiss.
     */
    private WelmelioPurchaseDialogInteractionListener getInteractionListener() {
        WelmelioPurchaseDialogInteractionListener listener = null;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof WelmelioPurchaseDialogInteractionListener) {
            listener = (WelmelioPurchaseDialogInteractionListener) parentFragment;
        } else {
            // get the parent activity
            Activity activity = getActivity();
            if (activity != null && activity instanceof WelmelioPurchaseDialogInteractionListener) {
                listener = (WelmelioPurchaseDialogInteractionListener) activity;
            }
        }

        return listener;
    }

    /**
     * Implemented by the parent fragment or the host activity to receive the decision.
     */
    public interface WelmelioPurchaseDialogInteractionListener {
        void onWelmelioPurchaseDecision(boolean userClickedYes);
    }
}
