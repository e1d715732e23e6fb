/*
 * Shows the details of one store item and runs its purchase. onCreateView looks up the argument ID
 * first as a product and then as a membership. It fills in the thumbnail, name and HTML
 * description, and wires the buy button. A buy click opens a confirmation dialog through
 * showPurchaseDialog, which remembers the item in currentItem. Confirming creates a
 * PurchaseController lazily and starts the purchase. The controller reports back through
 * onPurchaseSuccess, which updates the host and leaves the screen, or through onPurchaseFailed,
 * which shows a retry dialog that either restarts the purchase for the same currentItem or clears
 * it. The host activity must implement the listener interface, which onAttach enforces.
 */
package com.galrotra.xgps.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.briritia.neotreksgrid.UserDefaults;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.ONXPurchaseStep;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utilities.TSThumbnailLoader;
import com.galrotra.xgps.utils.Utils;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PurchaseDetailsFragment.OnPurchaseDetailsFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class PurchaseDetailsFragment extends Fragment implements
        PurchaseController.PurchaseControllerListener,
        EditableRetryDialog.EditableRetryDialogListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener {

    /**
     * Argument keys; onCreateView reads both values back from the arguments bundle.
     */
    private static final String PRODUCT_ID_TAG = "ProductId";
    private static final String IS_OWNED_TAG = "IsOwned";
    /**
     * Fragment tag for the retry dialog in the child fragment manager.
     */
    private static final String RETRY_DIALOG_TAG = "RetryDialog";

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is only usable while the
     * fragment is attached.
     */
    private OnPurchaseDetailsFragmentInteractionListener interactionListener;
    /**
     * Created on the first confirmed purchase and reused after that.
     */
    PurchaseController purchaseController;
    /**
     * Gates the buy button; onCreateView resets it to false each time the view is built.
     */
    private boolean purchaseInProgress;

    /**
     * Item waiting for the user to confirm or retry; showPurchaseDialog sets it and a declined
     * dialog clears it.
     */
    private ONXPurchasable currentItem = null;

    /**
     * Stops retry dialogs from stacking; it is true from showRetryDialog until
     * onEditableDialogResult runs.
     */
    private boolean dialogShowing = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param productId ID of the product or membership to show.
     * @param isOwned Whether the item is already owned.
     * @return A new instance of fragment PurchaseDetailsFragment.
     */
    public static PurchaseDetailsFragment newInstance(int productId, boolean isOwned) {
        // The values go into the arguments bundle rather than fields, so they are still there when
        // the system recreates the fragment.
        PurchaseDetailsFragment fragment = new PurchaseDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(PRODUCT_ID_TAG, productId);
        args.putBoolean(IS_OWNED_TAG, isOwned);
        fragment.setArguments(args);
        return fragment;
    }

    public PurchaseDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle argsBundle = this.getArguments();
        // Products and memberships share one ID argument, so an ID with no matching product is
        // tried again as a membership ID.
        ONXPurchasable purchasable = ONXDBProduct.getProductWithProductID(argsBundle.getInt(PRODUCT_ID_TAG), ONXDBHelper.getInstance());
        if (purchasable == null) {
            purchasable = ONXDBMembership.getMembershipWithMembershipID(argsBundle.getInt(PRODUCT_ID_TAG), ONXDBHelper.getInstance());
        }
        // Inflate the layout for this fragment
        View purchaseDetailsFragment = inflater.inflate(R.layout.fragment_purchase_details, container, false);
        TextView directionsScreenHeader = (TextView) purchaseDetailsFragment.findViewById(R.id.top_navigation_bar_title);
        directionsScreenHeader.setText(getString(R.string.purchase_details_title));

        View menuButtonView = purchaseDetailsFragment.findViewById(R.id.top_navigation_bar_menu_button);
        menuButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top bar's menu button works as a back button here.
                interactionListener.onBackPressed();
            }
        });

        // Pixel size used to round the fallback launcher icon.
        float sideLength = getResources().getDimension(R.dimen.detail_page_image_size);

        final ImageView image = (ImageView) purchaseDetailsFragment.findViewById(R.id.purchase_details_image);
        // The thumbnail is loaded only for a non-null, non-empty link; otherwise, and also when
        // loading fails, the launcher icon is shown instead.
        if (purchasable != null && purchasable.getThumbnailLink() != null && !purchasable.getThumbnailLink().equalsIgnoreCase("")) {
            final TSThumbnailLoader thumbnailLoader = TSThumbnailLoader.getDefaulThumbnailLoader(getActivity());
            thumbnailLoader.loadRoundedImage(purchasable.getThumbnailLink(), image, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    image.setImageDrawable(Utils.getRoundedBitmapDrawable(R.mipmap.ic_launcher, sideLength));
                }
            });
        } else {
            image.setImageDrawable(Utils.getRoundedBitmapDrawable(R.mipmap.ic_launcher, sideLength));
        }

        TextView name = (TextView) purchaseDetailsFragment.findViewById(R.id.purchase_details_name);
        name.setText(purchasable.getName());

        WebView description = (WebView) purchaseDetailsFragment.findViewById(R.id.purchase_details_description);
        // Loads the description string directly as HTML, with the encoding argument passed as
        // null.
        description.loadData(purchasable.getDesc(), "text/html", null);
        description.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean handled = false;
                if (url != null && url.startsWith("http://")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    handled = true;
                }
                return handled;
            }
        });
        description.getSettings();
        description.setBackgroundColor(getResources().getColor(R.color.menu_background_color));

        // Read once when the view is built and captured by the click listener; onPurchaseSuccess
        // writes true back into the arguments so a rebuilt view sees the new value.
        final boolean isOwned = argsBundle.getBoolean(IS_OWNED_TAG);
        purchaseInProgress = false;
        Button purchaseButon = (Button) purchaseDetailsFragment.findViewById(R.id.purchase_details_buy_button);
        // Copied to a final local so the anonymous listener can capture it.
        final ONXPurchasable finalPurchasable = purchasable;
        purchaseButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the "kTSFieldModeEnabled" preference is on (default false), the host shows
                // its dialog and no purchase starts; otherwise clicks are ignored while
                // purchaseInProgress is true.
                boolean fieldModeEnabled = UserDefaults.getInstance(getActivity()).getBoolean("kTSFieldModeEnabled", false);

                if (fieldModeEnabled) {
                    interactionListener.showOfflineMapsModeOnDialog();
                } else if (!purchaseInProgress) {
                    showPurchaseDialog(finalPurchasable, isOwned);
                }
            }
        });
        ProgressBar progress = (ProgressBar) purchaseDetailsFragment.findViewById(R.id.purchase_progress);
        Drawable progressDrawable = progress.getIndeterminateDrawable();
        // Tints the indeterminate spinner with the app theme colour; SRC_ATOP keeps the drawable's
        // shape.
        progressDrawable.setColorFilter(getResources().getColor(R.color.app_theme_color), PorterDuff.Mode.SRC_ATOP);

        // Google Analytics Screen Tracking
        HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();
        // Records a screen view hit for this screen on the shared tracker.
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.setScreenName("Purchase Details Screen");
        tracker.send(hitBuilder.build());

        return purchaseDetailsFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement the interface fails at once, with a clearer message
            // than the bare cast would give.
            interactionListener = (OnPurchaseDetailsFragmentInteractionListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPurchaseDetailsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * The title is "Purchase New Product" for an ONXProduct and "Purchase New Membership" for
     * anything else. The message depends on ownership: an owned item named A gives "You already
     * own A. Do you want to purchase a subscription?". The dialog cannot be cancelled, so the
     * answer always arrives through onSimpleTextDialogResult.
     */
    private void showPurchaseDialog(final ONXPurchasable purchasable, boolean isPurchased) {
        String title = "Purchase New";
        String message;
        if (isPurchased) {
            title +=  purchasable instanceof ONXProduct ? " Product" : " Membership";
            message = String.format("You already own %s. Do you want to purchase a subscription?", purchasable.getName());
        } else {
            title +=  purchasable instanceof ONXProduct ? " Product" : " Membership";
            message = String.format("Purchase %s?", purchasable.getName());
        }

        SimpleTextDialogFragment simpleTextDialogFragment = SimpleTextDialogFragment.newInstance(
                Integer.valueOf(1),
                title,
                message);

        simpleTextDialogFragment.setCancelable(false);
        simpleTextDialogFragment.show(getChildFragmentManager(), "PurchaseDialog");

        // Saved so that the dialog callbacks, which receive no item, know what to buy.
        currentItem = purchasable;

        // Ecommerce hit for the attempt: the ID is sent as a string, the category follows the same
        // instanceof test as the title, and the quantity is always 1.
        Product productTracking = new Product()
                .setId(String.valueOf(purchasable.getID()))
                .setName(purchasable.getName())
                .setCategory(purchasable instanceof ONXProduct ? "Product" : "Membership")
                .setQuantity(1);

        // The checkout step marks this as the purchase-new-product stage of the funnel.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setCheckoutStep(ONXPurchaseStep.PurchaseNewProduct.getId());

        HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder()
                .addProduct(productTracking)
                .setProductAction(productAction);

        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.setScreenName("Purchase Details Screen");

        tracker.send(hitBuilder.build());
    }

    @Override
    public void onPurchaseSuccess(ONXAccess newAccess) {
        // The host is told to change screen, the item is marked owned in the arguments, and then
        // this screen is popped.
        interactionListener.onAccessUpdated(newAccess, true);
        getArguments().putBoolean(IS_OWNED_TAG, true);
        interactionListener.onBackPressed();
    }

    @Override
    public void onPurchaseFailed(ONXPurchaseError purchaseError) {
        String errorMessage;

        // Known causes get their own message, and any other cause falls back to "Purchase failed";
        // the retry dialog is shown with screen ID 1.
        switch (purchaseError.getCause()) {
            case PurchaseInProgress:
                errorMessage = "Another purchase is already in progress";
                break;
            case SKUNotMatching:
                errorMessage = "Product identifier does not match SKU";
                break;
            case UnknownProduct:
                errorMessage = "Product not found";
                break;
            case AcquireFailed:
                errorMessage = "Failed to acquire product";
                break;
            default:
                errorMessage = "Purchase failed";
                break;
        }

        showRetryDialog("Purchase Failed", errorMessage, 1);
    }

    @Override
    public void onEditableDialogResult(boolean result, Integer dialogTag, EditableRetryDialog dialog) {
        // Dismisses the dialog and clears the flag before acting, so a failure on the retried
        // purchase can open a new retry dialog.
        dialog.dismiss();
        dialogShowing = false;

        if (result) {
            if (currentItem != null) {
                if (purchaseController == null) { // initialize once
                    // The host activity serves both as the context and, through a cast, as the
                    // XgpsActivity; a host of another type throws ClassCastException here.
                    purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity)getActivity(), "Store");
                }

                purchaseController.startPurchase(currentItem);
            } else {
                // A retry with no remembered item starts nothing and only shows a short toast.
                Toast.makeText(getActivity(), "Purchase failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Declining the retry discards the pending item.
            currentItem = null;
        }
    }

    private void showRetryDialog(String title, String message, Integer screenId) {
        String retry = getResources().getString(R.string.retry);
        String cancel = getResources().getString(R.string.cancel);

        // While a retry dialog is open, further failures don't open a second one.
        if (!dialogShowing) {
            EditableRetryDialog dialog = EditableRetryDialog.newInstance(title, message, retry, cancel, screenId);
            dialog.setCancelable(false);
            dialog.show(getChildFragmentManager(), RETRY_DIALOG_TAG);

            dialogShowing = true;
        }
    }

    @Override
    public void onSimpleTextDialogResult(Integer dialogTag, boolean result) {
        // dialogTag is ignored because this fragment opens only one kind of simple text dialog.
        // Confirming lazily creates the shared controller, as the retry path does, and buys
        // currentItem.
        if (result) {
            if (purchaseController == null) { // initialize once
                purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity)getActivity(), "Store");
            }

            purchaseController.startPurchase(currentItem);
        } else {
            currentItem = null;
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnPurchaseDetailsFragmentInteractionListener {
        /**
         * changeScreen tells the host whether to navigate after applying the new access; this
         * fragment always passes true.
         */
        void onAccessUpdated(ONXAccess store, boolean changeScreen);

        void onBackPressed();

        /**
         * Called instead of starting a purchase when field mode is on.
         */
        void showOfflineMapsModeOnDialog();
    }

}
