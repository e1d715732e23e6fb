/*
 * Callbacks for a purchase's finish, failure or cancellation and for passing the store step, plus
 * a way to read the current user ID.
 */
package com.galrotra.xgps.subscription;

import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.products.ONXPurchasable;

/**
 *  Callback class after purchase
 */
public interface ONXPurchaseHelperDelegate {

    void itemPurchaseFinished(ONXPurchasable purchasedItem, ONXAccess newAccess);

    void itemPurchaseFailed(ONXPurchasable purchasableItem, ONXPurchaseError error);

    void itemPurchaseCanceled(ONXPurchasable purchasableItem);

    void itemPassedPlayStore();

    int getCurrentUserID();
}
