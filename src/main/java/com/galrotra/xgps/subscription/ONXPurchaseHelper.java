/*
 * Runs in-app billing for products and memberships through an IabHelper, then registers each
 * completed store purchase with the backend as an acquire request. A caller gets the process-wide
 * singleton, sets an initialized listener and calls initializeIAP. purchaseItem then queries the
 * store for the SKU and launches the buy flow, and the store result reaches
 * handleOnHelperPurchaseFinished through the listener handed to IabHelper. Successful or
 * already-owned purchases go to sendAcquireRequest, and the server reply returns through
 * coreDataRequestFinished; on that path an in-app item is consumed only after the server accepts
 * it. The fields purchasable, isSubscription, purchaseForRequest and purchaseInProgress describe
 * the one purchase that may run at a time, and analytics events trace each step.
 */
package com.galrotra.xgps.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXAccessRequest;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.access.ONXRecurringBilling;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUser;
import com.galrotra.coredata.memberships.ONXAcquireMembershipRequest;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.memberships.ONXMembershipsRequest;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.products.ONXAcquireProductRequest;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXProductsRequest;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.subscription.iap.utils.IabException;
import com.galrotra.xgps.subscription.iap.utils.IabHelper;
import com.galrotra.xgps.subscription.iap.utils.IabResult;
import com.galrotra.xgps.subscription.iap.utils.Inventory;
import com.galrotra.xgps.subscription.iap.utils.Purchase;
import com.galrotra.xgps.subscription.iap.utils.SkuDetails;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.ONXBundleInfo;
import com.galrotra.xgps.utils.PriceUtils;
import com.galrotra.xgps.utils.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galrotra.xgps.R;

/**
 * Implements ONXRequestDelegate so that the acquire requests sent by sendAcquireRequest report
 * their server reply back into coreDataRequestFinished on this same instance.
 */
public class ONXPurchaseHelper  implements ONXRequestDelegate {

    /**
     * Application context rather than an Activity, so the long-lived singleton never pins a
     * screen; it is used for IabHelper creation, local database reads and analytics.
     */
    private Context appContext;

    /**
     * Pairs a locally stored product or membership with the store purchase whose SKU matched it;
     * getPurchasedProducts builds these so a caller can later pass both to acquirePurchase.
     */
    public static class PurchasedPurchasableData {
        private final ONXPurchasable purchasable;
        private final Purchase purchase;

        public PurchasedPurchasableData(ONXPurchasable purchasable, Purchase purchase) {
            this.purchasable = purchasable;
            this.purchase = purchase;
        }

        public ONXPurchasable getPurchasable() { return  purchasable; }
        public Purchase getPurchase() { return purchase; }
    }

    /**
     * An interface for retrieving the list of purchased purchasables
     */
    public interface ONXPurchasedPurchasablesListener {
        /**
         * getPurchasedProducts reads the user's access from the local database under this ID when
         * it decides whether a subscription still needs to be acquired.
         */
        int getCurrentUserID();
        /**
         * On failure the list is empty rather than null, and errorMessage carries the exception
         * message; on success errorMessage is null.
         */
        void onPurchasedPurchasablesRetrieved(List<PurchasedPurchasableData> purchasableDataList, String errorMessage);
    }

    // Initialize may take a long time and may fail, this interface propagates information about the initialization to the caller
    public interface ONXPurchaseHelperInitializedListener {

        /**
         * Called, when the ONXPurchaseHelper initialization finishes and ONXPurchaseHelper is ready for use.
         */
        void onONXPurchaseHelperInitialized();

        /**
         * Called, when the ONXPurchaseHelper initialization fails.
         */
        void onONXPurchaseHelperInitializationFailed();
    }

    // Debug tag, for logging
    private final static String TAG = "ONXPurchaseHelper";

    // Public key parts
    private static String getPart1()
    {
        // Returns the first quarter of the store public key. The Hunt flavor gets its own key and
        // every other flavor shares the second one.
        return Utils.getCurrentApp() == AppFlavor.Hunt ?
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiUH5J2anbOzYgN+gKQVKzwsDodssVTmCleoCL8/" :
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgrE4ZsZUIAR2BDmVmbi4c/IysbrGSGsgjRSIxWK";
    }

    /**
     * Second quarter of the public key, chosen by the same flavor test as getPart1.
     */
    private static String getPart2()
    {
        return Utils.getCurrentApp() == AppFlavor.Hunt ?
                "hp2BPOJxoQ8mwv5rVnaTJitH5L7yps7ov4HoYQ8M7VwzAeHOHtYyWIdCU6eWv8RZBbmIOunlf6hQNa4lXTzdJWf5GHta52p7l1kbOjqrUbAQVXnopLgu/" :
                "dnGgHcLK+qKzeTYJgZSBvXK6PO/4kZ6KMU/aCREAVOTUTX53EDeDc8wgdiAEj+t+rq3+iqiB9r4gY37bVHX7";
    }

    /**
     * Third quarter of the public key, chosen by the same flavor test.
     */
    private static String getPart3()
    {
        return Utils.getCurrentApp() == AppFlavor.Hunt ?
                "ovoQtdwjWZokYVioTG0nbSk3UuCz3qoK6lxxLJx3bhof3TRtF1RztDy7Ysvr9emW9nSPcOTSdKZHrD0cwBwqk4OVdjFNAS+xEOWnPN6mw5BxS+z10ARKBJA583/C8Qlhb80htfK4VN" :
                "Eodha1UZkkNfFSP5IzfM1HD8BILLYCQOmAssFozKsmUsnWcDYqtPfbsPnlYr3LSQVmyIzpCFY7dTojPkrFYEu+Ge";
    }

    /**
     * Last quarter of the public key, chosen by the same flavor test.
     */
    private static String getPart4()
    {
        return Utils.getCurrentApp() == AppFlavor.Hunt ?
                "+vtB8jdiPrWmg6JM/OOcWP8/sroheMgIVuLb5jqr6LC2UqGwIDAQAB" :
                "+zH2O+HNN9nXZst4cr2xBOkpmzAhwFE4LigYBtwN6yNq8tN+tqpctTv5dZBGwcqfz71c7ctuluRzRIOLBXHD5Ma0kgv8saeTptcEcu/kNJBiZiwn2Qd3mUsqBfEHEo+CdbQIDAQAB";
    }

    /**
     * Built once when the class loads, so Utils.getCurrentApp must already give the right flavor
     * at that moment; a later change of flavor is not picked up. createAndSetupIabHelper hands
     * this string to every new IabHelper.
     */
    private static String BASE64_PUBLIC_KEY = String.format("%s%s%s%s", getPart1(), getPart2(), getPart3(), getPart4());

    /**
     * Handler for delivering events to the UI thread.
     */
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    // Flag to set if we are displaying debug logs during the helper communication
    private final boolean debug = false;

    /**
     * Current instance of the purchase helper
     */
    private static ONXPurchaseHelper instance;

    /**
     * IAP helper
     */
    private IabHelper mHelper;

