/*
 * Runs a single in-app purchase from the UI. startPurchase checks for a network connection and
 * hands the item to ValidatePurchasableTask. On a positive result, executePurchase sends analytics
 * and asks ONXPurchaseHelper to buy the item. Outcomes come back through the
 * purchaseHelperDelegate field, which updates the progress listener, notifies the
 * PurchaseControllerListener and sends analytics events. Failures that happen before the store is
 * reached go straight to the controller listener as ONXPurchaseError values. The Activity and both
 * listeners are kept for the controller's lifetime and are read again from each callback.
 */
package com.galrotra.xgps.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.kochava.KochavaManager;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import galrotra.xgps.R;

/**
 * Purchase controller
 * Handles purchase action
 */
public class PurchaseController implements IValidatePurchasableListener {

    private static final String TAG = "PurchaseController";

    /**
     * Used as the Context for analytics, toasts, dialogs, UserDefaults and the purchase helper.
     */
    private Activity activity;
    private PurchaseControllerListener listener;
    /**
     * Set only by the four-argument constructor. With the three-argument one it stays null, so
     * calls on it in the delegate raise NullPointerException, which three of the callbacks catch
     * and log.
     */
    private IPurchaseProgressListener progressListener;
    /**
     * Used as the analytics screen name and as the sender value in purchase-progress tracking.
     */
    private String gaLabel;

    /**
     * Passed to purchaseItem in executePurchase; the helper reports each purchase outcome back
     * through these methods.
     */
    private volatile ONXPurchaseHelperDelegate purchaseHelperDelegate = new ONXPurchaseHelperDelegate() {
        @Override
        public void itemPurchaseFinished(ONXPurchasable purchasedItem, ONXAccess newAccess) {
            try {

                Log.d(TAG, "itemPurchaseFinished");

                // Progress is switched off first, so the UI leaves its busy state before any of
                // the later analytics steps can fail.
                progressListener.onTogglePurchaseInProgress(false);
                progressListener.onPurchaseSuccess(purchasedItem, newAccess);
                listener.onPurchaseSuccess(newAccess);

                // Google Analytics track
                if (purchasedItem instanceof ONXProduct) {

                }

                Tracker googleAnalyticsTracker = GoogleAnalyticsTrackers.getTracker(activity);
                // The category is derived from the type: anything that is not an ONXProduct is
                // reported as Membership.
                Product productModel = new Product()
                        .setId(String.valueOf(purchasedItem.getID()))
                        .setName(purchasedItem.getName())
                        .setCategory(purchasedItem instanceof ONXProduct ? "Product" : "Membership")
                        .setQuantity(1);

                // Records checkout step 3 (PurchaseFinished) for this product under the
                // controller's screen label.
                ProductAction productAction = new ProductAction("add").setCheckoutStep(ONXPurchaseStep.PurchaseFinished.getId());
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                        .addProduct(productModel)
                        .setProductAction(productAction);
                googleAnalyticsTracker.setScreenName(gaLabel);
                googleAnalyticsTracker.send(builder.build());

                // Welmelio Product Purchased
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                // A purchasable that is neither ONXProduct nor ONXMembership sends no Welmelio
                // attributes or event.
                if (purchasedItem instanceof ONXProduct) {
                    Map<String, String> userAttributes = new HashMap<>();
                    userAttributes.put("last_product_purchase", purchasedItem.getName());
                    // Today's date is formatted as yyyy-MM-dd with a US locale, so the digits do
                    // not depend on the device locale.
                    userAttributes.put("last_product_purchase_date", dateFormat.format(new Date()));
                    Welmelio.getInstance().setUserAttributes(userAttributes);

                    Welmelio.getInstance().trackEvent("Product Purchased");
                } else if (purchasedItem instanceof ONXMembership) {
                    Map<String, String> userAttributes = new HashMap<>();
                    userAttributes.put("last_membership_purchase", purchasedItem.getName());
                    userAttributes.put("last_membership_purchase_date", dateFormat.format(new Date()));
                    Welmelio.getInstance().setUserAttributes(userAttributes);

                    Welmelio.getInstance().trackEvent("Membership Purchased");
                }

            } catch (NullPointerException e) {
                // Only NullPointerException is caught: a null listener, item or tracker stops the
                // remaining steps and is just logged, while other exceptions still propagate.
                Log.e(TAG, "itemPurchaseFinished: " + e.getMessage());
            }
        }

        @Override
        public void itemPurchaseFailed(ONXPurchasable purchasableItem, ONXPurchaseError error) {
            try {
                // The toast comes first. A null error makes getMessage throw in the log line,
                // which then skips the progress reset and the listener call.
                Toast.makeText(activity, "Purchase failed", Toast.LENGTH_SHORT).show();
                Log.e(TAG,"Purchase Failed - " + error.getMessage());
                progressListener.onTogglePurchaseInProgress(false);
                listener.onPurchaseFailed(error);
            } catch (NullPointerException e) {
                Log.e(TAG, "itemPurchaseFailed: " + e.getMessage());
            }
        }

        @Override
        public void itemPurchaseCanceled(ONXPurchasable purchasableItem) {
            try {
                Toast.makeText(activity, "Purchase canceled", Toast.LENGTH_SHORT).show();
                progressListener.onTogglePurchaseInProgress(false);
                Welmelio.getInstance().trackEvent("Purchase Canceled");

                // If purchasableItem is null, the toast, progress reset and Welmelio event have
                // already happened before the exception.
                KochavaManager.getInstance(activity).sendKochavaEvent("Purchase Canceled", purchasableItem.getName());

            } catch (NullPointerException e) {
                Log.e(TAG, "itemPurchaseCanceled: " + e.getMessage());
            }
        }

        @Override
        public void itemPassedPlayStore() {
            Log.d(TAG, "itemPassedPlayStore");
            // Turns progress on once the store flow has been entered; the finish, fail and cancel
            // callbacks turn it off again.
            progressListener.onTogglePurchaseInProgress(true);
        }

        @Override
        public int getCurrentUserID() {
            UserDefaults userDefaults = UserDefaults.getInstance(activity);
            // Reads the ID saved under the UserIDKey entry of UserDefaults for the current
            // Activity.
            int userID = userDefaults.getInt("UserIDKey");
            return userID;
        }
    };


