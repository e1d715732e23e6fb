package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.user.ONXChangePasswordRequest;
import com.galrotra.coredata.user.ONXResetPasswordRequest;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.utils.Utils;

import galrotra.xgps.R;

/**
 * The {@link UpdateAccountFragment} screen for changing or resetting the account password.
 * <p>
 * To get an instance use {@link #newInstance} factory method.
 */

public class UpdateAccountFragment extends Fragment implements ONXRequestDelegate, EditableRetryDialog.EditableRetryDialogListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener {

    private static final String TAG = "UpdateAccountFragment";

    /**
     * One tag serves both the email entry dialog and the retry dialog shown after a failed reset.
     */
    private static final int RESET_PASSWORD_TAG = 1;

    /**
     * Holds the email from the last confirmed reset dialog so a retry can prefill it. It is
     * cleared after a successful reset.
     */
    String enteredEmail = null;
    private OnUpdateAccountFragmentInteractionListener interactionListener;
    // Full screen loading indicator
    private View loading;

    private EditText oldPassword, newPassword, confirmPassword;

    public UpdateAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment UpdateAccountFragment.
     */
    public static UpdateAccountFragment newInstance() {
        UpdateAccountFragment fragment = new UpdateAccountFragment();
        Bundle args = new Bundle();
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
        final View rootLayout = inflater.inflate(R.layout.fragment_update_account, container, false);


        final TextView titleBarText = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);

        titleBarText.setText("Update Account");

        // Old Password Field
        oldPassword = (EditText) rootLayout.findViewById(R.id.update_account_old_password);
        // New Password Field
        newPassword = (EditText) rootLayout.findViewById(R.id.update_account_new_password);
        // confirm new password field
        confirmPassword = (EditText) rootLayout.findViewById(R.id.update_account_confirm_new_password);
        // Update Account button
        final View updatePassword = rootLayout.findViewById(R.id.update_account_update_button);

        updatePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed, so fields holding only spaces count as empty.
                validateInputAndUpdate(oldPassword.getText().toString().trim(),
                        newPassword.getText().toString().trim(),
                        confirmPassword.getText().toString().trim());
                // The keyboard is hidden whatever the validation result.
                Utils.hideKeyboard(getActivity(), rootLayout);
            }
        });

        final View forgotPassword = rootLayout.findViewById(R.id.fragment_account_forgot_password);

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        // Setup back button
        final View back = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null after onDetach, so this is only valid while attached.
                interactionListener.onBackPressed();
            }
        });
        loading = rootLayout.findViewById(R.id.update_account_loading);
        return rootLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // message naming the interface.
            interactionListener = (OnUpdateAccountFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpdateAccountFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    private void loadingStartAnimating() {
        // Keeps the current orientation while a request is in flight; loadingStopAnimating
        // restores it.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        loading.setVisibility(View.VISIBLE);
    }

    private void loadingStopAnimating() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        loading.setVisibility(View.GONE);
    }

    /**
     * Validates the user input. If valid, sends the update request
     *
     * @return true when the input is valid and the request was sent to the server. False otherwise.
     */
    private boolean validateInputAndUpdate(String oldPassword, String newPassword, String confirmNewPassword) {

        // Checks run in order: empty fields, then length, then match. Only the first failing check
        // shows a toast.
        if (oldPassword == null || oldPassword.isEmpty() || newPassword == null || newPassword.isEmpty() || confirmNewPassword == null || confirmNewPassword.isEmpty()) {
            Toast.makeText(getActivity(), "Please complete all fields", Toast.LENGTH_LONG).show();
            return false;
        }

        // Length is counted after trimming, e.g. " abc12 " is 5 characters and is rejected.
        if (newPassword.length() < 6) {
            Toast.makeText(getActivity(), "Password must be at least 6 characters.", Toast.LENGTH_LONG).show();
            return false;
        }

        // An exact, case-sensitive comparison; "Secret1" and "secret1" do not match.
        if ((newPassword.compareTo(confirmNewPassword)) != 0) {
            Toast.makeText(getActivity(), "New passwords do not match", Toast.LENGTH_LONG).show();
            return false;
        }

        int userId = UserDefaults.getInstance(getActivity())
                .getInt("UserIDKey");

        // No toast is shown here and loading is not started, so the screen simply stays as it was.
        if (userId <= 0) {
            Log.e("validateInputAndUpdate","Invalid userId");
            return false;
        }

        // The confirmed value is sent; it equals newPassword at this point.
        final ONXChangePasswordRequest changePasswordRequest = new ONXChangePasswordRequest(userId,oldPassword,confirmNewPassword);
        // Loading starts before sending, so the response handler always has an indicator to hide.
        loadingStartAnimating();
        changePasswordRequest.send(ONXConnector.getInstance(),this,getActivity());
        return true;
    }

    /**
     * Shows the Forgot Password Dialog.
     */
    private void showForgotPasswordDialog(){
        String title = "Forgot Password?";
        String hint = "Email";
        // Check if we have an enteredEmail yet
        final EnterTextDialogFragment enterTextDialogFragment;
        // With an email already known, it is passed in the hint's place so the user sees what they
        // typed before.
        if(enteredEmail == null) {
            enterTextDialogFragment = EnterTextDialogFragment.newInstance(RESET_PASSWORD_TAG,title,hint,true);
        } else {
            // Give the user the benefit of the doubt and show them what they entered
            // They can always change it if it is wrong
            enterTextDialogFragment = EnterTextDialogFragment.newInstance(RESET_PASSWORD_TAG,title,enteredEmail,false);
        }
        enterTextDialogFragment.show(getChildFragmentManager(),"ResetPassword");

    }
    /**
     * Tell the user the password has been reset
     * Attached to ONXRequestTypeResetPassword.
     */
    private void notifyPasswordReset(){
        // reset the enteredEmail
        enteredEmail = null;

        final MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                getString(R.string.password_reset_success_title),
                getString(R.string.password_reset_success_message),
                "Ok");
        dialog.show(getChildFragmentManager(),"PasswordReset");
    }

    /**
     * Tell the user the password reset did not work
     * Attached to ONXRequestTypeResetPassword.
     */
    private void notifyPasswordResetFailed(String error){
        // Double quotes are stripped from the server error before it is shown.
        final EditableRetryDialog dialog = EditableRetryDialog.newInstance("Send Failed"
                , error.replace("\"","")
                ,"Retry"
                ,"Cancel"
                ,RESET_PASSWORD_TAG);
        dialog.show(getChildFragmentManager(),"RetryPassword");
    }

    @Override
    public void onEditableDialogResult(boolean confirmed, Integer dialogTag, EditableRetryDialog dialog) {
        // A confirmed result from the retry dialog reopens the email entry dialog.
        if(confirmed && dialogTag == RESET_PASSWORD_TAG){
            showForgotPasswordDialog();
        }
    }

    private void notifyPasswordChanged() {
        //clear passwords
        oldPassword.setText("");
        newPassword.setText("");
        confirmPassword.setText("");
        // Let the user know the password was changed
        final MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                getString(R.string.password_change_success_title),
                getString(R.string.password_change_success_message),
                "OK");
        dialog.show(getChildFragmentManager(),"ChangeSuccess");

    }

    private void notifyPasswordChangeFailed(String error) {
        // clear the old password
        oldPassword.setText("");
        // Let the user know the change failed
        final MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                "Password Not Changed",
                error.replace("\"",""),
                "OK");
        dialog.show(getChildFragmentManager(),"ChangeFailed");
    }

    /**
     * Called when the ONXRequest object finished execution.
     *
     * @param onxRequest  A request that this delegate was attached to.
     * @param onxResponse Response related to the request.
     */
    @Override
    public void coreDataRequestFinished(final ONXRequest onxRequest, final ONXResponse onxResponse) {
        // UI work runs only while the fragment is attached to an activity.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingStopAnimating();
                    // In case it was put on
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // Any status other than success is a failure. The request type tells a reset
                    // from a password change.
                    switch (onxResponse.getStatusCode()) {

                        case ONXResponseStatusSuccess: {
                            /*
                            Either the password was reset or the password was changed.
                             */
                            if (onxRequest.getRequestType() == ONXRequestType.ONXRequestTypeResetPassword) {
                                notifyPasswordReset();
                            } else {
                                notifyPasswordChanged();
                            }
                            break;
                        }
                        // If the server responds with anything other than success we have a
                        // problem. Pass the error message on to the failure notification
                        default: {
                            // Log the error for debugging
                            Log.d(TAG, "Logging error: " + onxResponse.getError());

                            if (onxRequest.getRequestType() == ONXRequestType.ONXRequestTypeResetPassword) {
                                notifyPasswordResetFailed(onxResponse.getError());
                            } else {
                                notifyPasswordChangeFailed(onxResponse.getError());
                            }
                        }
                    }
                }
            });
        }

    }
    @Override
    public void onEnterTextDialogResult(Integer dialogTag, boolean confirmed, String enteredText) {
        // Only a confirmed dialog sends a request. The email is stored so a retry can prefill it.
        if(confirmed){
            submitPasswordRequest(enteredText);
            enteredEmail = enteredText;
        }
    }

    private void submitPasswordRequest(String desiredUser){
        loadingStartAnimating();
        final ONXResetPasswordRequest resetPasswordRequest = new ONXResetPasswordRequest(desiredUser);
        resetPasswordRequest.send(ONXConnector.getInstance(), this, getActivity());

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnUpdateAccountFragmentInteractionListener {

        void onBackPressed();
        void onHideKeyboard();
    }
}
