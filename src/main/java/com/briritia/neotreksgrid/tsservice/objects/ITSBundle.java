/*
 * Describes a bundle identified by an integer ID. It has an update date, a list of layer IDs, a
 * default selection of IDs, and the dataset objects for its layers.
 */
package com.briritia.neotreksgrid.tsservice.objects;

import java.util.Date;
import java.util.List;

public interface ITSBundle {
    int getBundleId();

    Date getDateUpdated();

    List<Integer> getLayerIDs();

    List<Integer> getDefaultLayerSelection();

    void setBundleId(int mBundleId);

    void setDateUpdated(Date mDateUpdated);

    void setLayerIDs(List<Integer> mLayerIDs);

    void setDefaultLayerSelection(List<Integer> mDefaultLayerSelection);

    List<? extends ITSDataset> getLayers();
}
