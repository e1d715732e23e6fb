/*
 * Displays a purchase prompt with a grid of feature cards built from resource arrays, and starts
 * an in-app purchase when the user confirms. Under the Hunt flavor the purchase button opens a
 * confirmation dialog listing the purchasable options from getModels; under any other flavor it
 * goes straight to startPurchase with membership ID 2. Every purchase path ends in
 * startPurchase(ONXPurchasable), which hands the item to a PurchaseController whose callbacks
 * publish a local "PurchaseComplete" broadcast. The host activity must implement
 * OnPurchaseFlowFragmentInteractionListener, because getModels reads the user's access through it.
 * The selectedOptionListItem field is shared by the argument default, the confirmation dialog, the
 * state picker and the result broadcasts.
 */
package com.galrotra.xgps.store;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXMembershipAccess;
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
import com.galrotra.xgps.customviews.autofitrecyclerview.GridAutofitLayoutManager;
import com.galrotra.xgps.customviews.autofitrecyclerview.SpaceItemDecoration;
import com.galrotra.xgps.dialogs.BottomSheetStatePicker;
import com.galrotra.xgps.dialogs.ConfirmPurchaseDialogFragment;
import com.galrotra.xgps.dialogs.OptionListItem;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

/**
 * This fragment shows the features that come with a purchase
 * and lets the user start an in-app purchase
 */
public class ONXStandardPurchaseFlowFragment extends Fragment implements BottomSheetStatePicker.BottomSheetStatePickerListener, ConfirmPurchaseDialogFragment.ConfirmPurchaseDialogFragmentInteractionListener, PurchaseController.PurchaseControllerListener {

    private static final String TAG = "ONXStandardPurchaseFlowFragment";

    /**
     * Argument keys read back in onCreateView; SELECTED_ITEM_KEY holds the ID of the option to
     * preselect in the confirmation dialog.
     */
    private static final String SELECTED_ITEM_KEY = "SelectedPurchasable";
    private static final String SHOW_TOP_BAR_KEY = "ShowTopBar";
    private static final String CONFIRM_PURCHASE_DIALOG_TAG = "ConfirmPurchase";

    /**
     * The option the user last chose. It can be set from the preselected argument, from
     * onConfirmPurchaseDialogResult or from onStateSelection, and is read when the result
     * broadcasts are built.
     */
    private OptionListItem selectedOptionListItem;
    private Tracker tracker;

    /**
     * Set in onAttach and cleared in onDetach, so every method that uses it, getModels included,
     * only works while the fragment is attached.
     */
    private OnPurchaseFlowFragmentInteractionListener interactionListener;

    /**
     * Holds the controller for the most recent purchase; startPurchase replaces it each time.
     */
    private PurchaseController purchaseController;

    public ONXStandardPurchaseFlowFragment() {
        // Required empty public constructor
    }

