package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import galrotra.xgps.R;

/**
 * A {@link DialogFragment} that shows a title, a message and a positive and a negative button.
 */
public class SimpleTextDialogFragment extends DialogFragment
{
    /**
     * Argument keys for the Bundle. Button labels are absent when the three-argument newInstance
     * is used.
     */
    private static final String DIALOG_TAG_KEY = "DialogTag";
    private static final String TITLE_KEY = "Title";
    private static final String MESSAGE_KEY = "Message";
    private static final String POSITIVE_BUTTON_KEY = "PositiveButton";
    private static final String NEGATIVE_BUTTON_KEY = "NegativeButton";

    private View rootLayout;

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @return A new instance of fragment SimpleTextDialogFragment.
     */
    public static SimpleTextDialogFragment newInstance(Integer dialogTagKey, String title, String message)
    {
        SimpleTextDialogFragment fragment = new SimpleTextDialogFragment();
        Bundle args = new Bundle();
        // dialogTagKey is unboxed, so a null tag throws NullPointerException.
        args.putInt(DIALOG_TAG_KEY, dialogTagKey);
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @return A new instance of fragment SimpleTextDialogFragment.
     */
    public static SimpleTextDialogFragment newInstance(Integer dialogTagKey, String title, String message, String positiveButton, String negativeButton)
    {
        SimpleTextDialogFragment fragment = new SimpleTextDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TAG_KEY, dialogTagKey);
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BUTTON_KEY, positiveButton);
        args.putString(NEGATIVE_BUTTON_KEY, negativeButton);
        fragment.setArguments(args);
        return fragment;
    }

    public interface SimpleTextDialogFragmentInteractionListener
    {
        void onSimpleTextDialogResult(Integer dialogTag, boolean positiveButton);
    }

    public SimpleTextDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle args = getArguments();

        rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_simple_text_dialog, null);

        String title = args.getString(TITLE_KEY);
        String message = args.getString(MESSAGE_KEY);
        // Bundle.getString with a default also returns the default when null was stored. A null
        // label from the five-argument newInstance therefore still shows "OK" or "Cancel".
        String positiveButton = args.getString(POSITIVE_BUTTON_KEY, "OK");
        String negativeButton = args.getString(NEGATIVE_BUTTON_KEY, "Cancel");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog stays cancelable, and cancelling with back or an outside touch reports no
        // result to the listener.
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses first, then reports false. Nothing is reported if neither the
                        // parent fragment nor the activity implements the listener.
                        dismiss();
                        SimpleTextDialogFragmentInteractionListener listener = getLoginDialogInteractionListener();
                        if (listener != null) {
                            listener.onSimpleTextDialogResult(args.getInt(DIALOG_TAG_KEY), false);
                        }
                    }
                })
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Same order as the negative button, but reports true.
                        dismiss();
                        SimpleTextDialogFragmentInteractionListener listener = getLoginDialogInteractionListener();
                        if (listener != null) {
                            listener.onSimpleTextDialogResult(args.getInt(DIALOG_TAG_KEY), true);
                        }
                    }
                });

        return builder.create();

    }


    /**
     * Gets a callback implementation of {@link SimpleTextDialogFragmentInteractionListener} based on the
     * current parent Fragment of this dialog or the Activity that this Fragment is attached to.
     * This will return null if neither parents implement the callback
     *
     * @return null if neither parents implement the callback, or an implementation of {@link SimpleTextDialogFragmentInteractionListener}.
     */
    private SimpleTextDialogFragmentInteractionListener getLoginDialogInteractionListener()
    {
        SimpleTextDialogFragmentInteractionListener retVal = null;

        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof SimpleTextDialogFragmentInteractionListener)
        {
            retVal = (SimpleTextDialogFragmentInteractionListener) parent;
        }
        else
        {
            Activity act = getActivity();
            if (act != null && act instanceof SimpleTextDialogFragmentInteractionListener)
            {
                retVal = (SimpleTextDialogFragmentInteractionListener) act;
            }
        }

        return retVal;
    }


}
