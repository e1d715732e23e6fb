/*
 * Holds one sort list entry as parsed by Gson from short JSON keys: a position plus four IDs,
 * where -1 marks an ID that does not apply, so the one ID left set decides which kind of item the
 * entry orders.
 */
package com.galrotra.coredata.sortlists;

import com.google.gson.annotations.SerializedName;

public class ONXSortDetail {

    @SerializedName("BID")
    private int bundleID;

    @SerializedName("LID")
    private int layerID;

    @SerializedName("PID")
    private int productID;

    @SerializedName("MID")
    private int membershipID;

    @SerializedName("POS")
    private int position;

    /**
     * Every ID starts at -1, so a JSON entry missing a key keeps the does-not-apply marker.
     */
    public ONXSortDetail() {
        bundleID = -1;
        layerID = -1;
        productID = -1;
        membershipID = -1;
        position = 0;
    }

    public ONXSortDetail(int position, int membershipID, int productID, int bundleID, int layerID) {
        this.position = position;
        this.membershipID = membershipID;
        this.productID = productID;
        this.bundleID = bundleID;
        this.layerID = layerID;
    }

    public int getBundleID() {
        return bundleID;
    }

    public int getLayerID() {
        return layerID;
    }

    public int getProductID() {
        return productID;
    }

    public int getMembershipID() {
        return membershipID;
    }

    public int getPosition() {
        return position;
    }

}
