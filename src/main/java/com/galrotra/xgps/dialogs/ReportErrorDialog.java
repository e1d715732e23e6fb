/*
 * Collects a categorised error report about a parcel, together with required free text, and
 * submits it as a support request through the Zendesk SDK. The location and feature data come from
 * the fragment arguments set by newInstance. onCreateDialog builds the form and keeps the radio
 * group and text field in fields. onStart then replaces the Submit handler so that an empty text
 * field blocks submission. sendMessage builds a subject from the checked category and a
 * description from the arguments and the typed text, then posts it asynchronously. On success it
 * notifies a host listener and closes the dialog.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.xgps.utils.Utils;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Locale;

import galrotra.xgps.R;

public class ReportErrorDialog extends DialogFragment {

    private final static String LAT_LONG_KEY = "LatLongKey";
    private final static String FEATURE_VALUES = "FeatureValues";
    private final static String TAG = "ReportErrorDialog";

    /**
     * The host listener is looked up only when a submission succeeds, not when the fragment
     * attaches.
     */
    private OnReportErrorDialogInteractionListener interactionListener;

    /**
     * These fields are set in onCreateDialog and read later by onStart and sendMessage, so both
     * rely on the dialog having been created first.
     */
    private RadioGroup radioGroup;
    private EditText editText;


    public static ReportErrorDialog newInstance(String featureValues, String locationString) {
        ReportErrorDialog fragment = new ReportErrorDialog();
        Bundle args = new Bundle();
        args.putString(FEATURE_VALUES, featureValues);
        args.putString(LAT_LONG_KEY, locationString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // location stays empty when there are no arguments, so the location line then shows
        // nothing.
        String location = "";

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.report_error_dialog, null);

        if ( getArguments() != null ) {
            getArguments().getString(FEATURE_VALUES);
            location = getArguments().getString(LAT_LONG_KEY);
        }

        radioGroup = (RadioGroup) rootView.findViewById(R.id.report_error_radio_group);
        editText = (EditText) rootView.findViewById(R.id.report_error_additional_info_input);

        // The first option is checked up front and given the theme colour, so a submission
        // normally carries a category.
        RadioButton button = (RadioButton) radioGroup.getChildAt(0);
        button.setChecked(true);
        button.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color));

        String string = getString(R.string.report_error_edit_text_title);
        // The string resource must contain "(required)", because the spans run from that marker to
        // one character short of the end. For example, a 30-character title with the marker at
        // index 20 is styled over indices 20 to 28. A missing marker gives -1, which setSpan
        // rejects.
        int i = string.indexOf("(required)");
        int textLength = string.length() - 1;
        SpannableString str = new SpannableString(string);
        str.setSpan(new StyleSpan(Typeface.ITALIC), i, textLength, 0);
        str.setSpan(new StyleSpan(Typeface.NORMAL), i, textLength, 0);
        // The true flag makes 14 a size in density-independent pixels rather than raw pixels.
        str.setSpan(new AbsoluteSizeSpan(14, true), i, textLength, 0);
        TextView dialogMessage = (TextView) rootView.findViewById(R.id.report_error_additional_info_title);
        dialogMessage.setText(str);


        // Combining the Done action with horizontal scrolling turned off lets long input wrap over
        // several lines while the keyboard still offers a Done key.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setHorizontallyScrolling(false);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done hides the keyboard and is reported as handled; other actions return false
                // and get default handling.
                if  ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    Utils.hideKeyboard(getActivity(), v);
                    handled = true;
                }
                return handled;
            }
        });

        // Every option is recoloured on each change: the checked one in the theme colour and the
        // rest in black, matching the initial state set above.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radio;
                for (int j = 0; j < radioGroup.getChildCount(); j++) {
                    radio = (RadioButton) radioGroup.getChildAt(j);
                    if (radio.isChecked()) {
                        radio.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color));
                    } else {
                        radio.setTextColor(Color.BLACK);
                    }
                }
            }
        });

        TextView locationText = (TextView) rootView.findViewById(R.id.report_error_lat_long);
        // Newlines are flattened to spaces so the location reads as a single line.
        locationText.setText(location.replace("\n", " "));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Submit gets a null listener here and its real handler in onStart, so validation can run
        // without the dialog closing itself.
        builder.setView(rootView).setPositiveButton("Submit", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }



    @Override
    public void onStart() {
        super.onStart();

        // An AlertDialog's buttons exist only once the dialog is shown, which is why they are
        // fetched here rather than in onCreateDialog.
        final AlertDialog dialog = (AlertDialog)getDialog();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTypeface(null, Typeface.BOLD);
        // Setting the button's own click listener bypasses the AlertDialog's automatic dismiss. An
        // empty field therefore only shows a toast, and the dialog stays open.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( editText.getText().toString().isEmpty() ) {
                    Toast.makeText(getActivity(), "Please enter Additional Information", Toast.LENGTH_SHORT).show();
                } else {
                    sendMessage();
                }
            }
        });

        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTypeface(null, Typeface.NORMAL);

        //in landscape mode for phones, maximize the extent of the dialog to fill the screen
        final int currentOrientation = getResources().getConfiguration().orientation  ;
        // The screen-filling size applies only to landscape on devices that TSUtils does not
        // classify as tablets. Other configurations keep the default dialog size.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && !TSUtils.isTablet(getActivity()) ) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }

    }


    /**
     * Builds the support request from the current form state. With a checked option labelled, say,
     * "Wrong boundary", the subject becomes "Parcel Error (Wrong boundary)". The description holds
     * the location, the feature data and then the additional information.
     */
    private void sendMessage(){

        final String defaultSubject = "Parcel Error";

        RadioButton button;

        String category = null;
        // A RadioGroup keeps at most one button checked, so category ends up as that button's
        // label. If nothing is checked it stays null, and the plain default subject is used.
        for (int j = 0; j < radioGroup.getChildCount(); j++) {
            button = (RadioButton) radioGroup.getChildAt(j);
            if (button.isChecked()) {
                category = ((RadioButton) radioGroup.getChildAt(j)).getText().toString();
            }
        }

        String subject = defaultSubject;
        if (category != null) {
            subject = String.format(Locale.US, "%s (%s)", defaultSubject, category);
        }

        StringBuilder builder = new StringBuilder();

        // Without arguments, the description holds only the additional-information section.
        if (getArguments() != null) {
            builder.append("Parcel Error Location:\n")
                    .append(getArguments().getString(LAT_LONG_KEY)).append("\n\n")
                    .append("Parcel Error Data:\n")
                    .append(getArguments().getString(FEATURE_VALUES));
        }

        builder.append(String.format(Locale.US, "\nAdditional Information: \n%s", editText.getText().toString() ));

        final CreateRequest request = new CreateRequest();
        request.setSubject(subject);
        request.setDescription(builder.toString());

        RequestProvider provider = ZendeskConfig.INSTANCE.provider().requestProvider();

        // The request is sent asynchronously, so these callbacks run later, when the fragment may
        // already be detached or recreated.
        provider.createRequest(request, new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest request) {

                // The listener is looked up at the moment of success, so it reflects whichever
                // parent fragment or activity the dialog is attached to then.
                interactionListener = getDialogInteractionListener();
                if ( interactionListener != null ) {
                    interactionListener.onReportSuccessfull();
                }

                // The dialog is dismissed only on success, and only while it is still added (a
                // reply after a rotation finds it detached). On error the reason is just logged,
                // and the dialog stays open with the input intact.
                if (isAdded()) {
                    dismiss();
                }
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Log.e(TAG, errorResponse.getReason() );
            }
        });
    }


    /**
     * Opens an email composer addressed to the support address resource, with the given text as
     * the body. If no app can handle ACTION_SEND, the failure is logged instead of propagating.
     */
    private void setUpEmailIntent(String values) {

        final String subject = getActivity().getString(R.string.map_error_title);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getActivity().getString(R.string.support_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, values);

        try {
            getActivity().startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("IndentifyFeatureArrayAdapter",
                    "Activity not Found");
        }
    }


    /**
     * Implemented by the parent fragment or activity to be told when a report was created.
     */
    public interface OnReportErrorDialogInteractionListener {
        public void onReportSuccessfull();
        public void onReportFailed();
    }

    /**
     * Uses the same lookup order as the other dialogs: a parent fragment that implements the
     * interface comes first, then the activity, otherwise null.
     */
    private OnReportErrorDialogInteractionListener getDialogInteractionListener() {

        OnReportErrorDialogInteractionListener result = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof OnReportErrorDialogInteractionListener) {
            result = (OnReportErrorDialogInteractionListener) parentFragment;
        } else {
            Activity activity = getActivity();
            if (activity != null && activity instanceof OnReportErrorDialogInteractionListener) {
                result = (OnReportErrorDialogInteractionListener) activity;
            }
        }

        return result;
    }

}
