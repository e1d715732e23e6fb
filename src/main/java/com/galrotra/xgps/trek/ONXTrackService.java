package com.galrotra.xgps.trek;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLocationPoint;
import com.galrotra.coredata.tracks.ONXLocationPoint;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

/**
 * Purpose: Track Creation Service for both Fused Location provided by the Google API and LocationManager GPS/CELL.
 */
public class ONXTrackService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "ONXTrackService";

    /**
     * Minimum accuracy treshold to be accepted
     */
    private static final int MIN_ACCURACY_BASE = 20;

    /**
     * Minimum accuracy step threshold change
     */
    private static final int MIN_ACCURACY_STEP = 5;

    /**
     * Maximum accuracy treshold to be accepted
     */
    private static final int MIN_ACCURACY_MAX = 50;

    /**
     * Number of consequent acceptable locations after which the current min accuracy is dropped if possible
     */
    private static final int ACCEPTED_LOCATION_LIMIT = 3;

    /**
     * Number of consequent not acceptable locations after which the current min accuracy is increased if possible
     */
    private static final int SKIPPED_LOCATION_LIMIT = 3;

    /**
     * Notification ID
     */
    private final int TRACK_NOTIFICATION = 1;

    /**
     * Significantly newer for location update
     */
    private static final int LOCATION_UPDATE_SIGNIFICANCY_TRESHOLD = 1000 * 60 * 2; // 2 minutes

    /**
     * Event for newly saved location point action
     */
    public static final String LOCATION_POINT_LOGGED_EVENT = "com.galrotra.coredata.tracks.LOCATION_POINT_LOGGED_EVENT";

    /**
     * Extra parameter for newly saved location point action
     */
    public static final String EXTRA_LOCATION_POINT = "com.galrotra.coredata.tracks.EXTRA_LOCATION_POINT";

    /**
     * Current acceptable (best) location
     */
    private Location lastLocation;

    /**
     * Current menimum accuracy for accepting location points
     */
    private int currentMinAccuracy;

    /**
     * Number of very accurate location positions that has been retrieved in recent updates.
     * If accuracy is high we will reduce current acceptable accuracy.
     */
    private int locationsAccepted;

    /**
     * Number of positions that are not sufficiently accurate.
     * If this number is higher than defined constant we will increase the acceptable accuracy.
     */
    private int locationsSkipped;

    /**
     * List of missed points that were not persisted into database
     */
    private List<ONXLocationPoint> missedLocations;

    /**
     * Shared by the fused request and both LocationManager providers, via getTrackStepMillis and
     * getTrackStepMeters.
     */
    private final long TRACK_STEP_MILLIS = 5000; // 5 seconds
    private final int TRACK_STEP_METERS = 10;

    /**
     * Location Manager listener
     */
    android.location.LocationListener locationListener = new android.location.LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged() Location: " + location.toString());
            handleOnLocationChanged(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged() Provider: " + provider + " status: " + status);
        }

        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled()");
        }

        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled()");
        }
    };

    /**
     * Google API: Provides the entry point to Google Play services.
     */
    GoogleApiClient googleApiClient;

    /**
     * Important settings for GooglePlay handler.
     */
    LocationRequest locationRequest;


    @Override
    public void onCreate() {

        super.onCreate();

        // Fresh gate state for every service instance, including sticky restarts.
        currentMinAccuracy = MIN_ACCURACY_BASE;
        locationsAccepted = 0;
        locationsSkipped = 0;
        String labelSource;

        // Fall back to the LocationManager when Google Play services are not available
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Checked once per service instance; the chosen source is kept until the service is
        // destroyed.
        int googlePlayServices =  googleAPI.isGooglePlayServicesAvailable(this);
        if(googlePlayServices != ConnectionResult.SUCCESS) {
            useLocationManager();
            labelSource = "LocationManagerTrack";
        } else {
            useFusedLocationAPI();
            labelSource = "FusedLocationTrack";
        }

        // Send tracking event to GA
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(this);

        // tracker may not have been initialized
        if (tracker != null) {

            // Category, action and label record which location source this instance uses.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("tracking")
                    .setAction(labelSource)
                    .setLabel(labelSource)
                    .build());
        }

        // Puts the service in the foreground with an ongoing notification, after location updates
        // have been requested.
        notifyTracking();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates a sticky service after killing it. onCreate then runs again,
        // resetting the threshold to 20 and re-registering location updates.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // googleApiClient stays null when the LocationManager path was chosen. removeUpdates below
        // runs on both paths.
        if (googleApiClient != null) googleApiClient.disconnect();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if( locationManager != null ) {
            //noinspection MissingPermission
            locationManager.removeUpdates(locationListener);
        }
        // stopForeground(true) also removes the tracking notification.
        stop();
    }

    /**
     * Binding to this service is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // -----------------------
    // Location Manager service
    // ------------------------

    private void useLocationManager() {

        Log.i(TAG, "Use LocationManager");

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers feed the same listener, at most every 5 s and 10 m. isBetterLocation
        // decides between GPS and network fixes that arrive close together.
        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, getTrackStepMillis(), getTrackStepMeters(), locationListener);
        locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, getTrackStepMillis(), getTrackStepMeters(), locationListener);

        // Get last cached locations
        Location lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A cached fix may be old. With no lastLocation it is always "better", so if its accuracy
        // passes the gate it is saved as the first track point.
        if (lastGPSLocation == null) lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (lastGPSLocation != null) {
            handleOnLocationChanged(lastGPSLocation);
        }

    } // useLocationManager

    // -----------------------
    // Fused Location API
    // ------------------------

    private void useFusedLocationAPI() {

        Log.i(TAG, "Use Fused Location API");

        // Create the location request
        createLocationRequest();

        // Create an instance of GoogleAPIClient.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connect Google API
        googleApiClient.connect();

    } // useFusedLocationAPI

    /**
     * Sets up the location request.
     */
    private void createLocationRequest() {

        locationRequest = new LocationRequest();

        // Sets the desired interval for active location updates.
        locationRequest.setInterval(TRACK_STEP_MILLIS);
        // Equal to the interval, so fixes requested more often elsewhere on the device are not
        // delivered faster than every 5 s.
        locationRequest.setFastestInterval(TRACK_STEP_MILLIS);
        locationRequest.setSmallestDisplacement(TRACK_STEP_METERS);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    } // createLocationRequest

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {

        // Requires a connected client, which is why it is only called from onConnected.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

    } // startLocationUpdates

    // ------------------------
    // ConnectionCallbacks
    // ------------------------

    @Override
    public void onConnected(Bundle bundle) {
        // Fused location updates are requested only here, so no fixes arrive until the client
        // connects. Suspension and failure only write a log entry.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended");
    }

    // ------------------------
    // OnConnectionFailedListener
    // ------------------------

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");
    }

    // ------------------------
    // LocationListener
    // ------------------------

    /**
     * Handles new location.
     */
    @Override
    public void onLocationChanged(Location location) {
        handleOnLocationChanged(location);
    }

    /**
     * Adaptive accuracy gate. A fix whose accuracy radius exceeds currentMinAccuracy is never
     * saved, but it counts toward loosening the threshold. A fix at or under the threshold is
     * saved only if isBetterLocation also prefers it over lastLocation.
     */
    private void handleOnLocationChanged(Location location) {

        Log.i(TAG, "Accuracy: " + location.getAccuracy() + " from " + location.getProvider());

        if (location.getAccuracy() > currentMinAccuracy) {

            // Increment skip number
            locationsSkipped++;
            locationsAccepted = 0;
            setMinAccuracy();

        } else {

            locationsSkipped = 0;
            locationsAccepted++;
            // The threshold may tighten here, before the comparison below, so isBetterLocation's
            // currentMinAccuracy/2 uses the new value.
            setMinAccuracy();

            // Determin if the location is better
            boolean isBetterLocation = isBetterLocation(location, lastLocation);

            if (isBetterLocation) {

                // lastLocation is updated before the insert, so a fix whose insert fails still
                // becomes the best fix used for later comparisons.
                lastLocation = location;
                saveCurrentUserLocation(location);

            } else {

                Log.d(TAG, "Ignoring new location, current best is better.");

            }
        }

    }

    /**
     * Save new tracking point into the database
     */
    private void saveCurrentUserLocation(Location location) {

        ONXLocationPoint locationPoint = new ONXLocationPoint();
        locationPoint.setLatitude(location.getLatitude());
        locationPoint.setLongitude(location.getLongitude());
        locationPoint.setAltitude(location.getAltitude());
        // A failed insert is not retried. The point is only queued in missedLocations and handed
        // to ONXTrackHelper after a later insert succeeds.
        boolean result = ONXDBLocationPoint.insertLocationPoint(locationPoint, ONXDBHelper.getInstance());

        // Check the result
        if (!result) {

            Log.e(TAG, "Location point could not be inserted into database.");

            if (missedLocations == null) {
                missedLocations = new ArrayList<>();
            }

            missedLocations.add(locationPoint);

        } else {

            // If we have missed points, we will pass them all on
            if (missedLocations != null && missedLocations.size() > 0) {

                // The current point is appended after the queued ones, so the helper receives
                // points in arrival order.
                missedLocations.add(locationPoint);

                for (ONXLocationPoint point : missedLocations) {
                    ONXTrackHelper.getInstance().receivedLocationPoint(point);
                }
                // Cleared after handing over so no missed point is passed on twice.
                missedLocations.clear();

            } else { // normal mode for recording tracks

                ONXTrackHelper.getInstance().receivedLocationPoint(locationPoint);

            }

        } // else - Location added into database

    } // saveCurrentUserLocation

    /**
     * Broadcasts a newly saved location point via the Local Broadcast Manager.
     *
     * @param point The new location point.
     */
    private void sendNewPointBroadcast(ONXLocationPoint point) {
        Intent locationPointLoggedIntent = new Intent(LOCATION_POINT_LOGGED_EVENT);
        locationPointLoggedIntent.putExtra(EXTRA_LOCATION_POINT, point);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(locationPointLoggedIntent);
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

        // With no best fix yet, the first fix that passes the accuracy gate is always saved.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // 1000 * 60 * 2 = 120000 ms. A fix that much newer wins even if it is less accurate.
        boolean isSignificantlyNewer = timeDelta > LOCATION_UPDATE_SIGNIFICANCY_TRESHOLD;
        boolean isSignificantlyOlder = timeDelta < -LOCATION_UPDATE_SIGNIFICANCY_TRESHOLD;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
        }
        // If the new location is more than two minutes older, it must be worse
        else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Integer division: at a threshold of 25, the new fix must be more than 12 m worse to
        // count as significantly less accurate.
        boolean isSignificantlyLessAccurate = accuracyDelta > currentMinAccuracy/2;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of "the most accurate", "newest" and "from same provider"
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-tolerant comparison; two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Keeps currentMinAccuracy a multiple of 5 within 20..50. Three rejections in a row loosen it
     * by 5 and three acceptances tighten it by 5. Going from 20 to 50 takes six loosenings, which
     * is at least 18 rejected fixes. Only one counter is ever nonzero, because the caller zeroes
     * the other one first.
     */
    private void setMinAccuracy() {

        if (locationsSkipped >= SKIPPED_LOCATION_LIMIT) {

            if (currentMinAccuracy < MIN_ACCURACY_MAX) {

                currentMinAccuracy += MIN_ACCURACY_STEP;
                Log.i(TAG, "Min Accuracy Increased to " + currentMinAccuracy);

            } // else not possible to increase the accuracy

            locationsSkipped = 0;

        } else if (locationsAccepted >= ACCEPTED_LOCATION_LIMIT) {

            if (currentMinAccuracy > MIN_ACCURACY_BASE) {

                currentMinAccuracy -= MIN_ACCURACY_STEP;
                Log.i(TAG, "Min Accuracy decreased to " + currentMinAccuracy);

            } // else not possible to decrease

            locationsAccepted = 0;

        }

    } // setMinAccuracy

    /**
     * Gets specific tracking step in milliseconds
     */
    public long getTrackStepMillis() {
        return TRACK_STEP_MILLIS;
    }

    /**
     * Gets specific tracking step in meters
     */
    public int getTrackStepMeters() {
        return TRACK_STEP_METERS;
    }

    private void stop() {

        stopForeground(true);

    }

    /**
     * Runs the service in the foreground with a notification.
     * This will create icon on the app that indicates that the track process is running.
     */
    @SuppressWarnings("deprecation")
    private void notifyTracking() {

        Log.d(TAG, "notifyTracking");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_track_notification)
            .setContentTitle(getString(R.string.track_notification_title, Utils.getCurrentApp().name()))
            .setContentText(getString(R.string.track_notification_message));

        // Creates an intent for when someone hits notification

        int notificationID = TRACK_NOTIFICATION;

        Intent resultIntent = new Intent(this, XgpsActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Creates the PendingIntent
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, resultIntent, 0);

        // Creates the stop track intent
        Intent sendStopTrackIntent = new Intent(this, ONXTrackNotificationReceiver.class);
        sendStopTrackIntent.putExtra( "StopTrackAction", 5);
        sendStopTrackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingSendStopTrackIntent = PendingIntent.getBroadcast(this, 0, sendStopTrackIntent, 0);

        mBuilder.setContentIntent(contentIntent);

        // Add Actions
        mBuilder.addAction(R.drawable.color_close, getString(R.string.track_button_stop), pendingSendStopTrackIntent);

        // Builds the notification
        final Notification notification = mBuilder.build();

        // Ongoing and no-clear, so the user cannot swipe away the notification while tracking
        // runs. The stop action goes through ONXTrackNotificationReceiver.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // Posts the notification. This will show up in the Android top bar.
        startForeground(notificationID, notification );

    }

} // ONXTrackService
