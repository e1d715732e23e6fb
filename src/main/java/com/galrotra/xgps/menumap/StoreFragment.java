/*
 * Shows a fixed store menu of two entries and passes the chosen entry to the hosting activity. The
 * entries are built in onCreate. A clicked row is turned back into a StoreItem by its position
 * through fromValue. The host must implement the nested listener, which handles both the store
 * items and the map button. A Google Analytics screen view is sent each time the view is created.
 */
package com.galrotra.xgps.menumap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.utils.DrawerManager;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

public class StoreFragment extends ListFragment {

    private OnStoreFragmentInteractionListener interactionListener;
    private List<StoreItemModel> storeItems;

    public static StoreFragment newInstance() {
        StoreFragment fragment = new StoreFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources come from the activity, which is available here because onAttach runs before
        // onCreate.
        storeItems = getStoreItems();
        setListAdapter(new StoreListAdapter(getActivity(), storeItems));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host lacks the listener, since the click handlers call
            // it unchecked.
            interactionListener = (OnStoreFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStoreFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_content, container, false);
        View menu = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerManager.openLeftDrawer();
            }
        });

        View mapButton = rootLayout.findViewById(R.id.top_navigation_bar_map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onMenuItemClicked(MenuItem.Map);
            }
        });

        TextView title = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        title.setText(getActivity().getResources().getString(R.string.menu_store));

        // A screen-view hit is sent on each view creation, so returning to this screen from the
        // back stack counts again.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.setScreenName("Store Screen");
        tracker.send(builder.build());
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreate because getListView needs the view that onCreateView
        // inflated.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position maps straight to a StoreItem, so the order in getStoreItems
                // must match fromValue: row 0 is PurchaseLayers and row 1 is GearStore.
                interactionListener.onStoreItemClicked(StoreItem.fromValue(position));
            }
        });
    }

    private List<StoreItemModel> getStoreItems() {
        Resources resources = getActivity().getResources();
        List<StoreItemModel> items = new ArrayList<>();
        // The order of this list sets the row positions that the click handler passes to
        // fromValue.
        items.add(new StoreItemModel(resources.getString(R.string.store_purchace_layers), R.drawable.ic_icon_purchase_layer, StoreItem.PurchaseLayers));
        items.add(new StoreItemModel(resources.getString(R.string.store_gear_store), R.drawable.ic_icon_gear_store, StoreItem.GearStore));
        return items;
    }

    public interface OnStoreFragmentInteractionListener {
        void onMenuItemClicked(MenuItem clickedItem);

        void onStoreItemClicked(StoreItem storeItem);
    }

    public enum StoreItem {
        PurchaseLayers(0),
        GearStore(1);

        private final int id;

        StoreItem(int value) {
            this.id = value;
        }

        /**
         * Maps 0 and 1 to their items. Any other value falls back to PurchaseLayers rather than
         * failing, so fromValue(5) gives PurchaseLayers.
         */
        public static StoreItem fromValue(int value) {
            StoreItem item;
            switch (value) {
                case 0:
                    item = PurchaseLayers;
                    break;
                case 1:
                    item = GearStore;
                    break;
                default:
                    item = PurchaseLayers;
                    break;
            }
            return item;
        }
    }

    /**
     * Immutable row data holding a title, a drawable resource id and the store item the row stands
     * for.
     */
    private class StoreItemModel {
        private final String title;
        private final int iconId;
        private final StoreItem itemType;

        public StoreItemModel(String title, int iconId, StoreItem itemType) {
            this.title = title;
            this.iconId = iconId;
            this.itemType = itemType;
        }

        public String getTitle() {
            return title;
        }

        public int getIconId() {
            return iconId;
        }

        public StoreItem getItemType() {
            return itemType;
        }
    }


    /**
     * Fills each row's icon and title from its StoreItemModel.
     */
    private class StoreListAdapter extends ArrayAdapter<StoreItemModel> {

        private final Activity context;

        public StoreListAdapter(Activity context, List<StoreItemModel> values) {
            super(context, R.layout.fragment_content_item, values);
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A row is inflated only when no recycled view is given, and its holder caches the
            // icon and text lookups for later binds.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.fragment_content_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) rowView.findViewById(R.id.item_icon);
                viewHolder.text = (TextView) rowView.findViewById(R.id.item_text);
                rowView.setTag(viewHolder);

            }
            ViewHolder holder = (ViewHolder) rowView.getTag();
            StoreItemModel model = super.getItem(position);
            holder.text.setText(model.getTitle());
            // The icon is set on every bind because a recycled row may still show the previous
            // item's image.
            holder.icon.setImageResource(model.getIconId());

            return rowView;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView text;
        }
    }
}
