/*
 * Shows a single-line text prompt as an AlertDialog whose title, initial text or hint, and button
 * labels come from fragment arguments set by one of two newInstance factories. onCreateDialog
 * reads those arguments, fills the EditText from the inflated layout and wires both buttons. Each
 * button asks the host window to keep the soft keyboard hidden, dismisses the dialog, then reports
 * to a listener looked up at click time, parent fragment first and host activity second. The
 * positive button passes the field's current text, the negative passes null, and both pass the
 * caller's tag so one listener can tell several prompts apart.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.briritia.utils.Log;

import galrotra.xgps.R;

public class EnterTextDialogFragment extends DialogFragment {

    private static final String TAG = "EnterNameDialog";

    // Keys for the fragment arguments
    private static final String DIALOG_TAG_KEY = "DialogTag";
    private static final String TITLE_KEY = "ObjectType";
    private static final String DEFAULT_TEXT_KEY = "DefaultName";
    private static final String DEFAULT_IS_HINT_KEY = "DefaultIsHint";
    private static final String POSITIVE_BUTTON_KEY = "PositiveButton";
    private static final String NEGATIVE_BUTTON_KEY = "NegativeButton";

    // Default constructor - left empty
    public EnterTextDialogFragment() {}

    /**
     * Builds a prompt with default labels: the button keys are left out, so onCreateDialog falls
     * back to "OK" and "Cancel".
     */
    public static EnterTextDialogFragment newInstance(Integer dialogTag, String title,
                                                      String defaultName, boolean defaultNameIsHint) {
        EnterTextDialogFragment dialog = new EnterTextDialogFragment();
        Bundle args = new Bundle();
        // Only a non-null tag is stored, because putInt takes a primitive int and unboxing null
        // would throw.
        if (dialogTag != null)
            args.putInt(DIALOG_TAG_KEY, dialogTag);
        args.putString(TITLE_KEY, title);
        args.putString(DEFAULT_TEXT_KEY, defaultName);
        args.putBoolean(DEFAULT_IS_HINT_KEY, defaultNameIsHint);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Same as the four-argument factory but also stores button labels; a null label is read back
     * through getString with a default and still becomes "OK" or "Cancel".
     */
    public static EnterTextDialogFragment newInstance(Integer dialogTag, String title,
                                                      String defaultName,
                                                      String positiveButton, String negativeButton,
                                                      boolean defaultNameIsHint) {
        EnterTextDialogFragment dialog = new EnterTextDialogFragment();
        Bundle args = new Bundle();
        if (dialogTag != null)
            args.putInt(DIALOG_TAG_KEY, dialogTag);
        args.putString(TITLE_KEY, title);
        args.putString(DEFAULT_TEXT_KEY, defaultName);
        args.putBoolean(DEFAULT_IS_HINT_KEY, defaultNameIsHint);
        args.putString(POSITIVE_BUTTON_KEY, positiveButton);
        args.putString(NEGATIVE_BUTTON_KEY, negativeButton);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Interface used to communicate action results
     */
    public interface EnterTextDialogFragmentInteractionListener {
        // Called when user presses OK or Cancel. On Cancel the "text" argument is null
        void onEnterTextDialogResult(Integer dialogTag, boolean positiveResult, String text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");

        // Arguments must have been set through a newInstance factory; with the empty constructor
        // alone they are null here.
        final Bundle args = getArguments();
        // Inflated with no parent because AlertDialog.Builder.setView attaches the view to the
        // dialog later.
        final View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_enter_text_dialog, null);
        String typeName = args.getString(TITLE_KEY, "Name");
        final String defaultName = args.getString(DEFAULT_TEXT_KEY);
        // Defaults to 1 when no tag was stored, so a caller that passed null to newInstance
        // receives tag 1 in the callback.
        final int dialogTag = args.getInt(DIALOG_TAG_KEY, 1);
        final boolean defaultNameIsHint = args.getBoolean(DEFAULT_IS_HINT_KEY);
        final String positiveButton = args.getString(POSITIVE_BUTTON_KEY, "OK");
        final String negativeButton = args.getString(NEGATIVE_BUTTON_KEY, "Cancel");

        final EditText enterText = (EditText)rootLayout.findViewById(R.id.enter_text_dialog_text);
        // As a hint the default is only shown in an empty field and is not part of the result:
        // pressing the positive button without typing returns "" rather than the hint.
        if (defaultNameIsHint) {
            enterText.setHint(defaultName);
        }
        else {
            // Otherwise the default becomes real editable content, so with default "Route 1" and
            // no edits the positive button returns "Route 1"; a null default gives an empty field.
            enterText.append(defaultName != null ? defaultName : "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(typeName)
               .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       Log.d(TAG, "Cancel Pressed");

                       // getActivity() is null once the fragment is detached, in which case the
                       // keyboard request is skipped.
                       Activity activity = getActivity();
                       if (activity != null)
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                       dialog.dismiss();
                       EnterTextDialogFragmentInteractionListener delegate = getEnterNameteractionListener();
                       if (delegate != null)
                           delegate.onEnterTextDialogResult(dialogTag, false, null);
                   }
               })
               .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       Log.d(TAG, "Ok Pressed");

                       Activity activity = getActivity();
                       if (activity != null)
                           activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                       dialog.dismiss();
                       EnterTextDialogFragmentInteractionListener delegate = getEnterNameteractionListener();
                       // The text is read at click time, so it reflects whatever the user typed,
                       // not the initial default.
                       if (delegate != null)
                           delegate.onEnterTextDialogResult(dialogTag, true, enterText.getText().toString());
                   }
               })
               .setView(rootLayout);

        Dialog res = builder.create();

        return res;
    }

    /**
     * Helper method used to find a listener for the fragment. First we try to find
     * parent fragment, then activity in which the fragment is hosted.
     */
    @Nullable
    private EnterTextDialogFragmentInteractionListener getEnterNameteractionListener() {
        // Try to get parent fragment
        EnterTextDialogFragmentInteractionListener res = null;
        Fragment parentFragment = getParentFragment();
        // A parent fragment that does not implement the interface is passed over and the host
        // activity is tried instead.
        if ((parentFragment != null) && (parentFragment instanceof EnterTextDialogFragmentInteractionListener)) {
            res = (EnterTextDialogFragmentInteractionListener)parentFragment;
        }
        else {
            // We were unable to find parent fragment, try to get activity
            Activity activity = getActivity();
            if ((activity != null) && (activity instanceof EnterTextDialogFragmentInteractionListener)) {
                res = (EnterTextDialogFragmentInteractionListener) activity;
            }
        }
        // Null when neither the parent nor the activity implements the interface; both click
        // handlers then drop the result.
        return res;
    }

}
