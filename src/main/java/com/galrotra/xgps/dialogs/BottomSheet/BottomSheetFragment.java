/*
 * Shows a list of selectable items as a full-width dialog pinned to the bottom of the screen.
 * newInstance stores the title and items in the fragment arguments, and onCreateDialog reads them
 * back and inflates one row per item into the sheet's container. Tapping a row looks for a
 * listener on the parent fragment and then on the host activity, dismisses the sheet and passes
 * the tapped item on.
 */
package com.galrotra.xgps.dialogs.BottomSheet;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class BottomSheetFragment extends DialogFragment {

    /**
     * Receives the item the user tapped; the parent fragment is asked before the host activity.
     */
    public interface BottomSheetListener {
        void onBottomSheetSelection(BottomSheetItem selection);
    }

    /*
     * The keys to use for restoration.
     */
    private static final String TITLE_KEY = "Title";
    private static final String LIST_KEY = "List";

    public BottomSheetFragment() {
        //Must be empty to allow reconstruction
    }

    /**
     * The arguments bundle lets the title and items survive when the fragment is rebuilt through
     * the empty constructor. The list must be an ArrayList at runtime, or the cast throws
     * ClassCastException.
     */
    public static BottomSheetFragment newInstance(String title, List<BottomSheetItem> items) {
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putParcelableArrayList(LIST_KEY, (ArrayList<? extends Parcelable>) items);

        BottomSheetFragment fragment = new BottomSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE_KEY, null);
        List<BottomSheetItem> bottomSheetItemList = getArguments().getParcelableArrayList(LIST_KEY);

        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        // The title view is only made visible and filled when a title was given, so a null title
        // leaves it untouched.
        if(title != null) {
            TextView titleText = (TextView) dialogLayout.findViewById(R.id.bottom_sheet_title);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }

        LinearLayout container = (LinearLayout) dialogLayout.findViewById(R.id.bottom_sheet_container);
        // Rows are appended in list order, so the first item sits at the top of the sheet.
        for (int i = 0; i < bottomSheetItemList.size(); i++) {
            container.addView(getChildView(bottomSheetItemList.get(i)));
        }

        Dialog dialog = new Dialog(getActivity(), R.style.BottomSheet);
        dialog.setContentView(dialogLayout);
        // Full screen width with the height wrapping the rows, so the sheet grows with the item
        // count.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM); //Make the bottom sheet show at the bottom of the screen
        return dialog;
    }

    private View getChildView(final BottomSheetItem item) {
        View childView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_item, null);

        TextView textView = (TextView) childView.findViewById(R.id.bottom_sheet_item_text);
        textView.setText(item.getText());

        // A drawable ID of -1 marks an item without an icon; any other ID makes the image view
        // visible and loads that drawable.
        if(item.getDrawableID() != -1) {
            ImageView imageView = (ImageView) childView.findViewById(R.id.bottom_sheet_item_image);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), item.getDrawableID()));
        }

        childView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheetListener listener = getBottomInteractionListener();
                // If no listener is found, the tap does nothing and the sheet stays open;
                // otherwise the sheet closes before the selection is delivered.
                if(listener != null) {
                    BottomSheetFragment.this.dismiss();
                    listener.onBottomSheetSelection(item);
                }
            }
        });

        return childView;
    }

    private BottomSheetListener getBottomInteractionListener() {
        BottomSheetListener listener = null;
        // Null is returned when neither the parent fragment nor the activity implements the
        // interface.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof BottomSheetListener) {
            listener = (BottomSheetListener) parentFragment;
        } else {
            Activity activity = getActivity();
            if (activity != null && activity instanceof BottomSheetListener) {
                listener = (BottomSheetListener) activity;
            }
        }

        return listener;
    }
}
