/*
 * Shows a list of text choices in an alert dialog and reports to the parent fragment which choice
 * was tapped, or that Cancel was pressed. newInstance stores the choices in the fragment
 * arguments, and onCreateDialog reads them back into an adapter behind the list in a custom
 * layout. Results go only to a parent fragment that implements MediaActionDialogListener, so the
 * dialog has to be shown through that fragment's child fragment manager for any callback to
 * arrive.
 */
package com.galrotra.xgps.content;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class MediaActionDialogFragment extends DialogFragment {

    /**
     * Callbacks for the parent fragment: onItemClick receives the zero-based row position as it
     * appears in the list, and onMediaActionCancel is only called for the Cancel button.
     */
    public interface MediaActionDialogListener {
        void onItemClick(MediaActionDialogFragment dialog, int position);

        void onMediaActionCancel(MediaActionDialogFragment dialog);
    }

    private static final String ITEMS_KEY = "Items";

    public static MediaActionDialogFragment newInstance(ArrayList<String> items)
    {
        MediaActionDialogFragment dialog = new MediaActionDialogFragment();

        Bundle arguments = new Bundle();
        // Keeping the items in the arguments bundle lets onCreateDialog read them again whenever
        // the dialog is created.
        arguments.putStringArrayList(ITEMS_KEY, items);
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on the arguments written by newInstance, so the fragment must be built through
        // that factory.
        List<String> items = getArguments().getStringArrayList(ITEMS_KEY);
        String[] charItems = items.toArray(new String[items.size()]);

        View v = getActivity().getLayoutInflater().inflate(R.layout.media_action_dialog_layout, null);
        ListView list = (ListView)v.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog is dismissed before the parent is told, so the listener runs with the
                // dialog already closing.
                MediaActionDialogFragment.this.dismiss();

                // Notify Parent that button clicked
                Fragment parentFragment = MediaActionDialogFragment.this.getParentFragment();
                // Without a listening parent fragment the tap only closes the dialog and nothing
                // is reported.
                if (parentFragment instanceof MediaActionDialogListener) {
                    ((MediaActionDialogListener) parentFragment).onItemClick(MediaActionDialogFragment.this, position);
                }
            }
        });
        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.action_dialog_item_layout, charItems);
        list.setAdapter(itemsAdapter);


        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_photo_action)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // The alert dialog closes itself after a negative button press, so only the
                    // parent needs to be notified here.
                    public void onClick(DialogInterface dialog, int id) {

                        Fragment parentFragment = MediaActionDialogFragment.this.getParentFragment();
                        if (parentFragment instanceof MediaActionDialogListener) {
                            ((MediaActionDialogListener)parentFragment).onMediaActionCancel(MediaActionDialogFragment.this);
                        }
                    }
                }).setView(v);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
