/*
 * Callbacks a layer list uses to reach its host: toggling layers on the map, opening the add,
 * settings, purchase and filter flows, and looking up layer views and info by integer tag.
 */
package com.galrotra.xgps.adapters;

import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.galrotra.xgps.layersbasemaps.ONXDataObject;
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;

public interface ILayerListAdapterListener {
    void toggleSelection(ONXDataObject layer, String layerID, boolean addingToMap);

    void onAddLayerSelected(String layerID, boolean interactive);

    void showLayerSettings(ONXDataObject layer, boolean interactive);

    void showPurchasableDialog(int index);

    void onFilterSelected();

    TSLayerView getLayerView(int tag);

    ONXLayerInfo getLayerInfo(int tag);
}
