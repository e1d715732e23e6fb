/*
 * Checks on a background thread whether a purchasable can be bought, then reports the result on
 * the main thread to a listener held only weakly. The caller passes everything the check needs to
 * the constructor and calls execute() without arguments. doInBackground ignores its Context
 * parameters.
 */
package com.galrotra.xgps.subscription;

import android.content.Context;
import android.os.AsyncTask;

import com.briritia.utils.Log;
import com.galrotra.coredata.products.ONXPurchasable;

import java.lang.ref.WeakReference;

/**
 * Validation task purchase
 */
public class ValidatePurchasableTask extends AsyncTask<Context, Void, Boolean> {
    private static final String TAG = "ValidatePurchasableTask";

    private Context context;
    /**
     * Weak so the pending task does not keep the listener alive; if the listener has been
     * collected by the time the check finishes, the result is dropped.
     */
    private WeakReference<IValidatePurchasableListener> listener;
    private ONXPurchasable purchasable;
    private boolean isSubscription;

    /**
     * Constructor
     */
    public ValidatePurchasableTask(Context context, IValidatePurchasableListener listener, ONXPurchasable purchasable, boolean isSubscription) {
        this.context = context;
        this.purchasable = purchasable;
        this.isSubscription = isSubscription;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        ONXPurchaseHelper purchaseHelper = ONXPurchaseHelper.getInstance(context);

        boolean validated;
        // Runs off the main thread. The boolean is handed to onPostExecute, which AsyncTask calls
        // on the main thread.
        if (!purchaseHelper.canPurchaseItem(purchasable, isSubscription)) {
            Log.e(TAG, "Can't purchase this product.");
            validated = false;
        } else {
            Log.i(TAG, "Product can be purchased");
            validated = true;
        }
        return validated;
    }

    @Override
    protected void onPostExecute(Boolean validated) {
        Log.i(TAG, "onPostExecute");
        IValidatePurchasableListener l = listener.get();
        if (l != null) {
            l.notifyPurchasableIsValid(validated, purchasable, isSubscription);
        }
    }
}
