/*
 * Renders each layer category as a header row containing a nested, auto-fitting grid of layer
 * thumbnails, inside a list adapter inherited from LayerListAdapter. getView builds or reuses a
 * group row and binds a fresh MyRecyclerGridAdapter over the group's data objects. It also
 * restores the row's expanded state from UserDefaults, stored under the category name plus
 * "_EXPANDED". The inner adapter binds each thumbnail either to a purchase prompt, when the layer
 * isn't owned, or to a selection toggle that writes to the database, sends an analytics event and
 * tells the listener. context, adapterListener and layersUpdated are not declared here and come
 * from LayerListAdapter.
 */
package com.galrotra.xgps.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUserLayer;
import com.galrotra.coredata.db.ONXDBUserTag;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.tag.ONXUserTag;
import com.galrotra.xgps.customviews.autofitrecyclerview.GridAutofitLayoutManager;
import com.galrotra.xgps.customviews.autofitrecyclerview.SpaceItemDecoration;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.layerinfo.GroupOfLayers;
import com.galrotra.xgps.layersbasemaps.LayerThumbnail;
import com.galrotra.xgps.layersbasemaps.ONXDataObject;
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

/**
 * This is the adapter for the layer list of the map view layer drawer. It shows layers in a grid, grouped by category; ONX data
 * object should implement all field needed to show item in this grid.
 */
public class ExpandableGridAdapter extends LayerListAdapter {

    private String TAG = "ExpandableGridAdapter";

    public ExpandableGridAdapter(Activity context, List<GroupOfLayers> dataGroupObjectList, ILayerListAdapterListener listener) {
        super(context, dataGroupObjectList, listener);
    }

