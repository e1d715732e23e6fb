/*
 * UI-side callbacks for a purchase flow: toggle an in-progress state, report a finished purchase
 * with its new access, and request the survey fragment.
 */
package com.galrotra.xgps.subscription;

import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.products.ONXPurchasable;

/**
 * Listener to purchase UI update
 */
public interface IPurchaseProgressListener {

    void onTogglePurchaseInProgress(boolean inProgress);

    void onPurchaseSuccess(ONXPurchasable purchasable, ONXAccess access);

    void setPurchaseSurveyFragment();
}
