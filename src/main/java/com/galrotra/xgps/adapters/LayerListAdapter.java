/*
 * Abstract, deprecated base for adapters that show groups of map layers. It holds the activity,
 * its inflater, the list of layer groups and the listener, and it leaves building each group's row
 * to the subclass's getView. getCount and getItem read straight from the list passed in, so
 * changes to that list show up in later calls.
 */
package com.galrotra.xgps.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotra.xgps.layerinfo.GroupOfLayers;

import java.util.List;

/**
 * Adapter for displaying a list of map layers
 */
@Deprecated
public abstract class LayerListAdapter {
    @SuppressWarnings("unused")
    private String TAG = "LayerListAdapter";

    /**
     * Cached child views of one group row, including a nested RecyclerView for the layers inside
     * the group.
     */
    protected class GroupViewHolder {
        public TextView name;
        public ImageView filterRegionImage;
        public View addLayers;
        public ImageView expandCollapseList;
        public RecyclerView recyclerView;
    }

    // UI
    protected Activity context;
    protected final LayoutInflater inflater;

    // Data
    protected List<GroupOfLayers> groupOfLayers;
    protected ILayerListAdapterListener adapterListener;
    /**
     * Starts false; this class only reads it, through isLayersUpdated.
     */
    protected boolean layersUpdated;

    /**
     * Adapter constructor.
     *
     * @param context      Reference to an activity context
     * @param layerGroups  List of layergroups to display
     * @param adapter      Adapters interactive listener
     */
    public LayerListAdapter(Activity context, List<GroupOfLayers> layerGroups, ILayerListAdapterListener adapter) {
        this.context = context;
        this.groupOfLayers = layerGroups;
        this.adapterListener = adapter;
        inflater = context.getLayoutInflater();
    }

    public boolean isLayersUpdated() {
        return layersUpdated;
    }

    public int getCount() {
        return groupOfLayers.size();
    }

    protected GroupOfLayers getItem(int index) {
        return groupOfLayers.get(index);
    }

    @SuppressWarnings("unused")
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
