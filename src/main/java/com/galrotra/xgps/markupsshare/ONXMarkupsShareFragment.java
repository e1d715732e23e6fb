/*
 * Shows a share screen that, on first creation, takes the host's map screenshot, writes it to a
 * temporary PNG, turns it into a FileProvider URI and hands it to the share intent for one chosen
 * medium. The host activity supplies the screenshot and handles going back through the listener
 * interface, which is bound in onAttach and cleared in onDetach. Three flags carry the lifecycle
 * sequence. submit runs once from onCreateView, and a started share sets shareLaunched. The pause
 * caused by the share screen turns that into goBackOnResume, and the next resume posts a delayed
 * go-back. goBackOnResume is kept across recreation through the saved instance state.
 */
package com.galrotra.xgps.markupsshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.Point;
import com.briritia.utils.Log;
import com.galrotra.xgps.markupsshare.dialogs.ShareMedium;

import java.io.File;

import galrotra.xgps.R;

public class ONXMarkupsShareFragment  extends Fragment {
    // ******************************************************************************
    // region Constants
    // ******************************************************************************

    private static final String SHARE_MEDIUM_KEY = "ShareMedium";

    /**
     * Bundle key under which goBackOnResume is saved and restored, so a recreated fragment still
     * returns once the user comes back from the share screen.
     */
    private static final String GO_BACK_ON_RESUME_KEY = "GoBackOnResume";

    private static final String TAG = "ONXMarkupsShareFragment";

    // endregion Constants

    // ******************************************************************************
    // region Fields
    // ******************************************************************************

    private ShareMedium shareMedium;

    /**
     * Set in onPause once a share activity has been launched; while true, onResume schedules the
     * return to the previous screen.
     */
    private boolean goBackOnResume = false;

    /**
     * Stops a second submit if onCreateView runs again on the same instance without saved state;
     * it is not saved, so a new instance relies on savedInstanceState being non-null instead.
     */
    private boolean shareStarted = false;

    /**
     * True only after share reported success, meaning an activity was started for the intent;
     * onPause reads it.
     */
    private boolean shareLaunched = false;

    private EditText textInput;

    // Interface for a class to implement that allows the handling of map interactions that come from the markup share fragment
    private OnONXMarkupsShareFragmentInteractionListener interactionListener;

    // endregion Fields

    // ******************************************************************************
    // region Public Static Methods
    // ******************************************************************************