    /**
     * Gets single instance of the ONXPurchaseHelper, create a new instance if needed (typically the first time)
     * @param context application context to be used
     * @return single instance of the ONXPurchaseHelper
     */
    public static synchronized ONXPurchaseHelper getInstance(Context context)
    {
        // The context argument matters only on the first call, or on the first call after close();
        // later calls ignore it and return the existing instance. The class lock keeps two threads
        // from both creating one.
        if (instance == null)
        {
            // Only the application context is kept, so passing an Activity here does not tie its
            // lifetime to the singleton.
            instance = new ONXPurchaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Constructor, stores the application context
     * @param context
     */
    private ONXPurchaseHelper(Context context)
    {
        // Unwraps the context again, so the constructor never stores an Activity even if one is
        // passed.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Creates IAB Helper and sets up IAB
     */
    public void initializeIAP() {
        // initialized becomes true only inside setupHelper's success callback. A helper whose
        // setup failed is therefore set up again by the next call.
        if (!this.initialized) {
            createAndSetupIabHelper();
        }
    }

    /**
     * Properly closes resources owned by this helper, must be called when this helper is no longer needed to let it dispose
     * remaining resources.
     */
    public void close() {
        // The IabHelper is released only if one was created; the fields are reset either way.
        if (mHelper != null) {
            mHelper.dispose();
        }

        mHelper = null;
        initialized = false;
        // Dropping the singleton means the next getInstance builds a fresh helper, which needs
        // initializeIAP again before it can purchase.
        ONXPurchaseHelper.instance = null;
    }

    /**
     * Delegate for notifications
     */
    private WeakReference<ONXPurchaseHelperDelegate> purchaseHelperDelegateWeakReference;

    /**
     * Indicates that initialization finished
     */
    private boolean initialized;

    /**
     * Indicates that a purchase is currently in progress
     */
    private boolean purchaseInProgress;

    /**
     * Listener for purchase helper initialization
     */
    private ONXPurchaseHelperInitializedListener initializedListener;

    /**
     * Purchasable the purchase process is running for
     */
    private ONXPurchasable purchasable;

    /**
     * Indicates if the user wants a subscription or an in app product
     */
    private boolean isSubscription;

    /**
     * Purchase a purchasable - starts we buy flow
     * @param purchasable Product or membership to purchase
     * @param delegate Delegate, will be notified about the purchase result
     */
    public void purchaseItem(final ONXPurchasable purchasable, final boolean isSubscription, ONXPurchaseHelperDelegate delegate, final Activity activity) {

        // When another purchase is running, the given delegate is told right away on the calling
        // thread, because the weak delegate reference still points to the earlier purchase's
        // delegate.
        if (!canStartPurchaseCheck(purchasable, delegate))
        {
            // We cannot start purchase
            return;
        }

        // The event name is the purchasable's name followed by " Added to Cart", formatted with
        // Locale.US.
        Welmelio.getInstance().trackEvent(String.format(Locale.US, "%s %s", purchasable.getName(), "Added to Cart"));

        // The members must be set before purchase(). The store callbacks read purchasable and
        // isSubscription from them, and purchaseInProgress turns away any second purchase until an
        // outcome clears it.
        setPurchaseStartMembers(purchasable, isSubscription, delegate);

        // Start purchase flow
        purchase(activity, isSubscription);
    }

    /**
     * Checks if an item can be purchased
     * @param purchasable item to check
     * @return true if an item can be purchased, false otherwise
     */
    public boolean canPurchaseItem(ONXPurchasable purchasable, final boolean isSubscription)
    {
        // getItem runs a synchronous store query, so this check blocks while the store answers. It
        // yields false when the store has no details for the SKU, or when the purchasable is
        // disabled or not available for purchase.
        boolean canDo = true;

        SkuDetails sku = getItem(purchasable, isSubscription);
        if (sku == null)
        {
            canDo = false;
            // The log shows the raw identifier. getItem itself queried the lowercased form.
            Log.d(TAG, "canPurchaseItem(): Cannot purchase item, because no store details are available. SKU (IN-APP ID): " + getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)));
        }
        else
        {
            // The store details exist at this point; the item's own enabled and availability flags
            // decide the rest.
            if (!purchasable.isEnabled() || !purchasable.isAvailableForPurchase()) {
                canDo = false;
            }
        }

        return canDo;
    }

    // Purchase flow start
    // This method will be called on GUI thread!
    private void purchase(final Activity activity, final boolean isSubscription)
    {
        // The SKU sent to the store is the identifier lowercased with Locale.US;
        // getIdentifierWithPrefix returns it unchanged. For example, an identifier "Pro_Yearly" is
        // queried as "pro_yearly".
        final String skuId = getIdentifierWithPrefix(
                getInAppProductIdentifier(this.purchasable, isSubscription)
        );

        try {
            String[] skuArray = { skuId };
            // Asks for details of this one SKU only. The type found in those details, not the
            // isSubscription flag, later picks the in-app or the subscription flow.
            mHelper.queryInventoryAsync(true, Arrays.asList(skuArray), new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Details must exist for exactly the lowercased SKU; a failed query, a null
                    // inventory or a missing entry all end as UnknownProduct.
                    if (result.isSuccess() && inventory != null && inventory.hasDetails(skuId)) {
                        SkuDetails skuDetails = inventory.getSkuDetails(skuId);
                        launchPurchaseFlow(activity, skuId, skuDetails.getType());
                    } else {

                        purchaseInProgress = false;
                        // The error text uses the identifier without lowercasing, so it may differ
                        // in case from the SKU that was queried.
                        callDelegateItemPurchaseFailed(purchasable, new ONXPurchaseError("Unknown item: " + getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)), ONXPurchaseError.ONXPurchaseErrorCause.UnknownProduct));

                        trackPurchaseProgress(activity, "Purchase Query Inventory Failed", skuId, new String[]{",reason:", "Unknown item"});
                    }
                }
            });
        } catch (Exception ex) {

            // Reached when queryInventoryAsync throws before any callback runs, including when
            // mHelper is still null because initializeIAP never ran.
            Log.e(TAG, String.format("Purchase - Info - requestItem failed, Purchasable: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription))));

            // purchaseInProgress is cleared before the failure is posted, so a delegate reacting
            // to the failure can start a new purchase.
            purchaseInProgress = false;
            callDelegateItemPurchaseFailed(purchasable, new ONXPurchaseError(ex.getMessage(), ONXPurchaseError.ONXPurchaseErrorCause.Other, ex));

            trackPurchaseProgress(activity, "Purchase Query Inventory Failed", skuId,
                    new String[]{",reason:", ex.getMessage()});
        }
    }

    /**
     * itemType comes from the store's SkuDetails; "inapp" starts the one-time flow and any other
     * value starts the subscription flow.
     */
    private void launchPurchaseFlow(Activity activity, String skuId, String itemType) {
        try {
            if (itemType.equals("inapp")) {
                // Request code 3 and an order hash of the SKU are passed as the flow's extra data.
                // The same request code is what handleActivityResult later forwards to mHelper.
                mHelper.launchPurchaseFlow(activity, skuId, 3,
                        getPurchaseFinishedListener(), TSUtils.SimpleCrypto.createOrderHash(skuId));
            } else {
                mHelper.launchSubscriptionPurchaseFlow(activity, skuId, 3,
                        getPurchaseFinishedListener(), TSUtils.SimpleCrypto.createOrderHash(skuId));
            }

            // Logged only when the launch call returned without throwing; the outcome itself
            // arrives later through getPurchaseFinishedListener.
            trackPurchaseProgress(activity, "Purchase Flow Launched", skuId, null);
        } catch (Exception ex) {

            Log.e(TAG, String.format("Purchase - Info - requestItem failed, Purchasable: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription))));

            trackPurchaseProgress(activity, "Purchase Flow Failed", skuId,
                    new String[]{",reason:", ex.getMessage()});

            // A launch exception ends the purchase here, since no store callback will follow.
            purchaseInProgress = false;
            callDelegateItemPurchaseFailed(purchasable, new ONXPurchaseError(ex.getMessage(), ONXPurchaseError.ONXPurchaseErrorCause.Other, ex));
        }
    }

    // -----------------------------------------------------------------
    // <editor-fold desc="Helper methods">
    // -----------------------------------------------------------------

    private IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
        // Each launch gets a fresh listener that only forwards to handleOnHelperPurchaseFinished,
        // which reads the purchase state from this instance's fields.
        return new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                handleOnHelperPurchaseFinished(result, info);
            }
        };
    }

    /**
     * Verified that we can start a purchase, if it returns false, it also informs the delegates about the error
     * @param purchasable
     * @param delegate
     * @return
     */
    private boolean canStartPurchaseCheck(ONXPurchasable purchasable, ONXPurchaseHelperDelegate delegate)
    {
        // Only the in-progress flag is checked; store availability is left to the inventory query
        // in purchase().
        boolean canStartPurchase = true;

        // Check that there is no sales currently in progress
        if (purchaseInProgress)
        {
            canStartPurchase = false;

            Log.d(TAG, "canStartPurchaseCheck: Cannot start a purchase because another purchase is in progress." );

            // This call goes straight to the delegate, not through uiThreadHandler, so the
            // delegate must be non-null and hears about the failure on the caller's thread.
            delegate.itemPurchaseFailed(purchasable, new ONXPurchaseError("Another purchase is currently in progress.", ONXPurchaseError.ONXPurchaseErrorCause.PurchaseInProgress));
        }

        return canStartPurchase;
    }

    /**
     * Sets members for the new purchase flow
     * @param purchasable
     * @param isSubscription
     * @param delegate
     */
    private void setPurchaseStartMembers(ONXPurchasable purchasable, final boolean isSubscription, ONXPurchaseHelperDelegate delegate)
    {
        // The delegate is held weakly; callbacks are silently dropped once it is collected. The
        // subscription check and sendAcquireRequest read the user ID from it, so the caller must
        // keep it reachable until the purchase ends.
        this.purchaseInProgress = true;
        this.purchaseHelperDelegateWeakReference = new WeakReference<>(delegate);
        this.purchasable = purchasable;
        this.isSubscription = isSubscription;
    }

    /**
     * Handles helper purchase finished to get data and do (or skip) an acquire after a cancel message
     * @param result
     * @param purchase
     */
    private void handleOnHelperPurchaseFinished(IabResult result, Purchase purchase) {

        // Check if there's any error or not
        if (result.isFailure()) {
            // Error

            Log.e(TAG, String.format("Purchase - Error - handleOnHelperPurchaseFinished(), Purchasable: '%s', Message: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)), result.getMessage()));

            // Uses the store's SKU when a purchase object came back, otherwise the expected
            // identifier.
            trackPurchaseProgress(appContext, "Purchase Flow Finished with Error", (purchase != null) ? purchase.getSku() : getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)),
                    new String[]{",reason:", result.getMessage()});

            // Try to recover the purchase from the local cache
            purchase = getPurchase(this.purchasable, isSubscription);
        } else {

            // Payment passed play store
            callDelegateGooglePlaySuccess();

        }

        // True only for the recovery case: the store reported failure, yet a cached purchase for
        // the same SKU was found.
        boolean isAlreadyOwnedItem = (result.isFailure() && (purchase != null));

        // Check if the purchase was successful
        if ( result.isSuccess() || isAlreadyOwnedItem ) {

            // Reached both on a normal success and on a recovered already-owned purchase; in both
            // cases purchase is used as non-null from here on.
            Log.d(TAG, String.format(Locale.US, "Purchase - Info - requestItem onIabPurchaseFinished, Product: '%s', Message: '%s', Purchase State: %d", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)), result.getMessage(), purchase.getPurchaseState()));

            // Receipt data available
            if (purchase.getPurchaseState() == 0) {

                // The comparison ignores case because the store holds the lowercased SKU while
                // getInAppProductIdentifier may return mixed case. For example, "Pro_Yearly" still
                // matches "pro_yearly".
                String skuAppleId = getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription));

                // Verify SKU matching
                if (!skuAppleId.equalsIgnoreCase(purchase.getSku())) {

                    // Make sure that purchase state is properly informed
                    purchaseInProgress = false;

                    // A mismatch ends the purchase with SKUNotMatching and code 5, and the
                    // purchase's original JSON goes into the message so it can be inspected.
                    callDelegateItemPurchaseFailed(
                            purchasable,
                            new ONXPurchaseError(String.format("wrong SKU %s - %s", purchase.getSku(), purchase.getOriginalJson()),
                                    ONXPurchaseError.ONXPurchaseErrorCause.SKUNotMatching, 5));

                    trackPurchaseProgress(appContext, "Purchase SKU Mismatch", (purchase != null) ?
                            purchase.getSku() : getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)),
                            new String[]{",expected:", skuAppleId, ",received", purchase.getSku()});

                } else {

                    // isAlreadyOwnedItem is reported so the tracking can tell a fresh buy from a
                    // recovered one.
                    trackPurchaseProgress(appContext, "Purchase Flow Finished", purchase.getSku(),
                            new String[]{",state:", Integer.toString(purchase.getPurchaseState()), ",isAlreadyOwnedItem:", isAlreadyOwnedItem ? "YES" : "NO"});

                    // Handle the newly purchased item
                    handleNewlyPurchasedOrAlreadyOwnedItem(purchase);
                }
            } else {

                // Any purchase state other than 0 takes this branch.
                Log.e(TAG, String.format("Purchase - Info - requestItem onIabPurchaseFinished unknown state 1, Purchasable ID: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription))));

                // The consume request runs asynchronously and its result is only tracked. The
                // failure below is posted without waiting for it.
                try {
                    // Consume the item in the unknown state
                    mHelper.consumeAsync(purchase,
                            new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    trackPurchaseProgress(appContext, "Purchase Consumed", purchase.getSku(),
                                            new String[]{",orderID:", purchase.getOrderId()});
                                }
                            }
                    );
                } catch (Exception e) {
                    // A synchronous consume error is only logged and tracked; the purchase still
                    // ends as UnknownItemState below.
                    Log.e(TAG, "Failed to consume product " + getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)));
                    trackPurchaseProgress(appContext, "Purchase Consume Failed", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)),
                            new String[]{",reason:", e.toString()});
                }

                // Cleared here because no acquire request follows in this branch.
                purchaseInProgress = false;
                callDelegateItemPurchaseFailed(purchasable, new ONXPurchaseError("Unknown state of an item.", ONXPurchaseError.ONXPurchaseErrorCause.UnknownItemState, result.getResponse()));
            }
        } else if (result.getResponse() == -1005) {
            // The code routes response -1005 to the cancel callback instead of the failure
            // callback.
            Log.e(TAG, String.format("Purchase - Info - usuccessful purchase, Purchasable Identifier: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription))));

            purchaseInProgress = false;
            callDelegateItemPurchaseCanceled(purchasable);

            // The cancel is tracked after the delegate notification has been queued on the main
            // thread.
            trackPurchaseProgress(appContext, "Purchase Cancelled", (purchase != null) ? purchase.getSku() : getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)), null);
        } else {

            // Every other store failure without a recoverable purchase ends here, with the store's
            // response code carried in the error.
            Log.e(TAG, String.format("Purchase - Info - usuccessful purchase, Purchasable Identifier: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription))));

            purchaseInProgress = false;

            callDelegateItemPurchaseFailed(purchasable,
                    new ONXPurchaseError(result.getMessage(), ONXPurchaseError.ONXPurchaseErrorCause.Other, result.getResponse()));

            // The response code is tracked as text so the analytics label shows the numeric store
            // result.
            trackPurchaseProgress(appContext, "Purchase Flow Unsuccessful", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)),
                    new String[]{",response:", Integer.toString(result.getResponse())});
        }
    }

    /**
     * Received finished result from onItemConsume API call after an INAPP purchase success
     * @param purchasable
     * @param result
     */
    private void handleOnItemConsumeFinished(ONXPurchasable purchasable, ONXAccess updateResult, Purchase purchase, IabResult result) {
        // Runs from the consume callback in coreDataRequestFinished, after the server has already
        // granted access (updateResult). A failed consume is still reported to the delegate as a
        // purchase failure.
        if (result.isFailure()) {
            // There's some error!

            purchaseInProgress = false;

            // These logs use the non-subscription identifier, since only in-app items are
            // consumed.
            Log.d(TAG, String.format("Purchase - Error - handleOnItemConsumeFinished(), consume finished with failure, Purchasable: '%s', message: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(false)), result.getMessage()));

            callDelegateItemPurchaseFailed(purchasable, new ONXPurchaseError(result.getMessage(), ONXPurchaseError.ONXPurchaseErrorCause.Other, result.getResponse()));

        } else if (result.isSuccess() || purchase != null) {

            // Payment completed process - Finished

            Log.d(TAG, String.format("Purchase - Info - handleOnItemConsumeFinished(), consume finished with success, Purchasable: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(false))));

            // Normal end of an in-app purchase: the flag is cleared and the delegate receives the
            // access the server returned.
            purchaseInProgress = false;

            callDelegateItemPurchaseFinished(purchasable, updateResult);
        } else {

            // Fallback for a result that is neither failure nor success and has no purchase; it is
            // reported as a failure with the store's response code.
            purchaseInProgress = false;

            Log.e(TAG, String.format("Purchase - Error - handleOnItemConsumeFinished(), consume finished without success, Product: '%s', message: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(false)), result.getMessage()));

            callDelegateItemPurchaseFailed(purchasable, new ONXPurchaseError(result.getMessage(), ONXPurchaseError.ONXPurchaseErrorCause.Other, result.getResponse()));

        }
    }

    /**
     * Checks if the subscription requires a renew
     * @param purchase
     * @param currentUserID
     * @return
     */
    private boolean checkIfSubscriptionRequiresRenew(Purchase purchase, int currentUserID)
    {
        // Stays false for any purchase that does not take the subscription branch below.
        boolean requiresRenew = false;

        // Sandbox subscriptions are measured against a period of 0 months and 1 day instead of the
        // purchasable's own period.
        final int renewSandboxPeriodMonths = 0;
        final int renewSandboxPeriodDays = 1;

        // If the user doesn't have this subscription in his access, we should check if we have to acquire it
        if (purchase.getItemType() == "subs") {

            boolean transactionFoundOnServer = false;
            // Sandbox subscriptions use a one day renewal period
            boolean isSandbox = isTransactionSandbox(purchase);
            // The same derivation as in sendAcquireRequest, so the ID matches the one stored on
            // the server's billing records: "Sandbox_" plus the token for sandbox purchases, the
            // order ID otherwise.
            String transactionId = getPurchaseTransactionID(purchase);

            // Check renew conditions
            ONXAccessRequest accessRequest = new ONXAccessRequest(currentUserID);
            // Access comes from the local database copy, not from the server, so the answer is
            // only as current as the last access sync.
            ONXAccess access = accessRequest.getFromDB(appContext);

            // Check if any products data contain that subscriptionID
            for (ONXProductAccess productAccess : access.getProductsAccess()) {
                ONXProduct productAccessProduct = productAccess.getProduct();
                if (productAccessProduct != null)
                {
                    if (getInAppProductIdentifier(productAccessProduct, true).equals(purchase.getSku())) {

                        // Check subscription details list
                        for (ONXRecurringBilling billing : productAccess.getRecurringBillings())
                        {
                            // Billing records are matched by transaction ID; the first match
                            // decides the renewal answer.
                            if (billing.getInAppTransactionID().equals(transactionId))
                            {
                                transactionFoundOnServer = true;
                                if (isSandbox)
                                {
                                    // The sandbox check uses the one-day period from last renew
                                    // date to now.
                                    requiresRenew = isDateOlderThanRenewalPeriod(billing.getLastRenewDate(), renewSandboxPeriodMonths, renewSandboxPeriodDays);
                                }
                                else
                                {
                                    // The period is taken from this.purchasable, the purchasable
                                    // stored by setPurchaseStartMembers, not from the matched
                                    // product.
                                    requiresRenew = isDateOlderThanRenewalPeriod(billing.getLastRenewDate(), this.purchasable.getSubscriptionMonths(), this.purchasable.getSubscriptionDays());
                                }
                                // Stops searching billing records once the matching transaction is
                                // found.
                                break;
                            }
                        }

                        // Stops scanning products after the first SKU match, even when none of its
                        // billing records matched.
                        break;
                    }
                }
            }

            // Check if any memberships data contains that subscription ID
            for (ONXMembershipAccess membershipAccess : access.getMembershipsAccess()) {
                ONXMembership membership = membershipAccess.getMembership();
                if (membership != null)
                {
                    // The match rule is the same as for products: lowercased subscription
                    // identifier against the store SKU.
                    if (getInAppProductIdentifier(membership, true).equals(purchase.getSku())) {
                        // Check subscription details list
                        for (ONXRecurringBilling billing : membershipAccess.getRecurringBillings())
                        {
                            // A membership billing record counts only when its transaction ID
                            // equals the derived ID.
                            if (billing.getInAppTransactionID().equals(transactionId))
                            {
                                transactionFoundOnServer = true;
                                if (isSandbox)
                                {
                                    // Sandbox membership records use the same one-day period as
                                    // sandbox products.
                                    requiresRenew = isDateOlderThanRenewalPeriod(billing.getLastRenewDate(), renewSandboxPeriodMonths, renewSandboxPeriodDays);

                                }
                                else
                                {
                                    // Non-sandbox records again use the period of
                                    // this.purchasable.
                                    requiresRenew = isDateOlderThanRenewalPeriod(billing.getLastRenewDate(), this.purchasable.getSubscriptionMonths(), this.purchasable.getSubscriptionDays());
                                }

                                // Leaves the billing loop after the first matching transaction.
                                break;
                            }
                        }

                        // Leaves the membership loop after the first SKU match.
                        break;
                    }
                }
            }

            // requiresRenew is true if the subscription purchase isn't on the server or it requires a renewall
            requiresRenew = !transactionFoundOnServer || requiresRenew;
        }

        return requiresRenew;
    }

    /**
     * Checks if purchased item is not available in the user's account and acquires it
     * @param purchase Purchase for which an acquire should be requested
     */
    private void handleNewlyPurchasedOrAlreadyOwnedItem(Purchase purchase) {
        // Any exception in the acquire path, such as sendAcquireRequest failing when getItem
        // returns null, ends the purchase in the catch block below.
        try {
            // In-app items are acquired before they are consumed. The consume happens only after
            // server success in coreDataRequestFinished, so if the acquire fails the item stays
            // owned in the store and getPurchasedProducts can offer it again.
            if (purchase.getItemType() == "inapp") {

                Log.i(TAG, "handleNewlyPurchasedOrAlreadyOwnedItem: sending acquire before consuming in-app. SKU: " + purchase.getSku());

                trackPurchaseProgress(appContext, "Purchase Acquire Started", purchase.getSku(),
                        new String[]{",orderID:", purchase.getOrderId()});

                // Acquire before consuming the item
                sendAcquireRequest(purchase, this.purchasable, false);

            } else if (purchase.getItemType() == "subs") {

                boolean transactionFoundOnServer = false;
                // Reads the current user ID through the weak delegate reference, which must still
                // hold its delegate here.
                boolean requiresRenew = checkIfSubscriptionRequiresRenew(purchase, purchaseHelperDelegateWeakReference.get().getCurrentUserID());

                if (!transactionFoundOnServer || requiresRenew) {
                    // Acquire the subscription on the server
                    trackPurchaseProgress(appContext, "Purchase Acquire Started", purchase.getSku(),
                            new String[]{",orderID:", purchase.getOrderId(), ",transactionFoundOnServer:",
                                    transactionFoundOnServer ? "YES" : "NO", ",requiresRenew:", requiresRenew ? "YES" : "NO"});

                    // The subscription is sent as recurring; its reply is handled by
                    // coreDataRequestFinished like an in-app acquire, but without a consume step.
                    sendAcquireRequest(purchase, this.purchasable, true);
                }
            }

        } catch (Exception ex) {
            // Any exception from the acquire path lands here and ends the purchase as a failure.
            Log.e(TAG, String.format("Purchase - Error - handleNewlyPurchasedOrAlreadyOwnedItem failed, Purchasable: '%s', message: '%s'", getIdentifierWithPrefix(purchasable.getInAppProductIdentifier(isSubscription)), ex.getMessage()));

            purchaseInProgress = false;

            callDelegateItemPurchaseFailed(purchasable, new ONXPurchaseError(ex.getMessage(), ONXPurchaseError.ONXPurchaseErrorCause.Other, ex));

            // The purchase's own SKU and order ID are tracked, so a failed acquire can be matched
            // to its store order.
            trackPurchaseProgress(appContext, "Purchase Acquire Failed", purchase.getSku(),
                    new String[]{",orderID:", purchase.getOrderId(),",reason:", ex.getMessage()});
        }
    }

    /**
     * Checks if the provided date is older then subscription period
     * @param currentPurchaseDate current date
     * @param subscriptionMonths subscription months
     * @param subscriptionDays subscription days
     * @return true if the current date is older then the subscription period
     */
    private boolean isDateOlderThanRenewalPeriod(Date currentPurchaseDate, int subscriptionMonths, int subscriptionDays)
    {
        // The period is added to the given date, then compared with now. For example, a date of
        // Jan 31 plus 1 month lands on the last day of February, because Calendar caps the day at
        // the month's end.
        Date purchaseDataAfterRenewal = addMonthsAndDaysToDate(currentPurchaseDate, subscriptionMonths, subscriptionDays);
        Date now = new Date();
        // Returns false when the end of the period falls exactly on the current millisecond.
        return purchaseDataAfterRenewal.getTime() < now.getTime();
    }

    /**
     * Adds months and days to provided date and return the new date
     * @param toDate the start date
     * @param addMonths months to be added to the date
     * @param addDays days to be added to the date
     * @return months and or days added to the input date
     */
    private Date addMonthsAndDaysToDate(Date toDate, int addMonths, int addDays)
    {
        // Uses the default time zone and locale calendar, so month lengths and daylight-saving
        // shifts follow the device settings.
        Calendar c = Calendar.getInstance();
        c.setTime(toDate);
        // Zero or negative counts are skipped, so this method only ever moves a date forward or
        // leaves it unchanged.
        if ( addMonths > 0 )
        {
            c.add(Calendar.MONTH, addMonths);
        }
        if ( addDays > 0 )
        {
            // Days are added after months. For example, Mar 10 plus 1 month and 1 day gives Apr
            // 11.
            c.add(Calendar.DATE, addDays);
        }
        return c.getTime();
    }

    /**
     * Sends acquire request to update the access
     * @param purchase purchase to use for creation of acquire request
     * @param purchasable purchasable to which the purchase should be acquired.
     * @param isSubscription if true, the purchasable is acquired as a recurring subscription
     */
    private void sendAcquireRequest(Purchase purchase, ONXPurchasable purchasable, boolean isSubscription) {

        // A synchronous store query. A null result, when the SKU has no details, throws at the
        // next line.
        SkuDetails currentItem = getItem(purchasable, isSubscription);
        // The variable named price holds the currency code; it is sent later through
        // setCurrencyCode.
        String price = currentItem.getPriceCurrencyCode();
        // The store price in micro-units, so 4.99 is 4990000; the request carries this value
        // unchanged through setPrice.
        double amountMicros = currentItem.getPriceAmountMicrosValue();

        purchase.getPurchaseTime();

        AppEventsLogger logger = AppEventsLogger.newLogger(appContext);
        // The analytics price is parsed from the store's formatted price string, not computed from
        // the micros value.
        double parsedPrice = PriceUtils.parsePrice(
                currentItem.getPrice()
        );
        // The app-events purchase is logged with the parsed price and the store's currency before
        // the server acquire is attempted, so it is recorded even if the acquire later fails.
        logger.logPurchase(
                BigDecimal.valueOf(parsedPrice),
                Currency.getInstance(currentItem.getPriceCurrencyCode())
        );

        // A product's category is "Product" when it is an ONXProduct; every other purchasable is
        // labelled "Membership".
        Product product = new Product()
                .setId(String.valueOf(purchasable.getID()))
                .setName(purchasable.getName())
                .setCategory((purchasable instanceof ONXProduct) ? "Product" : "Membership")
                .setQuantity(1)
                .setPrice(parsedPrice);

        // The store order ID becomes the analytics transaction ID. For a sandbox purchase this may
        // be null or empty.
        ProductAction productAction = new ProductAction("purchase")
                .setTransactionId(purchase.getOrderId())
                .setTransactionAffiliation("Google Play");

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);

        // The shared tracker's screen name is set to "Transaction" before the ecommerce hit is
        // sent, and it stays set for later hits on that tracker.
        Tracker g = GoogleAnalyticsTrackers.getTracker(appContext);
        g.setScreenName("Transaction");
        g.send(builder.build());

        Map<String, String> valuePayload = new HashMap<>();
        valuePayload.put("Product Name", purchasable.getName());
        valuePayload.put("Sum", String.valueOf(parsedPrice));

        // Transaction id and transaction value
        String transactionValue = String.valueOf(parsedPrice);
        // The conversion ID and label come from string resources; the value is the parsed price as
        // text.
        AdWordsConversionReporter.reportWithConversionId(appContext,
                appContext.getString(R.string.adwords_purchase_conversion_id),
                appContext.getString(R.string.adwords_purchase_label), transactionValue, true);

        // The user's existing access is read from the local database to find any current
        // subscription for the same purchasable.
        ONXAccessRequest accessRequest = new ONXAccessRequest(purchaseHelperDelegateWeakReference.get().getCurrentUserID());
        ONXAccess access = accessRequest.getFromDB(appContext);
        ONXAcquireProductRequest acquireProductRequest;
        // ONXAcquireMembershipRequest is used through the ONXAcquireProductRequest variable, so
        // both kinds share the setters below.
        if (purchasable instanceof ONXProduct) {
            acquireProductRequest = new ONXAcquireProductRequest(purchasable, isSubscription);
            // Find out what is the current subscription type
            for (ONXProductAccess productAccess : access.getProductsAccess()) {
                // Copies the user's existing subscription type and ID for the same purchasable
                // into the request. If no access entry matches, they stay at the request's
                // defaults.
                if (productAccess.getProductID() == purchasable.getID()) {
                    acquireProductRequest.setCurrentSubscriptionType(productAccess.getSubscriptionType());
                    acquireProductRequest.setSubscriptionID(productAccess.getSubscriptionID());
                    break;
                }
            }
        } else {

            acquireProductRequest = new ONXAcquireMembershipRequest(purchasable, isSubscription);
            for (ONXMembershipAccess membershipAccess : access.getMembershipsAccess()) {
                // Memberships are matched by membership ID in the same way products are matched by
                // product ID.
                if (membershipAccess.getMembershipID() == purchasable.getID()) {
                    acquireProductRequest.setCurrentSubscriptionType(membershipAccess.getSubscriptionType());
                    acquireProductRequest.setSubscriptionID(membershipAccess.getSubscriptionID());
                    break;
                }
            }
        }

        // Set data
        acquireProductRequest.setSubscriptionType(ONXProductSubscriptionType.ONXProductSubscriptionTypeIAPAndroid);
        acquireProductRequest.setUserID(purchaseHelperDelegateWeakReference.get().getCurrentUserID());
        // Sandbox purchases are sent as "Sandbox_" plus the token, others as the order ID, the
        // same value checkIfSubscriptionRequiresRenew looks for.
        acquireProductRequest.setTransactionID(getPurchaseTransactionID(purchase));
        acquireProductRequest.setSandbox(isTransactionSandbox(purchase));
        // The purchase token is sent as the receipt data.
        acquireProductRequest.setReceiptData(purchase.getToken());
        acquireProductRequest.setPrice(amountMicros);
        acquireProductRequest.setCurrencyCode(price);

        // Branches on the field set at purchase start, not on the isSubscription parameter.
        if (this.isSubscription) {
            Date purchaseData = new Date(purchase.getPurchaseTime());

            int addMonths = purchasable.getSubscriptionMonths();
            int addDays = purchasable.getSubscriptionDays();

            if (isTransactionSandbox(purchase))
            {
                addMonths = 0;
                addDays = 1;
            }

            // Moves the purchase date forward by whole periods until one more period would pass
            // now. For example, with a Jan 5 purchase, a 1-month period and now Mar 20, it moves
            // to Feb 5, then Mar 5, and stops because Apr 5 is later. The period must be positive,
            // since a zero period leaves the date unchanged.
            while (isDateOlderThanRenewalPeriod(purchaseData, addMonths, addDays))
            {
                purchaseData = addMonthsAndDaysToDate(purchaseData, addMonths, addDays);
            }

            acquireProductRequest.setPurchaseDate(purchaseData.getTime());
        } else {
            // In-app items send the store's purchase time in milliseconds unchanged.
            acquireProductRequest.setPurchaseDate(purchase.getPurchaseTime());
        }

        // Send request to the server
        this.purchaseForRequest = purchase;
        // purchaseForRequest is assigned before sending so it is in place when
        // coreDataRequestFinished reads it; only one acquire can be tracked at a time.
        acquireProductRequest.send(ONXConnector.getInstance(), this, appContext);
    }

    /**
     * Holds the store purchase behind the acquire in flight; coreDataRequestFinished consumes it
     * or attaches it to the error.
     */
    private Purchase purchaseForRequest;

    private String getPurchaseTransactionID(Purchase purchase)
    {
        // For example, a purchase with an empty order ID and token "abc" gives "Sandbox_abc".
        return isTransactionSandbox(purchase) ? "Sandbox_" + purchase.getToken() : purchase.getOrderId();
    }

    /**
     * Checks if the purchase is a sand box one
     * @param purchase purchase to be checked
     * @return true if the purchase is Sandbox, false otherwise
     */
    private Boolean isTransactionSandbox(Purchase purchase)
    {
        // A purchase counts as sandbox purely by having a null or empty order ID.
        return (purchase.getOrderId() == null || purchase.getOrderId().isEmpty());
    }

    /**
     * Returns response on access call
     * @param request the acquire access request
     * @param response of the acquire access request
     */
    @Override
    public void coreDataRequestFinished(final ONXRequest request, final ONXResponse response) {

        // The reply is handled on the main thread because it clears shared state and calls
        // delegates and mHelper.
        Log.d(TAG, "coreDataRequestFinished");

        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                // The cast assumes this delegate only ever receives acquire requests; any other
                // request type would throw here.
                final ONXAcquireProductRequest acquireProductRequest = (ONXAcquireProductRequest) request;

                // Cleared before either branch, even though an in-app consume may still be
                // pending, so a new purchase can start while the consume runs.
                purchaseInProgress = false;

                // Check for an error
                if (response.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {

                    // The error carries the request and the store purchase, so the delegate
                    // receives both alongside the server's message.
                    ONXPurchaseError error = new ONXPurchaseError(response.getError(), ONXPurchaseError.ONXPurchaseErrorCause.AcquireFailed);
                    error.setAcquireProductRequest((ONXAcquireProductRequest) request);
                    error.setPurchase(purchaseForRequest);
                    callDelegateItemPurchaseFailed(acquireProductRequest.getPurchasable(), error);

                    // The tracked identifier is the raw one for the request's recurring flag,
                    // without lowercasing.
                    trackPurchaseProgress(appContext, "Purchase Acquire Finished with Error",
                            acquireProductRequest.getPurchasable().getInAppProductIdentifier(acquireProductRequest.isRecurring()),
                            new String[]{",orderID:",acquireProductRequest.getTransactionID(),",reason:", response.getError()});

                } else {

                    trackPurchaseProgress(appContext, "Purchase Acquire Finished",
                            acquireProductRequest.getPurchasable().getInAppProductIdentifier(acquireProductRequest.isRecurring()),
                            new String[]{",orderID:", acquireProductRequest.getTransactionID()});

                    // Success - Mark purchase as finished as if this was just a regular in app buy

                    if (purchaseForRequest.getItemType().equals("inapp")) {
                        // The in-app item is consumed only now, after the server recorded it;
                        // handleOnItemConsumeFinished then reports finish or failure with the
                        // access the server returned.
                        mHelper.consumeAsync(
                                purchaseForRequest,
                                new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        trackPurchaseProgress(appContext, "Purchase Consumed", purchase.getSku(),
                                                new String[]{",orderID:", purchase.getOrderId()});

                                        handleOnItemConsumeFinished(acquireProductRequest.getPurchasable(),
                                                (ONXAccess) response.getResult(), purchase, result
                                        );
                                    }
                                }
                        );
                    } else {
                        // Subscriptions are not consumed, so the finish is reported at once with
                        // the access the server returned.
                        callDelegateItemPurchaseFinished(acquireProductRequest.getPurchasable(), (ONXAccess) response.getResult());
                    }
                }
            }
        });
    }

    /**
     * Posted to the main thread; dropped without notice when no delegate was set or it has been
     * collected.
     */
    private void callDelegateGooglePlaySuccess() {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseHelperDelegateWeakReference != null) {
                    ONXPurchaseHelperDelegate delegate = purchaseHelperDelegateWeakReference.get();
                    if (delegate != null) {
                        delegate.itemPassedPlayStore();
                    }
                }
            }
        });
    }

    /**
     * Every failure except the in-progress rejection reaches the delegate through this post, so it
     * always arrives on the main thread after the current work returns.
     */
    private void callDelegateItemPurchaseFailed(final ONXPurchasable purchasable, final ONXPurchaseError error)
    {
        // Delegate is configured - Notify the delegate about the purchase failure
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseHelperDelegateWeakReference != null) {
                    ONXPurchaseHelperDelegate delegate = purchaseHelperDelegateWeakReference.get();
                    if (delegate != null) {
                        delegate.itemPurchaseFailed(purchasable, error);
                    }
                }
            }
        });
    }

    /**
     * Delivers the server-granted access to the delegate on the main thread, or drops it if the
     * delegate is gone.
     */
    private void callDelegateItemPurchaseFinished(final ONXPurchasable purchasable, final ONXAccess newAccess)
    {
        // Delegate is configured - Notify the delegate about the finished purchase
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseHelperDelegateWeakReference != null) {
                    ONXPurchaseHelperDelegate delegate = purchaseHelperDelegateWeakReference.get();
                    if (delegate != null) {
                        delegate.itemPurchaseFinished(purchasable, newAccess);
                    }
                }
            }
        });
    }

    /**
     * Reached only for store response -1005, which the code treats as a cancellation.
     */
    private void callDelegateItemPurchaseCanceled(final ONXPurchasable purchasable)
    {
        // Delegate is configured - Notify the delegate about the canceled purchase
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseHelperDelegateWeakReference != null) {
                    ONXPurchaseHelperDelegate delegate = purchaseHelperDelegateWeakReference.get();
                    if (delegate != null) {
                        delegate.itemPurchaseCanceled(purchasable);
                    }
                }
            }
        });
    }

    /**
     * Locale.US keeps the lowercasing independent of the device language, so identifiers
     * containing "I" map to the same SKU in every locale, including Turkish.
     */
    private static final String getInAppProductIdentifier(ONXPurchasable purchasable, final boolean isSubscription)
    {
        return purchasable.getInAppProductIdentifier(isSubscription).toLowerCase(Locale.US);
    }

    // </editor-fold>

    // -----------------------------------------------------------------
    // <editor-fold desc="Helper forwarding methods">
    // -----------------------------------------------------------------

    /**
     * Delegates purchase result to helper to handle the success / failure
     *
     * @param requestCode the activity result request code
     * @param resultCode the activity result code
     * @param data the result intent
     * @return result of the IabHelper.handleActivityResult()
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be fed the Activity's results after initializeIAP has created mHelper; the return
        // value tells the caller whether IabHelper claimed the result.
        boolean result = mHelper.handleActivityResult(requestCode, resultCode, data);

        // "empty" marks a missing intent. A present intent without purchase data yields null,
        // which trackPurchaseProgress writes as an empty string.
        String purchaseData = "empty";
        if (data != null)
        {
            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        }

        trackPurchaseProgress(appContext, "Purchase Activity Data Handled", "see purchase data",
                new String[]{",handled:", result ? "YES" : "NO", ",requestCode:", Integer.toString(requestCode),",resultCode:",
                        Integer.toString(resultCode),",purchaseData:",purchaseData});

        return result;
    }

    /**
     * Returns the identifier unchanged; every SKU passes through it, so a prefix added here would
     * change all store lookups at once.
     */
    private static String getIdentifierWithPrefix(String purchaseID) {
        return purchaseID;
    }

    // </editor-fold>

    //region Inventory
    private Purchase getPurchase(final ONXPurchasable purchasable, final boolean isSubscription)
    {
        // Returns null when the item is not owned or when the query throws; errors are only
        // logged.
        Purchase purchase = null;

        try {
            // A synchronous query of owned items with no extra SKU details, so it blocks the
            // calling thread.
            Inventory inventory = mHelper.queryInventory(true, null);
            if (inventory.hasPurchase(getIdentifierWithPrefix(
                    getInAppProductIdentifier(purchasable, isSubscription)
            ))){
                purchase = inventory.getPurchase(getIdentifierWithPrefix(
                        getInAppProductIdentifier(purchasable, isSubscription)
                ));
            }
        } catch (IabException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return purchase;
    }

    /**
     * Returns the store details for the lowercased SKU, or null when the store has none or the
     * query fails with an IabException or IllegalStateException; other exceptions reach the
     * caller.
     */
    public SkuDetails getItem(ONXPurchasable purchasable, final boolean isSubscription) {
        try {

            String skuDetailsId = getIdentifierWithPrefix(
                    getInAppProductIdentifier(purchasable, isSubscription)
            );

            String[] buySubscriptionIds = new String[]{ skuDetailsId };
            Inventory inventory;
            if (mHelper == null)
            {
                // Creates the helper on demand; if its setup has not finished, the query below may
                // throw IllegalStateException, which also yields null.
                createAndSetupIabHelper();
            }

            // The SKU is listed both as an in-app item and as a subscription, so its details are
            // found whichever type the store holds.
            inventory = mHelper.queryInventory(true, Arrays.asList(buySubscriptionIds), Arrays.asList(buySubscriptionIds));
            if (inventory != null && inventory.hasDetails(skuDetailsId)) {
                return inventory.getSkuDetails(skuDetailsId);
            }
        } catch (IabException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    // </editor-fold>

    // -----------------------------------------------------------------
    // <editor-fold desc="IAB Helper related methods and members">
    // -----------------------------------------------------------------

    private void createAndSetupIabHelper()
    {
        // Each call replaces mHelper with a new instance built from the flavor's public key.
        mHelper = new IabHelper(appContext, BASE64_PUBLIC_KEY);
        // debug is a constant false, so IabHelper logging stays off.
        mHelper.enableDebugLogging(debug);
        setupHelper();
    }

	/**
     * Checks if the helper is set up for IAP at the moment, if not, the setup will be run by this method
     * @return True if the IabHelper is ready for use (IabHelper finished the setup), false, otherwise.
     */
    public boolean isHelperSetup()
    {
        // Returns false only when no helper exists; a helper whose setup is unfinished gets setup
        // started again.
        boolean isReady;

        if (mHelper == null)
        {
            isReady = false;
        }
        else if (mHelper.ismSetupDone())
        {
            isReady = true;
        }
        else
        {
            // Run setup, maybe it failed before
            setupHelper();
            // Reports the setup state as it stands right after startSetup returns.
            isReady = mHelper.ismSetupDone();
        }

        return isReady;
    }

    /**
     * Sets up the helper for IAP
     */
    public void setupHelper()
    {
        // The outcome arrives only through the callback below, which sets initialized and notifies
        // the listener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Error setting up In-app: " + result);

                    // The listener is copied to a local before the null check so a concurrent
                    // setInitializedListener cannot make it null between check and call.
                    ONXPurchaseHelperInitializedListener listener = initializedListener;
                    if (listener != null) {
                        listener.onONXPurchaseHelperInitializationFailed();
                    }
                } else {

                    // Set only on success, so initializeIAP will run setup again after a failure.
                    initialized = true;

                    ONXPurchaseHelperInitializedListener listener = initializedListener;
                    if (listener != null) {
                        listener.onONXPurchaseHelperInitialized();
                    }
                }

                // Both outcomes are stored on the helper for later inspection.
                mHelper.setupResult = result;
            }
        });
    }

    /**
     * Checks if the subscriptions are supported.
     * @return result of the IabHelper.subscriptionsSupported()
     */
    public boolean isSubscriptionSupported() {
        // Requires mHelper to exist, so initializeIAP must have run first.
        return mHelper.subscriptionsSupported();
    }

    /**
     * Retrieves new user inventory from Google Play
     */
    public void refreshUserInventory()
    {
        // Does nothing before initialization succeeds; the refreshed inventory is not stored here,
        // only the result is logged.
        if (initialized) {
            // Call query inventory
            mHelper.queryInventoryAsync(true, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Log.d(TAG, "refreshUserInventory() finished: Success: " + result.isSuccess());
                }
            });
        }
    }

    /**
     * @return true if the helper has successfully finished initialization
     */
    public boolean isInitialized()
    {
        // True only after a successful setup callback and until close().
        return initialized;
    }

    /**
     * @return true if there is a purchase in progress
     */
    public boolean isPurchaseInProgress()
    {
        // Set by setPurchaseStartMembers and cleared when a purchase outcome is reached.
        return purchaseInProgress;
    }

    public void setInitializedListener(ONXPurchaseHelperInitializedListener listener)
    {
        // Setup reports once through this listener, so it should be set before initializeIAP or
        // the callback is missed.
        initializedListener = listener;
    }

    /**
     * A blocking store query, then a scan of every product and membership in the local database;
     * each has both its in-app SKU and its subscription SKU looked up. Unconsumed in-app purchases
     * are always listed; subscriptions only when checkIfSubscriptionRequiresRenew says they still
     * need an acquire. IabException and others reach the caller.
     */
    public List<PurchasedPurchasableData> getPurchasedProducts(int currentUserID) throws IabException {
        Inventory inventory = mHelper.queryInventory(true, null);

        List<PurchasedPurchasableData> purchasableDataList = new ArrayList<>();

        Purchase p;

        ONXProductsRequest productsRequest = new ONXProductsRequest();
        // The purchasables come from the local database, so a store purchase without a local
        // product or membership is not reported.
        List<ONXProduct> products = productsRequest.getAllFromDB(appContext);
        List<ONXMembership> memberships;

        try {
            for (ONXProduct product : products) {
                p = inventory.getPurchase(getIdentifierWithPrefix(
                        getInAppProductIdentifier(product, false)
                ));
                // An owned in-app purchase is still unconsumed, which on the normal path means its
                // server acquire never finished, so it is queued again.
                if (p != null && p.getItemType().equals("inapp")) {
                    // Queue this for acquire
                    purchasableDataList.add(new PurchasedPurchasableData(product, p));
                }

                // The same purchasable is looked up again under its subscription SKU.
                p = inventory.getPurchase(getIdentifierWithPrefix(
                        getInAppProductIdentifier(product, true)
                ));

                // Recurring subscriptions for products
                if (p != null && p.getItemType().equals("subs")) {

                    // The renewal check takes its period from this.purchasable, the one held from
                    // the last purchase start, not from this product.
                    boolean requiresRenew = checkIfSubscriptionRequiresRenew(p, currentUserID);

                    if (requiresRenew) {
                        purchasableDataList.add(new PurchasedPurchasableData(product, p));
                    }
                }
            }

            ONXMembershipsRequest membershipsRequest = new ONXMembershipsRequest();
            memberships = membershipsRequest.getAllFromDB(appContext);

            // Same for memberships
            for (ONXMembership membership : memberships) {
                // Memberships are checked under both SKUs exactly as products are.
                p = inventory.getPurchase(getIdentifierWithPrefix(
                        getInAppProductIdentifier(membership, false)
                ));
                if (p != null && p.getItemType().equals("inapp")) {
                    purchasableDataList.add(new PurchasedPurchasableData(membership, p));
                }

                p = inventory.getPurchase(getIdentifierWithPrefix(
                        getInAppProductIdentifier(membership, true)
                ));

                // Recurring subscriptions for memberships
                if (p != null && p.getItemType().equals("subs")) {
                    boolean requiresRenew = checkIfSubscriptionRequiresRenew(p, currentUserID);

                    if (requiresRenew) {
                        purchasableDataList.add(new PurchasedPurchasableData(membership, p));
                    }
                }
            }

        } catch (Exception ex) {
            throw ex;
        }

        return purchasableDataList;
    }

    public void getPurchasedProductsAsync(final ONXPurchasedPurchasablesListener listener)
    {
        // Does nothing, without calling the listener, while a purchase runs.
        if (!purchaseInProgress)
        {
            // Run nwe thread to prevent blocking ui through queryInventory()
            final Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    List<PurchasedPurchasableData> purchasablePurchases = new ArrayList<>();
                    String errorMessage = null;
                    try {
                        // getPurchasedProducts blocks on the store query, hence the worker thread;
                        // any exception becomes the error message.
                        purchasablePurchases = getPurchasedProducts(listener.getCurrentUserID());
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }
                    final List<PurchasedPurchasableData> purchasablesResult = purchasablePurchases;
                    final String errorResult = errorMessage;
                    // Posting back moves the listener call off the worker thread onto the caller's
                    // thread.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchasedPurchasablesRetrieved(purchasablesResult, errorResult);
                        }
                    });
                }
            };
            Thread t = new Thread(r);
            t.start();
        }
    }
    // </editor-fold>

    public void acquirePurchase(ONXPurchasable purchasable, boolean isSubscription, Purchase purchase, ONXPurchaseHelperDelegate delegate)
    {
        // Uses the same single-purchase guard as purchaseItem; a rejected acquire is reported
        // straight to the given delegate.
        if (!canStartPurchaseCheck(purchasable, delegate))
        {
            // We cannot start purchase
            return;
        }

        // Setup purchase members
        setPurchaseStartMembers(purchasable, isSubscription, delegate);

        // Start acquire purchase
        handleNewlyPurchasedOrAlreadyOwnedItem(purchase);
    }

    /**
     * Retrieves list of purchases that may require a user to purchase
     *
     * @param editedLayerID      ID of the layer
     * @param context   Application context
     * @return List of purchases for given layer
     */
    public List<ONXPurchasable> getPurchasablesForLayerID(int editedLayerID, Context context, ONXAccess access,
                                                          List<ONXMembership> allMemberships,
                                                          List<ONXProduct> allProducts,
                                                          List<ONXBundleInfo> bundleInfoList) {

        // Stays null when bundleInfoList or allProducts is null; allMemberships must be non-null
        // whenever both of those are given.
        List<ONXPurchasable> purchasables = null;

        // Build set of purchasables that contain a bundle with that layer
        if ( (bundleInfoList != null) && (allProducts != null)) {

            // The set removes duplicates when one purchasable reaches the layer through several
            // bundles; the returned list has no fixed order.
            HashSet<ONXPurchasable> purchasableHashSet = new HashSet<>();

            // Collect bundles containing the layer
            ArrayList<ONXBundle> bundlesForLayer = new ArrayList<>();

            for (ONXBundleInfo bundleInfo : bundleInfoList) {
                // Only bundles that contain the requested layer ID take part in the matching
                // below.
                if ( bundleInfo.getBundle().containsLayer(editedLayerID) ) {
                    bundlesForLayer.add(bundleInfo.getBundle());
                }
            }

            // Filter purchasables, that we buy to achieve that layer
            for (ONXProduct product : allProducts) {
                // Products not available for purchase are skipped; the bundle test is still made
                // against every collected bundle.
                if (product.isAvailableForPurchase()) {
                    for (ONXBundle bundle : bundlesForLayer) {
                        if (product.containsBundle(bundle)) {
                            purchasableHashSet.add(product);
                        }
                    }
                }
            }

            // A membership qualifies when any product listed in its product IDs contains a
            // matching bundle, whether or not that product itself is available. For example, with
            // layer 7 in bundle B, product P holding B and membership M listing P's ID, the result
            // holds P and M.
            for (ONXMembership membership : allMemberships) {
                if (membership.isAvailableForPurchase()) {
                    List<Integer> membershipProductIds = membership.getProductIDs();
                    for (ONXProduct product : allProducts) {
                        if (membershipProductIds.contains(product.getProductID())) {
                            for (ONXBundle bundle : bundlesForLayer) {
                                if (product.containsBundle(bundle)) {
                                    purchasableHashSet.add(membership);
                                }
                            }
                        }
                    }
                }
            }

            purchasables = new ArrayList<>(purchasableHashSet);
        }

        return purchasables;
    }

    /**
     * Reports a purchase progress onto Google Analytics, can report purchase progress even if the user is not logged in
     * @param context Helper context
     * @param purchaseInformation Purchase information to track
     */
    public static void trackPurchaseProgress(Context context, String purchaseInformation, String itemID, String[] extraDetails)
    {
        // Does nothing when the context is null or no tracker is returned.
        Tracker t = null;
        if (context != null) {
            t = GoogleAnalyticsTrackers.getTracker(context);
        }


        if (t != null) {

            // Get user data
            int userID = UserDefaults.getInstance(context).getInt("UserIDKey");

            // Get user for given context
            ONXUser user = ONXDBUser.getUserWithUserID(userID, ONXDBHelper.getInstance());

            String email;
            // The user is looked up by the ID stored under "UserIDKey"; a missing user is labelled
            // "unknown".
            if (user == null) {
                email = "unknown";
            } else {
                email = user.getEmail();
            }

            // Build ID from given purchase progress, email and product ID

            String ID = String.format(
                    Locale.US,
                    "ACTION:%s, USER:%s, PRODUCT:%s, DATE:%s",
                    purchaseInformation,
                    email,
                    itemID,
                    TSFormatHelper.DateFormat.GetISO8601(new Date())
            );

            // Extra details are present
            if (extraDetails != null)
            {
                // Extra details are appended as written, with no separators, so callers pass them
                // as key and value pairs such as ",reason:" followed by the message.
                StringBuilder extraDetailsStringBuilder = new StringBuilder(ID);
                for (String extraDetail : extraDetails)
                {
                    if (extraDetail == null)
                    {
                        // A null detail is written as an empty string, so a missing message cannot
                        // break the label.
                        extraDetail = "";
                    }
                    extraDetailsStringBuilder.append(extraDetail);
                }
                ID = extraDetailsStringBuilder.toString();
            }

            // Track
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("purchase")
                    .setAction(TSUtils.getDeviceUDID(context))
                    .setLabel(ID).build());

            // The same label goes to the debug log. The event action is the device ID, so hits
            // group by device rather than by user.
            Log.d(TAG, ID);
        }
    }
}
