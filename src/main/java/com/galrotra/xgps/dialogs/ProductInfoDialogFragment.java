/*
 * Shows a product's name and HTML description in an alert dialog, optionally with a button that
 * asks the host to change a trial. newInstance replaces null inputs with defaults and stores them
 * in the fragment arguments. onCreateDialog reads them back and builds an AlertDialog around a
 * WebView. When the neutral button is enabled, it closes the dialog and calls onChangeTrial on the
 * host found by getInteractionListener.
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
 * A simple {@link Fragment} subclass.
 * * Use the {@link ProductInfoDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class ProductInfoDialogFragment extends DialogFragment {

    private final static String TAG = "ProductInfoDialog";

    private final static String DIALOG_TAG_KEY = "DialogTag";
    private final static String NAME_KEY = "PurchasableId";
    private final static String DESCRIPTION_KEY = "Description";
    private final static String SHOW_CHANGE_TRIAL = "ChangeTrial";

    /**
     * Nulls are replaced before storing: a null tag becomes -1 and a null name becomes "Unknown".
     * The description is stored as given, even when null.
     */
    public static ProductInfoDialogFragment newInstance(Integer dialogTagKey, String name, String description, boolean showChangeTrial) {
        Log.d(TAG, "newInstance");

        ProductInfoDialogFragment fragment = new ProductInfoDialogFragment();
        Bundle args = new Bundle();
        if ( dialogTagKey!= null ) {
            args.putInt(DIALOG_TAG_KEY, dialogTagKey );
        } else {
            args.putInt(DIALOG_TAG_KEY, -1 );
        }
        if ( name!= null ) {
            args.putString(NAME_KEY, name);
        } else {
            args.putString(NAME_KEY, "Unknown");
        }
        args.putBoolean( SHOW_CHANGE_TRIAL, showChangeTrial );
        args.putString(DESCRIPTION_KEY, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.d(TAG,"onCreateDialog");

        Bundle args = getArguments();

        // The layout is inflated with a null parent because setView on the AlertDialog, not a
        // container, gives it its parent.
        View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_product_info_dialog, null);

        String name = args.getString(NAME_KEY);
        // With a default argument, Bundle.getString returns "N/A" both when the key is missing and
        // when a null description was stored.
        String description = args.getString(DESCRIPTION_KEY, "N/A");
        boolean showChangeTrial = args.getBoolean(SHOW_CHANGE_TRIAL);

        WebView webView = (WebView)rootLayout.findViewById(R.id.product_info_dialog_message);
        // The description is loaded as HTML, so its markup is rendered rather than shown as
        // literal text.
        webView.loadData(description, "text/html", "utf-8");

        // The WebView's own default background is replaced with the menu colour so it blends with
        // the dialog.
        final int webViewBgColor = ContextCompat.getColor(getActivity(), R.color.menu_background_color);
        webView.setBackgroundColor(webViewBgColor);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(name)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                })
                .setView(rootLayout);

        // The neutral button exists only when the flag was set at creation.
        if ( showChangeTrial ) {
            builder.setNeutralButton("Change Trial", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The dialog is closed first. If no host implements the interface, pressing
                    // the button only closes the dialog.
                    dialogInterface.dismiss();

                    ProductInfoDialogFragmentInteractionListener listener = getInteractionListener();
                    if ( listener != null ) {
                        listener.onChangeTrial();
                    }
                }
            });
        }

        return builder.create();
    }

    /**
     * Implemented by the parent fragment or activity that hosts this dialog, to handle the
     * change-trial action.
     */
    public interface ProductInfoDialogFragmentInteractionListener {
        void onChangeTrial();
    }

    /**
     * A parent fragment that implements the interface takes priority over the activity. The method
     * returns null when neither implements it.
     */
    private ProductInfoDialogFragmentInteractionListener getInteractionListener() {

        ProductInfoDialogFragmentInteractionListener result = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof ProductInfoDialogFragmentInteractionListener) {
            result = (ProductInfoDialogFragmentInteractionListener) parentFragment;
        } else {
            Activity activity = getActivity();
            if (activity != null && activity instanceof ProductInfoDialogFragmentInteractionListener) {
                result = (ProductInfoDialogFragmentInteractionListener) activity;
            }
        }

        return result;
    }

}
