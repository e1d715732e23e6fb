/*
 * Renders a flat list that mixes header rows with checkable item rows, and tracks which items are
 * checked in a set that callers can supply up front or read through getCheckedItems. getView picks
 * one of two layouts for each row and reuses a recycled view only when its holder matches the row
 * kind. It then rebinds the text, the checkbox state and the divider visibility. Each check toggle
 * updates the shared set and tells the listener whether the checked count has reached or fallen
 * below the configured minimum.
 */
package com.galrotra.xgps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galrotra.xgps.R;

public class HeaderListAdapter extends BaseAdapter {

    /**
     * Cached child views of one row; for header rows only primaryText is filled in, so a null
     * checkBox marks a holder built from the header layout.
     */
    public static class ViewHolder {
        public TextView primaryText;
        public TextView secondaryText;
        public CheckBox checkBox;
        public View divider;
    }

    private Context context;
    private List<HeaderListItem> headerListItems = new ArrayList<>();
    private IHeaderListAdapterListener adapterListener;
    private int checkMinimum;
    /**
     * Membership uses object identity, since HeaderListItem does not override equals or hashCode,
     * so preset checked items must be the same instances held in headerListItems.
     */
    private Set<HeaderListItem> checkedItems;

    public HeaderListAdapter(Context context, List<HeaderListItem> headerListItems,
                             IHeaderListAdapterListener adapterListener, int minimum) {
        this.context = context;
        this.headerListItems = headerListItems;
        this.adapterListener = adapterListener;
        this.checkMinimum = minimum;

        checkedItems = new HashSet<>();
    }

    public HeaderListAdapter(Context context, List<HeaderListItem> headerListItems,
                             IHeaderListAdapterListener adapterListener, int minimum, Set<HeaderListItem> checkedItems) {
        this.context = context;
        this.headerListItems = headerListItems;
        this.adapterListener = adapterListener;
        this.checkMinimum = minimum;
        // The given set is stored, not copied, so check changes made here are visible to the
        // caller holding it.
        this.checkedItems = checkedItems;
    }

    @Override
    public Object getItem(int position) {
        return headerListItems.get(position);
    }

    @Override
    public int getCount() {
        return headerListItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        final HeaderListItem item = (HeaderListItem) getItem(position);

        // A recycled view is reused only when its kind matches: a holder without a checkbox came
        // from the header layout, and one with a checkbox came from the item layout; any mismatch
        // inflates a fresh layout.
        if (convertView == null
                || (((ViewHolder) convertView.getTag()).checkBox == null && !item.isHeader())
                || (((ViewHolder) convertView.getTag()).checkBox != null && item.isHeader())) {
            // Create a new view holder since we don't have the right type of layout or are missing a layout
            holder = new ViewHolder();

            if (item.isHeader()) {
                convertView = inflater.inflate(R.layout.header_list_header, null);
                holder.primaryText = convertView.findViewById(R.id.header_list_header_text);
            } else {
                convertView = inflater.inflate(R.layout.header_list_item, null);
                holder.primaryText = convertView.findViewById(R.id.header_list_item_primary_text);
                holder.secondaryText = convertView.findViewById(R.id.header_list_item_secondary_text);
                holder.checkBox = convertView.findViewById(R.id.header_list_item_checkbox);
                holder.divider = convertView.findViewById(R.id.header_list_divider);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.primaryText.setText(item.getPrimaryText());

        if (holder.secondaryText != null) {
            holder.secondaryText.setText(item.getSecondaryText());
        }

        if (holder.checkBox != null) {
            // Detach the previous listener first: a recycled row still carries the listener bound
            // to its old item, and setChecked below would otherwise add or remove that old item
            // and fire the minimum callbacks.
            holder.checkBox.setOnCheckedChangeListener(null);

            if (checkedItems.contains(item)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedItems.add(item);

                        // Fires on every check while the count is at or above the minimum, not
                        // only when crossing it; with a minimum of 2, checking the second and the
                        // third item both call minimumCountReached.
                        if (checkedItems.size() >= checkMinimum) {
                            adapterListener.minimumCountReached();
                        }
                    } else {
                        checkedItems.remove(item);

                        // With a minimum of 2, unchecking from 2 to 1 calls droppedBelowMinimum,
                        // and so does unchecking from 1 to 0; with a minimum of 0 it never fires.
                        if (checkedItems.size() < checkMinimum) {
                            adapterListener.droppedBelowMinimum();
                        }
                    }
                }
            });

            final ViewHolder finalHolder = holder;

            // Tapping anywhere on the row toggles the checkbox, which in turn runs the
            // checked-change listener above.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalHolder.checkBox.setChecked(!finalHolder.checkBox.isChecked());
                }
            });
        }

        // Hide the divider when the next item is a header
        HeaderListItem nextItem = null;

        // The last row has no next item, so its divider stays visible.
        if (position < (getCount() - 1)) {
            nextItem = (HeaderListItem) getItem(position + 1);
        }

        if (nextItem != null && nextItem.isHeader()) {
            if (holder.divider != null) {
                holder.divider.setVisibility(View.GONE);
            }
        } else {
            if (holder.divider != null) {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }


        return convertView;
    }

    public Set<HeaderListItem> getCheckedItems() {
        return checkedItems;
    }

}
