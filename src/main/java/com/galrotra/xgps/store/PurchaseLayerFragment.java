/*
 * Lists the store's enabled, available products as rows with a thumbnail, name, buy and more-info
 * buttons, and drives the purchase of a chosen row. The hosting activity supplies the user's
 * access, layer infos and navigation through the listener interface, which is checked when the
 * fragment attaches. A buy tap stores the row in currentItem and opens either an owned notice or a
 * confirmation dialog. Confirming lazily creates a PurchaseController and starts the purchase;
 * success marks the item owned, while failure opens a retry dialog whose positive answer starts
 * the same purchase again.
 */
package com.galrotra.xgps.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.kochava.KochavaManager;
import com.galrotra.xgps.layersbasemaps.ONXLayerInfo;
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.ONXPurchaseStep;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utilities.TSThumbnailLoader;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

/**
 * Implements three callback interfaces: the retry dialog's result, the purchase controller's
 * outcome and the confirmation dialog's result, all of which act on currentItem.
 */
public class PurchaseLayerFragment extends Fragment implements EditableRetryDialog.EditableRetryDialogListener, PurchaseController.PurchaseControllerListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener{

    private static final String TAG = "PurchaseLayerFragment";

    /**
     * The same list object is handed to the list adapter, so getLayerItems clears and refills it
     * in place rather than replacing it; a new list would not be seen by the adapter.
     */
    private List<PurchaseLayerItemModel> layerItemModelList = new ArrayList<>();

    // the fragment initialization parameters
    private static final String PURCHASABLE_ID_KEY = "PurchasableID";
    /**
     * Every dialog the fragment shows passes NOT_INITIALIZED_TAG, and both result callbacks ignore
     * the tag, so results are told apart only by which callback receives them.
     */
    private static final String RETRY_DIALOG_TAG = "RetryDialog";
    private static final int NOT_INITIALIZED_TAG = 1;
    private static final int PURCHASE_IN_PROGRESS_TAG = 2;
    private static final int OTHER_ERROR_TAG = 3;
    private static final String LOGIN_DIALOG_TAG = "LoginDialog";


    /**
     * Set in onAttach and cleared in onDetach; getModels and the button handlers dereference it,
     * so they rely on the fragment being attached when they run.
     */
    private OnPurchaseLayerFragmentInteractionListener acitivityListener;


    /**
     * Use this factory method to create a new instance of
     * this fragment
     * @return A new instance of fragment PurchaseLayerFragment.
     */
    public static PurchaseLayerFragment newInstance(Integer purchasableId) {
        // With a null id no argument bundle is set at all; otherwise the id is stored under
        // PURCHASABLE_ID_KEY.
        PurchaseLayerFragment fragment = new PurchaseLayerFragment();
        if (purchasableId != null) {
            Bundle args = new Bundle();
            args.putInt(PURCHASABLE_ID_KEY, purchasableId);
            fragment.setArguments(args);
        }

        return fragment;
    }

    public PurchaseLayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // A retained fragment keeps this instance, including the item list, currentItem and the
        // purchase controller, across activity recreation; onAttach and onCreateView still run
        // again for the new activity.
        setRetainInstance(true);

