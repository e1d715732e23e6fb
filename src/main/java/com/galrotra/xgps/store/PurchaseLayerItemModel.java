/*
 * Wraps one purchasable with an owned flag that changes after a purchase; name and description
 * come straight from the purchasable. Sorting puts memberships before products and orders by name
 * within each kind.
 */
package com.galrotra.xgps.store;

import android.graphics.drawable.Drawable;

import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;

public class PurchaseLayerItemModel implements Comparable{

    private ONXPurchasable purchasable;
    private boolean owned;
    private Drawable image;

    public PurchaseLayerItemModel(ONXPurchasable purchasable, boolean owned) {
        this.purchasable = purchasable;
        this.owned = owned;
    }

    public String getName(){
        return this.purchasable.getName();
    }

    public String getDescription(){
        return this.purchasable.getDesc();
    }

    public ONXPurchasable getPurchasable() {
        return purchasable;
    }



    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    @Override
    public int compareTo(Object obj) {

        // The raw Comparable lets any object in, but a non-model argument throws
        // ClassCastException here. Example: a membership named "Z" against a product named "A"
        // gives -1; two products compare by name.
        PurchaseLayerItemModel another = (PurchaseLayerItemModel) obj;

        // both are memberships or both are products compare the names
        if ((this.purchasable instanceof ONXMembership && another.getPurchasable() instanceof ONXMembership)
                || (this.purchasable instanceof ONXProduct && another.getPurchasable() instanceof ONXProduct)){
            return this.purchasable.getName().compareTo(another.getName());
        }

        // this is a membership and the other a product -> membership is less than product
        if (this.purchasable instanceof ONXMembership){
            return -1;
        }

        // any other case
        return 1;
    }
}