    /**
     * Constructor - Use with listener
     */
    public PurchaseController(Activity activity, PurchaseControllerListener listener, IPurchaseProgressListener progressListener, String gaLabel) {
        this.activity = activity;
        this.listener = listener;
        this.progressListener = progressListener;

        this.gaLabel = gaLabel;
    }

    public PurchaseController(Activity activity, PurchaseControllerListener listener, String gaLabel) {
        this.activity = activity;
        this.listener = listener;

        this.gaLabel = gaLabel;
    }

    /**
     * Validate
     */
    private void validatePurchasable(ONXPurchasable purchasable, boolean isSubscription) {
        // Validation runs as an AsyncTask with this controller as listener, so the flow continues
        // in notifyPurchasableIsValid once the check finishes.
        ValidatePurchasableTask validatePurchasableTask = new ValidatePurchasableTask(activity, this, purchasable, isSubscription);
        validatePurchasableTask.execute();
    }

    /**
     * Start purchaseing
     */
    public void startPurchase(ONXPurchasable purchasable) {
        Log.d(TAG, "startPurchase");
        // Without a network the item never reaches validation, and the dialog's OK button reports
        // a failure instead. Every purchase started here is treated as a subscription, because
        // isSubscription is passed as true.
        if(TSUtils.isNetworkAvailable(activity))
            validatePurchasable(purchasable, true);
        else
            showNetworkDialog();
    }

