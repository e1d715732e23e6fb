/*
 * Represents a bundle of layers both as the service sends it, with Gson filling fields from the
 * annotated keys, and as it is rebuilt from the local database. It carries three related lists:
 * the full layer objects, the layer IDs in bundle order, and the subset of IDs that start
 * selected. ONXDBBundle stores the two ID lists as link rows and, when reading back, rebuilds both
 * from the stored layers. Layer values are changed in place through decryptLayers once a key is
 * known.
 */
package com.galrotra.coredata.bundles;

import com.google.gson.annotations.SerializedName;
import com.briritia.neotreksgrid.tsservice.objects.ITSBundle;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;

import java.util.List;

public class ONXBundle extends ONXAbstractDeltaObject implements ITSBundle {

    private static final String TAG = "ONXBundle";

    @SerializedName("BundleID")
    private int bundleId;

    @SerializedName("RegionUID")
    private Integer regionUID;

    /**
     * Sort key for bundles; the stored bundle query orders its rows by this column.
     */
    @SerializedName("BundlePosition")
    private int bundlePosition;

    @SerializedName("DefaultLayerSelection")
    private List<Integer> defaultLayerSelection;

    @SerializedName("Layers")
    private List<ONXLayer> layers;

    @SerializedName("LayerIDs")
    private List<Integer> layerIDs;

    @SerializedName("IsFree")
    private boolean free;

    @SerializedName("FreeWithAccount")
    private boolean freeWithAccount;

    @SerializedName("Header")
    private String header;

    /**
     * Looks only at layerIDs, not at the layers list, so a bundle whose ID list was never set
     * reports false for every layer.
     */
    public boolean containsLayer(int layerId) {
        return layerIDs != null ? layerIDs.contains(Integer.valueOf(layerId)) : false;
    }

    @Override
    public int getBundleId() {
        return bundleId;
    }

    @Override
    public void setBundleId(int bundleId) {
        this.bundleId = bundleId;
    }

    public Integer getRegionUID() {
        return regionUID;
    }

    public void setRegionUID(Integer regionUID) {
        this.regionUID = regionUID;
    }

    @Override
    public List<Integer> getDefaultLayerSelection() {
        return defaultLayerSelection;
    }

    @Override
    public void setDefaultLayerSelection(List<Integer> defaultLayerSelection) {
        this.defaultLayerSelection = defaultLayerSelection;
    }

    @Override
    public List<ONXLayer> getLayers() {
        return layers;
    }

    public void setLayers(List<ONXLayer> layers) {
        this.layers = layers;
    }

    @Override
    public List<Integer> getLayerIDs() {
        return layerIDs;
    }

    @Override
    public void setLayerIDs(List<Integer> layerIDs) {
        this.layerIDs = layerIDs;
    }

    public int getBundlePosition() {
        return bundlePosition;
    }

    public void setBundlePosition(int bundlePosition) {
        this.bundlePosition = bundlePosition;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isFreeWithAccount() {
        return freeWithAccount;
    }

    public void setFreeWithAccount(boolean freeWithAccount) {
        this.freeWithAccount = freeWithAccount;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Each layer changes its own values in place through decryptValues, and the layers list must
     * be set before this is called.
     */
    public void decryptLayers(String encryptionKey) {
        for (ONXLayer layer : layers) {
            layer.decryptValues(encryptionKey);
        }
    }
}
