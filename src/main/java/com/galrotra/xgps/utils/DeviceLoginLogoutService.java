package com.galrotra.xgps.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.user.ONXDeviceLoginRequest;
import com.galrotra.coredata.user.ONXDeviceLogoutRequest;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.coredata.user.ONXUserRequest;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Responsible for the device-related checks and device login/logout
 */
public class DeviceLoginLogoutService implements ONXRequestDelegate {

    /**
     * Tag kept short for Log output; it differs from the class name.
     */
    private static final String TAG = "DeviceLoginService";

    /**
     * Defines an interface for handling a situation when the device gets logged out on the server.
     */
    public interface DeviceLogoutListener
    {
        void onDeviceWasLoggedOut();
    }

    /**
     * 120000 ms = 2 minutes between retries while a login or logout is pending.
     */
    private static final int LOGIN_RETRY_TIMEOUT = 120000; // in millis
    private static final int LOGOUT_RETRY_TIMEOUT = 120000; // in millis
    /**
     * 900000 ms = 15 minutes between routine checks when nothing is pending.
     */
    private static final int CHECK_TIMEOUT = 900000; // in millis (every 15 minutes)

    // Singleton instance
    private static DeviceLoginLogoutService instance;

    private Context appContext;

    /**
     * Guards the pending flags, the timer and the request fields; the timer thread and request
     * callbacks both touch them.
     */
    private Object lock = new Object();

    /**
     * The logout listener is always called on the main thread through this handler.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private Timer checkTimer;

    // Ongoing requests
    private ONXDeviceLoginRequest loginRequest;
    /**
     * A non-null request field means that request is outstanding; no new round starts until all
     * three are null again.
     */
    private ONXDeviceLogoutRequest logoutRequest;
    private ONXUserRequest userRequest;

    // Listener for notifying about the device logout
    private DeviceLogoutListener deviceLogoutListener;

    /**
     * Gets the singleton instance of the DeviceLoginLogoutService.
     * @param appContext The application context.
     * @return The singleton instance
     */
    public synchronized static DeviceLoginLogoutService getInstance(Context appContext)
    {
        // Synchronized, so only one instance is created; the context of the first call is the one
        // kept.
        if (DeviceLoginLogoutService.instance == null) {
            DeviceLoginLogoutService.instance = new DeviceLoginLogoutService(appContext);
        }
        return DeviceLoginLogoutService.instance;
    }

