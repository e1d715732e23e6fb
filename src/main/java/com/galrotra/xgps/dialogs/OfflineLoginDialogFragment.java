package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUser;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.user.ONXLoginRequest;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.xgps.utils.Utils;

import galrotra.xgps.R;

/**
 * A page that allows to log in.
 */
public class OfflineLoginDialogFragment extends DialogFragment implements ONXRequestDelegate {

    /**
     * Argument keys below are shared between newInstance and onCreateDialog; renaming one side
     * only loses that value.
     */
    private static final String TAG = "OfflineLoginFragment";

    private static final String DIALOG_TAG_KEY = "DialogTag";
    private static final String USER_LOGIN_NAME_KEY = "LoginName";

    /**
     * Creates the fragment instance
     * @param loginName The user login name to show
     * @param dialogTag The dialog tag to use to identify the dialog instance in the listeners
     * @return The fragment instance
     */
    public static OfflineLoginDialogFragment newInstance(String loginName, Integer dialogTag) {
        // A null dialogTag leaves the key absent, so onCreateDialog reads -1 and listeners receive
        // -1 rather than null.
        Bundle args = new Bundle();
        args.putString(USER_LOGIN_NAME_KEY, loginName);
        if(dialogTag != null) {
            args.putInt(DIALOG_TAG_KEY, dialogTag);
        }
        OfflineLoginDialogFragment result = new OfflineLoginDialogFragment();
        result.setArguments(args);
        return result;
    }

    ///// NESTED DECLARATIONS /////

    /**
     * The interface to interact with this dialog
     */
    public interface OfflineLoginDialogFragmentInteractionListener {
        /**
         * Called with the login result
         * @param bLoggedIn True if logged in
         * @param dialogTag The dialog tag set in the constructor
         * @param sender The dialog instance
         */
        void onOfflineLoginDialogResult(boolean bLoggedIn, Integer dialogTag, OfflineLoginDialogFragment sender);
    }

    ///// CLASS MEMBERS  /////

    // The password view
    private EditText password;
    // The login name
    private String userLogin;
    // The dialog tag to identify the dialog
    private Integer dialogTag;
    // The view to show when network request is being executed
    private View loading;


    ///// LIFECYCLE METHODS /////


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get arguments
        Bundle args = getArguments();
        userLogin = args.getString(USER_LOGIN_NAME_KEY);
        // -1 is the value seen when newInstance was given a null tag.
        dialogTag = args.getInt(DIALOG_TAG_KEY, -1);

