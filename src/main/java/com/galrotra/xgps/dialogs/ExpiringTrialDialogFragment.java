package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.products.ONXPurchasable;

import galrotra.xgps.R;

/**
 * This class is used as a dialog telling the user that a trial is about to expire
 * and offering to purchase it.
 *
 * Interfaces:
 *      ExpiringTrialDialogFragmentInteractionListener - interface used to be notified of users actions
 */
public class ExpiringTrialDialogFragment extends DialogFragment {

    private static final String TAG = "ExpiringPurchasable";

    // Keys for the fragment arguments
    private static final String DIALOG_TAG_KEY = "DialogTag";
    private static final String PURCHASABLE_ID_KEY = "PurchasableId";
    private static final String DAYS_LEFT_KEY = "DaysLeft";

    // Default constructor - left empty
    public ExpiringTrialDialogFragment() {}

    /**
     * A null dialogTag or purchasableId is stored as -1. daysLeft is unboxed into an int argument.
     */
    public static ExpiringTrialDialogFragment newInstance(Integer dialogTag, Integer purchasableId, Integer daysLeft) {
        ExpiringTrialDialogFragment dialog = new ExpiringTrialDialogFragment();
        Bundle args = new Bundle();
        if (dialogTag != null)
            args.putInt(DIALOG_TAG_KEY, dialogTag);
        else
            args.putInt(DIALOG_TAG_KEY, -1);
        if (purchasableId != null)
            args.putInt(PURCHASABLE_ID_KEY, purchasableId);
        else
            args.putInt(PURCHASABLE_ID_KEY, -1);

        args.putInt(DAYS_LEFT_KEY, daysLeft);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Interface used to communicate the user's choice
     */
    public interface ExpiringTrialDialogFragmentInteractionListener {
        void onExpiringTrialDialogResult(Integer dialogTag, boolean purchase, ONXPurchasable purchasable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");

        final Bundle args = getArguments();

        int purchasableID = args.getInt(PURCHASABLE_ID_KEY);
        int daysLeft = args.getInt(DAYS_LEFT_KEY);

        // The id may belong to a product or to a membership
        ONXPurchasable purchasable = ONXDBProduct.getProductWithProductID(purchasableID, ONXDBHelper.getInstance());
        // A product with this id wins; the membership table is asked only when no product matched.
        if(purchasable == null)
            purchasable = ONXDBMembership.getMembershipWithMembershipID(purchasableID, ONXDBHelper.getInstance());

        String dialogTitle = getString(R.string.trial_expiring_title);
        String dialogMessage;
        // Exactly 1 uses the singular text. Any other count, including 0, uses the plural text
        // with the number, e.g. 3 is shown as 3.
        if(daysLeft == 1)
            dialogMessage = getString(R.string.trial_expiring_message_one_day, purchasable.getName(), purchasable.getName());
        else
            dialogMessage = getString(R.string.trial_expiring_message, daysLeft, purchasable.getName(), purchasable.getName());

        final ONXPurchasable selectedPurchasable = purchasable;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Not Now" only dismisses. The listener is never told, so the host hears
                        // only about purchases.
                        dismiss();
                    }
                })
                .setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is called only from here, always with purchase true; the
                        // tag is -1 when none was given.
                        dismiss();
                        ExpiringTrialDialogFragmentInteractionListener delegate = getLoginDialogInteractionListener();
                        if (delegate != null)
                            delegate.onExpiringTrialDialogResult(args.getInt(DIALOG_TAG_KEY), true, selectedPurchasable);
                    }
                });

        Dialog res = builder.create();

        return res;
    }

    /**
     * Helper method used to find a listener for the fragment. First we try to find
     * parent fragment, then activity in which the fragment is hosted.
     */
    @Nullable
    private ExpiringTrialDialogFragmentInteractionListener getLoginDialogInteractionListener() {
        // Try to get parent fragment
        ExpiringTrialDialogFragmentInteractionListener res = null;
        // A parent fragment that implements the listener takes precedence, then the activity; null
        // when neither does.
        Fragment parentFragment = getParentFragment();
        if ((parentFragment != null) && (parentFragment instanceof ExpiringTrialDialogFragmentInteractionListener)) {
            res = (ExpiringTrialDialogFragmentInteractionListener)parentFragment;
        }
        else {
            // We were unable to find parent fragment, try to get activity
            Activity activity = getActivity();
            if ((activity != null) && (activity instanceof ExpiringTrialDialogFragmentInteractionListener)) {
                res = (ExpiringTrialDialogFragmentInteractionListener) activity;
            }
        }

        return res;
    }

}
