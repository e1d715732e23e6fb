/*
 * Binds track property items into one row layout, showing each item's name and an image from its
 * drawable resource, for both the dropdown and the plain view. A single selected position is kept
 * in selectedItem. It is set either by tapping a row of the ListView passed to the constructor or
 * through setSelection(int). Each bind marks a row activated only when its position matches, and
 * notifyDataSetChanged makes every visible row rebind.
 */
package com.galrotra.xgps.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotra.xgps.trek.ONXTrackPropertyItem;

import galrotra.xgps.R;

/**
 * Array Adapter that shows a list of selectable track property items
 */

public class TrackPropertySelectArrayAdapter extends ArrayAdapter<ONXTrackPropertyItem> {

    /**
     * -1 means no row is selected, so no row is shown activated.
     */
    private int selectedItem = -1;

    public TrackPropertySelectArrayAdapter(Context context,
                                           @LayoutRes int textViewResourceId,
                                           @NonNull ONXTrackPropertyItem[] objects,
                                           @NonNull ListView listView) {
        super(context, textViewResourceId, objects);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setActivated(true);
                selectedItem = position;
                // Resolves to the public setSelection(int), whose refresh clears the activated
                // state of the previously selected row.
                setSelection(position);
            }
        });
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    private void setSelection(View view, int position) {
        // Set both ways on every bind so a recycled view does not keep the activated state of the
        // row it showed before.
        view.setActivated(position == selectedItem);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
        ONXTrackPropertyItem value = super.getItem(position);

        View view;
        if (convertView == null) {
            // Inflated against parent with attachToRoot false, so its layout parameters apply
            // while the adapter view adds it.
            view = LayoutInflater.from(super.getContext()).inflate(R.layout.markup_element_select_dialog_list_item, parent, false);
        } else {
            view = convertView;
        }

        setSelection(view, position);

        TextView colorName = (TextView) view.findViewById(R.id.markup_element_color_item_name);
        colorName.setText(value.getName());

        ImageView colorImage = (ImageView) view.findViewById(R.id.markup_element_color_item_image);
        colorImage.setImageBitmap(((BitmapDrawable) ContextCompat.getDrawable(super.getContext(), value.getResourceId())).getBitmap());

        return view;

    }

    public void setSelection(int index) {
        selectedItem = index;
        notifyDataSetChanged();
    }

    public int getSelection() {
        return selectedItem;
    }

}