        // Create alert dialog
        final ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), R.style.LoginDialogs);
        LayoutInflater inflater = LayoutInflater.from(cw);
        // Inflated through the LoginDialogs theme wrapper so the layout picks up that style; the
        // AlertDialog itself is built on the plain activity context.
        final View rootLayout = inflater.inflate(R.layout.fragment_offline_login_dialog, null);

        TextView userLoginTextView = (TextView) rootLayout.findViewById(R.id.offline_login_dialog_current_user_name);
        userLoginTextView.setText(userLogin);

        password = (EditText) rootLayout.findViewById(R.id.offline_login_dialog_login_password_text);

        // Login button
        View login = rootLayout.findViewById(R.id.offline_login_dialog_login_button);
        // Login checks locally stored credentials first and goes to the network only when they do
        // not match.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the attempt so toasts and the loading overlay are
                // not covered.
                Utils.hideKeyboard(getActivity(), rootLayout);
                startLogin(userLogin, password.getText().toString());
            }
        });

        // Cancel login button
        View logout = rootLayout.findViewById(R.id.offline_login_dialog_cancel_login_button);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity(), rootLayout);
                // Cancel reports false through the same path as a failed or successful login.
                passResultAndClose(false);
            }
        });

        AlertDialog dialog =
            new AlertDialog.Builder(getActivity())
            .setView(rootLayout)
            .create();

        // Overlay shown while the online request runs; started in startLogin and stopped in
        // coreDataRequestFinished.
        this.loading = rootLayout.findViewById(R.id.offline_login_dialog_progress_loading);
        // Remove background from the dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Resize the dialog when the keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }


    ///// PRIVATE METHODS /////

    /**
     * Notify the listener with result
     * @param isLoggedIn True if logged in
     */
    private void passResultAndClose(boolean isLoggedIn) {
        // When a listener exists it receives this instance and is responsible for dismissing; the
        // dialog closes itself only when no listener is found.
        OfflineLoginDialogFragmentInteractionListener listener = getLoginDialogInteractionListener();
        if(listener != null) {
            listener.onOfflineLoginDialogResult(isLoggedIn, dialogTag, OfflineLoginDialogFragment.this);
        } else {
            dismiss();
        }
    }


    /**
     * Start login
     * @param userLogin The user name, email
     * @param password The user password
     */
    private void startLogin(String userLogin, String password) {

        // A local match finishes at once with success, without any network request.
        if(offlineLogin(userLogin, password)) {
            passResultAndClose(true);
            return;
        }

        // Without a network the user only sees a toast, and the dialog stays open for another try.
        if (TSUtils.isNetworkAvailable(getActivity())) {
            loadingStartAnimating();
            // Try to run online request
            startOnlineRequest(userLogin, password);
        }
        else {
            Activity activity = getActivity();
            // getActivity is null once the fragment is detached; the toast is skipped then.
            if(activity != null) {
                Toast.makeText(activity, R.string.offline_login_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Login user using offline data
     * @param loginName The user name
     * @param password The password
     * @return True if logged in
     */
    private boolean offlineLogin(String loginName, String password) {
        // A non-null user means the name and password pair matched stored data.
        ONXUser currentUser = ONXDBUser.getUserWithLoginName(loginName, password, ONXDBHelper.getInstance());
        if(currentUser != null) {
            return true;
        }
        return false;
    }


    /** Get interaction listener */
    private OfflineLoginDialogFragment.OfflineLoginDialogFragmentInteractionListener getLoginDialogInteractionListener() {
        OfflineLoginDialogFragment.OfflineLoginDialogFragmentInteractionListener result = null;
        // A parent fragment that implements the listener wins over the activity; null is returned
        // if neither implements it.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof OfflineLoginDialogFragment.OfflineLoginDialogFragmentInteractionListener) {
            result = (OfflineLoginDialogFragment.OfflineLoginDialogFragmentInteractionListener) parentFragment;
        } else {
            Activity activity = getActivity();
            if (activity != null && activity instanceof OfflineLoginDialogFragment.OfflineLoginDialogFragmentInteractionListener) {
                result = (OfflineLoginDialogFragment.OfflineLoginDialogFragmentInteractionListener) activity;
            }
        }
        return result;
    }


    /**
     * Attempt to log in online
     */
    private void startOnlineRequest(final String loginName, final String loginPassword) {

        ONXLoginRequest loginRequest = new ONXLoginRequest(loginName, loginPassword);
        ONXConnector connector = ONXConnector.getInstance();
        // This fragment is the delegate, so the outcome arrives in coreDataRequestFinished.
        loginRequest.send(connector, this, getActivity());
    }


    //// ONXRequestDelegate

    @Override
    public void coreDataRequestFinished(ONXRequest onxRequest, final ONXResponse onxResponse) {
            // The callback may run off the main thread, so all UI work is posted to it; if the
            // fragment is detached by then, the result is not handled.
            final Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingStopAnimating();
                        // Every status other than success is treated as a failed login and the
                        // dialog stays open.
                        switch (onxResponse.getStatusCode()) {
                            case ONXResponseStatusSuccess:
                                // Success
                                passResultAndClose(true);
                                break;
                            default:
                                // Invalid log in
                                Toast.makeText(activity, R.string.online_login_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
    }


    /**
     * Starts the loading animation
     */
    private void loadingStartAnimating() {
        // Besides showing progress, the overlay stops a second login from being started while a
        // request is pending.
        loading.setVisibility(View.VISIBLE);
        loading.setClickable(true); // Blocks taps from going through to controll underneath
    }


    /**
     * Stops the loading animation
     */
    private void loadingStopAnimating() {
        // INVISIBLE keeps the overlay's layout space, so the dialog does not change size when
        // loading ends.
        loading.setVisibility(View.INVISIBLE);
        loading.setClickable(false);
    }


}
