/*
 * Shows a fixed list of help topics in a list fragment and forwards taps to the host activity.
 * onCreate builds four entries and hands them to an ArrayAdapter subclass that binds each title
 * and icon. That adapter also attaches a click listener that reports the entry's HelpItem. The top
 * bar's menu button opens the left drawer, and its map button asks the host to show the map. The
 * host must implement the nested listener interface; onAttach enforces this and onDetach clears
 * the reference.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotra.xgps.utils.DrawerManager;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

/**
 * A simple {@link ListFragment} subclass.
 * Use the {@link HelpFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HelpFragment extends ListFragment {
    /**
     * Built once in onCreate, and the adapter reads from this same list.
     */
    private List<HelpItemModel> helpItems;
    private OnHelpFragmentInteractionListener interactionListener;

    public HelpFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HelpFragment.
     */
    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is already set here because onAttach runs before onCreate, and getHelpItems
        // reads string resources through it.
        this.helpItems = getHelpItems();
        setListAdapter(new HelpListAdapter(getActivity(), this.helpItems));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.interactionListener = (OnHelpFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHelpFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.interactionListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As the layout is custom, ListFragment requires its list view to carry the android list
        // id for setListAdapter's adapter to be shown.
        View rootLayout = inflater.inflate(R.layout.fragment_content, container, false);

        // Top navigation bar

        View menu = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerManager.openLeftDrawer();
            }
        });

        TextView titleText = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        titleText.setText(getActivity().getResources().getString(R.string.menu_help));

        View mapButton = rootLayout.findViewById(R.id.top_navigation_bar_map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interactionListener.onMenuItemClicked(MenuItem.Map);
            }// onClick
        });

        return rootLayout;
    }

    /**
     * The order of additions is the order the rows appear in the list.
     */
    private List<HelpItemModel> getHelpItems() {
        Resources resources = getActivity().getResources();

        List<HelpItemModel> items = new ArrayList<HelpItemModel>();
        items.add(new HelpItemModel(resources.getString(R.string.help_video_tutorials), R.drawable.ic_icon_video_tutorials, HelpItem.VideoTutorials));
        items.add(new HelpItemModel(getString(R.string.help_in_app_support), R.drawable.ic_icon_in_app_support, HelpItem.InAppSupport));
        items.add(new HelpItemModel(getString(R.string.help_report_map_error), R.drawable.ic_icon_map_error, HelpItem.ReportMapError));
        items.add(new HelpItemModel(getString(R.string.privacy_policy), R.drawable.ic_icon_info, HelpItem.PrivacyPolicy));

        return items;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnHelpFragmentInteractionListener {
        void onMenuItemClicked(MenuItem menuItem);
        void onHelpItemClicked(HelpItem helpItem);
    }

    /**
     * The context is kept as an Activity because getView inflates rows through its
     * getLayoutInflater.
     */
    private class HelpListAdapter extends ArrayAdapter<HelpItemModel> {
        private final Activity context;

        public HelpListAdapter(Activity context, List<HelpItemModel> values) {
            super(context, R.layout.fragment_content_item, values);
            this.context = context;
        }

        @Override
        @SuppressLint("InflateParams") // View Holders use null parent view
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a fresh row is inflated and given a ViewHolder. Recycled rows reuse the holder
            // stored in their tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                // With a null parent, the row root's layout_ attributes are not applied when
                // inflating.
                convertView = inflater.inflate(R.layout.fragment_content_item, null);

                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                viewHolder.text = (TextView) convertView.findViewById(R.id.item_text);
                convertView.setTag(viewHolder);
            }

            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            final HelpItemModel helpItemModel = (HelpItemModel) super.getItem(position);
            viewHolder.text.setText(helpItemModel.getTitle());
            viewHolder.icon.setImageResource(helpItemModel.getIconId());

            // The listener is set on every bind, not only on inflation, because a recycled row may
            // now show a different item and must report that item's type.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the outer fragment's listener at tap time, so it uses whichever host
                    // is attached then.
                    HelpFragment.this.interactionListener.onHelpItemClicked(helpItemModel.getItemType());
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public ImageView icon;            public TextView text;
        }
    }

    private class HelpItemModel {
        private final String title;
        private final int iconId;
        private final HelpItem itemType;

        public HelpItemModel(String title, int iconId, HelpItem itemType) {
            this.title = title;
            this.iconId = iconId;
            this.itemType = itemType;
        }

        public String getTitle() {
            return this.title;
        }

        public int getIconId() {
            return this.iconId;
        }

        public HelpItem getItemType() {
            return this.itemType;
        }
    }

    /**
     * fromValue maps the ids 0 to 4 back to constants; any other value, such as 9 or -1, falls
     * back to VideoTutorials.
     */
    public enum HelpItem {
        VideoTutorials (0),
        InAppSupport (1),
        EmailSupport (2),
        ReportMapError (3),
        PrivacyPolicy (4);

        public static HelpItem fromValue(int value) {
            switch (value) {
                case 0:
                    return VideoTutorials;
                case 1:
                    return InAppSupport;
                case 2:
                    return EmailSupport;
                case 3:
                    return ReportMapError;
                case 4:
                    return PrivacyPolicy;
            }
            return HelpItem.VideoTutorials;
        }

        private final int id;

        private HelpItem(int id) {
            this.id = id;
        }
    }

}
