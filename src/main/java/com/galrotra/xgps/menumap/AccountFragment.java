/*
 * Drives the sign-in screen, where a ViewFlipper switches between a base page with onboarding
 * slides, a login form, and a blank page shown while a request runs. A login tap validates the
 * fields and sends a login request through the shared connector, with this fragment as delegate.
 * coreDataRequestFinished receives the response, moves to the UI thread, and either stores the
 * user and hands it to the host activity or shows an error and returns to the form. Password reset
 * follows the same path through an email-entry dialog and a retry dialog, with enteredEmail
 * carrying the address between attempts. Dialog results return through the listener interfaces,
 * and a back press or the exit dialog can end the process after a short delay.
 */
package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.user.ONXLoginRequest;
import com.galrotra.coredata.user.ONXResetPasswordRequest;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.xgps.adapters.ViewPagerAdapter;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.utils.DeviceLoginLogoutService;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.PermissionHandler;
import com.viewpagerindicator.CirclePageIndicator;

import galrotra.xgps.R;

/**
 * Acts as delegate for its own network requests and as listener for the dialogs it shows, so each
 * callback branches on which request type or dialog id produced it.
 */
public class AccountFragment extends Fragment implements ONXRequestDelegate,
        EditableRetryDialog.EditableRetryDialogListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener {

    /**
     * Child indices passed to the ViewFlipper; their order has to match the children of the
     * flipper in the layout, and the cancel button's literal 0 relies on BASE_LAYOUT being the
     * first.
     */
    private static final int BASE_LAYOUT = 0;
    private static final int LOGIN_LAYOUT = 1;
    private static final int BLANK_LAYOUT = 2;

    /**
     * Bundle key under which onSaveInstanceState stores the flipper's current child and
     * onCreateView reads it back.
     */
    private static final String DISPLAYED_SCREEN_KEY = "DisplayedScreen";

    /**
     * Toast texts that notifyUserFailedLogin picks by response status: API errors, connection
     * errors, and every other status in that order.
     */
    private static final String API_ERROR_MESSAGE = "Invalid user name or password.";
    private static final String CONNECTION_ERROR_MESSAGE = "Could not connect to server. Please check your network settings and try again.";
    private static final String OTHER_ERROR_MESSAGE = "Unable to login. Please try again later.";

    private static final String TAG = "AccountFragment";

    //region Dialog Keys
    private static final int USE_LOCATION_KEY = 0;
    /**
     * Ids handed to dialogs and matched in the result callbacks: the exit dialog uses
     * EXIT_DIALOG_KEY and the retry dialog after a failed reset uses RESET_PASSWORD_TAG.
     */
    private static final int EXIT_DIALOG_KEY = 1;
    private static final int RESET_PASSWORD_TAG = 2;
    //endregion

    String enteredEmail = null;


    /**
     * Made visible after a failed login; tapping it opens an email composer addressed to support.
     */
    private View loginTrouble;
    private ViewFlipper flipper;
    private EditText loginName, password;
    /**
     * Loading indicator, shown by loadingStartAnimating and hidden again when a response arrives.
     */
    private View loading;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so code that can run after detaching
     * has to check it for null, as goToMapUserLoggedIn does.
     */
    private OnAccountFragmentInteractionListener interactionListener;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    /* Main overrides */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, not at the first button tap, when the host does not implement the
        // interface; the rethrown exception names the offending activity.
        try {
            interactionListener = (OnAccountFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAccountFragmentInteractionListener.");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped so the fragment keeps no reference to a destroyed activity; responses that
        // arrive later see null here.
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_account, container, false);

        //region Setup view pager, circle page indicator, and adapter
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) rootLayout.findViewById(R.id.fragment_account_titles);
        ViewPager pager = (ViewPager) rootLayout.findViewById(R.id.fragment_account_pager);

        //region Login Slides
        TypedArray images = getActivity().getResources().obtainTypedArray(R.array.onboarding_slides);
        // Copies the resource ids out of the typed array before recycling it, because a recycled
        // TypedArray must not be read again; an entry that is not a resource yields -1.
        int[] backgroundResIds = new int[images.length()];
        for (int i = 0; i < backgroundResIds.length; i++) {
            backgroundResIds[i] = images.getResourceId(i, -1);
        }
        images.recycle();
        String[] titles = getResources().getStringArray(R.array.onboarding_slide_titles);
        String[] messages = getResources().getStringArray(R.array.onboarding_slide_messages);

        // The adapter gets backgrounds, titles and messages as three separate arrays, one entry
        // per slide index.
        pager.setAdapter(new ViewPagerAdapter(getActivity(), backgroundResIds, titles, messages));
        //endregion

        circlePageIndicator.setViewPager(pager);

        flipper = (ViewFlipper) rootLayout.findViewById(R.id.fragment_account_flipper);

        loginName = (EditText) rootLayout.findViewById(R.id.account_login_name);
        password = (EditText) rootLayout.findViewById(R.id.account_password);

        // Restores whichever flipper page was showing when state was saved; with no saved state
        // the layout's default child stays.
        if (savedInstanceState != null) {
            int displayedScreen = savedInstanceState.getInt(DISPLAYED_SCREEN_KEY, BASE_LAYOUT);
            flipper.setDisplayedChild(displayedScreen);
        }

        //endregion

        //region Button listeners
        View newUser = rootLayout.findViewById(R.id.fragment_account_new_user);
        newUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the new-user and the create-account buttons leave navigation to the host
                // activity.
                interactionListener.setCreateAccountFragment();
            }
        });

        View login = rootLayout.findViewById(R.id.account_login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        ImageView cancelButton = (ImageView) rootLayout.findViewById(R.id.fragment_account_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving the form, since the window is set not to
                // adjust for it.
                hideKeyboard();
                // Returns to child 0, the same page as BASE_LAYOUT.
                setDisplayedChild(0);
            }
        });
        cancelButton.setColorFilter(Color.WHITE);

        View createAccount = rootLayout.findViewById(R.id.fragment_account_create_account);
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.setCreateAccountFragment();
            }
        });

        View forgotPassword = rootLayout.findViewById(R.id.fragment_account_forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        loading = rootLayout.findViewById(R.id.account_loading);

        //endregion

        // Log Google Analytics
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.setScreenName("Login Screen");
        // Sends a screen view each time the view is created, so recreating the view after a
        // rotation records another hit.
        tracker.send(new HitBuilders.AppViewBuilder().build());

        View loginButton = rootLayout.findViewById(R.id.fragment_account_show_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDisplayedChild(LOGIN_LAYOUT);
                // Moves focus to the user name so typing can start straight away on the login
                // form.
                loginName.requestFocus();
            }
        });

        loginTrouble = rootLayout.findViewById(R.id.login_trouble_layout);
        loginTrouble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpEmailIntent();
            }
        });

        // Set the soft input mode to adjust nothing
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // create spannable string from text and set color and underline
        TextView termsOfUse = (TextView) rootLayout.findViewById(R.id.fragment_account_terms_of_use);
        // Without LinkMovementMethod the ClickableSpan below would not receive taps.
        termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
        String fullTerms = getString(R.string.terms_of_use_notice);
        // Colours, underlines and makes clickable the text from the first "terms" up to, but not
        // including, the last character. For a notice ending in "terms of use." the span covers
        // "terms of use" and leaves out the period. If "terms" does not occur, indexOf returns -1
        // and setSpan rejects the negative start.
        int startIndex = fullTerms.indexOf("terms");
        int endIndex = fullTerms.length() - 1; //exclude last period
        SpannableString terms = new SpannableString(fullTerms);
        terms.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.app_theme_color)),
                startIndex,
                endIndex,
                0);
        terms.setSpan(new UnderlineSpan(),
                startIndex,
                endIndex,
                0);

        // create clickable span to navigate to terms
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                interactionListener.onUserClickedTermsOfUse();
            }
        };

        // All three spans share one range, so the coloured, underlined text is exactly the part
        // that reacts to taps.
        terms.setSpan(clickableSpan, startIndex, endIndex, 0);

        termsOfUse.setText(terms);

        // Disable the drawer
        DrawerManager.disableLeftDrawer();

        // The drawer disabled just above stays disabled until goToMapUserLoggedIn enables it after
        // a successful login.
        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Guards the case where state is saved before onCreateView has assigned the flipper.
        if (flipper != null) {
            int displayed = flipper.getDisplayedChild();
            outstate.putInt(DISPLAYED_SCREEN_KEY, displayed);
        }
    }

    @Override
    public void onSimpleTextDialogResult(Integer id, boolean positive) {
        // The Integer id is unboxed by the switch; each case checks the dialog's positive answer
        // separately.
        switch (id) {
            case USE_LOCATION_KEY:
                // Set preference to not show again
                if (positive) {
                    // For the location dialog, accepting turns off the "ShowLocationDialog"
                    // preference, while declining logs an ignored-login event and exits the app.
                    UserDefaults.getInstance(getActivity()).setBoolean("ShowLocationDialog", false);
                } else {
                    // Log Google analytics
                    Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
                    tracker.send(new HitBuilders.EventBuilder().setCategory("event").setAction("User Ignored Login").setLabel("User Ignored Login").build());

                    doDelayedExit();
                }
                break;
            case EXIT_DIALOG_KEY:
                if (positive) {
                    // Only log when no user has logged in before
                    int prevUserId = UserDefaults.getInstance(getActivity()).getInt("PreviousUserID", -1);
                    // Zero or below, including the -1 default when nothing is stored, counts as no
                    // previous user, so the event is sent only when nobody has logged in on this
                    // device before.
                    if (prevUserId <= 0) {
                        // Log Google analytics
                        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
                        tracker.send(new HitBuilders.EventBuilder().setCategory("event").setAction("User Ignored Login").setLabel("User Ignored Login").build());
                    }
                    // A negative answer to the exit dialog does nothing, leaving the user on the
                    // current page.
                    doDelayedExit();
                }
                break;
        }
    }

    private void setUpEmailIntent() {
        // Prefills the support address and subject; if no app can handle the send, the failure is
        // only logged and the user sees nothing.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.login_trouble_title));

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Activity not Found");
        }
    }

    private void doDelayedExit() {
        // Shows the indicator and locks orientation for the 500 ms before the process is killed;
        // nothing unlocks it, since the process ends.
        loadingStartAnimating();

        // Delay to show loading indicator
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        // The Handler posts to the looper of the calling thread, which for the dialog callbacks is
        // the main thread; killing the process ends the app without finishing its activities.
        handler.postDelayed(runnable, 500);
    }

    /* Public methods */
    public void handleBackPress() {
        // Back on the login form returns to the base page; on any other page, the blank page
        // during a request included, the user is asked before exiting.
        if (flipper.getDisplayedChild() == LOGIN_LAYOUT) {
            flipper.setDisplayedChild(BASE_LAYOUT);
        } else {


            SimpleTextDialogFragment exitDialog = SimpleTextDialogFragment.newInstance(
                    EXIT_DIALOG_KEY,
                    getString(R.string.exit_title),
                    getString(R.string.exit_message)
            );
            // Not cancelable, so the user must choose, and the choice arrives in
            // onSimpleTextDialogResult under EXIT_DIALOG_KEY.
            exitDialog.setCancelable(false);
            exitDialog.show(getChildFragmentManager(), "ExitDialog");
        }
    }

    /* Private methods */

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Asks once with each field's token so the keyboard closes whichever field had focus.
        inputMethodManager.hideSoftInputFromWindow(loginName.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
    }

    private void setDisplayedChild(int layout) {
        flipper.setDisplayedChild(layout);
    }


    private void login() {
        // Validation shows its own dialog on failure, so nothing is sent and the form stays as is.
        if (validateLogin()) {
            requestConnection();
        }
    }

    private void loadingStartAnimating() {
        // The response handler unlocks the orientation again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // Orientation is locked before the indicator appears; coreDataRequestFinished sets it back
        // to unspecified when the response arrives.
        loading.setVisibility(View.VISIBLE);
    }

    private void loadingStopAnimating() {
        loading.setVisibility(View.GONE);
    }

    private void requestConnection() {
        // Switches to the blank page first; the hidden EditTexts keep their text, so they can
        // still be read below.
        setDisplayedChild(BLANK_LAYOUT);
        loadingStartAnimating();

        // The raw, untrimmed text is sent; the trim in validateLogin only affects the emptiness
        // check.
        String userLoginInput = loginName.getText().toString();
        String userPasswordInput = password.getText().toString();
        hideKeyboard();
        ONXLoginRequest loginRequest = new ONXLoginRequest(userLoginInput, userPasswordInput);
        ONXConnector connector = ONXConnector.getInstance();
        // The response comes back through coreDataRequestFinished on this fragment.
        loginRequest.send(connector, this, getActivity());
    }

    private boolean validateLogin() {
        boolean valid = false;
        String title = "Invalid Login";
        String message = "";

        String name = loginName.getText().toString().trim();
        String pass = password.getText().toString().trim();

        // A field holding only spaces counts as empty after trim. Both fields are checked together
        // first so one message can name both missing values.
        if (name.isEmpty() && pass.isEmpty()) {
            message = "Please enter a valid user name and password.";
        } else if (name.isEmpty()) {
            message = "Please enter a valid user name.";
        } else if (pass.isEmpty()) {
            message = "Please enter a valid password.";
        } else {
            valid = true;
        }

        // The invalid-login dialog is shown here, and the false return makes login skip the
        // request.
        if (!valid) {
            // create and show message
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "OK");
            messageDialogFragment.show(getChildFragmentManager(), "InvalidLogin");
        }

        return valid;
    }

    private void saveLogin(ONXUser user) {
        // Update user defaults
        UserDefaults.getInstance(getActivity()).setInt("UserIDKey", user.getUserID());
        UserDefaults.getInstance(getActivity()).setString("UserDisplayNameKey", user.getDisplayName());
        UserDefaults.getInstance(getActivity()).setString("UserLoginNameKey", user.getLoginName());
    }

    private void goToMapUserLoggedIn(ONXUser user) {
        // Enable the drawer
        DrawerManager.enableLeftDrawer();
        // Notify the activity that we have logged in
        if (interactionListener != null) {
            // The drawer is enabled before the listener is told; if the fragment has been
            // detached, the user is still saved but no navigation happens.
            interactionListener.userLoggedIn(user);
        }
    }


    private void showForgotPasswordDialog() {
        EnterTextDialogFragment resetPassword;
        String dialogTitle = "Forgot Password?";
        String dialogInputHint = "Email";
        // With no remembered address the dialog gets the "Email" hint and true; after an attempt
        // it gets the previous address in that argument and false. onEnterTextDialogResult does
        // not check the id 1.
        if (enteredEmail == null) {
            resetPassword = EnterTextDialogFragment.newInstance(1, dialogTitle, dialogInputHint, true);
        } else {
            resetPassword = EnterTextDialogFragment.newInstance(1, dialogTitle, enteredEmail, false);
        }
        resetPassword.show(AccountFragment.this.getChildFragmentManager(), "ResetPassword");
    }

    private void notifyPasswordReset() {
        // Cleared so the next forgot-password dialog starts with the plain hint again.
        enteredEmail = null;
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(
                getString(R.string.password_reset_success_title),
                getString(R.string.password_reset_success_message),
                "Ok"
        );
        messageDialogFragment.show(getChildFragmentManager(), "PasswordReset");

    }

    private void notifyPasswordResetFailed(String error) {
        String title = "Send Failed";
        // Double quotes are stripped from the server error before display. The retry dialog
        // carries RESET_PASSWORD_TAG, so Retry reopens the email dialog with the remembered
        // address.
        String message = error.replace("\"", "");
        String positive = "Retry";
        String negative = "Cancel";
        EditableRetryDialog editableRetryDialog = EditableRetryDialog.newInstance(title, message, positive, negative, RESET_PASSWORD_TAG);
        editableRetryDialog.show(getChildFragmentManager(), "RetryPassword");
    }

    /* Interface methods */

    @Override
    public void coreDataRequestFinished(final ONXRequest onxRequest, final ONXResponse onxResponse) {

        // Null once the fragment is detached; the response is then ignored, the orientation reset
        // included.
        final Activity activity = getActivity();
        if (activity != null) {

            // The delegate callback may come off the main thread, so all view work is posted to
            // the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingStopAnimating();
                    // Undoes the lock set in loadingStartAnimating, for both success and failure.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    switch (onxResponse.getStatusCode()) {
                        case ONXResponseStatusSuccess:
                            switch (onxRequest.getRequestType()) {
                                case ONXRequestTypeLogin:
                                case ONXRequestTypeGetUser:
                                    // On API 23 and above, asks for location permission with
                                    // request code 1 if it is not yet granted; the result goes to
                                    // the activity, and login carries on without waiting for it.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (ContextCompat.checkSelfPermission(activity,
                                                android.Manifest.permission.ACCESS_FINE_LOCATION)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            activity.requestPermissions(PermissionHandler.LOCATION_PERMS, 1);
                                        }
                                    }
                                    // Login and get-user responses both hold an ONXUser result,
                                    // which is saved to defaults before the host is notified.
                                    saveLogin((ONXUser) onxResponse.getResult());
                                    goToMapUserLoggedIn((ONXUser) onxResponse.getResult());
                                    break;
                                // A successful reset clears the remembered email and shows the
                                // success dialog.
                                case ONXRequestTypeResetPassword:
                                    notifyPasswordReset();
                                    break;
                            }
                            break;
                        // Every status other than success is a failure. Request types not listed
                        // here are ignored in both branches.
                        default:
                            // Display error message
                            Log.d("AccountFragment", "Logging error: " + onxResponse.getError());
                            switch (onxRequest.getRequestType()) {
                                case ONXRequestTypeLogin:
                                case ONXRequestTypeGetUser:
                                    // Login failures toast a message and bring back the form with
                                    // the password cleared.
                                    notifyUserFailedLogin(onxResponse);
                                    break;
                                case ONXRequestTypeResetPassword:
                                    // Reset failures go to the retry dialog, using the server's
                                    // error text.
                                    notifyPasswordResetFailed(onxResponse.getError());
                                    break;
                            }
                    }
                }

            });
        }
    }

    private void notifyUserFailedLogin(ONXResponse onxResponse) {
        String message;

        // Each status chooses the toast text; parser and internal errors also log out the
        // previously stored user.
        switch (onxResponse.getStatusCode()) {
            case ONXResponseStatusAPIError:
                message = API_ERROR_MESSAGE;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                break;
            case ONXResponseStatusConnectionError:
                message = CONNECTION_ERROR_MESSAGE;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                break;
            case ONXResponseStatusParserError:
            case ONXResponseStatusInternalError:
                // log out any previously stored user
                int prevUserID = UserDefaults.getInstance(getActivity()).getInt("PreviousUserID", -1);
                // Only a stored id above zero is logged out; the -1 default skips the call.
                if (prevUserID > 0) {
                    DeviceLoginLogoutService.getInstance(getActivity()).userLoggedOut(prevUserID);
                }
                message = OTHER_ERROR_MESSAGE;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                break;
            default:
                message = OTHER_ERROR_MESSAGE;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        // Unable to login so display the login layout again
        // clear password
        password.setText("");
        // display the login layout
        flipper.setDisplayedChild(LOGIN_LAYOUT);

        // show trouble signing in link
        loginTrouble.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEditableDialogResult(boolean success, Integer tag, EditableRetryDialog dialogFragment) {
        // The dialog is dismissed in every case. Retry on the reset tag reopens the email dialog;
        // Retry on any other tag resends the login with the current field contents. Cancel on the
        // reset tag leaves the screen as is, and on any other tag returns to the login form.
        dialogFragment.dismiss();
        if (success) {
            if (tag == RESET_PASSWORD_TAG) {
                showForgotPasswordDialog();
            } else {
                // add other tags with if statements
                requestConnection();
            }
        } else {
            if (tag != RESET_PASSWORD_TAG) {
                setDisplayedChild(LOGIN_LAYOUT);
            }
        }
    }

    @Override
    public void onEnterTextDialogResult(Integer id, boolean success, String input) {
        if (success) {
            // Null or empty input shows a toast and reopens the dialog; a cancelled dialog does
            // nothing.
            if (input != null && !input.isEmpty()) {
                submitPasswordRequest(input);
                // Remembered after sending, so a retry after a failure can offer the address
                // again; notifyPasswordReset clears it when the reset succeeds.
                enteredEmail = input;
            } else {
                Toast.makeText(getActivity(), "Please enter your email address.", Toast.LENGTH_LONG).show();
                showForgotPasswordDialog();
            }
        }
    }

    private void submitPasswordRequest(String input) {
        // Unlike login, the flipper page does not change; the indicator and orientation lock end
        // in coreDataRequestFinished.
        loadingStartAnimating();
        ONXResetPasswordRequest passwordRequest = new ONXResetPasswordRequest(input);
        passwordRequest.send(ONXConnector.getInstance(), this, getActivity());
    }

    /**
     * Listener for AccountFragment
     */
    public interface OnAccountFragmentInteractionListener {

        /**
         * Called by both the new-user and the create-account buttons.
         */
        void setCreateAccountFragment();

        /**
         * Receives the user after a successful login, once the user is saved and the drawer is
         * enabled.
         */
        void userLoggedIn(ONXUser user);

        void userSkippedLogin();

        /**
         * Called when the user taps the terms text in the notice.
         */
        void onUserClickedTermsOfUse();

    }

}
