/*
 * Turns a list of sort details into comparators that reorder memberships, products and layers in
 * place. On its first call, each sort method builds a map from ID to position out of the details
 * whose only set ID is the one for that kind. It keeps the comparator in a transient field guarded
 * by its own lock and reuses it on every later call. The shared comparator base puts mapped items
 * first by ascending position, then unmapped items, breaking ties by ID. Details and type come
 * from JSON, and the comparators and locks are not serialized.
 */
package com.galrotra.coredata.sortlists;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.objects.ONXObject;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXSortList extends ONXObject {

    /**
     * Marker for an ID that a sort detail does not use; it matches the -1 defaults in
     * ONXSortDetail.
     */
    public static final int DOES_NOT_APPLY_VALUE = -1;

    @SerializedName("Details")
    private List<ONXSortDetail> sortDetails;

    @SerializedName("Type")
    private ONXSortListType type;

    /* Transient objects - values are set only in memory, not serialized */
    transient private ONXSortList.PurchasableComparator membershipsComparator;
    transient private ONXSortList.PurchasableComparator productsComparator;
    transient private ONXSortList.LayerComparator layersComparator;

    /* Lock objects for initialization of the comparator object */
    transient private Object membershipsComparatorLock = new Object();
    transient private Object productsComparatorLock = new Object();
    transient private Object layersComparatorLock = new Object();

    public ONXSortList() {

    }

    public ONXSortList(List<ONXSortDetail> sortDetails, ONXSortListType type) {
        this();
        this.sortDetails = sortDetails;
        this.type = type;
    }

    /**
     * Sorts the given list in place. The lookup map is read from sortDetails only on the first
     * call, so details changed afterwards do not affect this comparator. With duplicate membership
     * IDs, the later detail's position wins because HashMap.put overwrites the earlier one.
     */
    public void sortMemberships(List<ONXMembership> memberships) {
        // build the comparator once and use it forever
        synchronized (membershipsComparatorLock) {
            // The null check sits inside the lock, so concurrent first calls build the comparator
            // only once.
            if (membershipsComparator == null) {
                Map<Integer, Integer> membershipsSortingData = new HashMap<>();
                for (ONXSortDetail sortDetail : sortDetails) {
                    // memberships sorting is defined by the MID value only, others should be -1
                    if (sortDetail.getMembershipID() != DOES_NOT_APPLY_VALUE &&
                            sortDetail.getProductID() == DOES_NOT_APPLY_VALUE &&
                            sortDetail.getBundleID() == DOES_NOT_APPLY_VALUE &&
                            sortDetail.getLayerID() == DOES_NOT_APPLY_VALUE) {
                        membershipsSortingData.put(sortDetail.getMembershipID(), sortDetail.getPosition());
                    }
                }
                membershipsComparator = new ONXSortList.PurchasableComparator(membershipsSortingData);
            }
        }
        // sort the memberships
        Collections.sort(memberships, membershipsComparator);
    }

    /**
     * Same build-once pattern as sortMemberships, keyed by product ID. Details that set a bundle
     * ID are used by none of the three sort methods, since each one requires the bundle ID to be
     * -1.
     */
    public void sortProducts(List<ONXProduct> products) {
        // build the comparator once and use it forever
        synchronized (productsComparatorLock) {
            if (productsComparator == null) {
                Map<Integer, Integer> productsSortingData = new HashMap<>();
                for (ONXSortDetail sortDetail : sortDetails) {
                    // products sorting is defined by the PID value only, others should be -1
                    if (sortDetail.getMembershipID() == DOES_NOT_APPLY_VALUE &&
                            sortDetail.getProductID() != DOES_NOT_APPLY_VALUE &&
                            sortDetail.getBundleID() == DOES_NOT_APPLY_VALUE &&
                            sortDetail.getLayerID() == DOES_NOT_APPLY_VALUE) {
                        productsSortingData.put(sortDetail.getProductID(), sortDetail.getPosition());
                    }
                }
                productsComparator = new ONXSortList.PurchasableComparator(productsSortingData);
            }
        }
        // sort the products
        Collections.sort(products, productsComparator);
    }

    /**
     * Same pattern keyed by layer ID, but it uses LayerComparator because layers are matched by
     * getLayerID rather than getID.
     */
    public void sortLayers(List<ONXLayer> layers) {
        // build the comparator once and use it forever
        synchronized (layersComparatorLock) {
            if (layersComparator == null) {
                Map<Integer, Integer> layersSortingData = new HashMap<>();
                for (ONXSortDetail sortDetail : sortDetails) {
                    // layers sorting is defined by the LID value only, others should be -1
                    if (sortDetail.getMembershipID() == DOES_NOT_APPLY_VALUE &&
                            sortDetail.getProductID() == DOES_NOT_APPLY_VALUE &&
                            sortDetail.getBundleID() == DOES_NOT_APPLY_VALUE &&
                            sortDetail.getLayerID() != DOES_NOT_APPLY_VALUE) {
                        layersSortingData.put(sortDetail.getLayerID(), sortDetail.getPosition());
                    }
                }
                layersComparator = new ONXSortList.LayerComparator(layersSortingData);
            }
        }
        // sort the layers
        Collections.sort(layers, layersComparator);
    }

    public List<ONXSortDetail> getSortDetails() {
        return sortDetails;
    }

    public ONXSortListType getType() {
        return type;
    }

    /**
     * Holds an ID-to-position map and the ordering rule that both concrete comparators use once
     * they have taken an item's key.
     */
    private static abstract class SortListComparatorBase<T> implements Comparator<T> {

        protected Map<Integer, Integer> sortData;

        public SortListComparatorBase(Map<Integer, Integer> sortData) {
            this.sortData = sortData;
        }

        /**
         * Example with the map {7→1, 3→2} and keys 3, 7, 9, 5: 7 (position 1) sorts before 3
         * (position 2), and both come before the unmapped 5 and 9, which order by key as 5, 9.
         */
        protected int compareWithKeys(Integer lKey, Integer rKey) {
            Integer lPos = this.sortData.get(lKey);
            Integer rPos = this.sortData.get(rKey);

            // same (or no) position: order by key
            if ((lPos == null && rPos == null) || (lPos != null && lPos.equals(rPos))){
                return lKey.compareTo(rKey);
            }
            // A key with no position goes after any key that has one.
            if (lPos == null){
                return 1;
            }
            if (rPos == null){
                return -1;
            }
            return lPos.compareTo(rPos);
        }
    }

    /**
     * Orders memberships and products by the value of getID.
     */
    private static class PurchasableComparator extends ONXSortList.SortListComparatorBase<ONXPurchasable> {

        public PurchasableComparator(Map<Integer, Integer> sortData) {
            super(sortData);
        }

        @Override
        public int compare(ONXPurchasable lhs, ONXPurchasable rhs) {
            Integer lKey = lhs.getID();
            Integer rKey = rhs.getID();
            return compareWithKeys(lKey, rKey);
        }

    }

    private static class LayerComparator extends ONXSortList.SortListComparatorBase<ONXLayer> {

        public LayerComparator(Map<Integer, Integer> sortData) {
            super(sortData);
        }

        @Override
        public int compare(ONXLayer lhs, ONXLayer rhs) {
            Integer lKey = lhs.getLayerID();
            Integer rKey = rhs.getLayerID();
            return compareWithKeys(lKey, rKey);
        }
    }

}
