package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.xgps.layersbasemaps.FavoriteBasemaps;
import com.galrotra.xgps.layersbasemaps.LayerThumbnail;
import com.galrotra.xgps.utils.DrawerManager;

import java.util.List;

import galrotra.xgps.R;

/**
 * Right-side drawer fragment.
 * It has the "Mark access" and "Save map" buttons and a list of favorite basemaps.
 * It's possible to select a basemap from this list.
 */
public class AccessFragment extends Fragment {

    private Drawer drawer;
    private static final String TAG = "AccessFragment";
    private OnAccessFragmentInteractionListener interactionListener;
    private LinearLayout basemapList;
    private List<ONXLayer> basemapItems;
    /**
     * Static, so the selection is shared by all instances and kept when the fragment is recreated.
     * onCreate reloads it from user defaults. The default -1 highlights no icon unless a layer has
     * that ID.
     */
    private static int selectedBasemapId;

    public static AccessFragment newInstance() {
        return new AccessFragment();
    }

    public interface OnAccessFragmentInteractionListener {
        void onAccessMarkClicked();
        void onSaveMap(ViewGroup container);
        void onAccessBasemapSelected(ONXLayer basemap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FavoriteBasemaps favoriteBasemaps = FavoriteBasemaps.getInstance(getActivity());

        basemapItems = favoriteBasemaps.getFavoriteBasemaps();

        selectedBasemapId =
                UserDefaults.getInstance(getActivity()).getInt("BasemapIDKey", -1);
    }

    @Override
    public void onAttach(Activity activity) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        super.onAttach(activity);
        try {
            // Fails early at attach time, rather than at the first click, if the activity lacks
            // the callbacks.
            interactionListener = (OnAccessFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAccessFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the activity.
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        // An empty layout is inflated and returned, and the drawer
        // holding the fragment's content is built inside it.
        final View rootLayout = inflater.inflate(R.layout.fragment_access, container, false);
        // This empty container is what gets returned. The drawer holding rootLayout is built
        // inside its root_view.
        View emptyContainer = inflater.inflate(R.layout.empty_container, container, false);

        View mark = rootLayout.findViewById(R.id.fragment_access_mark);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerManager.closeRightDrawer();
                interactionListener.onAccessMarkClicked();
            }
        });
        View save = rootLayout.findViewById(R.id.fragment_access_save_map);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerManager.closeRightDrawer();
                // Passes on the container that onCreateView received, not the drawer's layout.
                interactionListener.onSaveMap(container);
            }
        });

        basemapList = (LinearLayout) rootLayout.findViewById(R.id.fragment_access_basemap_linear_layout);

        // basemapItems is filled in onCreate, which runs before onCreateView.
        for (ONXLayer basemap: basemapItems) {
            View description = buildBasemapViews(basemap);
            basemapList.addView(description);
        }

        // Must run after all items are added, because it walks basemapList's children.
        setHighlightedBasemap();

        drawer = new DrawerBuilder()
                .withActivity(getActivity())
                .withRootView((ViewGroup) emptyContainer.findViewById(R.id.root_view))
                .withDrawerGravity(Gravity.END)
                .withCustomView(rootLayout)
                .withDrawerWidthPx(getResources().getDimensionPixelSize(R.dimen.access_menu_width))
                .withOnDrawerListener(DrawerManager.getDefaultListener())
                .buildForFragment();

        // Drawer layout and slider don't fit system windows
        drawer.getDrawerLayout().setFitsSystemWindows(false);
        drawer.getSlider().setFitsSystemWindows(false);

        // Registered so that DrawerManager.closeRightDrawer() in the click handlers closes this
        // drawer.
        DrawerManager.setRightDrawer(drawer);

        return emptyContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a layout composed of a basemap icon and name for the given basemap.
     */
    private View buildBasemapViews(final ONXLayer basemap) {
        View rootLayout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_access_basemap_item, null);
        LayerThumbnail thumbnail = (LayerThumbnail) rootLayout.findViewById(R.id.fragment_access_basemap_item_thumbnail);
        TextView text = (TextView) rootLayout.findViewById(R.id.fragment_access_basemap_item_text);

        thumbnail.setThumbnailLink(basemap.getThumbnailLink());
        // The view ID is set to the layer ID so setHighlightedBasemap can match icons against
        // selectedBasemapId.
        thumbnail.setId(basemap.getLayerID());
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onAccessBasemapSelected(basemap);
                // The listener is told first. The stored ID is then updated, and the highlight is
                // redrawn from it.
                selectedBasemapId = basemap.getLayerID();
                setHighlightedBasemap();
            }
        });

        text.setText(basemap.getServiceName());

        return rootLayout;
    }

    /**
     * Sets the 'selected' property of the icons of all basemap layouts, so
     * the current basemap icon has 'selected' set to true, and the
     * rest have it set to false.
     */
    private void setHighlightedBasemap() {
        int childCount = basemapList.getChildCount();
        for (int i=0; i<childCount; i++) {
            // Each item root must be a LinearLayout with the thumbnail as its first child.
            // Otherwise the cast or the ID match fails.
            LinearLayout basemapLayout = (LinearLayout) basemapList.getChildAt(i);
            View icon = basemapLayout.getChildAt(0);
            if (selectedBasemapId == icon.getId()) {
                icon.setSelected(true);
            }
            else {
                icon.setSelected(false);
            }
        }
    }
}
