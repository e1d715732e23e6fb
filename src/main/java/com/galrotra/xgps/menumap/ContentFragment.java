/*
 * Shows a fixed list of three personal-content entries (saved markups, photos, tracks) with icons,
 * and forwards taps to the host activity. onCreate builds the item models from string and drawable
 * resources and hands them to a custom adapter. onCreateView wires the top bar, where the menu
 * button opens the left drawer and the map button reports MenuItem.Map. onActivityCreated attaches
 * the row click handler, which turns the tapped position into a ContentItem. The host activity
 * becomes the listener in onAttach and is cleared in onDetach.
 */
package com.galrotra.xgps.menumap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotra.xgps.utils.DrawerManager;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

/**
 * A {@link ListFragment} subclass that provides a list of menu items for
 * my content. Activities that create an instance of this fragment must
 * implement {@link OnContentFragmentInteractionListener} interface.
 */
public class ContentFragment extends ListFragment {

    // Instance variables

    private OnContentFragmentInteractionListener interactionListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment ContentFragment.
     */
    public static ContentFragment newInstance() {
        return new ContentFragment();
    }

    public ContentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is non-null here because onAttach always runs before onCreate.
        List<ContentItemModel> values = getContentItems();
        ContentListAdapter adapter = new ContentListAdapter(getActivity(), values);
        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host activity does not implement the interface, so it is
            // rethrown with a message naming that activity.
            interactionListener = (OnContentFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContentFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds a reference to the activity once it is detached.
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself. ListFragment's getListView expects this layout to hold a ListView with
        // the id android:list.
        View rootLayout = inflater.inflate(R.layout.fragment_content, container, false);

        View menu = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerManager.openLeftDrawer();
            }
        });

        TextView titleView = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        titleView.setText(getActivity().getResources().getString(R.string.menu_my_content));

        View map = rootLayout.findViewById(R.id.top_navigation_bar_map_button);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onMenuItemClicked(MenuItem.Map);
            }
        });

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so the ListView from the inflated layout already exists.
        ListView list = getListView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            // The position equals the enum id because getContentItems adds items in enum order: a
            // tap on row 0 gives Markups, row 1 Library and row 2 Tracks. This list never produces
            // positions 3 or 4.
            interactionListener.onMyContentItemClicked(ContentItem.fromValue(position));
            }
        });
    }

    // Private methods

    private List<ContentItemModel> getContentItems() {
        // The order of the adds below sets the list positions, and the click handler's fromValue
        // lookup depends on that order.
        Resources resources = getActivity().getResources();

        List<ContentItemModel> values = new ArrayList<>();

        values.add(new ContentItemModel(resources.getString(R.string.content_my_saved_markups),
                R.drawable.ic_icon_my_markups,
                ContentItem.Markups));
        values.add(new ContentItemModel(resources.getString(R.string.content_my_photos),
                R.drawable.ic_icon_my_media,
                ContentItem.Library));
        values.add(new ContentItemModel(resources.getString(R.string.content_my_tracks),
                R.drawable.ic_icon_my_tracks,
                ContentItem.Tracks));

        return values;
    }

    // End Private Methods

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnContentFragmentInteractionListener {

        void onMenuItemClicked(MenuItem menuItem);

        void onMyContentItemClicked(ContentItem contentItem);

    }

    /**
     * Enum for content item types, matching the list positions.
     *
     * The enum mapping is:
     *      0   Saved Markups
     *      1   Photos
     *      2   Tracks
     */
    public enum ContentItem {
        Markups(0),
        Library(1),
        Tracks(2),
        PlannedTrips(3),    // shown disabled
        ImportedData(4);    // shown disabled

        /**
         * fromValue switches on literal numbers rather than on this id, so the ids and the cases
         * have to be kept in step by hand.
         */
        private final int id;

        ContentItem(int id) {
            this.id = id;
        }

        /**
         * Maps a list position to its item. A value with no matching case, for example -1 or 7,
         * keeps the initial Markups.
         */
        public static ContentItem fromValue(int value) {
            ContentItem menuItem = Markups;
            switch (value) {
                case 0:
                    menuItem = Markups;
                    break;
                case 1:
                    menuItem = Library;
                    break;
                case 2:
                    menuItem = Tracks;
                    break;
                case 3:
                    menuItem = PlannedTrips;
                    break;
                case 4:
                    menuItem = ImportedData;
                    break;
            }
            return menuItem;
        }
    }

    // Local classes

    private class ContentItemModel {

        // Instance Variables
        private final String title;
        /**
         * A drawable resource id that getView sets on the row's icon.
         */
        private final int iconId;
        private final ContentItem itemType;

        public ContentItemModel(String title, int iconId, ContentItem itemType) {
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

        public ContentItem getItemType() {
            return itemType;
        }
    }

    /**
     * Inflates its own row layout instead of relying on ArrayAdapter's default text view. The
     * context is kept as an Activity so that getLayoutInflater is available.
     */
    private class ContentListAdapter extends ArrayAdapter<ContentItemModel> {

        private final Activity context;

        public ContentListAdapter(Activity context, List<ContentItemModel> values) {
            super(context, R.layout.fragment_content_item, values);
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // view is either a row that the ListView is recycling or null. It is inflated only
            // when it is null.
            View rowView = view;

            // Reuse views
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                // The parent is passed as null, so the row's root layout params are not taken from
                // the list. The lint warning about this is suppressed above.
                rowView = inflater.inflate(R.layout.fragment_content_item, null);

                // configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) rowView.findViewById(R.id.item_icon);
                viewHolder.text = (TextView) rowView.findViewById(R.id.item_text);
                // The holder is cached in the tag so that recycled rows skip the findViewById
                // lookups and only get their data refilled below.
                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();
            // The position indexes the same list that was passed to the constructor, so position 1
            // yields the photos model.
            ContentItemModel item = super.getItem(position);
            holder.text.setText(item.getTitle());
            holder.icon.setImageResource(item.getIconId());

            // Grey out items that are not available
            if (item.getItemType() == ContentItem.ImportedData || item.getItemType() == ContentItem.PlannedTrips) {
                holder.text.setTextColor(Color.GRAY);
                holder.icon.setColorFilter(Color.GRAY);
            }
            return rowView;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView text;
        }

    }

}
