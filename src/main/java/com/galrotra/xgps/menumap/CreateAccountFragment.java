/*
 * Presents a sign-up form, checks its fields locally, and sends an account creation request to the
 * core data service while the window ignores touches and the orientation is locked. onCreateView
 * wires the form, the cancel button and a clickable terms-of-use span, and the create button runs
 * sendCreateRequest. The request reports back through coreDataRequestFinished, which moves to the
 * UI thread and restores touch and orientation. On success it stores the user and hands it to the
 * host activity; on failure it shows the error and clears both password fields. The host activity
 * must implement the nested listener interface, which onAttach enforces.
 */
package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.user.ONXCreateAccountRequest;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.Utils;

import galrotra.xgps.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CreateAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CreateAccountFragment extends Fragment implements ONXRequestDelegate {
    private static final String TAG = "CreateAccountFragment";

    private EditText firstName;
    private EditText lastName;
    private EditText emailAddress;
    private EditText password;
    private EditText confirmPassword;
    private ProgressBar loading;
    /**
     * Orientation the activity requested before a request began. loadingStartAnimating saves it
     * and coreDataRequestFinished puts it back, so it starts as unspecified until a request saves
     * a real value.
     */
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Host activity, set in onAttach and cleared in onDetach. goToMapUserLoggedIn checks it for
     * null, while the click handlers call it directly while the fragment is attached.
     */
    private OnCreateAccountFragmentInteractionListener interactionListener;

    public CreateAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CreateAccountFragment.
     */
    public static CreateAccountFragment newInstance() {
        CreateAccountFragment fragment = new CreateAccountFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, as the fragment manager adds the returned view
        // itself.
        View rootLayout = inflater.inflate(R.layout.fragment_create_account, container, false);

        TextView titleText = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        titleText.setText(getString(R.string.create_account_title));


        firstName = (EditText) rootLayout.findViewById(R.id.first_name_text);
        lastName = (EditText) rootLayout.findViewById(R.id.last_name_text);
        emailAddress = (EditText) rootLayout.findViewById(R.id.email_text);
        password = (EditText) rootLayout.findViewById(R.id.password_text);
        confirmPassword = (EditText) rootLayout.findViewById(R.id.confirm_password_text);

        View create = rootLayout.findViewById(R.id.create_account_create_button);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCreateRequest();
            }
        });

        View cancelButton = rootLayout.findViewById(R.id.top_navigation_bar_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getActivity(), firstName);

                interactionListener.onBackPressed();
            }
        });

        loading = (ProgressBar) rootLayout.findViewById(R.id.create_account_loading);
        // Resize mode lets the window shrink above the soft keyboard so the lower fields and the
        // create button stay reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Setup handler to cause Terms of use links to be clickable
        TextView termsOfUse = (TextView)rootLayout.findViewById(R.id.fragment_account_terms_of_use);
        // Without LinkMovementMethod, taps on the ClickableSpan set below are not delivered to it.
        termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
        final String fullTerms = getString(R.string.terms_of_use_notice);
        // The notice must contain lowercase "terms", because indexOf returns -1 otherwise and
        // setSpan rejects a negative start with an exception. For example, a 30-character notice
        // with "terms" at index 12 is styled over indexes 12 through 28.
        final int startIndex = fullTerms.indexOf("terms");
        // The span stops before the last character of the notice
        final int endIndex = fullTerms.length() - 1;
        SpannableString terms = new SpannableString(fullTerms);
        // All three spans share one range, so the colored and underlined text is exactly the part
        // that responds to taps.
        terms.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(),R.color.app_theme_color)), startIndex, endIndex, 0);
        terms.setSpan(new UnderlineSpan(),startIndex, endIndex, 0 );
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                interactionListener.onUserClickedTermsOfUse();
            }
        };
        terms.setSpan(clickableSpan, startIndex, endIndex, 0);
        termsOfUse.setText(terms);

        return rootLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, rethrowing with a message that names the interface the host
        // activity lacks.
        try {
            interactionListener = (OnCreateAccountFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCreateAccountFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referring to the activity after detaching;
        // coreDataRequestFinished separately ignores responses once getActivity returns null.
        interactionListener = null;
    }

    /**
     * Validates in a fixed order: first name, last name, email presence, email format, password
     * presence, password length. It shows a toast for the first failure and returns without
     * sending. Fields are trimmed, so a name made only of spaces counts as empty.
     */
    private void sendCreateRequest(){
        final String fName = firstName.getText().toString().trim();
        final String lName = lastName.getText().toString().trim();
        final String email = emailAddress.getText().toString().trim();
        final String pass = password.getText().toString().trim();

        if(fName.isEmpty()){
            Toast.makeText(getActivity(), "Please Enter Your First Name", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if(lName.isEmpty()){
            Toast.makeText(getActivity(), "Please Enter Your Last Name", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if(email.isEmpty()){
            Toast.makeText(getActivity(), "Please Enter Your Email Address", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), "That is not a valid Email Address", Toast.LENGTH_SHORT).show();
            return;
        }

        if(pass.isEmpty()){
            Toast.makeText(getActivity(), "Please Enter a Password", Toast.LENGTH_SHORT).show();
            return;
        }
        // Length is counted after trimming, so "  abc12  " becomes "abc12" with 5 characters and
        // is rejected.
        if (pass.length() < 6){
            Toast.makeText(getActivity(), "Password must be at least 6 characters", Toast.LENGTH_SHORT).show();
            return;
        }

        // Compares the untrimmed field texts, so "secret1 " against "secret1" fails here even
        // though the trimmed value is what gets sent. Only the confirmation field is cleared on a
        // mismatch.
        int compare = password.getText().toString().compareTo(confirmPassword.getText().toString());
        if(compare != 0) {
            Toast.makeText(getActivity(), "Passwords Do Not Match!", Toast.LENGTH_SHORT)
                    .show();
            confirmPassword.setText("");
            return;
        }

        // When offline, nothing is locked or sent and only a toast is shown.
        if (TSUtils.isNetworkAvailable(getActivity())) {
            this.loadingStartAnimating();
            // Blocks all touches on the window so another tap cannot send a second request while
            // this one is pending; coreDataRequestFinished clears this flag.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Utils.hideKeyboard(getActivity(), firstName);

            ONXCreateAccountRequest createAccountRequest = new ONXCreateAccountRequest(fName, lName, email, pass);
            // The fragment passes itself as the delegate, so the result arrives in
            // coreDataRequestFinished.
            createAccountRequest.send(ONXConnector.getInstance(), this, getActivity());

        }
        else {

            Activity activity = getActivity();
            if (activity != null){
                Toast.makeText(activity,
                        R.string.online_login_failed_disconnected, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Hides the spinner and shows the server's error text for longer than the validation toasts.
     * Both password fields are emptied so they must be retyped.
     */
    private void notifyCreateAccountFailed(ONXResponse response){
        this.loadingStopAnimating();
        Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_LONG)
                .show();
        password.setText("");
        confirmPassword.setText("");
    }

    private void loadingStartAnimating(){
        // lock orientation
        previousOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Persists the user id, display name and login name under fixed keys. It then records an
     * analytics event whose label is the id as text, so 1234 becomes "1234".
     */
    private void saveLogin(ONXUser user) {
        UserDefaults.getInstance(getActivity()).setInt("UserIDKey", user.getUserID());

        UserDefaults.getInstance(getActivity()).setString("UserDisplayNameKey", user.getDisplayName());
        UserDefaults.getInstance(getActivity()).setString("UserLoginNameKey", user.getLoginName());

        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("event")
                .setAction("User Account Created")
                .setLabel(Integer.toString(user.getUserID()))
                .build());
    }

    /**
     * Enables the left drawer, then picks the listener call from the stored PreviousUserID. A
     * missing key yields -1 and zero also fails the test, so both lead to userCreatedAccount. A
     * stored id such as 42 leads to userLoggedIn instead.
     */
    private void goToMapUserLoggedIn(ONXUser user) {
        DrawerManager.enableLeftDrawer();

        if (interactionListener != null){
            //if a previous user was stored, the user logged in. Otherwise the
            //user created a new account
            int prevUserId = UserDefaults.getInstance(getActivity()).getInt("PreviousUserID", -1);
            if (prevUserId > 0){
                interactionListener.userLoggedIn(user);
            }
            else{
                interactionListener.userCreatedAccount(user);
            }
        }
    }

    /**
     * Called only from notifyCreateAccountFailed.
     */
    private void loadingStopAnimating(){
        loading.setVisibility(View.GONE);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnCreateAccountFragmentInteractionListener {
        void onBackPressed();
        void onUserClickedTermsOfUse();
        /**
         * userLoggedIn and userCreatedAccount both receive the user returned by a successful
         * create request.
         */
        void userLoggedIn(ONXUser user);
        void userCreatedAccount(ONXUser user);
    }

    @Override
    public void coreDataRequestFinished(ONXRequest request, final ONXResponse response) {
        // When the fragment has no activity the response is dropped. Otherwise the work is posted
        // to the UI thread, where views, window flags and orientation must be changed.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // Touch and orientation are restored before branching, so both success and
                    // failure leave the window usable.
                    activity.setRequestedOrientation(previousOrientation);
                    switch (response.getStatusCode()) {
                        // The result is cast to ONXUser, so a successful create response must
                        // carry the new user.
                        case ONXResponseStatusSuccess:
                            saveLogin((ONXUser)response.getResult());
                            goToMapUserLoggedIn((ONXUser)response.getResult());
                            break;
                        default:
                            Log.d(TAG, "Logging error: " + response.getError());
                            notifyCreateAccountFailed(response);
                            break;
                    }
                }
            });

        }
    }
}
