/*
 * Adapts an array of MarkupSelectDialogItem to list rows that show each item's name and image,
 * marking one position as selected through the row's activated state. The constructor installs a
 * click listener on the given ListView that records the tapped position and calls setSelection,
 * which refreshes every row so getCustomView re-applies the activated state. getSelection exposes
 * the position, INVALID_POSITION until a row is chosen or set.
 */
package com.galrotra.xgps.markupsshare.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briritia.neotreksgrid.tsmarkups.MarkupSelectDialogItem;

import galrotra.xgps.R;

/**
 * This is a custom adapter for the Color choice dialog
 */
public class MarkupElementSelectArrayAdapter extends ArrayAdapter<MarkupSelectDialogItem> {

  private int selectedItem = AdapterView.INVALID_POSITION;

  public MarkupElementSelectArrayAdapter(final Context context,
                                         final int textViewResourceId,
                                         final MarkupSelectDialogItem[] objects,
                                         final ListView listView) {
    super(context, textViewResourceId, objects);
    // Replaces any item click listener already set on the list view.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Activates the tapped row at once; the refresh from setSelection then clears the
        // previously selected row.
        view.setActivated(true);
        selectedItem = position;
        setSelection(selectedItem);
      }
    });

  }

  @Override
  public View getDropDownView(int position, View convertView,
                              ViewGroup parent) {
    return getCustomView(position, convertView, parent, true);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return getCustomView(position, convertView, parent, false);
  }

  /**
   * Private overload for a single row; the public setSelection(int) changes the stored position
   * instead.
   */
  private void setSelection(View v, int position) {
    v.setActivated(position == selectedItem);
  }

  public View getCustomView(int position, View convertView,
                            ViewGroup parent, boolean isDropDownView) {

    final MarkupSelectDialogItem item = super.getItem(position);

    if(convertView == null) {
      convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.markup_element_select_dialog_list_item, parent, false);
    }

    // Recycled views keep their old activated state, so it is reset on every bind.
    setSelection(convertView, position);

    final TextView colorName = (TextView)convertView.findViewById(R.id.markup_element_color_item_name);
    colorName.setText(item.getName());

    final ImageView colorImage = (ImageView)convertView.findViewById(R.id.markup_element_color_item_image);

    // The item's resource must resolve to a BitmapDrawable, otherwise the cast throws.
    final BitmapDrawable bitmap = (BitmapDrawable)ContextCompat.getDrawable(super.getContext(), item.getResourceId());
    colorImage.setImageBitmap(bitmap.getBitmap());

    return convertView;
  }

  /**
   * Passing INVALID_POSITION clears the selection; any change redraws all visible rows.
   */
  public void setSelection(int selected) {
    selectedItem = selected;
    notifyDataSetChanged();
  }

  public int getSelection() {
    return selectedItem;
  }
}
