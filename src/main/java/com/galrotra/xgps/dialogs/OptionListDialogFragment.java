/*
 * Presents a titled list of OptionListItem entries, with an optional message above it and a Cancel
 * button. newInstance stores the tag, title, message, button text and items in the arguments.
 * onCreateDialog reads them back, hands the items to an OptionListAdapter, and reports list taps
 * and Cancel to the listener from getOptionListDialogInteractionListener, which checks the parent
 * fragment before the activity. A list tap only reports the chosen item with the fragment as
 * sender and leaves the dialog open. Cancel notifies the listener and then dismisses.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotra.xgps.adapters.OptionListAdapter;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class OptionListDialogFragment extends DialogFragment {

    public interface OptionListDialogListener {
        /**
         * Called on every list tap. The dialog is not dismissed for it, so the receiver decides
         * whether to close it through sender.
         */
        void onOptionSelected(Integer dialogTag, OptionListItem option, OptionListDialogFragment sender);

        /**
         * Called after cancel
         * @param sender The dialog instance
         */
        void onOptionListDialogCancel(OptionListDialogFragment sender);
    }

    private static final String DIALOG_TAG_KEY = "DialogTag";
    private static final String TITLE_KEY = "Title";
    private static final String MESSAGE_KEY = "Message";
    private static final String BUTTON_TEXT = "Button";
    private static final String OPTION_ITEMS_KEY = "OptionItems";

    /**
     * putInt unboxes dialogTag, so a null tag throws NullPointerException here. Passing the items
     * through putParcelableArrayList requires OptionListItem to be Parcelable.
     */
    public static OptionListDialogFragment newInstance(Integer dialogTag, String title, String message, String buttonText, ArrayList<OptionListItem> optionListItems) {
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_TAG_KEY, dialogTag);
        bundle.putString(TITLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(BUTTON_TEXT, buttonText);
        bundle.putParcelableArrayList(OPTION_ITEMS_KEY, optionListItems);
        OptionListDialogFragment f = new OptionListDialogFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.option_list_dialog_layout, null, false);

        // message text view
        String message = getArguments().getString(MESSAGE_KEY);
        TextView messageTextView = (TextView) view.findViewById(R.id.option_list_dialog_message);

        // When the message is null or empty the view is set to GONE rather than INVISIBLE, so it
        // takes no space above the list.
        if (message != null && !message.isEmpty()) {
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        // title
        String title = getArguments().getString(TITLE_KEY, "Choose");
        // The same list backs the adapter and the click handler, so a tap's position is used
        // directly as an index into it.
        final List<OptionListItem> options = getArguments().getParcelableArrayList(OPTION_ITEMS_KEY);
        ListView listView = (ListView) view.findViewById(R.id.option_list_dialog_list);
        OptionListAdapter adapter = new OptionListAdapter(getActivity(), options);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                OptionListDialogFragment.OptionListDialogListener listener = getOptionListDialogInteractionListener();
                if(listener != null) {
                    listener.onOptionSelected(getArguments().getInt(DIALOG_TAG_KEY, -1), options.get(position), OptionListDialogFragment.this);
                }
            }
        });


        // The title falls back to "Choose" when none was stored or the stored value is null.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(title)
            .setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    OptionListDialogFragment.OptionListDialogListener listener = getOptionListDialogInteractionListener();
                    if(listener != null) {
                        listener.onOptionListDialogCancel(OptionListDialogFragment.this);
                    }
                    // The listener is told first, and the dialog is then dismissed whether or not
                    // a listener exists.
                    dismiss();
                }
            })
            .setView(view);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();


        return dialog;
    }

    /**
     * Get the interction listener
     * @return The listener
     */
    private OptionListDialogFragment.OptionListDialogListener getOptionListDialogInteractionListener() {
        // The parent fragment takes precedence over the activity; null is returned when neither
        // implements OptionListDialogListener.
        OptionListDialogFragment.OptionListDialogListener result = null;
        Fragment parentFragment = getParentFragment();
        if(parentFragment != null && parentFragment instanceof OptionListDialogFragment.OptionListDialogListener) {
            result = (OptionListDialogFragment.OptionListDialogListener)parentFragment;
        }
        else {
            Activity activity = getActivity();
            if(activity != null && activity instanceof OptionListDialogFragment.OptionListDialogListener) {
                result = (OptionListDialogFragment.OptionListDialogListener)activity;
            }
        }
        return result;
    }

}
