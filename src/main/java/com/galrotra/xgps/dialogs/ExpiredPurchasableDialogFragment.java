/*
 * Tells the user that a product or membership has expired and offers to buy it. The factory packs
 * a dialog tag, a purchasable id, a type string and a formatted expiry date into the fragment
 * arguments. onCreateDialog loads the matching record through the shared ONXDBHelper instance,
 * builds the title and message from it, and wires two buttons over a layout holding a checkbox.
 * Each button dismisses the fragment and then notifies a listener found at click time, parent
 * fragment first and host activity second, passing the tag, whether Purchase was chosen, the
 * checkbox state and the loaded purchasable.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.products.ONXPurchasable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import galrotra.xgps.R;

/**
 * This class is used as a dialog telling the user that a product or membership has expired
 * and offering to purchase it.
 *
 * Interfaces:
 *      ExpiredPurchasableDialogFragmentInteractionListener - interface used to be notified of users actions
 */
public class ExpiredPurchasableDialogFragment extends DialogFragment {

    private static final String TAG = "ExpiredPurchasable";

    // Keys for the fragment arguments
    private static final String DIALOG_TAG_KEY = "DialogTag";
    private static final String PURCHASABLE_ID_KEY = "PurchasableId";
    private static final String EXPIRATION_DATE_KEY = "ExpirationDate";
    private static final String TYPE_KEY = "PurchasableType";

    // Default constructor - left empty
    public ExpiredPurchasableDialogFragment() {}

    /**
     * A null tag or id is stored as -1, so both keys are present in every argument bundle this
     * builds; a null date leaves the date key out.
     */
    public static ExpiredPurchasableDialogFragment newInstance(Integer dialogTag, Integer purchasableId, String purchasableType, Date expirationDate) {
        ExpiredPurchasableDialogFragment dialog = new ExpiredPurchasableDialogFragment();
        Bundle args = new Bundle();
        if (dialogTag != null)
            args.putInt(DIALOG_TAG_KEY, dialogTag);
        else
            args.putInt(DIALOG_TAG_KEY, -1);
        if (purchasableId != null)
            args.putInt(PURCHASABLE_ID_KEY, purchasableId);
        else
            args.putInt(PURCHASABLE_ID_KEY, -1);
        if (expirationDate != null) {
            // The date is stored as ready-made text in month-day-year order with a fixed US
            // locale, so the message shows it in that form whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            args.putString(EXPIRATION_DATE_KEY, sdf.format(expirationDate));
        }
        args.putString(TYPE_KEY, purchasableType);
        dialog.setArguments(args);
        return dialog;
    }


    /**
     * Interface used to communicate the user's choice
     */
    public interface ExpiredPurchasableDialogFragmentInteractionListener {
        void onExpiredDialogResult(Integer dialogTag, boolean purchase, boolean remindLaterPressed, ONXPurchasable purchasable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");

        final Bundle args = getArguments();
        // Inflated with no parent because the builder's setView attaches it later.
        final View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_expired_purchasable_dialog, null);
        final CheckBox checkbox = (CheckBox)rootLayout.findViewById(R.id.expired_purchasable_checkbox);

        // The factory stores -1 here when it got no id.
        int purchasableID = args.getInt(PURCHASABLE_ID_KEY);
        String expiredDate = args.getString(EXPIRATION_DATE_KEY);
        String productType = args.getString(TYPE_KEY, "Product");

        ONXPurchasable purchasable;
        // Only the exact type "Product", which is also the default when no type was stored,
        // selects a product lookup; any other string, such as "Membership", looks up a membership
        // with the same id.
        if(productType.equals("Product"))
            purchasable = ONXDBProduct.getProductWithProductID(purchasableID, ONXDBHelper.getInstance());
        else
            purchasable = ONXDBMembership.getMembershipWithMembershipID(purchasableID, ONXDBHelper.getInstance());

        // The raw type string becomes the title, so type "Membership" gives "Membership Expired".
        String dialogTitle = String.format("%s Expired", productType);
        // The purchasable name fills both the first and third format arguments of the string
        // resource, with the stored date text between them.
        String dialogMessage = getString(R.string.purchasable_expired_message, purchasable.getName(), expiredDate, purchasable.getName());

        // Copied into a final local so the anonymous click listeners can capture it.
        final ONXPurchasable selectedPurchasable = purchasable;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        ExpiredPurchasableDialogFragmentInteractionListener delegate = getLoginDialogInteractionListener();
                        // Reports purchase as false with the checkbox state as the
                        // remindLaterPressed flag; the tag is read from args at click time and is
                        // -1 when the factory got null.
                        if(delegate != null)
                            delegate.onExpiredDialogResult(args.getInt(DIALOG_TAG_KEY), false, checkbox.isChecked(), selectedPurchasable);
                    }
                })
                .setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        ExpiredPurchasableDialogFragmentInteractionListener delegate = getLoginDialogInteractionListener();
                        // The Purchase path always reports remindLaterPressed as false, whatever
                        // the checkbox shows.
                        if (delegate != null)
                            delegate.onExpiredDialogResult(args.getInt(DIALOG_TAG_KEY), true, false, selectedPurchasable);
                    }
                })
                .setView(rootLayout);

        Dialog res = builder.create();

        return res;
    }

    /**
     * Helper method used to find a listener for the fragment. First we try to find
     * parent fragment, then activity in which the fragment is hosted.
     */
    @Nullable
    private ExpiredPurchasableDialogFragmentInteractionListener getLoginDialogInteractionListener() {
        // Try to get parent fragment
        ExpiredPurchasableDialogFragmentInteractionListener res = null;
        Fragment parentFragment = getParentFragment();
        // A parent fragment that does not implement the interface is skipped in favour of the host
        // activity.
        if ((parentFragment != null) && (parentFragment instanceof ExpiredPurchasableDialogFragmentInteractionListener)) {
            res = (ExpiredPurchasableDialogFragmentInteractionListener)parentFragment;
        }
        else {
            // We were unable to find parent fragment, try to get activity
            Activity activity = getActivity();
            if ((activity != null) && (activity instanceof ExpiredPurchasableDialogFragmentInteractionListener)) {
                res = (ExpiredPurchasableDialogFragmentInteractionListener) activity;
            }
        }

        // Null when neither the parent nor the activity implements the interface, in which case
        // both buttons only dismiss.
        return res;
    }

}
