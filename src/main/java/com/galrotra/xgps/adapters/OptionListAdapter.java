/*
 * Shows each OptionListItem's name in a one-text row, caching the TextView in a holder stored as
 * the view's tag so that recycled rows skip findViewById.
 */
package com.galrotra.xgps.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrotra.xgps.dialogs.OptionListItem;

import java.util.List;

import galrotra.xgps.R;

public class OptionListAdapter extends ArrayAdapter<OptionListItem> {

    private class ViewHolder {
        public TextView text;
    }

    private Activity context;

    public OptionListAdapter(Activity context, List<OptionListItem> options) {
        super(context, R.layout.option_list_item, options);
        this.context = context;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            // Inflating with a null parent drops the layout's root layout parameters, which is why
            // the InflateParams lint warning is suppressed.
            convertView = context.getLayoutInflater().inflate(R.layout.option_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.option_list_item_text);
            convertView.setTag(viewHolder);
        }

        // Read from the tag for both new and recycled views, so the holder is never null here.
        viewHolder = (ViewHolder) convertView.getTag();
        OptionListItem option = super.getItem(position);

        viewHolder.text.setText(option.getItemName());

        return convertView;
    }
}
