/*
 * Receives the result of checking whether a purchasable can be bought, plus its subscription flag.
 */
package com.galrotra.xgps.subscription;

import com.galrotra.coredata.products.ONXPurchasable;

public interface IValidatePurchasableListener {

    void notifyPurchasableIsValid(boolean valid, ONXPurchasable purchasable, boolean isSubscription);
}
