/*
 * Tracks the app's grant state for the storage, fine location, contacts and SMS permissions in one
 * shared instance, and issues runtime requests for the first three. checkPermissions reads each
 * grant from the system. When a grant is missing, it reports Denied if a rationale is due;
 * otherwise it reports DeniedForever if the setDeniedForever methods stored a flag in
 * UserDefaults. Nothing here reads request results. States change only through checkPermissions,
 * reloadPermissions or the DeniedForever setters.
 */
package com.galrotra.xgps.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.briritia.neotreksgrid.UserDefaults;

public class PermissionHandler {
    /**
     * Request codes passed to requestPermissions so the activity's result callback can tell which
     * request was answered.
     */
    public static final int LOCATION_PERMISSION_CODE = 1;
    public static final int WRITE_EXTERNAL_CODE = 2;
    public static final int READ_CONTACTS_CODE = 3;

    public static final String[] LOCATION_PERMS = {Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] WRITE_EXTERNAL_PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] READ_CONTACTS_PERMS = {Manifest.permission.READ_CONTACTS};

    /**
     * UserDefaults keys for permanent-denial flags; this class only ever writes true to them.
     */
    private static final String LOCATION_DENIED_FOREVER_KEY = "LocationDeniedForever";
    private static final String READ_WRITE_DENIED_FOREVER_KEY = "ReadWriteDeniedForever";
    private static final String READ_CONTACTS_DENIED_FOREVER_KEY = "ReadContactsDeniedForever";
    private static final String SMS_DENIED_FOREVER_KEY = "SMSDeniedForever";

    private static PermissionHandler instance;

    private PermissionState readWritePermission;
    private PermissionState locationPermission;
    private PermissionState contactsPermission;
    private PermissionState smsPermission;

    private Activity activity;

    /**
     * Only the first activity is kept and checked. Later calls return the same instance with the
     * states from that first check, so reloadPermissions is what re-reads them.
     */
    public static PermissionHandler getInstance(Activity activity) {
        if (instance == null) {
            instance = new PermissionHandler(activity);
            instance.checkPermissions();
        }

        return instance;
    }

    /**
     * Replaces the shared instance outright, so every state restarts at None before the fresh
     * check, and the new activity is used from then on.
     */
    public static void reloadPermissions(Activity activity) {
        instance = new PermissionHandler(activity);
        instance.checkPermissions();
    }

    private PermissionHandler(Activity activity) {
        this.activity = activity;
        readWritePermission = PermissionState.None;
        locationPermission = PermissionState.None;
        contactsPermission = PermissionState.None;
        smsPermission = PermissionState.None;
    }

    /**
     * A missing grant with neither a rationale due nor a stored flag leaves the state unchanged;
     * on a fresh instance that is None, so a permission never requested reads None.
     */
    public void checkPermissions() {
        // Runtime permissions exist from API 23 (M); on older versions install-time grants apply,
        // so all four are set Granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // The rationale check is true after an earlier refusal without "don't ask again",
                // giving Denied. After a permanent refusal it is false, so the stored flag decides
                // DeniedForever.
                if (activity.shouldShowRequestPermissionRationale(WRITE_EXTERNAL_PERMS[0])) {
                    readWritePermission = PermissionState.Denied;
                } else if (UserDefaults.getInstance(activity).getBoolean(READ_WRITE_DENIED_FOREVER_KEY, false)) {
                    readWritePermission = PermissionState.DeniedForever;
                }
            } else {
                readWritePermission = PermissionState.Granted;
            }

            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                if (activity.shouldShowRequestPermissionRationale(LOCATION_PERMS[0])) {
                    locationPermission = PermissionState.Denied;
                } else if (UserDefaults.getInstance(activity).getBoolean(LOCATION_DENIED_FOREVER_KEY, false)) {
                    locationPermission = PermissionState.DeniedForever;
                }
            } else {
                locationPermission = PermissionState.Granted;
            }

            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                if (activity.shouldShowRequestPermissionRationale(READ_CONTACTS_PERMS[0])) {
                    contactsPermission = PermissionState.Denied;
                } else if (UserDefaults.getInstance(activity).getBoolean(READ_CONTACTS_DENIED_FOREVER_KEY, false)) {
                    contactsPermission = PermissionState.DeniedForever;
                }
            } else {
                contactsPermission = PermissionState.Granted;
            }
        } else {
            readWritePermission = PermissionState.Granted;
            locationPermission = PermissionState.Granted;
            contactsPermission = PermissionState.Granted;
            smsPermission = PermissionState.Granted;
        }
    }

    public PermissionState getReadWritePermission() {
        return readWritePermission;
    }

    public PermissionState getLocationPermission() {
        return locationPermission;
    }

    public PermissionState getContactsPermission() {
        return contactsPermission;
    }

    /**
     * On Android M and later nothing assigns this, so it stays None there.
     */
    public PermissionState getSmsPermission() {
        return smsPermission;
    }

    /**
     * Sets the state now and persists the flag, so a later checkPermissions, even on a new
     * instance, reports DeniedForever when no rationale is due.
     */
    public void setReadWritePermissionDeniedForever() {
        readWritePermission = PermissionState.DeniedForever;
        UserDefaults.getInstance(activity).setBoolean(READ_WRITE_DENIED_FOREVER_KEY, true);
    }

    public void setLocationPermissionDeniedForever() {
        locationPermission = PermissionState.DeniedForever;
        UserDefaults.getInstance(activity).setBoolean(LOCATION_DENIED_FOREVER_KEY, true);
    }

    /**
     * Calls Activity.requestPermissions directly, which exists only from API 23, so the caller
     * must be on that version or later.
     */
    @TargetApi(23)
    public void requestReadWritePermission() {
        activity.requestPermissions(WRITE_EXTERNAL_PERMS, WRITE_EXTERNAL_CODE);
    }

    @TargetApi(23)
    public void requestLocationPermission() {
        activity.requestPermissions(LOCATION_PERMS, LOCATION_PERMISSION_CODE);
    }

    @TargetApi(23)
    public void requestContactsPermission() {
        activity.requestPermissions(READ_CONTACTS_PERMS, READ_CONTACTS_CODE);
    }

    public enum PermissionState {
        Granted(0),
        Denied(1),
        DeniedForever(2),
        None(3);

        private final int id;

        PermissionState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Values outside 0 to 3 fall back to None, the state a fresh instance starts with.
         */
        public static PermissionState fromValue(int id) {
            PermissionState state;

            switch (id) {
                case 0:
                    state = PermissionState.Granted;
                    break;
                case 1:
                    state = PermissionState.Denied;
                    break;
                case 2:
                    state = PermissionState.DeniedForever;
                    break;
                case 3:
                    state = PermissionState.None;
                    break;
                default:
                    state = PermissionState.None;
                    break;
            }

            return state;
        }
    }
}
