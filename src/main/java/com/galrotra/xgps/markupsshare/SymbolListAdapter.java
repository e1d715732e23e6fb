/*
 * Binds a list of icon types to rows that show each icon's image, loaded from its file path, and
 * its name. The row whose icon id equals the id given at construction is marked as activated. Rows
 * are recycled through the view holder kept in each row's tag.
 */
package com.galrotra.xgps.markupsshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotra.coredata.icontypes.ONXIcon;

import java.util.List;

import galrotra.xgps.R;

public class SymbolListAdapter extends ArrayAdapter<ONXIcon> {

    private class ViewHolder {
        public ImageView icon;
        public TextView name;
    }

    private Activity context;
    private int selectedIconID;

    public SymbolListAdapter(Activity context, List<ONXIcon> iconTypes, int selectedIconID) {
        super(context, R.layout.symbol_item_layout, iconTypes);

        this.context = context;
        this.selectedIconID = selectedIconID;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.symbol_item_layout, null);

            // store the views in the view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.symbol_icon);
            viewHolder.name = (TextView) rowView.findViewById(R.id.symbol_name);
            rowView.setTag(viewHolder);
        }

        // fill the data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        ONXIcon iconType = super.getItem(position);

        // The file is decoded on every bind, on the calling thread; if it cannot be decoded, the
        // bitmap is null and the image view is cleared.
        Bitmap bitmap = BitmapFactory.decodeFile(iconType.iconPath(context));

        holder.icon.setImageBitmap(bitmap);
        holder.name.setText(iconType.getName());

        // Both branches set the state because a recycled row may still be activated from the item
        // it showed before.
        if (iconType.getIconID() == selectedIconID) {
            rowView.setActivated(true);
        } else {
            rowView.setActivated(false);
        }

        return rowView;
    }
}