    @Override
    public View getView(int packetPosition, View view, ViewGroup parent) {

        // The row layout is inflated only when no view is supplied for reuse. The GroupViewHolder
        // stored as its tag caches the five child lookups, so a reused row skips findViewById for
        // them.
        final View vi;
        if (view == null) {
            vi = context.getLayoutInflater().inflate(R.layout.expandable_grid_group, null);

            GroupViewHolder viewHolder = new GroupViewHolder();
            viewHolder.name = (TextView) vi.findViewById(R.id.expandable_grid_header);
            viewHolder.recyclerView = (RecyclerView) vi.findViewById(R.id.expandable_grid_recycler_view);
            viewHolder.addLayers = vi.findViewById(R.id.expandable_grid_add_layer);
            viewHolder.filterRegionImage = (ImageView) vi.findViewById(R.id.filter_region_image);
            viewHolder.expandCollapseList = (ImageView) vi.findViewById(R.id.expandable_grid_expand_collapse);
            vi.setTag(viewHolder);
        } else {
            vi = view;
        }

        // get the object for the current position
        final GroupOfLayers group = super.getItem(packetPosition);
        final GroupViewHolder holder = (GroupViewHolder) vi.getTag();

        String categoryName = group.getCategoryName();
        // The header drops every "Layers" substring and the surrounding space, so "State Layers"
        // shows as "State". The unmodified name is still used for the expand-state key and the
        // add-layer callback.
        holder.name.setText(categoryName.replace("Layers", "").trim());
        // display the data object grid of this category


        if (group.getDataObjects() != null && group.getDataObjects().size() > 0) {
            // A new inner adapter is built on every bind, so the grid shows the group's current
            // list. The cast requires the group to hold an ArrayList; otherwise it throws
            // ClassCastException.
            MyRecyclerGridAdapter adapter = new MyRecyclerGridAdapter((ArrayList<ONXDataObject>)group.getDataObjects());
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setNestedScrollingEnabled(true);

            int columnWidth = context.getResources().getDimensionPixelSize(R.dimen.layer_grid_column_width);

            // Checked before the layout manager is replaced: the spacing decoration is added only
            // while the RecyclerView has no layout manager yet, that is, once per row, because
            // decorations added on each rebind of a recycled row would stack their offsets.
            boolean needsDecoration = holder.recyclerView.getLayoutManager() == null;
            final RecyclerView.LayoutManager layoutManager = new GridAutofitLayoutManager(context, columnWidth, GridLayoutManager.VERTICAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setAdapter(adapter);

            int offset = context.getResources().getDimensionPixelSize(R.dimen.my_layers_item_offset);
            final SpaceItemDecoration itemDecoration = new SpaceItemDecoration(offset, 0);

            if (needsDecoration) {
                holder.recyclerView.addItemDecoration(itemDecoration);
            }
        } else {
            // Clearing the adapter keeps a recycled row from showing the grid of the category it
            // last displayed.
            holder.recyclerView.setAdapter(null);
        }

        // Only filterable groups show the filter icon, and its listener is reattached on each bind
        // because rows are reused.
        if(group.isFilterable())
        {
            holder.filterRegionImage.setVisibility(View.VISIBLE);
            holder.filterRegionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapterListener.onFilterSelected();
                }
            });
        } else {
            holder.filterRegionImage.setVisibility(View.GONE);
        }

        // The key uses the raw category name, for example "State Layers_EXPANDED", so two
        // categories that show the same trimmed header still keep separate states.
        final String groupExpandStateKey = categoryName.concat("_EXPANDED");
        holder.addLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListener.onAddLayerSelected(group.getCategoryName(), group.isFilterable());
            }
        });

        // Defaults to expanded when nothing was saved. The stored value overrides whatever the
        // group object held, so UserDefaults decides the state across rebinds.
        boolean groupIsExpanded = UserDefaults.getInstance(context).getBoolean(groupExpandStateKey, true);
        group.setExpanded(groupIsExpanded);

        toggleContainer(group.isExpanded(), holder.recyclerView, holder.expandCollapseList);
        // expand/collapse the group by clicking on the full header item
        RelativeLayout headerLayout = (RelativeLayout) vi.findViewById(R.id.expandable_grid_header_layout);
        // A header click flips the state, updates the grid and arrow at once, then saves the state
        // so the next getView restores it.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group.setExpanded(!group.isExpanded());
                toggleContainer(group.isExpanded(), holder.recyclerView, holder.expandCollapseList);
                UserDefaults.getInstance(context).setBoolean(groupExpandStateKey, group.isExpanded());

            }
        });
        return vi;
    }

    /**
     * Shows or hides the grid and swaps the arrow: down when open, right when closed.
     */
    private void toggleContainer(boolean state, View container, ImageView carrot) {
        if (state) {
            container.setVisibility(View.VISIBLE);
            carrot.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_down_carrot));
        } else {
            container.setVisibility(View.GONE);
            carrot.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_right_carrot));
        }
    }

    /**
     * Installed only for owned layers. Each click flips the selection in the database first, then
     * uses the value read back to drive the thumbnail, text weight, analytics event and listener,
     * so the UI follows what was stored.
     */
    private void setSelectionClickListener(final View thumbnail, final TextView nameText, final ONXDataObject dataObject) {
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Layer clicked: " + dataObject.getName());

                boolean selected = false;

                // Tag layers and vector layers keep their selection in different tables.
                if (dataObject.isTagsEnabled())
                {
                    // Find DB representation of the layer
                    ONXUserTag userTag = ONXDBUserTag.getUserTagWithID(dataObject.getDataID(), dataObject.getUserID(), ONXDBHelper.getInstance());

                    // A tag with no saved row gets a new ONXUserTag built from its user and data
                    // IDs, which is then toggled like a stored one.
                    if (userTag == null) {
                        userTag = new ONXUserTag(dataObject.getUserID(), dataObject.getDataID());
                    }

                    // Set new value to DB
                    userTag.setSelected(!userTag.isSelected(), true);
                    selected = userTag.isSelected();
                }
                else {
                    ONXUserLayer userLayer = ONXDBUserLayer.getUserLayerWithID(dataObject.getDataID(), dataObject.getUserID(), ONXDBHelper.getInstance());

                    // For a vector layer with no stored row, nothing is written and selected stays
                    // false, so the thumbnail shows as deselected and a "Layer Deselected" event
                    // is sent.
                    if(userLayer != null)
                    {
                        userLayer.setSelected(!userLayer.isSelected(), true);
                        selected = userLayer.isSelected();
                    }

                }

                if (selected) {
                    thumbnail.setSelected(true);
                    nameText.setTypeface(null, Typeface.BOLD);
                } else {
                    thumbnail.setSelected(false);
                    nameText.setTypeface(null, Typeface.NORMAL);
                }

                Tracker t = GoogleAnalyticsTrackers.getTracker(context);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("event")
                        .setAction(selected ? "Layer Selected" : "Layer Deselected")
                        .setLabel(dataObject.getName())
                        .build());

                // The in-memory object is updated after the stored row, and layersUpdated is
                // raised for LayerListAdapter; the listener receives null as its second argument.
                dataObject.setSelected(selected);
                layersUpdated = true;
                adapterListener.toggleSelection(dataObject, null, selected);


            }
        });
    }

    /**
     * Binds one category's thumbnails. It keeps a reference to the list it was given, not a copy,
     * so changes to that list appear only after a notify or the next getView.
     */
    private class MyRecyclerGridAdapter extends android.support.v7.widget.RecyclerView.Adapter<MyRecyclerGridAdapter.ViewHolder> {
        private List<ONXDataObject> dataObjects;

        MyRecyclerGridAdapter(ArrayList<ONXDataObject> dtOb) {
            this.dataObjects = dtOb;
        }

        @Override
        public ExpandableGridAdapter.MyRecyclerGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.expandable_grid_layer_item, parent, false);

            return new ExpandableGridAdapter.MyRecyclerGridAdapter.ViewHolder(rootLayout);
        }

        @Override
        public void onBindViewHolder(final ExpandableGridAdapter.MyRecyclerGridAdapter.ViewHolder holder, int position) {
            final ONXDataObject dataObject = dataObjects.get(position);
            holder.text.setText(dataObject.getName());
            if (dataObject.isTagsEnabled())
            {
                holder.settings.setVisibility(View.GONE);
            }
            else {
                // A recycled view may come from a tag layer, where it was hidden.
                holder.settings.setVisibility(View.VISIBLE);
                // A fresh listener on each bind ties the button to this position's object,
                // replacing one left from a previous bind.
                holder.settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapterListener.showLayerSettings(dataObject, dataObject.isTagsEnabled());
                    }
                });
            }

            holder.layerThumbnail.setThumbnailLink(dataObject.getThumbnailLink());

            // Both branches set the gray-out and text color, so a recycled holder doesn't keep the
            // look of the other ownership state.
            if (!dataObject.isOwned()) {
                holder.layerThumbnail.setGrayedOut(true);
                holder.text.setTextColor(Color.GRAY);

                holder.layerThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // -1 remains when nothing matches and is what showPurchasableDialog then
                        // receives. In the Hunt app only an ONXProduct is looked for, and outside
                        // Hunt tag layers always pass -1.
                        int purchasableID = -1;
                        if (Utils.getCurrentApp() == AppFlavor.Hunt) {
                            ONXLayerInfo layerInfo = adapterListener.getLayerInfo(dataObject.getDataID());
                            for (ONXPurchasable purchasable: layerInfo.getPurchasables()) {
                                if (purchasable instanceof ONXProduct) {
                                    purchasableID = purchasable.getID();
                                    break;
                                }
                            }
                        }
                        else if (!dataObject.isTagsEnabled()) { // Vector layers

                            ONXLayerInfo layerInfo = adapterListener.getLayerInfo(dataObject.getDataID());

                            for (ONXPurchasable purchasable : layerInfo.getPurchasables()) {
                                if (purchasable instanceof ONXMembership) {
                                    purchasableID = purchasable.getID();
                                    break;
                                }
                            }

                            // Vector layers prefer the first ONXMembership and fall back to the
                            // first purchasable of any kind; a list of two products yields the
                            // first product's ID.
                            if (purchasableID == -1 && layerInfo.getPurchasables().size() > 0) {
                                purchasableID = layerInfo.getPurchasables().get(0).getID();
                            }
                        }

                        adapterListener.showPurchasableDialog(purchasableID);
                    }
                });

            }
            else{
                holder.layerThumbnail.setGrayedOut(false);
                // Restores the colors captured when the holder was created, undoing the gray set
                // for an unowned layer.
                holder.text.setTextColor(holder.defaultTextColors);
                if (dataObject.isSelected()) {
                    holder.layerThumbnail.setSelected(true);
                    holder.text.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.layerThumbnail.setSelected(false);
                    holder.text.setTypeface(null, Typeface.NORMAL);
                }

                setSelectionClickListener(holder.layerThumbnail, holder.text, dataObject);
            }
        }

        @Override
        public int getItemCount() {
            return dataObjects.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView text;
            public TextView settings;
            public LayerThumbnail layerThumbnail;
            public ColorStateList defaultTextColors;

            public ViewHolder(View v)
            {
                super(v);
                text = (TextView) v.findViewById(R.id.expandable_grid_item_text);
                // Captured before any bind changes the color, so it holds the layout's original
                // text colors.
                defaultTextColors = text.getTextColors();
                settings = (TextView) v.findViewById(R.id.expandable_grid_item_settings);
                layerThumbnail = (LayerThumbnail) v.findViewById(R.id.expandable_grid_item_thumbnail);
            }
        }
    }
}
