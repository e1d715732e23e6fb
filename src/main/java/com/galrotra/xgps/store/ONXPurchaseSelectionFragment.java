/*
 * Shows a choice between a premium purchase path, an elite purchase path and a "not now" exit, and
 * forwards each choice to the host activity through the nested listener interface. An optional
 * initial purchasable ID travels in the arguments bundle, with null stored as -1, and is read back
 * when the view is created. The premium choice passes that ID on only if it is positive and
 * otherwise passes null.
 */
package com.galrotra.xgps.store;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import galrotra.xgps.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ONXPurchaseSelectionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ONXPurchaseSelectionFragment extends Fragment {

    /**
     * Argument key whose int value is a purchasable ID, or -1 when none was given.
     */
    private static final String INITIAL_PURCHASABLE_ID = "InitialPurchasable";

    private ONXPurchaseSelectionFragmentInteractionListener interactionListener;

    public ONXPurchaseSelectionFragment() { }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param initialPurchasable initial ID to purchase (null for none)
     * @return A new instance of fragment ONXPurchaseSelectionFragment.
     */
    public static ONXPurchaseSelectionFragment newInstance(Integer initialPurchasable) {
        ONXPurchaseSelectionFragment fragment = new ONXPurchaseSelectionFragment();
        Bundle args = new Bundle();

        // A Bundle int cannot hold null, so -1 marks "no initial purchasable". The click handler
        // later treats any non-positive value the same way.
        if (initialPurchasable == null) {
            // Invalid membership ID
            args.putInt(INITIAL_PURCHASABLE_ID, -1);
        }
        else {
            // Set initial membership ID
            args.putInt(INITIAL_PURCHASABLE_ID, initialPurchasable);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // getInt returns 0 when the key is absent, and 0 is also treated as no initial
        // purchasable. The fragment must have been created through newInstance so that
        // getArguments is not null.
        final int initialPurchasableID = getArguments().getInt(INITIAL_PURCHASABLE_ID);

        View rootLayout = inflater.inflate(R.layout.fragment_onxpurchase_selection, container, false);

        View premium = rootLayout.findViewById(R.id.purchase_selection_premium_button);
        premium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, an argument of 7 calls onSelectedPremium(7), while -1 or 0 calls
                // onSelectedPremium(null).
                if (initialPurchasableID > 0) {
                    // Initial Purchasable set
                    interactionListener.onSelectedPremium(initialPurchasableID);
                }
                else {
                    // Initial Purchasable not set
                    interactionListener.onSelectedPremium(null);
                }
            }
        });

        View elite = rootLayout.findViewById(R.id.purchase_selection_elite_button);
        elite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onSelectedElite();
            }
        });

        View notNow = rootLayout.findViewById(R.id.purchase_selection_elite_not_now);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBackPressed();
            }
        });

        return rootLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with a
        // RuntimeException naming the context.
        if (context instanceof ONXPurchaseSelectionFragmentInteractionListener) {
            interactionListener = (ONXPurchaseSelectionFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ONXPurchaseSelectionFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener drops the reference to the activity once the fragment is detached.
        interactionListener = null;
    }

    /**
     * Contract the host activity implements. A null initialPurchaseID means the premium choice was
     * made without a preselected purchasable.
     */
    public interface ONXPurchaseSelectionFragmentInteractionListener {
        void onSelectedPremium(Integer initialPurchaseID);
        void onSelectedElite();
        void onBackPressed();
    }
}
