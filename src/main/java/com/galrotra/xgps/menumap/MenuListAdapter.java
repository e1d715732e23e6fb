/*
 * Binds a list of MenuItemModel entries to rows of menu_item_layout, showing each entry's icon and
 * title. A row is inflated only when the list offers no recycled view. Its ViewHolder is then
 * stored in the view's tag, so later calls that reuse the row read the holder back instead of
 * looking up its children again.
 */
package com.galrotra.xgps.menumap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import galrotra.xgps.R;

/**
 * Custom ListViewAdapter for menu items
 */
class MenuListAdapter extends ArrayAdapter<MenuItemModel> {
    /**
     * Kept as an Activity so getView can use its layout inflater.
     */
    private final Activity context;

    public MenuListAdapter(Activity context, List<MenuItemModel> values) {
        super(context, R.layout.menu_item_layout, values);
        this.context = context;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // convertView is null when no recycled row is available, so only then is a new row
        // inflated and tagged.
        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.menu_item_layout, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView)rowView.findViewById(R.id.menu_item_icon);
            viewHolder.text = (TextView)rowView.findViewById(R.id.menu_item_text);
            rowView.setTag(viewHolder);
        }

        // Every row built above carries this tag, so reused rows are rebound without findViewById.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        MenuItemModel m = super.getItem(position);
        holder.icon.setImageResource(m.getIconId());
        holder.text.setText((m.getTitle()));

        return rowView;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView text;
    }

}
