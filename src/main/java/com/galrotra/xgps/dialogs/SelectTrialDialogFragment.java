/*
 * Shows a non-cancellable list dialog where the user picks one product or one membership as a
 * trial, then hands the choice to a host listener. The newInstance factories pack the type, the
 * requested IDs, any previous trial and the remaining selections into the arguments Bundle.
 * onCreate restores the type and IDs, onCreateDialog loads and sorts the items from the database
 * and preselects one, and onStart wires the Select button and row taps to the shared
 * selectedPurchasable field. The host is the parent fragment if it implements the callbacks,
 * otherwise the activity; onResume reports "not selected" when there is nothing to show.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;
import com.galrotra.coredata.user.ONXUserHelper;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

/**
 * Use the {@link SelectTrialDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SelectTrialDialogFragment extends DialogFragment
{
    /**
     * Argument keys written by newInstance and read back in onCreate, onCreateDialog and onStart,
     * so any change must be made on both sides.
     */
    private static final String PURCHASABLE_TYPE = "PurchasableType";
    private static final String PURCHASABLE_IDS_KEY = "PurchasableIDs";
    private static final String PREVIOUS_TRIAL_KEY = "PreviousTrial";
    private static final String TRIAL_SELECTIONS_LEFT = "TrialSelectionsLeft";

    private static final String DIALOG_TAG_KEY = "DialogTag";

    /**
     * Callbacks to the host found by getDialogInteractionListener; each passes back the caller's
     * dialog tag and this fragment, so one host can tell several such dialogs apart.
     */
    public interface SelectTrialDialogListener
    {
        void onTrialNotSelected(Integer dialogTag, PurchasableType purchasableType, SelectTrialDialogFragment sender);
        void onTrialPurchasableSelected(Integer dialogTag, ONXPurchasable purchasable, SelectTrialDialogFragment sender);
        void onReloadFull(Integer dialogTag, SelectTrialDialogFragment sender);
    }

    /**
     * The int id is what travels in the arguments Bundle, so getId and fromId must stay inverse to
     * each other.
     */
    public enum PurchasableType {
        Product(0),
        Membership(1);

        private final int id;

        PurchasableType(int id) { this.id = id; }

        public int getId() {
            return id;
        }

        public static PurchasableType fromId(int typeId) {
            switch (typeId) {
                case 0:
                    return Product;
                case 1:
                    return Membership;
                default:
                    throw new IllegalArgumentException("Unknown ProductType ID: " + typeId);
            }
        }
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @return A new instance of fragment SelectTrialDialogFragment.
     */
    public static SelectTrialDialogFragment newInstance(Integer dialogTag, PurchasableType purchasableType, List<Integer> purchasableIDs)
    {
        // Leaves the previous-trial and selections-left keys unset, so onCreateDialog falls back
        // to -1 (no Cancel button, nothing preselected by previous trial) and 3 (initial message).
        SelectTrialDialogFragment fragment = new SelectTrialDialogFragment();
        Bundle args = new Bundle();
        args.putInt(PURCHASABLE_TYPE, purchasableType.getId());
        if(purchasableIDs != null) {
            // Bundle stores only ArrayList<Integer>, hence the copy; a null list leaves the key
            // out, onCreate reads it back as null, and the loaders treat null as "all items".
            args.putIntegerArrayList(PURCHASABLE_IDS_KEY, new ArrayList<>(purchasableIDs));
        }
        // putInt unboxes the Integer, so a null dialogTag throws NullPointerException.
        args.putInt(DIALOG_TAG_KEY, dialogTag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @return A new instance of fragment SelectTrialDialogFragment.
     */
    public static SelectTrialDialogFragment newInstance(Integer dialogTag, PurchasableType purchasableType, List<Integer> purchasableIDs, Integer previousTrialID, Integer trialSelectionsLeft)
    {
        SelectTrialDialogFragment fragment = new SelectTrialDialogFragment();
        Bundle args = new Bundle();
        args.putInt(PURCHASABLE_TYPE, purchasableType.getId());
        if(purchasableIDs != null) {
            args.putIntegerArrayList(PURCHASABLE_IDS_KEY, new ArrayList<>(purchasableIDs));
        }
        // Both values are unboxed as well and must be non-null; a previousTrialID of 0 or less
        // gets the same behaviour as the first factory.
        args.putInt(PREVIOUS_TRIAL_KEY, previousTrialID);
        args.putInt(TRIAL_SELECTIONS_LEFT, trialSelectionsLeft);
        args.putInt(DIALOG_TAG_KEY, dialogTag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilt from the arguments in onCreate on every creation, including after recreation, so
     * they need no saved-state handling; a null purchasableIDs means no specific IDs were
     * requested.
     */
    private PurchasableType purchasableType;
    private ArrayList<Integer> purchasableIDs;

    public SelectTrialDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // A Bundle without the type key reads 0 and so becomes Product.
            purchasableType = PurchasableType.fromId(getArguments().getInt(PURCHASABLE_TYPE));
            purchasableIDs = getArguments().getIntegerArrayList(PURCHASABLE_IDS_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.select_trial_dialog_layout, null);

        String title;
        if(purchasableType == PurchasableType.Membership) {
            title = getString(R.string.select_membership_trial_title);
        }
        else {
            // The product title embeds the trial length from getTrialDays, 7 or 14 days.
            title = getString(R.string.select_product_trial_title, getTrialDays());
        }
        // 3 is also the fallback when the first factory was used. With 3, the initial message
        // shows and the title stays; any other positive value, e.g. 2, switches to the
        // change-trial title and puts 2 into the message; 0 or less leaves the message view
        // untouched and keeps the title chosen above.
        int trialSelectionsLeft = getArguments().getInt(TRIAL_SELECTIONS_LEFT, 3);
        int dialogTag = getArguments().getInt(DIALOG_TAG_KEY, 1);
        if( trialSelectionsLeft > 0) {
            TextView trialMessage = (TextView) dialogLayout.findViewById(R.id.select_trial_message);
            String message;
            if (trialSelectionsLeft == 3) {
                message = getString(R.string.select_trial_initial_message);
            } else {
                title = getString(R.string.change_trial_title, getTrialDays());
                message = getString(R.string.change_trial_message, trialSelectionsLeft);
            }

            trialMessage.setText(message);
            trialMessage.setVisibility(View.VISIBLE);
        }

        // purchasables is the requested subset and only chooses the default row;
        // displayedPurchasables is every enabled item (for products, also available for purchase),
        // so the list shows the full set whatever IDs were passed.
        List<ONXPurchasable> purchasables = getPurchasables(purchasableIDs);
        displayedPurchasables = getPurchasables(null);
        listView = (ListView) dialogLayout.findViewById(R.id.select_trial_product_list);

        PurchasablesArrayAdapter adapter = new PurchasablesArrayAdapter(activity, displayedPurchasables);
        listView.setAdapter(adapter);
        // Single choice mode makes checking one row uncheck any other.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);



        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setPositiveButton("Select", null) // Set listener later to not get dismiss automatically
                .setCancelable(false)
                .setView(dialogLayout)
        ;

        // A positive previous trial ID means an existing trial is being changed: Cancel lets the
        // user keep it, and its row is checked and scrolled to. If no displayed item has that ID,
        // nothing is selected and Select stays inert until a row is tapped.
        int previousTrialID = getArguments().getInt(PREVIOUS_TRIAL_KEY, -1);
        if(previousTrialID > 0)
        {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            for(int i = 0; i < displayedPurchasables.size(); ++i) {
                if(displayedPurchasables.get(i).getID() == previousTrialID) {
                    selectedPurchasable = displayedPurchasables.get(i);
                    listView.setItemChecked(i, true);
                    listView.setSelection(i);
                    break;
                }
            }
        }
        else if(purchasables.size() > 0)
        {
            // Otherwise the first requested item, in sorted order, becomes the default, and its
            // row is found by ID in the full list.
            selectedPurchasable = purchasables.get(0);
            for(int i = 0; i < displayedPurchasables.size(); ++i) {
                if(displayedPurchasables.get(i).getID() == selectedPurchasable.getID()) {
                    listView.setItemChecked(i, true);
                    listView.setSelection(i);
                    break;
                }
            }
        }

        // selectedPurchasable is set here, before onStart reads it to style the Select button.
        return builder.create();
    }

    /**
     * Cleared by getProductPurchasables when it loads all products.
     */
    private boolean showMoreButtonVisible = true;

    /**
     * The current choice, set by the preselection in onCreateDialog or by a row tap; while null,
     * Select does nothing.
     */
    private ONXPurchasable selectedPurchasable;
    private List<ONXPurchasable> displayedPurchasables;

    private ListView listView;

    /**
     * The dialog's buttons exist only after super.onStart has shown it, so the listener and
     * styling are attached here. Setting the button's own View listener replaces AlertDialog's
     * click handling, so Select does not dismiss the dialog; closing it is left to the host.
     */
    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog)getDialog();
        final int dialogTag = getArguments().getInt(DIALOG_TAG_KEY, 1);
        if(dialog != null) {
            final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedPurchasable != null) {
                        SelectTrialDialogListener listener = getDialogInteractionListener();
                        if(listener != null) {
                            // Only products carry a region
                            if (selectedPurchasable instanceof ONXProduct) {
                                // Written before the callback so the host can read the chosen
                                // product's region under AddLayerRegionID while handling the
                                // selection.
                                UserDefaults.getInstance(getActivity()).setInt("AddLayerRegionID", ((ONXProduct) selectedPurchasable).getRegionUID());
                            }
                            listener.onTrialPurchasableSelected(dialogTag, selectedPurchasable, SelectTrialDialogFragment.this);
                        }
                    }
                }
            });
            positiveButton.setTextColor(Color.WHITE);
            // A primary background when something is already selected, otherwise a plain gray look
            // until the first tap.
            if(selectedPurchasable != null) {
                positiveButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.primary_button));
                positiveButton.setTextColor(Color.WHITE);
            }
            else {
                positiveButton.setBackground(null);
                positiveButton.setTextColor(Color.GRAY);
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap only records the choice and restyles the button; the host hears
                    // nothing until Select is pressed.
                    selectedPurchasable = (ONXPurchasable)parent.getItemAtPosition(position);
                    positiveButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.primary_button));
                    positiveButton.setTextColor(Color.WHITE);
                }
            });
        }
    }

    /**
     * 14 days when the user stored under UserIDKey has completed a friend referral, otherwise 7.
     */
    private int getTrialDays() {
        int userId = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
        return ONXUserHelper.getInstance().didUserCompleteFriendReferral(userId) ? 14 : 7;
    }

    /**
     * With no host to tell, the fragment dismisses itself, since the dialog cannot be cancelled by
     * the user.
     */
    private void onTrialNotSelected(int dialogTag) {
        SelectTrialDialogListener listener = getDialogInteractionListener();
        if(listener != null) {
            listener.onTrialNotSelected(dialogTag, purchasableType, this);
        } else {
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreateDialog has filled the list, so an empty list here means
        // nothing can be offered and the host is told no trial was selected.
        if(displayedPurchasables == null || displayedPurchasables.isEmpty()) {
            int dialogTag = getArguments().getInt(DIALOG_TAG_KEY, 1);
            onTrialNotSelected(dialogTag);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The parent fragment wins when it implements the interface; the activity is checked only
     * otherwise; the result is null when neither does.
     */
    private SelectTrialDialogListener getDialogInteractionListener()
    {
        SelectTrialDialogListener activity = null;

        Fragment parent = getParentFragment();
        if(parent != null && parent instanceof SelectTrialDialogListener)
        {
            activity = (SelectTrialDialogListener)parent;
        }
        else
        {
            Activity act = getActivity();
            if(act != null && act instanceof SelectTrialDialogListener)
            {
                activity = (SelectTrialDialogListener) act;
            }
        }

        return activity;
    }

    /**
     * Gets list of loaded products based on search value
     * @param productIDs   ID of Product to search
     */
    private List<ONXProduct> getProductPurchasables(List<Integer> productIDs)
    {
        // IDs that do not resolve, or whose product is disabled or not available for purchase, are
        // skipped; duplicate IDs give duplicate entries in the order given.
        List<ONXProduct> productsResult = new ArrayList<ONXProduct>();

        if(productIDs != null) {
            for (Integer productID : productIDs) {
                ONXProduct product = ONXDBProduct.getProductWithProductID(productID, ONXDBHelper.getInstance());
                if (product != null && product.isEnabled() && product.isAvailableForPurchase()) {
                    productsResult.add(product);
                }
            }
        }
        else {
            showMoreButtonVisible = false;   // If all products, there no "Show More" button
            List<ONXProduct> allProducts = ONXDBProduct.getProducts(ONXDBHelper.getInstance());
            for(ONXProduct product: allProducts) {
                if (product.isEnabled() && product.isAvailableForPurchase()) {
                    productsResult.add(product);
                }
            }
        }

        // Without a stored list-sort order, products stay in the order they were loaded.
        ONXSortList productsSortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
        if(productsSortList != null)
        {
            productsSortList.sortProducts(productsResult);
        }
        return productsResult;
    }

    /**
     * Same pattern as getProductPurchasables, but memberships are filtered only on isEnabled.
     */
    private List<ONXMembership> getMembershipPurchasables(List<Integer> membershipIDs)
    {
        List<ONXMembership> membershipsResult = new ArrayList<>();

        if(membershipIDs != null)
        {
            for (Integer membershipID : membershipIDs) {
                ONXMembership membership = ONXDBMembership.getMembershipWithMembershipID(membershipID, ONXDBHelper.getInstance());
                if((membership != null) && membership.isEnabled())
                {
                    membershipsResult.add(membership);
                }
            }
        }
        else
        {   // Load all memberships
            List<ONXMembership> allMemberships = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
            for(ONXMembership membership: allMemberships) {
                if(membership.isEnabled()) {
                    membershipsResult.add(membership);
                }
            }
        }

        // Uses the same list-sort type as products; without it the load order stays.
        ONXSortList membershipsSortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
        if(membershipsSortList != null)
        {
            membershipsSortList.sortMemberships(membershipsResult);
        }
        return membershipsResult;
    }

    /**
     * Copies into a new ArrayList<ONXPurchasable>, because a List<ONXProduct> is not a
     * List<ONXPurchasable> under Java generics. A new PurchasableType constant needs its own case
     * here or it reaches the AssertionError.
     */
    private List<ONXPurchasable> getPurchasables(List<Integer> purchasableIDs) {
        List<ONXPurchasable> purchasables;
        switch(purchasableType) {
            case Membership:
                purchasables = new ArrayList<>(getMembershipPurchasables(purchasableIDs));
                break;
            case Product:
                purchasables = new ArrayList<>(getProductPurchasables(purchasableIDs));
                break;
            default:
                throw new AssertionError("Unknown type of purchasable.");
        }
        return purchasables;
    }

    /**
     * Shows each purchasable as one row with only its name; the checked state comes from the
     * ListView's choice mode.
     */
    private static class PurchasablesArrayAdapter extends ArrayAdapter<ONXPurchasable>
    {
        public PurchasablesArrayAdapter(@NonNull Context context, @NonNull List<ONXPurchasable> products) {
            super(context, R.layout.trial_product_item_layout, products);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            View row = convertView;

            // Inflates a row only when no recycled view is supplied.
            if(row == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.trial_product_item_layout, parent, false);
            }

            ONXPurchasable purchasable = getItem(position);

            TextView elementName = (TextView) row.findViewById(R.id.trial_product_item_name);
            elementName.setText(purchasable.getName());

            return row;
        }
    }

}
