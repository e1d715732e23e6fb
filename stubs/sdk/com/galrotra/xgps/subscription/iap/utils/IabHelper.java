// Stand-in for the Play billing helper IabHelper (com.galrotra.xgps.subscription.iap.utils), answering
// unpaid: setup succeeds, an inventory query returns details for exactly the SKUs asked about (SKUs of
// the item list as "inapp", the rest of the subscription list as "subs") and no purchase, and every
// purchase or consume ends with "billing unavailable". Callbacks of the async calls come on the main
// thread. The public key would check purchase signatures; no purchase is ever made, so it is not used.
package com.galrotra.xgps.subscription.iap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The app stores the setup result here. */
    public IabResult setupResult;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Unlike the Play helper, which binds to the billing service and reports setup only once it
     * connects, this one marks setup done and calls the listener before returning, with no check
     * that Play billing is present.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
        }
    }

    public boolean ismSetupDone() {
        return setupDone;
    }

    public boolean subscriptionsSupported() {
        return setupDone;
    }

    public void dispose() {
        setupDone = false;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus) throws IabException {
        return queryInventory(querySkuDetails, moreItemSkus, null);
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws IabException {
        checkSetupDone();
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            addDetails(inventory, "inapp", moreItemSkus);
            addDetails(inventory, "subs", moreSubsSkus);
        }
        return inventory;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone();
        // The Play helper runs the query on a background thread and posts only the callback, but
        // here the whole query runs on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                    result = new IabResult(RESPONSE_OK, "Inventory refresh successful.");
                } catch (IabException e) {
                    result = e.getResult();
                }
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The Play helper starts the Play purchase activity and hands its outcome to the listener
        // through handleActivityResult. Here no activity starts, and the listener gets response 3
        // with a null purchase.
        endPurchaseUnpaid(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        endPurchaseUnpaid(sku, listener);
    }

    /** No purchase activity is ever started here, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                            "Billing unavailable: nothing to consume"));
                }
            }
        });
    }

    private void endPurchaseUnpaid(final String sku, final OnIabPurchaseFinishedListener listener) {
        checkSetupDone();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                            "Billing unavailable: " + sku + " was not bought"), null);
                }
            }
        });
    }

    private void checkSetupDone() {
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up");
        }
    }

    private static void addDetails(Inventory inventory, String itemType, List<String> skus) {
        if (skus != null) {
            for (String sku : skus) {
                inventory.addSkuDetails(new SkuDetails(itemType, sku));
            }
        }
    }
}