    /**
     * Create a new instance of the ONXMarkupsShareFragment.
     * @param shareMedium The medium with which to share the latest markup activity.
     */
    public static ONXMarkupsShareFragment newInstance(ShareMedium shareMedium) {
        // Only the medium's integer id goes into the arguments, so the id must round-trip through
        // ShareMedium.fromValue in onCreate.
        Bundle args = new Bundle();
        args.putInt(SHARE_MEDIUM_KEY, shareMedium.getId());
        ONXMarkupsShareFragment fragment = new ONXMarkupsShareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // endregion Public Static Methods

    // ******************************************************************************
    // region Lifecycle Methods
    // ******************************************************************************

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the go-back flag only on recreation; on first creation it keeps its false
        // default.
        if (savedInstanceState != null) {
            goBackOnResume = savedInstanceState.getBoolean(GO_BACK_ON_RESUME_KEY, false);
        }
        // Rebuilt from the arguments on every creation, which requires the fragment to have been
        // made through newInstance so the medium id is present.
        shareMedium = ShareMedium.fromValue(this.getArguments().getInt(SHARE_MEDIUM_KEY));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(GO_BACK_ON_RESUME_KEY, goBackOnResume);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; a failed cast is rethrown with a message
            // naming the activity.
            interactionListener = (OnONXMarkupsShareFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnONXMarkupsShareFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that fire after detach, such as the menu click or the delayed
        // go-back, find null and do nothing.
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_onxmarkups_share, container,
                false);

        View menuButton = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        menuButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionListener != null) {
                            interactionListener.onGoBackFromMarkupsShare();
                        }
                    }
                }
        );

        TextView title = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        title.setText(getResources().getString(R.string.share_title));

        // Share only on a fresh creation: with saved state the share already ran in an earlier
        // instance, and shareStarted stops a repeat when the view is rebuilt.
        if (savedInstanceState == null && !shareStarted) {
            shareStarted = true;
            submit();
        }

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: the share starts, the share activity covers this one, onPause sets the flag,
        // the user returns, and onResume posts the go-back to run 400 ms later.
        if (goBackOnResume) {
            // Go back to the previous screen after a short delay.
            getView().postDelayed(new Runnable() {
                public void run() {
                    // Checked again inside the runnable because the fragment may have been
                    // detached during the delay.
                    if (interactionListener != null) {
                        interactionListener.onGoBackFromMarkupsShare();
                    }
                }
            }, 400);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The launched share screen now covers this one, so go back once the user returns.
        if (shareLaunched) {
            goBackOnResume = true;
        }
    }

    // endregion Lifecycle Methods

    // ******************************************************************************
    // region Private Methods
    // ******************************************************************************

    private void submit() {
        Log.d(TAG, "submit()");

        // Each early return leaves shareLaunched false, so the screen stays open instead of going
        // back on the next resume.
        if (interactionListener == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) return;

        // The host supplies the image; savePhotoTemp returns null on any failure, and then nothing
        // is shared.
        Bitmap bitmap = interactionListener.getMapScreenshot();

        File photoFile = ShareUtils.savePhotoTemp(bitmap, this.getActivity());
        if (photoFile == null) return;

        // Connect to content provider that allow access to individual file URIs
        Uri uri =
                FileProvider.getUriForFile(
                        activity,
                        activity.getApplicationContext().getPackageName() + ".provider",
                        photoFile);

        // share shows its own failure toast, so submit only records success.
        boolean shareSuccessful = share(uri);

        // goBackOnResume is set in onPause, so the resume that follows this call does not go back.
        if (shareSuccessful) {
            shareLaunched = true;
        }
    }

    /**
     * Dispatches on the medium chosen at creation. Each branch gets true from ShareUtils only when
     * an activity was started for the intent, and shows a long toast otherwise. The default branch
     * always returns false.
     */
    private boolean share(Uri photoUri) {
        boolean shareSuccessful = false;

        switch (shareMedium) {
            case Twitter:
                shareSuccessful = ShareUtils.sendTweet(photoUri, getActivity());
                if (!shareSuccessful) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.twitter_send_failed),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case Facebook:
                shareSuccessful = ShareUtils.shareOnFacebook(photoUri, getActivity());
                if (!shareSuccessful) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.facebook_share_failed),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case Flickr:
                shareSuccessful = ShareUtils.shareOnFlickr(photoUri, getActivity());
                if (!shareSuccessful) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.flickr_share_failed),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case Mail:
                shareSuccessful = ShareUtils.shareByEmail(photoUri, getActivity());
                if (!shareSuccessful) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.flickr_share_failed),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case Message:
                shareSuccessful = ShareUtils.shareByText(photoUri, getActivity());
                if (!shareSuccessful) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.text_share_failed),
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                Toast.makeText(getActivity(),
                        "Sharing with this medium is not supported.", Toast.LENGTH_LONG).show();
                break;
        }

        return shareSuccessful;
    }

    // endregion Private Methods

    // ******************************************************************************
    // region Interfaces
    // ******************************************************************************

    /**
     * Implement this interface to allow the hosting activity to handle behaviors that interact
     * with the map and its elements.
     */
    public interface OnONXMarkupsShareFragmentInteractionListener {

        /**
         * Return a bitmap to be used as the share image.
         */
        Bitmap getMapScreenshot();

        /**
         * Notify the hosting activity that it should return to the previous screen.
         */
        void onGoBackFromMarkupsShare();

        /**
         * Return the map center.
         */
        Point getMapCenter();
    }

    // endregion Interfaces
}