        if (savedInstanceState == null) {
            Log.i(TAG, "onCreate: Saved instance state is null.");
        }
        else {
            Log.i(TAG, "onCreate: Saved instance state is not null.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i(TAG, "onAttach");
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {

            // The cast fails with ClassCastException when the activity does not implement the
            // listener, and it is rethrown with a message naming the required interface.
            acitivityListener = (OnPurchaseLayerFragmentInteractionListener)activity;
            // Layer infos are appended, not replaced, each time the fragment attaches.
            layerInfos.addAll(acitivityListener.getAllLayerInfos());

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPurchaseLayerFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.i(TAG, "onDetach");
        // Dropping the reference keeps a destroyed activity from being held or called back.
        acitivityListener = null;

    }

    private ListView purchasableListView;
    private PurchaseController purchaseController;

    private List<ONXLayerInfo> layerInfos = new ArrayList<>();
    /**
     * The row the user is acting on: set by showPurchaseDialog, read by both dialog callbacks and
     * onPurchaseSuccess, and cleared only when a dialog is declined.
     */
    private PurchaseLayerItemModel currentItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");
        if (savedInstanceState == null) {
            Log.i(TAG, "onCreateView: Saved instance state is null.");
        }
        else {
            Log.i(TAG, "onCreateView: Saved instance state is not null.");
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_purchase_layer, container, false);

        View topMenuButtonView = view.findViewById(R.id.top_navigation_bar_menu_button);
        topMenuButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is ignored while workingInBackground is true.
                if (!workingInBackground)
                    acitivityListener.onBackPressed();
            }
        });

        TextView topMenuButtonTitleTextView = (TextView)view.findViewById(R.id.top_navigation_bar_title);
        topMenuButtonTitleTextView.setText(getString(R.string.store_purchace_layers));

        purchasableListView = (ListView)view.findViewById(R.id.purchase_list);

        // The adapter must be set before getLayerItems runs, because that method casts the list
        // view's adapter to call notifyDataSetChanged; in the other order the adapter would still
        // be null.
        AddLayerListAdapter dataAdapter = new AddLayerListAdapter(getActivity(), layerItemModelList);
        purchasableListView.setAdapter(dataAdapter);

        getLayerItems();

        workingInBackground = false;

        acquiringPurchase = view.findViewById(R.id.purchase_layer_acquiring_overlay);
        ProgressBar purchaseProgressBar = (ProgressBar) view.findViewById(R.id.purchase_progress);
        // Tints the indeterminate spinner with the app theme colour; SRC_ATOP keeps the drawable's
        // shape and replaces its colour.
        purchaseProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.app_theme_color), PorterDuff.Mode.SRC_ATOP);

        KochavaManager.getInstance(getActivity()).sendKochavaEvent("Purchase Layer View", "");

        // Google Analytics - begin
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.setScreenName("Purchase Layers Screen");
        tracker.send(builder.build());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * Searches only the filtered list, so an id that is disabled or unavailable for purchase logs
     * an error instead of opening a dialog. The loop does not break, so if two rows share an id
     * the last one wins.
     */
    public void startPurchaseWithProductId(int purchasableID) {
        PurchaseLayerItemModel itemModel = null;
        if (layerItemModelList != null) {
            for (PurchaseLayerItemModel model : layerItemModelList) {
                if (model.getPurchasable().getID() == purchasableID) {
                    itemModel = model;
                }
            }

            if (itemModel != null) {
                showPurchaseDialog(itemModel);
            } else {
                Log.e(TAG, "No purchasable found for id " + purchasableID);
            }
        } else {
            Log.e(TAG, "No purchasables found");
        }
    }

    /**
     * Rebuilds the visible rows from the database each time the view is created. Example: a
     * product that is enabled but not available for purchase is dropped, while one that is both
     * enabled and available is kept.
     */
    private void getLayerItems(){
        Log.d(TAG, "gerLayerItems");

        List<PurchaseLayerItemModel> allItems = getModels();
        if (allItems != null) {
            layerItemModelList.clear();

            for (PurchaseLayerItemModel item : allItems) {
                if (item.getPurchasable().isEnabled() && item.getPurchasable().isAvailableForPurchase()){
                    layerItemModelList.add(item);
                }
            }

            ((BaseAdapter) purchasableListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Builds one model per product in the database, ordered by the list sort when one is stored,
     * with owned taken from the user's current access.
     */
    private List<PurchaseLayerItemModel> getModels(){
        List<PurchaseLayerItemModel> itemModelList = new ArrayList<>();
        ONXAccess access = this.acitivityListener.getUserAccess();

        // these are all the products stored in the database
        List<ONXProduct> products = ONXDBProduct.getProducts(ONXDBHelper.getInstance());
        ONXSortList listSort = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
        if (listSort != null) {
            listSort.sortProducts(products);
        }

        // the user have owned products
        List<Integer> owningProductIDs = new ArrayList<>();

        List<ONXMembership> memberships = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
        if (listSort != null) {
            listSort.sortMemberships(memberships);
        }

        // calculate owned products and memberships
        List<ONXProductAccess> productAccesses = access.getProductsAccess();
        access.getMembershipsAccess();

        // user access for owned products
        for (ONXProductAccess productAccess : productAccesses) {
            // A product counts as owned only when its access is unexpired and not a trial.
            // Example: an expired paid access to product 7, or an active trial of product 7, both
            // leave product 7 unowned and purchasable.
            if (!productAccess.isExpired() && productAccess.getSubscriptionType() != ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                owningProductIDs.add(productAccess.getProductID());
            }
        }

        // mark the products the user owns
        for (ONXProduct product : products) {
            // A linear contains check per product; a product id appearing in several accesses is
            // added to the list more than once, but the check gives the same answer.
            boolean owned = owningProductIDs.contains(product.getID());
            itemModelList.add(new PurchaseLayerItemModel(product, owned));
        }


        return itemModelList;
    }

// ============ showPurchaseDialog - begin ============

    private boolean workingInBackground;
    private View acquiringPurchase;

    /**
     * Owned items get an informational dialog and no purchase path; others get a confirmation
     * whose answer reaches onSimpleTextDialogResult. In both cases a purchase analytics hit is
     * sent.
     */
    private void showPurchaseDialog(PurchaseLayerItemModel item) {
        if (item.isOwned()) {
            UserDefaults defaults = UserDefaults.getInstance(getActivity());
            String username = defaults.getString("UserLoginNameKey");

            String productName = item.getName();
            String title = "Product Owned";
            // The format string receives the product name twice and the stored login name once.
            String message = getString(R.string.subscription_owned_message, productName, username, productName);
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, message, "Ok");
            dialog.show(getChildFragmentManager(), "ProductOwned");
        } else {
            String title;
            // Only ONXProduct instances get the product title; any other purchasable type is
            // worded as a membership.
            if (item.getPurchasable() instanceof ONXProduct) {
                title = "Purchase New Product";
            }
            else {
                title = "Purchase New Membership";
            }
            String message = String.format("Purchase %s?", item.getName());
            SimpleTextDialogFragment purchaseDialog = SimpleTextDialogFragment.newInstance(NOT_INITIALIZED_TAG, title, message);
            // Not cancelable, so the dialog can only close through its buttons, and the result
            // callback always runs to set or clear currentItem.
            purchaseDialog.setCancelable(false);
            purchaseDialog.show(getChildFragmentManager(), "PurchaseDialog");
        }

        // show() only schedules the dialog, so currentItem is set before the user can answer and
        // the callback finds it in place.
        currentItem = item;

        ONXPurchasable purchasable = item.getPurchasable();
        // The enhanced ecommerce product uses the numeric id as a string, a category chosen by
        // type and a quantity of one, sent with a purchase action at the new-product checkout
        // step.
        Product product = new Product()
                .setId(String.valueOf(purchasable.getID()))
                .setName(purchasable.getName())
                .setCategory(purchasable instanceof ONXProduct ? "Product" : "Membership")
                .setQuantity(1)
                ;

        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setCheckoutStep(ONXPurchaseStep.PurchaseNewProduct.getId())
                ;

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction)
                ;

        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.setScreenName("Purchase Layers Screen");
        tracker.send(builder.build());
    }

    @Override
    public void onEditableDialogResult(boolean positiveResult, Integer tag, EditableRetryDialog dialog){
        dialog.dismiss();
        dialogShowing = false;
        if (positiveResult) {

            if (currentItem != null) {

                // The controller is created once on first use and then reused, so retries go
                // through the same instance.
                if (purchaseController == null)
                    purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity)getActivity(), "Store");
                purchaseController.startPurchase(currentItem.getPurchasable());
            } else {
                // Reached when currentItem is null at the moment the user picks retry.
                Toast.makeText(getActivity(), "Purchase failed", Toast.LENGTH_SHORT).show();
            }

        }
        else {
            currentItem = null;
        }
    }

    // ============ showPurchaseDialog - end ============

    private class AddLayerListAdapter extends ArrayAdapter<PurchaseLayerItemModel>{

        /**
         * Kept as an Activity so getView can use its layout inflater.
         */
        private final Activity context;

        public AddLayerListAdapter(Activity context, List<PurchaseLayerItemModel> values) {
            super(context, R.layout.fragment_purchase_layer_list_item, values);
            this.context = context;

        }

        /**
         * Uses the view holder pattern: a row is inflated and its child views looked up once, then
         * the holder is kept in the row's tag and reused when the list recycles the row. Inflating
         * with a null parent is what the lint suppression covers.
         */
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.fragment_purchase_layer_list_item, null);
                // configure view holder

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = ((ImageView)rowView.findViewById(R.id.purchase_layer_item_image));
                viewHolder.name = ((TextView)rowView.findViewById(R.id.purchase_layer_item_name));
                viewHolder.buyButton = ((Button) rowView.findViewById(R.id.purchase_layer_buy_button));
                viewHolder.moreInfoButton = ((Button) rowView.findViewById(R.id.purchase_layer_more_info_button));
                viewHolder.loading = (ProgressBar) rowView.findViewById(R.id.purchase_layer_image_loading);

                rowView.setTag(viewHolder);
            }

            // fill data
            final ViewHolder holder = (ViewHolder) rowView.getTag();

            final PurchaseLayerItemModel model = super.getItem(position);

            // getDimension returns the size already converted to pixels, and it is used as the
            // side of the rounded fallback icon.
            final float sideLength = getResources().getDimension(R.dimen.layer_icon_width);

            // A non-empty thumbnail link starts an asynchronous load with the spinner shown; a
            // failed load or a missing or empty link falls back to the rounded launcher icon, and
            // each path hides the spinner.
            if (model.getPurchasable().getThumbnailLink() != null && !model.getPurchasable().getThumbnailLink().equalsIgnoreCase("")){
                //load image async using Universal Image Loader
                holder.loading.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.app_theme_color), PorterDuff.Mode.SRC_ATOP);
                holder.loading.setVisibility(View.VISIBLE);

                TSThumbnailLoader.getDefaulThumbnailLoader(super.getContext()).loadImage(model.getPurchasable().getThumbnailLink(),
                        holder.icon, new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                holder.loading.setVisibility(View.GONE);

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                holder.icon.setImageDrawable(Utils.getRoundedBitmapDrawable(R.mipmap.ic_launcher, sideLength));
                                holder.loading.setVisibility(View.GONE);
                            }
                        });
            }
            else{
                holder.icon.setImageDrawable(Utils.getRoundedBitmapDrawable(R.mipmap.ic_launcher, sideLength));
                holder.loading.setVisibility(View.GONE);
            }

            holder.name.setText(model.getName());

            // Listeners are set again on every getView call, so a recycled row always acts on the
            // model it currently shows. While field mode is on, buying is blocked and the activity
            // shows its offline-mode dialog instead.
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserDefaults defaults = UserDefaults.getInstance(getActivity());
                    boolean isFieldModeEnabled = defaults.getBoolean("kTSFieldModeEnabled", false);
                    if (isFieldModeEnabled)
                        acitivityListener.showOfflineMapsModeOnDialog();
                    else if (!workingInBackground)
                        showPurchaseDialog(model);
                }
            });
            holder.moreInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the id and the ownership flag the row was built with.
                    acitivityListener.onMoreInfo(model.getPurchasable().getID(), model.isOwned());
                }
            });

            return rowView;
        }

        private class ViewHolder{
            public ImageView icon;
            public TextView name;
            public WebView description;
            public Button buyButton;
            public Button moreInfoButton;
            public ProgressBar loading;
        }

    }

    @Override
    public void onPurchaseSuccess(ONXAccess access) {
        Log.d(TAG, "onPurchaseSuccess");
        acitivityListener.onAccessUpdated(access, true);

        if (currentItem != null) {
            currentItem.setOwned(true);
        }
    }

    @Override
    public void onPurchaseFailed(ONXPurchaseError error) {

        String message;
        // Maps the four known failure causes to user messages; any other cause gets the generic
        // text.
        switch (error.getCause()){
            case PurchaseInProgress:
                message = "Another purchase is already in progress";
                break;
            case SKUNotMatching:
                message = "Product identifier does not match SKU";
                break;
            case UnknownProduct:
                message = "Product not found";
                break;
            case AcquireFailed:
                message = "Failed to acquire product";
                break;
            default:
                message = "Purchase failed";
        }

        showRetryDialog("Purchase Failed", message, NOT_INITIALIZED_TAG);
    }

    /**
     * Set when a retry dialog is shown and cleared only in onEditableDialogResult, keeping a
     * single retry dialog on screen.
     */
    private boolean dialogShowing = false;

    private void showRetryDialog(String title, String message, Integer callbackTag){

        String retryButtonMessage = getResources().getString(R.string.retry);
        String cancelButtonMessage = getResources().getString(R.string.cancel);

        // A failure that arrives while a retry dialog is already showing shows nothing new and is
        // dropped.
        if (!dialogShowing){
            EditableRetryDialog retryDialog = EditableRetryDialog.newInstance(title, message, retryButtonMessage, cancelButtonMessage, callbackTag);
            retryDialog.setCancelable(false);
            retryDialog.show(getChildFragmentManager(), RETRY_DIALOG_TAG);
            dialogShowing = true;
        }
    }

    @Override
    public void onSimpleTextDialogResult(Integer dialogTagKey, boolean result) {
        if (result) {
            if (purchaseController == null)
                purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity)getActivity(), "Store");
            purchaseController.startPurchase(currentItem.getPurchasable());
        }
        else {
            KochavaManager.getInstance(getActivity()).sendKochavaEvent("Purchase Canceled", currentItem.getPurchasable().getName());
            currentItem = null;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnPurchaseLayerFragmentInteractionListener{
        void onBackPressed();
        void onMoreInfo(int productId, boolean owned);
        ONXAccess getUserAccess();
        /**
         * This fragment always passes true for forcedSkipBilling, and only after a successful
         * purchase.
         */
        void onAccessUpdated(ONXAccess access, boolean forcedSkipBilling);
        /**
         * Read once per attach and appended to layerInfos.
         */
        List<ONXLayerInfo> getAllLayerInfos();
        void showOfflineMapsModeOnDialog();
    }

}