    public static ONXStandardPurchaseFlowFragment newInstance() {
        ONXStandardPurchaseFlowFragment fragment = new ONXStandardPurchaseFlowFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When purchasedID is null, the selection key is left out of the arguments, and onCreateView
     * then reads 0 for it.
     */
    public static ONXStandardPurchaseFlowFragment newInstance(Integer purchasedID,boolean showTopBar) {
        ONXStandardPurchaseFlowFragment fragment = new ONXStandardPurchaseFlowFragment();
        Bundle args = new Bundle();
        if(purchasedID != null) {
            args.putInt(SELECTED_ITEM_KEY, purchasedID);
        }
        args.putBoolean(SHOW_TOP_BAR_KEY, showTopBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(
                R.layout.fragment_onxpurchase_flow, container, false);

        // The tracker is fetched here and used by both button listeners below to log analytics
        // events.
        tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        // Bundle.getInt returns 0 when the key is absent, so selected is 0 rather than null
        // whenever newInstance() was used or no ID was passed.
        Integer selected = getArguments().getInt(SELECTED_ITEM_KEY);
        // Builds the dialog's option list from getModels and, as a side effect, may set
        // selectedOptionListItem to the option matching selected.
        final List<OptionListItem> optionListItems=getOptionListItems(selected);

        getOptionListItems(selected);

        View mainPurchaseButton = rootLayout.findViewById(R.id.purchase_flow_main_purchase_button);

        mainPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("event")
                        .setAction("Pressed Purchase Prompt Button")
                        .setLabel("Purchase Prompt Button Activated")
                        .build());
                // Hunt shows the confirmation dialog, preselecting selectedOptionListItem when one
                // exists. Any other flavor skips the dialog and calls startPurchase(2), the
                // membership ID that getModels lists for the Roam flavor.
                if(Utils.getCurrentApp() == AppFlavor.Hunt) {
                    ConfirmPurchaseDialogFragment dialogFragment;
                    if (selectedOptionListItem == null) {
                        // The dialog reports its result through onConfirmPurchaseDialogResult,
                        // because this fragment implements that listener and the dialog is shown
                        // with the child fragment manager.
                        dialogFragment = ConfirmPurchaseDialogFragment.newInstance(1, optionListItems);
                    } else {
                        dialogFragment = ConfirmPurchaseDialogFragment.newInstance(1, optionListItems, selectedOptionListItem);
                    }
                    dialogFragment.show(getChildFragmentManager(), CONFIRM_PURCHASE_DIALOG_TAG);
                }else{
                    // Do not  Show Dialog Instead Just Buy Intent
                    startPurchase(2);// Roam2
                }
            }
        });

        View mainCancel = rootLayout.findViewById(R.id.purchase_flow_main_not_now);
        mainCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("event")
                        .setAction("Pressed Purchase Prompt Exit Button")
                        .setLabel("Purchase Prompt Exit Button Activated")
                        .build());
                // Closing is delegated to the host activity; the fragment does not remove itself.
                interactionListener.onBackPressed();
            }
        });

        // get resource image files
        RecyclerView recyclerView = (RecyclerView) rootLayout.findViewById(R.id.purchase_flow_features_gridview);
        // Each image, title and message come from three parallel resource arrays that share the
        // same index.
        TypedArray imagesTA = getActivity().getResources().obtainTypedArray(R.array.purchase_flow_feature_images);

        int[] imageResIds = new int[imagesTA.length()];
        for (int i = 0; i < imageResIds.length; i++) {
            // getResourceId returns the fallback -1 when an entry is not a resource reference.
            imageResIds[i] = imagesTA.getResourceId(i, -1);
        }
        // Each TypedArray must be recycled once its values have been copied out; the IDs stay
        // valid in imageResIds.
        imagesTA.recycle();

        // get resource array values
        String[] titles = getResources().getStringArray(R.array.purchase_flow_feature_titles);
        String[] messages = getResources().getStringArray(R.array.purchase_flow_feature_messages);

        // fill list of RecyclerView items
        List<PurchaseFlowFeatureItem> itemsList = new ArrayList<>();
        // The image array sets the item count, so the title and message arrays must have at least
        // as many entries, or the indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < imageResIds.length; i++) {
            itemsList.add(new PurchaseFlowFeatureItem(imageResIds[i], titles[i], messages[i]));
        }

        // calculate and set the number of columns for RecyclerView
        int columnWidth = getResources().getDimensionPixelSize(R.dimen.purchase_flow_feature_item_width);
        // The raw ArrayList cast matches the adapter constructor, which takes an ArrayList rather
        // than a List.
        final MyRecyclerGridAdapter myRecyclerGridAdapter = new MyRecyclerGridAdapter((ArrayList)itemsList);
        recyclerView.setAdapter(myRecyclerGridAdapter);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        final GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(getActivity(), columnWidth);
        recyclerView.setLayoutManager(layoutManager);
        // A fixed value in pixels, unlike columnWidth, which comes from a dimension resource.
        int spacingInPixels = 60;
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacingInPixels,0));


        // reset the height of the main layout, so that it fits the screen by height,
        // and there is enough room to see screen background (the main layout will be in the center)
        final View purchaseFlowMain = rootLayout.findViewById(R.id.purchase_flow_main);
        ViewGroup.LayoutParams params = purchaseFlowMain.getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The cast truncates the result. For example, a display 1920 px tall gives 1920 × 0.88 =
        // 1689.6, so the height is set to 1689.
        params.height = (int)(size.y * 0.88); // 88% of the screen height
        purchaseFlowMain.setLayoutParams(params);

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
    }

    /**
     * Converts each model into an option carrying the purchasable's ID and the model's name, in
     * the order getModels returns them.
     */
    private List<OptionListItem> getOptionListItems(Integer defaultItemID){
        List<OptionListItem> optionListItems = new ArrayList<>();

        for(PurchaseLayerItemModel model : getModels()){
            final OptionListItem listItem = new OptionListItem(model.getPurchasable().getID(),model.getName());
            optionListItems.add(listItem);
            // Only the first matching option is chosen, and only if nothing is selected yet, so a
            // selection made earlier survives later calls.
            if(defaultItemID != null && selectedOptionListItem == null && listItem.getItemID() == defaultItemID ){
                selectedOptionListItem = listItem;
            }
        }
        return optionListItems;
    }

    /**
     * Returns an empty list when the listener reports no user access. Otherwise it returns one
     * Roam membership model, or one model per product that is available for purchase.
     */
    private List<PurchaseLayerItemModel> getModels(){
        List<PurchaseLayerItemModel> models = new ArrayList<PurchaseLayerItemModel>();
        // Dereferences interactionListener, so this must run between onAttach and onDetach.
        ONXAccess userAccess = interactionListener.getUserAccess();


        if(userAccess != null) {
            if(Utils.getCurrentApp() == AppFlavor.Roam) {
                ONXMembership roam2membership = ONXDBMembership.getMembershipWithMembershipID(2, ONXDBHelper.getInstance());
                boolean userHasAccess = false;
                if (userAccess.getMembershipsAccess() != null) {
                    for (ONXMembershipAccess membershipAccess : userAccess.getMembershipsAccess()) {
                        // Access counts only for membership 2 when it is unexpired and not a
                        // trial. A single qualifying entry is enough to set the flag, even if
                        // other entries for the same membership fail the test.
                        if (membershipAccess.getMembershipID() == 2
                                && !membershipAccess.isExpired()
                                && membershipAccess.getSubscriptionType() != ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                            userHasAccess = true;
                        }
                    }
                }
                // Under the Roam flavor exactly one model is added, whether or not the user
                // already has access.
                models.add(new PurchaseLayerItemModel(roam2membership, userHasAccess));
            } else {

                // When a list-sort order is stored, the products are sorted in place before the
                // models are built from them, so the dialog options follow that order.
                List<ONXProduct> products = ONXDBProduct.getProducts(ONXDBHelper.getInstance());
                ONXSortList sortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
                if (sortList != null) {
                    sortList.sortProducts(products);
                }

                // Collects the IDs of products the user owns outright, leaving out expired and
                // trial access.
                List<Integer> purchasedProductIDs = new ArrayList<>();
                List<ONXProductAccess> productAccessList = userAccess.getProductsAccess();
                for(ONXProductAccess productAccess : productAccessList){
                    if(!productAccess.isExpired() && productAccess.getSubscriptionType() != ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                        purchasedProductIDs.add(productAccess.getProductID());
                    }
                }

                for(ONXProduct product : products){
                    if(product.isAvailableForPurchase()){
                        // The model is still added when the user already owns the product; only
                        // the access flag changes.
                        boolean userHasAccess = purchasedProductIDs.contains(product.getID());
                        PurchaseLayerItemModel model = new PurchaseLayerItemModel(product,userHasAccess);
                        models.add(model);
                    }
                }
            }
        }

        return models;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; attaching to any other context
        // throws immediately.
        if (context instanceof ONXStandardPurchaseFlowFragment.OnPurchaseFlowFragmentInteractionListener) {
            interactionListener = (ONXStandardPurchaseFlowFragment.OnPurchaseFlowFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPurchaseFlowFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public void onConfirmPurchaseDialogResult(Integer dialogTagKey, boolean confirmed, OptionListItem selectedOptionListItem) {
        // A cancelled dialog, or a confirmation with no option chosen, leaves the current
        // selection unchanged and starts nothing.
        if(confirmed && selectedOptionListItem != null) {
            this.selectedOptionListItem = selectedOptionListItem;
            startPurchase(selectedOptionListItem);
        }
    }

    /**
     * Resolves the option by its ID through startPurchase(int).
     */
    private void startPurchase(OptionListItem optionListItem) {
        startPurchase(optionListItem.getItemID());
    }

    @Override
    public void onStateSelection(OptionListItem item) {
        // Records the pick without starting a purchase; a purchase starts only from the dialog or
        // the purchase button.
        this.selectedOptionListItem = item;
    }

    /**
     * A list item used to fill the adapter for RecyclerView
     */
    private class PurchaseFlowFeatureItem {

        private int imageResId;
        private String title;
        private String message;

        public PurchaseFlowFeatureItem(int imageResId, String title, String message) {
            this.imageResId = imageResId;
            this.title = title;
            this.message = message;
        }

        public int getImageResId() {
            return imageResId;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * An adapter for RecyclerView used in this fragment
     */
    private class MyRecyclerGridAdapter extends RecyclerView.Adapter<MyRecyclerGridAdapter.ViewHolder> {

        /**
         * Holds the reference that was passed in, so the feature items come from the list built in
         * onCreateView.
         */
        private List<PurchaseFlowFeatureItem> featureItems;

        MyRecyclerGridAdapter(ArrayList<PurchaseFlowFeatureItem> featureItems){
            this.featureItems = featureItems;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView image;
            public TextView titleText;
            public TextView messageText;

            public ViewHolder(View v) {

                super(v);
                // The three views are looked up once per holder, so onBindViewHolder only sets
                // their content.
                image = (ImageView)v.findViewById(R.id.purchase_flow_feature_item_image);
                titleText = (TextView)v.findViewById(R.id.purchase_flow_feature_item_title);
                messageText = (TextView)v.findViewById(R.id.purchase_flow_feature_item_message);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View rootLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.purchase_flow_feature_item, parent, false);
            ViewHolder vh = new ViewHolder(rootLayout);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // The position indexes straight into featureItems, which keeps the order of the
            // resource arrays.
            final PurchaseFlowFeatureItem item = featureItems.get(position);

            // - replace the contents of the view with that element
            Drawable imageDrawable = ContextCompat.getDrawable(getActivity(), item.getImageResId());
            // The drawable is loaded through getActivity(), so binding requires the fragment to be
            // attached.
            holder.image.setImageDrawable(imageDrawable);
            holder.titleText.setText(item.getTitle());
            holder.messageText.setText(item.getMessage());
        }

        @Override
        public int getItemCount() {
            return featureItems.size();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnPurchaseFlowFragmentInteractionListener {

        /**
         * Supplies the access data getModels uses to build the purchasable list and mark what the
         * user owns.
         */
        ONXAccess getUserAccess();
        void onMenuItemClicked(MenuItem menuItem);
        void onAccessUpdated(ONXAccess newAccess, boolean success);
        void onBackPressed();
    }

    /**
     * Rebuilds the models from the current access and starts a purchase for every model whose
     * purchasable ID equals purchasableID; if none match, nothing happens.
     */
    private void startPurchase(int purchasableID) {
        for(PurchaseLayerItemModel model: getModels()){
            if(purchasableID == model.getPurchasable().getID()){
                startPurchase(model.getPurchasable());
            }
        }
    }

    private void  startPurchase(ONXPurchasable purchasable) {
        if(purchasable != null){
            // The host activity must be an XgpsActivity for this cast to succeed. This fragment is
            // passed as the listener, so the result arrives in onPurchaseSuccess or
            // onPurchaseFailed.
            purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity)getActivity(), TAG);
            purchaseController.startPurchase(purchasable);
        }
    }

    /**
     * Passes the new access to the host before publishing the result broadcast.
     */
    @Override
    public void onPurchaseSuccess(ONXAccess newAccess) {
        Log.d(TAG, "onPurchaseSuccess");
        interactionListener.onAccessUpdated(newAccess,true);
        // Receivers registered with LocalBroadcastManager for the "PurchaseComplete" action get a
        // boolean "PurchaseSuccess" and the "PurchaseID" of selectedOptionListItem.
        Intent intent = new Intent("PurchaseComplete");
        intent.putExtra("PurchaseSuccess", true);
        intent.putExtra("PurchaseID", selectedOptionListItem.getItemID());

        interactionListener.onAccessUpdated(newAccess,true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onPurchaseFailed(ONXPurchaseError error) {
        // Sends the same broadcast with "PurchaseSuccess" set to false, and does not update the
        // host's access.
        Intent intent = new Intent("PurchaseComplete");
        intent.putExtra("PurchaseSuccess", false);
        intent.putExtra("PurchaseID", selectedOptionListItem.getItemID());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
