/*
 * Lists StateListItem names with a checkbox each, in one of two modes: in single-select mode a tap
 * makes that item the only selection, and in multi-select mode taps toggle items, up to five at a
 * time. The selection lives in selectedItems. Click listeners change it and call
 * notifyDataSetChanged, and getView then rebinds every row's checkbox and highlight from it, so
 * the list, not the checkbox widget, is the source of truth.
 */
package com.galrotra.xgps.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galrotra.xgps.dialogs.StateListItem;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class StateListAdapter extends ArrayAdapter<StateListItem> {

    private class ViewHolder {
        public TextView text;
        public CheckBox checkBox;
    }

    private Activity context;
    private boolean multiSelect;
    /**
     * Matching uses List.contains and so follows StateListItem's equals; setSelectedItems swaps in
     * another list, and getSelectedItems returns the live list.
     */
    private List<StateListItem> selectedItems;

    public StateListAdapter(Activity context, List<StateListItem> options, boolean multiSelect) {
        super(context, R.layout.state_list_item, options);
        this.context = context;
        this.multiSelect = multiSelect;

        selectedItems = new ArrayList<>();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.state_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.state_list_item_text);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.state_list_item_checkbox);
            convertView.setTag(viewHolder);
        }

        final StateListItem option = super.getItem(position);

        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.text.setText(option.getItemName());

        // Listeners are reattached on every bind because a recycled row must act on the item now
        // shown at this position.
        if (multiSelect) {
            setMultiSelectClickListener(convertView, viewHolder.checkBox, option);
        } else {
            setSingleSelectClickListener(convertView, option);
            setSingleSelectClickListener(viewHolder.checkBox, option);
        }

        // Checked state is set after the listeners are attached; they are click listeners, and
        // setChecked does not fire them.
        if (selectedItems.contains(option)) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        if (selectedItems.contains(option)) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.app_theme_color_transparent));
        } else {
            convertView.setBackground(null);
        }

        return convertView;
    }

    public List<StateListItem> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(List<StateListItem> selectedItems) {
        this.selectedItems = selectedItems;
    }

    private void setMultiSelectClickListener(View view, final CheckBox checkBox, final StateListItem item) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox and then runs its click listener below, which
                // sets the final state from selectedItems.
                checkBox.performClick();
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = selectedItems.contains(item);

                if (isChecked) {
                    selectedItems.remove(item);
                    checkBox.setChecked(false);
                    StateListAdapter.super.notifyDataSetChanged();
                } else {
                    // At most five items: with five already selected, tapping a sixth unchecks the
                    // box the click just toggled on and leaves the list unchanged.
                    if (selectedItems.size() < 5) {
                        selectedItems.add(item);
                        checkBox.setChecked(true);
                        StateListAdapter.super.notifyDataSetChanged();
                    } else {
                        checkBox.setChecked(false);
                    }
                }
            }
        });
    }

    private void setSingleSelectClickListener(View view, final StateListItem item) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole selection with this item; if the checkbox itself was tapped
                // and toggled off, the refresh re-checks it from the list.
                selectedItems.clear();
                selectedItems.add(item);
                StateListAdapter.super.notifyDataSetChanged();
            }
        });
    }

}