    private DeviceLoginLogoutService(Context appContext)
    {
        // Only the application context is held, so the singleton does not keep an Activity alive.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Call this method when user logs in the app.
     */
    public void userLoggedIn()
    {
        synchronized (lock) {
            // Set the device login to pending.
            // This will cause performing the login request as soon as possible.
            setLoginPending(true);
            // -1 means no logout pending; a new login discards any earlier pending logout.
            setLogoutPending(-1);

            // Restart the check timer with the retry interval
            startCheckTimer(LOGIN_RETRY_TIMEOUT, 0 /*delay just a minimal amount of time*/);
        }
    }

    /**
     * Call this method when user logs out of the app.
     */
    public void userLoggedOut(int userId)
    {
        synchronized (lock) {
            // Set the device logout to pending.
            // This will cause performing the logout request as soon as possible.
            setLoginPending(false);
            // Clearing the login flag makes startCheckRequest take the logout branch.
            setLogoutPending(userId);

            // Restart the check timer with the retry interval
            startCheckTimer(LOGOUT_RETRY_TIMEOUT, 0 /*delay just a minimal amount of time*/);
        }
    }

    /**
     * Starts the checks if the device is eligible for such check (logged in/logged out)
     * It will also attempt to finish device-related requests that are still pending.
     */
    public void startChecks()
    {
        synchronized (lock) {
            // Cancelling first means repeated calls never leave two timers running.
            cancelCheckTimer();
            if (shouldBeRunning()) {
                Log.i(TAG, "Starting the checks.");
                // The consecutive checks are performed on regular intervals
                startCheckTimer(getCheckTimerInterval(), 5000 /*delay*/);
            }
            else {
                Log.i(TAG, "Checks not started.");
            }
        }
    }

    /**
     * Stops all device login/logout checks
     */
    public void stopChecks() {
        synchronized (lock) {
            cancelCheckTimer();
        }
    }

    /**
     * Storing the request lets the callback ignore responses from any other request.
     */
    private void sendDeviceLoginRequest(int userId) {
        loginRequest = new ONXDeviceLoginRequest(userId);
        loginRequest.send(ONXConnector.getInstance(), this, this.appContext);
    }

    private void sendDeviceLogoutRequest(int userId) {
        logoutRequest = new ONXDeviceLogoutRequest(userId);
        logoutRequest.send(ONXConnector.getInstance(), this, this.appContext);
    }

    private void sendUserRequest(int userId) {
        userRequest = new ONXUserRequest(userId);
        userRequest.send(ONXConnector.getInstance(), this, this.appContext);
    }

    /**
     * Runs on the Timer thread. Without network this tick is skipped and the timer keeps running.
     */
    private void onTimerEvent() {

        Log.d(TAG, "onTimerEvent");

        synchronized (lock) {
            if (!TSUtils.isNetworkAvailable(this.appContext)) {
                Log.d(TAG, "Network not available, not checking for DeviceLogout/DeviceLogin.");
                return;
            }

            startCheckRequest();
        }
    }

    // ===================================================================================
    // HELPER METHODS

    private void startCheckRequest() {

        // Only one round of requests at a time; an unanswered request blocks all further rounds.
        if (isAnyRequestInProgress()) {
            Log.i(TAG, "There is request in progress already.");
            return;
        }

        boolean isLoginPending = isLoginPending();
        int loggedUserID = loggedUserID();

        if (isLoginPending) {
            // User IDs below 1 mean no user. The login stays pending and is retried on the next
            // tick.
            if (loggedUserID < 1) {
                // Login is pending but no user is logged in
                Log.i(TAG, "No user logged in.");
                return;
            }
            sendDeviceLoginRequest(loggedUserID);
        } else {
            // The logout request and the status check of the current user can both go out in the
            // same round.
            int userID = getLogoutUserID();
            boolean isLogoutPending = (userID != -1);

            if (isLogoutPending) {
                sendDeviceLogoutRequest(userID);
            }

            // Check the device-login status of the logged user, even when a logout request was just sent.
            if (loggedUserID > 0) {
                sendUserRequest(loggedUserID);
            }
        }
    }

    private boolean isLoginPending()
    {
        return UserDefaults.getInstance(this.appContext).getBoolean("DeviceLoginPending", false);
    }

    private void setLoginPending(boolean value)
    {
        UserDefaults.getInstance(this.appContext).setBoolean("DeviceLoginPending", value);
    }

    private boolean isLogoutPending() {
        return getLogoutUserID() != -1;
    }

    private int getLogoutUserID()
    {
        return UserDefaults.getInstance(this.appContext).getInt("DeviceLogoutPending", -1);
    }

    private void setLogoutPending(int userID)
    {
        UserDefaults.getInstance(this.appContext).setInt("DeviceLogoutPending", userID);
    }

    private boolean isAnyRequestInProgress() {
        return  (loginRequest != null) || (logoutRequest != null) || (userRequest != null);
    }

    private int loggedUserID() {
        return UserDefaults.getInstance(this.appContext).getInt("UserIDKey", -1);
    }

    /**
     * The user counts as logged in only for IDs above 0; the default -1 does not.
     */
    private boolean isUserLoggedIn() {
        loggedUserID();
        return loggedUserID() > 0;
    }

    private void cancelCheckTimer()
    {
        if (this.checkTimer != null) {
            this.checkTimer.cancel();
            this.checkTimer = null;
        }
    }

    /**
     * Replaces any running timer. Each call creates a new Timer thread that runs until cancelled.
     */
    private void startCheckTimer(int interval, int delay)
    {
        cancelCheckTimer();
        this.checkTimer = new Timer();
        this.checkTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerEvent();
            }
        }, delay, interval);
    }

    private int getCheckTimerInterval()
    {
        // The interval is picked once when the timer starts and is not re-evaluated on later
        // ticks.
        return (isLoginPending() || isLogoutPending())
                ? LOGIN_RETRY_TIMEOUT
                : CHECK_TIMEOUT;
    }

    private boolean shouldBeRunning()
    {
        // The checks are eligible if the device login or logout is pending or the user is logged in.
        return  (this.isLoginPending() || this.isLogoutPending()) || this.isUserLoggedIn();
    }

    // ===================================================================================
    // IMPLEMENTATION OF ONXRequestDelegate

    @Override
    public void coreDataRequestFinished(ONXRequest request, ONXResponse response) {

        Log.d(TAG, "coreDataRequestFinished");

        // Only responses of the currently tracked, not cancelled requests are processed;
        // other responses are ignored.

        synchronized (lock) {
            // Responses are matched by identity, so a response to a replaced request does not
            // clear the current one.
            switch (request.getRequestType())
            {
                case ONXRequestTypeDeviceLogin:
                    if (loginRequest == request && !loginRequest.isCancelled()) {

                        // Cleared before the status check, so a failed request is retried on the
                        // next tick.
                        loginRequest = null;

                        if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                            setLoginPending(false);

                            // Do a check right away, then start following check intervals
                            startCheckTimer(CHECK_TIMEOUT, 0 /*delay*/);
                        }
                        else {
                            Log.e(TAG, response.getError());
                        }
                    }
                    else {
                        // Login request result ignored: old or cancelled.
                        Log.i(TAG, "Login request result ignored: old or cancelled.");
                    }

                    break;
                case ONXRequestTypeDeviceLogout:
                    if (logoutRequest == request && !logoutRequest.isCancelled()) {

                        logoutRequest = null;

                        if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                            Log.i(TAG, "Device logout successful.");
                            setLogoutPending(-1);

                            // Stop the checks unless a login is pending; they are started again when a user logs in.
                            if (!isLoginPending()) {
                                cancelCheckTimer();
                            }
                        }
                        else {
                            Log.e(TAG, response.getError());
                        }
                    }
                    else {
                        // Logout request result ignored: old or cancelled.
                        Log.i(TAG, "Logout request result ignored: old or cancelled.");
                    }

                    break;
                case ONXRequestTypeGetUser:
                    if (userRequest == request && !userRequest.isCancelled()) {

                        userRequest = null;

                        if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                            ONXUser user = (ONXUser)response.getResult();
                            // Only reached on success, where the result is expected to be an
                            // ONXUser.
                            checkDeviceLoggedIn(user);
                        }
                        else {
                            Log.e(TAG, response.getError());
                        }
                    }
                    else {
                        // User request result ignored: old or cancelled.
                        Log.i(TAG, "User request result ignored: old or cancelled.");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The device counts as logged out when its UDID is not in the user's logged-device list.
     */
    private void checkDeviceLoggedIn(ONXUser user)
    {
        List<String> loggedDevices = user.getLoggedDevices();
        String deviceUUID = TSUtils.getDeviceUDID(this.appContext);
        boolean loggedIn = loggedDevices.contains(deviceUUID);

        if (!loggedIn) {
            // This device is not among the logged devices -> notify the listener.
            notifyOnDeviceWasLoggedOut();
        }
        else {
            Log.i(TAG, "Device is logged in.");
        }
    }

    private void notifyOnDeviceWasLoggedOut() {

        // The listener is read when the posted task runs. If none is set then, the notification is
        // dropped.
        this.mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Notifying about the device logout - obtaining listener.");

                DeviceLogoutListener listener = deviceLogoutListener;
                if (listener != null) {
                    Log.i(TAG, "Notifying the listener, listener exists.");
                    listener.onDeviceWasLoggedOut();
                }
            }
        });
    }

    // ===================================================================================
    // LISTENER ACCESSORS

    public DeviceLogoutListener getDeviceLogoutListener() {
        return deviceLogoutListener;
    }

    public void setDeviceLogoutListener(DeviceLogoutListener listener) {
        this.deviceLogoutListener = listener;
    }
}