    private void showNetworkDialog() {
        final String titleText = "Network Connectivity Required";
        final String msgText = "This feature requires network connectivity. " +
                "Please ensure you are connected to the internet to continue";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(titleText)
                .setMessage(msgText)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A failure is reported only when OK is pressed; dismissing the dialog any
                        // other way reports nothing.
                        listener.onPurchaseFailed(new ONXPurchaseError("No Internet", ONXPurchaseError.ONXPurchaseErrorCause.Other));

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Purchase IAP
     */
    private void executePurchase(ONXPurchasable itemToPurchase, boolean isSubscription) {
        Log.i(TAG, "executePurchase " + itemToPurchase.getName());

        ONXPurchaseHelper purchaseHelper = ONXPurchaseHelper.getInstance(activity);

        // There are three exclusive outcomes. An uninitialized helper is initialized, but no
        // purchase starts on this call and no listener is told. A purchase already running is
        // reported as PurchaseInProgress. Otherwise the purchase proceeds.
        if (!purchaseHelper.isInitialized()) {
            purchaseHelper.initializeIAP();
        } else if (purchaseHelper.isPurchaseInProgress()) {
            listener.onPurchaseFailed(new ONXPurchaseError("Purchase in Progress", ONXPurchaseError.ONXPurchaseErrorCause.PurchaseInProgress));
        } else {
            try {
                Product product = new Product()
                        .setId(String.valueOf(itemToPurchase.getID()))
                        .setName(itemToPurchase.getName())
                        .setCategory(itemToPurchase instanceof ONXProduct ? "Product" : "Membership")
                        .setQuantity(1);

                // Checkout step 2 (AddedToCart) is recorded before the store flow starts, so it
                // comes before the step 3 hit sent from itemPurchaseFinished.
                ProductAction productAction = new ProductAction("purchase").setCheckoutStep(ONXPurchaseStep.AddedToCart.getId());
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                        .addProduct(product)
                        .setProductAction(productAction);

                Tracker googleAnalyticsTracker = GoogleAnalyticsTrackers.getTracker(activity);
                googleAnalyticsTracker.setScreenName(gaLabel);
                googleAnalyticsTracker.send(builder.build());

                // The array carries the sender tag followed by gaLabel.
                ONXPurchaseHelper.trackPurchaseProgress(
                        activity,
                        "Purchase Started",
                        itemToPurchase.getInAppProductIdentifier(isSubscription),
                        new String[] {",sender:", gaLabel});

                // Hands the item to the store; results come back through purchaseHelperDelegate,
                // not through a return value.
                purchaseHelper.purchaseItem(itemToPurchase, isSubscription, purchaseHelperDelegate, activity);

            } catch (Exception e) {

                // Any exception while building analytics or starting the purchase is logged and
                // tracked as Purchase Start Failed, and neither listener is notified.
                Log.e(TAG, "Error starting a purchase.", e);

                ONXPurchaseHelper.trackPurchaseProgress(
                        activity,
                        "Purchase Start Failed",
                        itemToPurchase.getInAppProductIdentifier(isSubscription),
                        new String[] {",sender:", gaLabel});
            }

        }
    }

    @Override
    public void notifyPurchasableIsValid(boolean valid, ONXPurchasable purchasable, boolean isSubscription) {
        // An invalid item only gets a toast; the controller listener's onPurchaseFailed is not
        // called on this path.
        if (valid) {
            Log.d(TAG, "notifyPurchasableIsValid");
            executePurchase(purchasable, isSubscription);
        } else {
            Log.e(TAG, "Product can't be purchased");
            Toast.makeText(activity, "Purchase failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Interface and methods
     */
    public interface PurchaseControllerListener {
        /**
         * onPurchaseSuccess receives the new access after a finished purchase. onPurchaseFailed
         * receives errors from the network dialog, from an in-progress purchase and from the
         * store.
         */
        void onPurchaseSuccess(ONXAccess access);

        void onPurchaseFailed(ONXPurchaseError error);
    }

    /**
     *  Show dialog when purchase process is finished
     */
    private void showPurchaseFinishedDialog(ONXPurchasable purchasedItem, final ONXAccess newAccess) {
        // The title is the upper-cased item name, e.g. an item named "trail map" gives "TRAIL MAP
        // purchase finished".
        String name = purchasedItem.getName().toUpperCase();
        name = String.format("%s purchase finished", name);

        Date expirationDate = null;
        // Items that are not an ONXProduct are looked up among the membership accesses. If several
        // entries share the item's ID, the last one's expiration date wins.
        if (purchasedItem instanceof ONXProduct) {
            for (ONXProductAccess productAccess : newAccess.getProductsAccess()) {
                if (productAccess.getProductID() == purchasedItem.getID())
                    expirationDate = productAccess.getExpirationDate();
            }
        } else {
            for (ONXMembershipAccess membershipAccess : newAccess.getMembershipsAccess()) {
                if (membershipAccess.getMembershipID() == purchasedItem.getID())
                    expirationDate = membershipAccess.getExpirationDate();
            }
        }

        // With no matching access entry, the expiry shown falls back to one year from now, so the
        // message always has a date.
        if (expirationDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, 1);
            expirationDate = calendar.getTime();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String expirationDateAsText = dateFormat.format(expirationDate);
        String msgText = activity.getString(R.string.purchase_finished_message, expirationDateAsText);
        // The dialog appears only for the Hunt flavor; other flavors show nothing here.
        if (useStandardizedSubscription()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
            builder2.setTitle(name)
                    .setMessage(msgText)
                    .setPositiveButton("Take Survey", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks the progress listener to show the survey; it is non-null here
                            // only if the four-argument constructor was used.
                            progressListener.setPurchaseSurveyFragment();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create().show();
        }
    }

    /**
     * Check subscription
     */
    private static boolean useStandardizedSubscription() {
        // True only when Utils reports the current app flavor as Hunt.
        AppFlavor flavor = Utils.getCurrentApp();
        return flavor == AppFlavor.Hunt;
    }
}
