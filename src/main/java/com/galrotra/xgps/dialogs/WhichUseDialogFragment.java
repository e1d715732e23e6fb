/*
 * Shows a non-cancellable informational dialog built from a layout, closed either by a close view
 * inside that layout or by the Ok button. Both paths go through dismissAndGoBack, which reports
 * the caller's dialog tag to the parent fragment or activity listener and then dismisses.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import galrotra.xgps.R;

/**
 * Use the {@link WhichUseDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WhichUseDialogFragment extends DialogFragment
{
    /**
     * Written by newInstance and read back only in dismissAndGoBack.
     */
    private static final String DIALOG_TAG_KEY = "DialogTag";

    public interface OnWhichUseInteractionListener
    {
        void onDismissWhichUse(int dialogTag);
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @return A new instance of fragment WhichUseDialogFragment.
     */
    public static WhichUseDialogFragment newInstance(int dialogTag)
    {
        WhichUseDialogFragment fragment = new WhichUseDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TAG_KEY, dialogTag);
        fragment.setArguments(args);
        return fragment;
    }


    public WhichUseDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootLayout = inflater.inflate(R.layout.fragment_which_use_dialog, null, false);

        View close = rootLayout.findViewById(R.id.which_use_close);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissAndGoBack();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootLayout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dismissAndGoBack();
                    }
                })
                .setCancelable(false);
        // DialogFragment applies its own cancelable flag to the dialog it hosts, so the flag is
        // set on the fragment too; back presses and outside taps then cannot close the dialog
        // without the listener being told.
        setCancelable(false);

        return builder.create();
    }

    /**
     * The listener is looked up and called before dismiss, while the fragment is still attached to
     * its host.
     */
    private void dismissAndGoBack()
    {
        Bundle args = getArguments();
        // A missing key reads as 0.
        int dialogTag = args.getInt(DIALOG_TAG_KEY);

        OnWhichUseInteractionListener target = getInteractionListener();
        if (target != null)
        {
            target.onDismissWhichUse(dialogTag);
        }

        dismiss();
    }


    /**
     * The parent fragment is preferred; the activity is used only when there is no parent or it
     * does not implement the interface; null means nobody is notified.
     */
    private OnWhichUseInteractionListener getInteractionListener()
    {
        OnWhichUseInteractionListener target = null;

        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof OnWhichUseInteractionListener)
        {
            target = (OnWhichUseInteractionListener) parent;
        }
        else
        {
            Activity act = getActivity();
            if (act != null && act instanceof OnWhichUseInteractionListener)
            {
                target = (OnWhichUseInteractionListener) act;
            }
        }

        return target;
    }


}
