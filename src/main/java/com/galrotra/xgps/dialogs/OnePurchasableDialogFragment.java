/*
 * Asks the user whether to buy one item, showing its description as HTML in a WebView under a
 * title built from the item type. newInstance packs the tag, item id, type and description into
 * the arguments. onCreateDialog builds an AlertDialog with Cancel and Purchase buttons that both
 * dismiss it. Each button then passes the tag, the id and false or true to the listener from
 * getLoginDialogInteractionListener, which checks the parent fragment before the activity. Without
 * a listener, a button only closes the dialog.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.briritia.utils.Log;

import galrotra.xgps.R;

/**
 * A dialog that offers to purchase one product
 */
public class OnePurchasableDialogFragment extends DialogFragment {


    private static final String TAG = "OnePurchasableDialog";


    private static final String DIALOG_TAG_KEY = "DialogTag";

    private static final String PURCHASABLE_ID_KEY = "PurchasableId";

    private static final String PURCHASABLE_TYPE_KEY = "PurchasableType";

    private static final String DESCRIPTION_KEY = "Description";


    /**
     * Creates the fragment instance
     * @param dialogTag The dialog tag to use to identify the dialog instance in the listeners
     * @param purchasableId The purchasable ID to buy
     * @param purchasableType The purchasable type
     * @param description The purchasable description
     * @return The fragment instance
     */
    public static OnePurchasableDialogFragment newInstance(Integer dialogTag, Integer purchasableId, String purchasableType, String description) {

        Log.d(TAG, "newInstance");

        OnePurchasableDialogFragment result = new OnePurchasableDialogFragment();

        Bundle args = new Bundle();
        // A null tag or id is stored as -1, so the listener always receives a number. The button
        // handlers' plain getInt calls depend on both keys always being present.
        if (dialogTag != null) {
            args.putInt(DIALOG_TAG_KEY, dialogTag);
        }
        else {
            args.putInt(DIALOG_TAG_KEY, -1);
        }

        if (purchasableId != null) {
            args.putInt(PURCHASABLE_ID_KEY, purchasableId);
        }
        else {
            args.putInt(PURCHASABLE_ID_KEY, -1);
        }

        args.putString(PURCHASABLE_TYPE_KEY, purchasableType);
        args.putString(DESCRIPTION_KEY, description);

        result.setArguments(args);
        return result;
    }


    ///// NESTED DECLARATIONS /////


    /**
     * The interface to interact with this dialog
     */
    public interface OnePurchasableDialogFragmentInteractionListener {
        /**
         * Called with the result
         * @param dialogTag The dialog tag set in the constructor
         * @param purchasableId The purchase ID set in the constructor
         * @param doPurchase Yes/No purchase
         */
        void onDialogResult(Integer dialogTag, Integer purchasableId, boolean doPurchase);

    }



    ///// LIFECYCLE METHODS /////


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        // Get arguments
        final Bundle args = getArguments();

        final View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_one_purchasable_dialog, null);

        // Bundle.getString with a default returns that default when the key is absent or holds
        // null. A null type therefore gives "Product", and a null description gives "N/A".
        final String purchasableType = args.getString(PURCHASABLE_TYPE_KEY, "Product");

        final String description = args.getString(DESCRIPTION_KEY, "N/A");

        // For a type of Map, the title reads "Purchase Map?".
        final String title = "Purchase " + purchasableType + "?";

        final WebView descriptionView = (WebView)rootLayout.findViewById(R.id.one_purchasable_dialog_message);
        // The description is rendered as HTML markup, not loaded as a URL; loadData uses the given
        // MIME type and encoding.
        descriptionView.loadData(   description, "text/html", "utf-8" );
        descriptionView.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.menu_background_color));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(title)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In both handlers, dismissal comes before the callback, so the dialog
                        // closes even when no listener is found.
                        OnePurchasableDialogFragment.this.dismiss();
                        OnePurchasableDialogFragmentInteractionListener listener = OnePurchasableDialogFragment.this.getLoginDialogInteractionListener();
                        if (listener != null) {
                            // false reports a declined purchase; the Purchase button sends true
                            // with the same tag and id, read from args at tap time.
                            listener.onDialogResult(
                                    args.getInt(DIALOG_TAG_KEY),
                                    args.getInt(PURCHASABLE_ID_KEY),
                                    false
                            );
                        }
                    }
                })

                .setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnePurchasableDialogFragment.this.dismiss();
                        OnePurchasableDialogFragmentInteractionListener listener = OnePurchasableDialogFragment.this.getLoginDialogInteractionListener();
                        if (listener != null) {
                            listener.onDialogResult(
                                    args.getInt(DIALOG_TAG_KEY),
                                    args.getInt(PURCHASABLE_ID_KEY),
                                    true
                            );
                        }
                    }
                })

                .setView(rootLayout);

        return builder.create();
    }


    ///// PRIVATE METHODS /////


    /** Get interaction listener */
    private OnePurchasableDialogFragmentInteractionListener getLoginDialogInteractionListener() {
        // The parent fragment takes precedence over the activity; null is returned when neither
        // implements the interface.
        OnePurchasableDialogFragmentInteractionListener result = null;
        Fragment parentFragment = getParentFragment();
        if(parentFragment != null && parentFragment instanceof OnePurchasableDialogFragmentInteractionListener) {
            result = (OnePurchasableDialogFragmentInteractionListener)parentFragment;
        }
        else {
            Activity activity = getActivity();
            if(activity != null && activity instanceof OnePurchasableDialogFragmentInteractionListener) {
                result = (OnePurchasableDialogFragmentInteractionListener)activity;
            }
        }
        return result;
    }


}
