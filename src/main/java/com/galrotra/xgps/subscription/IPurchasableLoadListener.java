/*
 * Callback through which a caller receives a loaded list of PurchaseLayerItemModel store items.
 */
package com.galrotra.xgps.subscription;

import com.galrotra.xgps.store.PurchaseLayerItemModel;

import java.util.List;

/**
 * Listener to access List PurchaseLayerItemModel
 */

public interface IPurchasableLoadListener {

    void listPurchasables(List<PurchaseLayerItemModel> items);
}
