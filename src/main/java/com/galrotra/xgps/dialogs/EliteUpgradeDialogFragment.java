/*
 * Collects a phone number and free-text details for an elite upgrade and files them as a support
 * request through the Zendesk SDK. Pressing send dismisses the dialog, then builds the request
 * with a subject from resources and a description holding both fields. The listener is the parent
 * fragment if it implements the interface, otherwise the activity. It is resolved before the
 * request is sent and is told whether the request succeeded or failed.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.briritia.utils.Log;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Locale;

import galrotra.xgps.R;

public class EliteUpgradeDialogFragment extends DialogFragment {

    /**
     * Tag is used for logging
     */
    private static final String TAG = "EliteUpgradeDialogFragment";

    /**
     * Receives the outcome of the support request from the request callbacks in sendMessage.
     */
    public interface OnEliteUpgradeDialogInteractionListener {
        void onReportSuccessful();
        void onReportFailed();
    }

    /**
     * Assigned in the request callbacks from the listener captured in sendMessage.
     */
    private OnEliteUpgradeDialogInteractionListener interactionListener;

    public static EliteUpgradeDialogFragment newInstance() {
        EliteUpgradeDialogFragment fragment = new EliteUpgradeDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_elite_upgrade_dialog, null, false);

        final EditText phoneNumber = (EditText) rootLayout.findViewById(R.id.elite_upgrade_phone_number);
        final EditText additionalInfo = (EditText) rootLayout.findViewById(R.id.elite_upgrade_additional_information);

        View send = rootLayout.findViewById(R.id.elite_upgrade_send_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both fields are read as plain strings before the dialog is dismissed and passed
                // on to sendMessage.
                String additionalInfoMessage = additionalInfo.getText().toString();
                String phoneNumberEntered = phoneNumber.getText().toString();

                // The dialog closes at once, and the request's result reaches the listener
                // afterwards rather than this dialog.
                EliteUpgradeDialogFragment.this.dismiss();
                EliteUpgradeDialogFragment.this.sendMessage(additionalInfoMessage, phoneNumberEntered);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootLayout);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void sendMessage(String additionalInfo, String phoneNumber) {

        String subject = getString(R.string.elite_upgrade_subject);
        // Builds the description with labels, e.g. phone 123 and info hi give \nPhone Number:
        // \n123\nAdditional Information: \nhi, while empty fields leave just the labels.
        String requestDescription = String.format(Locale.US, "\nPhone Number: \n%s", phoneNumber);
        requestDescription += String.format(Locale.US, "\nAdditional Information: \n%s", additionalInfo);

        CreateRequest createRequest = new CreateRequest();
        createRequest.setSubject(subject);
        createRequest.setDescription(requestDescription);

        RequestProvider provider = ZendeskConfig.INSTANCE.provider().requestProvider();
        // Resolved now rather than inside the callbacks; the note in onSuccess gives the reason.
        final OnEliteUpgradeDialogInteractionListener listener = getDialogInteractionListener();

        provider.createRequest(createRequest, new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest createRequest) {
                // The listener is looked up before the request goes out, while the fragment is
                // still attached, because the dialog was dismissed before the request went out.
                // If none was found then, the result is not reported.
                interactionListener = listener;
                if (interactionListener != null) {
                    interactionListener.onReportSuccessful();
                }

                EliteUpgradeDialogFragment.this.dismiss();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                // The error reason is logged, and the failure is reported to the captured listener
                // the same way a success is.
                Log.e(TAG, errorResponse.getReason());
                interactionListener = listener;
                if (interactionListener != null) {
                    interactionListener.onReportFailed();
                }

                EliteUpgradeDialogFragment.this.dismiss();
            }
        });
    }

    // Prefers the parent fragment as listener, otherwise falls back to the activity
    private OnEliteUpgradeDialogInteractionListener getDialogInteractionListener() {
        // Returns null when neither the parent fragment nor the activity implements the interface,
        // and both callbacks then skip the report.
        OnEliteUpgradeDialogInteractionListener listener = null;
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment != null && parentFragment instanceof OnEliteUpgradeDialogInteractionListener) {
            listener = (OnEliteUpgradeDialogInteractionListener) parentFragment;
        } else {
            Activity activity = this.getActivity();
            if (activity != null) {
                if (activity instanceof OnEliteUpgradeDialogInteractionListener) {
                    listener = (OnEliteUpgradeDialogInteractionListener) activity;
                }
            }
        }
        return listener;
    }
}
