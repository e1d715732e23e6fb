/*
 * Declares operations on sublayers addressed by string tree keys: visibility checks, also at a
 * given scale, plus title, description, thumbnail link, envelope and tree level. Callers can
 * select or deselect keys, replace or reset a key's layer id list, and read visible or selected
 * layer ids as Integer lists or as int arrays, optionally for a scale. Legend support is split
 * into a capability check, a load call and a getter.
 */
package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.tslayers.LegendItem;
import com.briritia.neotreksgrid.tsservice.objects.ITSSubLayer;

import java.util.List;

/**
 * Describes functionality of Dynamic Layer metadata feeder
 */
public interface ITSDynamicMapServiceLayer {
    boolean isSubLayerVisible(String treeKey);

    boolean isSublayerVisibleForScale(String treeKey, double scale);

    String getTitleForSubLayer(String treeKey);

    String getDescriptionForSubLayer(String treeKey);

    String getOriginalServiceURL();

    List<? extends ITSSubLayer> getDatasetSublayers();

    List<String> getSortedLayerKeys();

    List<Integer> getLayersForSublayer(String treeKey);

    void setCustomLayers(List<Integer> layers, String treeKey);

    void setDefaultLayers(String treeKey);

    void unselectAllLayers();

    void select(String treeKey);

    void deselect(String treeKey);

    List<Integer> getVisibleLayers();

    List<Integer> getSelectedLayers();

    int[] getSortedVisibleLayers();

    int[] getSortedVisibleLayersAtScale(double scale);

    String getThumbnailLinkForSubLayer(String treeKey, String token);

    Envelope getEnvelopeForSubLayer(String treeKey);

    int getTreeLevelForSubLayer(String treeKey);

    List<LegendItem> getLegend();

    boolean canHaveLegend();

    void loadLegend();

    public void setDatasetSublayers(List<? extends ITSSubLayer> datasetSublayers);
}
