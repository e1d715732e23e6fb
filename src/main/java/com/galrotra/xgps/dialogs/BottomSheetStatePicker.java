/*
 * Dialog fragment that shows a list of OptionListItem values in a bottom-anchored sheet and
 * reports the confirmed choice to a listener. The list arrives through the arguments bundle
 * written by newInstance. onCreateDialog fills a ListView through CustomOptionListAdapter, and a
 * row tap records selectedItem and redraws the list so getView highlights only that item. The
 * positive button hands selectedItem to the BottomSheetStatePickerListener found on the parent
 * fragment or else the activity, then dismisses; the negative button only dismisses.
 */
package com.galrotra.xgps.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class BottomSheetStatePicker extends DialogFragment {
    /**
     * Item tapped most recently; it stays null until a row is tapped, and while it is null the
     * positive button does nothing.
     */
    private OptionListItem selectedItem;
    private static final String PRODUCT_LIST_KEY = "Product_List";

    /**
     * The list is kept in the arguments bundle so the fragment can rebuild it after recreation; it
     * must be an ArrayList because of the cast.
     */
    public static BottomSheetStatePicker newInstance(Integer dialogTag, List<OptionListItem> products) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(BottomSheetStatePicker.PRODUCT_LIST_KEY,
                (ArrayList<OptionListItem>) products);

        BottomSheetStatePicker bottomSheetFragment = new BottomSheetStatePicker();
        bottomSheetFragment.setArguments(args);
        return bottomSheetFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<OptionListItem> products = getArguments().getParcelableArrayList(BottomSheetStatePicker.PRODUCT_LIST_KEY);

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_state_picker, null);

        final ListView productList = (ListView) contentView.findViewById(R.id.bottom_sheet_state_picker_list);
        final CustomOptionListAdapter adapter = new CustomOptionListAdapter(getActivity(), products);
        productList.setAdapter(adapter);

        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Highlights the tapped row at once; the notifyDataSetChanged that follows makes
                // getView repaint the visible rows, which clears the previous highlight.
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color_transparent));
                selectedItem = adapter.getItem(position);
                ((BaseAdapter) productList.getAdapter()).notifyDataSetChanged();
            }
        });

        View negativeButton = contentView.findViewById(R.id.bottom_sheet_state_picker_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 dismiss();
            }
        });

        View positiveButton = contentView.findViewById(R.id.bottom_sheet_state_picker_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selection the tap is ignored and the sheet stays open.
                if (selectedItem != null) {
                    getBottomInteractionListener().onStateSelection(selectedItem);
                    dismiss();
                }
            }
        });

        // The sheet spans the full width, takes its height from a dimension resource and is pinned
        // to the bottom of the screen.
        Dialog dialog = new Dialog(getActivity(), R.style.BottomSheet);
        dialog.setContentView(contentView);
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.bottom_sheet_state_picker_height)
        );
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        return dialog;
    }

    /**
     * Builds a standalone row whose click dismisses the sheet and then reports the item straight
     * away, with no confirm step; nothing happens when no listener is found.
     */
    private View getChildView(final OptionListItem item) {
        View child = getActivity().getLayoutInflater().inflate(R.layout.option_list_item, null);
        TextView itemText = (TextView) child.findViewById(R.id.option_list_item_text);
        itemText.setText(item.getItemName());

        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheetStatePickerListener listener = BottomSheetStatePicker.this.getBottomInteractionListener();
                if(listener != null) {
                    BottomSheetStatePicker.this.dismiss();
                    listener.onStateSelection(item);
                }
            }
        });
        return child;
    }

    /**
     * Checks the parent fragment first, which is how a picker shown from a child fragment manager
     * reports back, then the activity. It returns null when neither implements the interface.
     */
    private BottomSheetStatePickerListener getBottomInteractionListener() {
        BottomSheetStatePickerListener listener = null;

        // Get parent fragment
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof BottomSheetStatePickerListener) {
            listener = (BottomSheetStatePickerListener)parentFragment;
        }
        else {
            // Get parent activity
            Activity parentActivity = getActivity();
            if (parentActivity != null) {
                if (parentActivity instanceof BottomSheetStatePickerListener) {
                    listener = (BottomSheetStatePickerListener)parentActivity;
                }
            }
        }

        return listener;
    }

    public interface BottomSheetStatePickerListener {
        void onStateSelection(OptionListItem item);
    }

    /**
     * Non-static inner adapter, so getView can read the enclosing fragment's selectedItem and call
     * getActivity.
     */
    public class CustomOptionListAdapter extends ArrayAdapter<OptionListItem> {
        private class ViewHolder {
            public TextView text;
        }
        private Activity context;
        public CustomOptionListAdapter(Activity context, List<OptionListItem> options) {
            super(context, R.layout.option_list_item, options);
            this.context = context;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered, and caches its TextView in a
            // ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.option_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.option_list_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OptionListItem option = super.getItem(position);
            holder.text.setText(option.getItemName());

            // Compares by reference, so only the exact object stored on tap is highlighted. The
            // else branch clears any background that a recycled row still carries from an earlier
            // position.
            if (selectedItem != null && option == selectedItem) {
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color_transparent));
            } else {
                convertView.setBackground(null);
            }

            return convertView;
        }
    }
}
