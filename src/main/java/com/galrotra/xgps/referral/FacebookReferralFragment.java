/*
 * Shows a referral message built from the current app flavor's name, with a button to start a
 * Facebook referral and a close control, and forwards both taps to the host. The host activity
 * must implement OnFacebookFragmentInteractionListener, which onAttach stores and onDetach clears,
 * because both click handlers call into it.
 */
package com.galrotra.xgps.referral;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;

import galrotra.xgps.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FacebookReferralFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FacebookReferralFragment extends Fragment {

    private OnFacebookFragmentInteractionListener interactionListener;

    public FacebookReferralFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is empty; this fragment reads no arguments.
     */
    public static FacebookReferralFragment newInstance() {
        FacebookReferralFragment fragment = new FacebookReferralFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_facebook_referral, container, false);

        TextView message = (TextView) rootLayout.findViewById(R.id.fragment_facebook_referral_message);
        AppFlavor currentFlavor = Utils.getCurrentApp();
        // The flavor name fills both format arguments of the message string.
        message.setText(getString(R.string.facebook_referral_message, currentFlavor.name(), currentFlavor.name()));

        View button = rootLayout.findViewById(R.id.fragment_facebook_referral_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The referral itself is carried out by the host, not by this fragment.
                interactionListener.onFacebookReferral();
            }
        });

        View close = rootLayout.findViewById(R.id.fragment_facebook_referral_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBackPressed();
            }
        });

        return rootLayout;
    }

    /**
     * A host without the interface fails at attach time, so the listener is set whenever the
     * fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFacebookFragmentInteractionListener) {
            interactionListener = (OnFacebookFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * onFacebookReferral answers the referral button and onBackPressed the close control.
     */
    public interface OnFacebookFragmentInteractionListener {
        void onFacebookReferral();

        void onBackPressed();
    }
}
