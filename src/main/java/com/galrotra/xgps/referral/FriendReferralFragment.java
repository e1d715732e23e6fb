/*
 * Asks the user to invite friends, logging an analytics event for either choice before passing it
 * to the host. newInstance stores whether this screen follows a new account. The confirm handler
 * reads that flag back from the arguments and hands it to onReferFriends, while the decline
 * handler calls onDeclineReferral. The host activity must implement
 * OnFriendReferralFragmentInteractionListener, which is checked in onAttach and cleared in
 * onDetach.
 */
package com.galrotra.xgps.referral;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;

import galrotra.xgps.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FriendReferralFragment.OnFriendReferralFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FriendReferralFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FriendReferralFragment extends Fragment {

    /**
     * Argument key for the new-account flag, set by newInstance and read back when confirm is
     * pressed.
     */
    private static final String NEW_ACCOUNT_KEY = "NewAccount";

    private OnFriendReferralFragmentInteractionListener interactionListener;

    public FriendReferralFragment() {
        // Required empty public constructor
    }

    /**
     * Instances should come from here, because the confirm handler reads the flag from the
     * arguments without a null check.
     */
    public static FriendReferralFragment newInstance(boolean newAccount) {
        FriendReferralFragment fragment = new FriendReferralFragment();
        Bundle args = new Bundle();
        args.putBoolean(NEW_ACCOUNT_KEY, newAccount);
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
        View rootLayout = inflater.inflate(R.layout.fragment_friend_referral, container, false);
        // Fetched once per view creation and shared by both click handlers.
        final Tracker tracker = GoogleAnalyticsTrackers.getTracker(getContext());

        View confirm = rootLayout.findViewById(R.id.fragment_friend_referral_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap sends its analytics event first and only then calls the host.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("event")
                        .setAction("Pressed Invite Friends Button")
                        .setLabel("Invite Friends Button Activated")
                        .build());

                // The flag passes through unchanged from newInstance to the host.
                interactionListener.onReferFriends(getArguments().getBoolean(NEW_ACCOUNT_KEY));
            }
        });
        View decline = rootLayout.findViewById(R.id.fragment_friend_referral_decline);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("event")
                        .setAction("Pressed Invite Maybe Later Button")
                        .setLabel("Maybe Later Button Activated")
                        .build());

                interactionListener.onDeclineReferral();
            }
        });

        // The message string is formatted with the literal "ROAM" as its only argument.
        String welcomeMessage = getString(R.string.friend_referral_message, "roam".toUpperCase());
        TextView messageText = (TextView) rootLayout.findViewById(R.id.fragment_friend_referral_message);
        messageText.setText(welcomeMessage);

        return rootLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach time, so both handlers find a listener
        // while the fragment is attached.
        if (context instanceof OnFriendReferralFragmentInteractionListener) {
            interactionListener = (OnFriendReferralFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFriendReferralFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onReferFriends receives the newAccount flag given to newInstance.
     */
    public interface OnFriendReferralFragmentInteractionListener {
        void onDeclineReferral();
        void onReferFriends(boolean newAccount);
    }
}
