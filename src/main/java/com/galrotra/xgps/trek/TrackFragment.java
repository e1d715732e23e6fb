/*
 * Runs the track-recording screen. It shows live distance, average speed, elevation gain, elapsed
 * time, compass heading, and the current position with elevation, and it lets the user start, name
 * and save, or cancel a track. Track state lives in the shared ONXTrackHelper singleton. This
 * fragment reads that state, starts and stops tracks through it, and redraws its fields whenever
 * the helper reports a new track point. onCreateView builds the view, wraps it in a right-side
 * drawer, creates the sensor manager, registers the observer and starts a ten-second position
 * refresh; the later lifecycle methods rely on all of these. Purchases, location settings,
 * coordinate text and menu navigation are passed to the host activity through
 * OnTrackFragmentInteractionListener.
 */
package com.galrotra.xgps.trek;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelio.sdk.Welmelio;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.tracks.ITrackObserver;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.tracks.ONXTrackPoint;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.kochava.KochavaManager;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.PermissionHandler;
import com.galrotra.xgps.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import galrotra.xgps.R;

/**
 * The track helper calls this fragment through createdTrackPoint, the sensor manager through the
 * SensorEventListener methods, and both dialogs through their result callbacks.
 */
public class TrackFragment extends Fragment implements SensorEventListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        ITrackObserver
{
    private static final String TAG = "TrackFragment";

    /**
     * Key passed to both dialogs this fragment shows. onSimpleTextDialogResult acts only when the
     * returned key equals it.
     */
    private static final int NOT_ENOUGH_INFO_DIALOG_TAG = 1;

    /**
     * Host activity, cast in onAttach and cleared in onDetach. updateCurrentLocationText checks it
     * for null because it can run after detach.
     */
    private OnTrackFragmentInteractionListener menuListener;
    private Drawer drawer;
    private Button startTrek;
    private SensorManager sensorManager;
    /**
     * Rotation in degrees at which the last compass animation ended. The next animation starts
     * from this angle, so the image turns on from its current position rather than snapping back
     * to zero.
     */
    private float currentDegree;
    private float[] gravity;
    private ImageView compass;

    private TextView trackLengthText;
    private TextView trackGainText;
    private TextView trackSpeedText;
    private Chronometer trackChronometer;
    private TextView coordText;
    private TextView heading;
    /**
     * Executor for the coordinate refresh. It is created in scheduleCoordTextTask and shut down
     * and nulled in onDestroyView, so each created view gets its own task.
     */
    private ScheduledExecutorService coordScheduler;

    /**
     * Meters-to-feet factor, used for both elevation gain and altitude when imperial units are
     * selected.
     */
    private final double METERS_TO_FEET = 3.28084;

    // used to make sure location permission is granted before starting a track
    boolean delayStartTrackToGetPermission = false;

    public TrackFragment() {
    }

    /**
     * Create a new instance of TrackFragment
     */
    public static TrackFragment newInstance() {
        TrackFragment fragment = new TrackFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh stops together with the view because its task writes to coordText through
        // updateCurrentLocationText.
        if (coordScheduler != null) {
            coordScheduler.shutdownNow();
            coordScheduler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // sensorManager is assigned in onCreateView, which always runs before onResume. The
        // listener registered here is removed in onPause, so orientation updates stop while the
        // fragment is not in the foreground.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
        if (trackHelper.isCurrentlyTracking()) {
            // make sure text fields are updated
            updateTrackTextFields();
            // display current altitude since we may come back into app with tracking on
            if (trackHelper.getPreviousLocation() != null) {
                updateCurrentLocationText(trackHelper.getPreviousLocation().getAltitude());
            }
            // A start time of zero or less means the helper has no recorded start, so the
            // chronometer is not restarted.
            long trackStartMillis = trackHelper.getTrackStartMillis();
            if (trackStartMillis > 0) {
                // already tracking, restart chronometer from the track start time
                trackChronometer.setBase(trackStartMillis);
                trackChronometer.start();
            }
        }
        // Chronometer shows MM:SS under an hour and H:MM:SS from one hour (3600000 ms) on. The
        // prefix pads both to two-digit hours, so 5 minutes reads 00:05:00 and 75 minutes reads
        // 01:15:00.
        trackChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // format chronometer for right format (H)-MM:SS
                if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 3600000)
                    chronometer.setFormat("0%s");
                else
                    chronometer.setFormat("00:%s");
            }
        });

        // track start was delayed for location permission and now we should have access
        if (delayStartTrackToGetPermission) {
            // The flag is cleared before the permission check. If permission is still denied, no
            // later resume starts a track, and the user must press start again.
            delayStartTrackToGetPermission = false;

            if (PermissionHandler.getInstance(getActivity()).getLocationPermission() == PermissionHandler.PermissionState.Granted) {
                startTrack();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message naming the required interface, so an unsuitable host fails
            // at attach time rather than at the first button press.
            menuListener = (OnTrackFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnTrackFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        menuListener = null;
        // Undoes the addObserver registration made in onCreateView.
        ONXTrackHelper.getInstance().removeObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the track layout.
        View fragment = inflater.inflate(R.layout.fragment_track, container, false);

        // Make the empty container, which will become a child of the drawer.
        View emptyContainer = inflater.inflate(R.layout.empty_container, container, false);

        // Create the load trek button.
        View loadTrek = fragment.findViewById(R.id.track_fragment_load_trek);
        loadTrek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening saved tracks is handled by the host activity as the LoadTrek menu item.
                menuListener.onMenuItemClicked(MenuItem.LoadTrek);
            }
        });

        // Create the start trek button.
        startTrek = (Button) fragment.findViewById(R.id.track_fragment_start_trek);
        startTrek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTracking();
            }
        });

        compass = (ImageView) fragment.findViewById(R.id.track_compass);
        heading = (TextView) fragment.findViewById(R.id.track_heading);

        trackLengthText = (TextView) fragment.findViewById(R.id.track_fragment_track_length_value);
        trackSpeedText = (TextView) fragment.findViewById(R.id.track_fragment_track_speed_value);
        coordText = (TextView) fragment.findViewById(R.id.track_fragment_coords);
        trackChronometer = (Chronometer) fragment.findViewById(R.id.track_fragment_track_time_value);
        trackGainText = (TextView) fragment.findViewById(R.id.track_fragment_track_gain_value);

        // Shows zero values with the current unit labels before any live data arrives.
        resetTrackFields();

        // make sure start button and all is updated
        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
        // When a track is already running, for example after the view is recreated, the button is
        // put into its stop state. onResume fills in the values and restarts the chronometer.
        if (trackHelper.isCurrentlyTracking()) {
            startTrek.setSelected(true);
            startTrek.setText(getString(R.string.track_button_stop));
            startTrek.setTextColor(Color.WHITE);
        }
        // display current altitude since we may come back into app with tracking on
        if (trackHelper.getPreviousLocation() != null) {
            updateCurrentLocationText(trackHelper.getPreviousLocation().getAltitude());
        }

        // Starts the ten-second position refresh, which runs until onDestroyView shuts it down.
        scheduleCoordTextTask();

        // Wrap the trek view in the drawer for this menu item.
        drawer = new DrawerBuilder()
                .withActivity(getActivity())
                .withRootView((ViewGroup) emptyContainer.findViewById(R.id.root_view))
                .withCustomView(fragment)
                .withDrawerGravity(Gravity.END)
                .withDrawerWidthPx(getResources().getDimensionPixelSize(R.dimen.activities_menu_width))
                .withOnDrawerListener(DrawerManager.getDefaultListener())
                .buildForFragment();
        drawer.getDrawerLayout().setFitsSystemWindows(false);
        drawer.getSlider().setFitsSystemWindows(false);

        // Registers this drawer so that DrawerManager.closeRightDrawer, called from startTrack,
        // acts on it.
        DrawerManager.setRightDrawer(drawer);

        // add fragment as observer for new track data
        trackHelper.addObserver(this);

        // onResume and onPause use this manager, so it must be set here before they run.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // Return the empty container, which wraps the drawer view and the trek fragment view.
        return emptyContainer;
    }

    /**
     * Reads distance, gain and start time from the track helper and writes length, average speed
     * and gain in the user's units. Distance is stored in miles and gain in meters. Imperial shows
     * miles and feet; any other unit setting shows kilometers and meters. Example: 3 miles after
     * 1.5 hours shows 3 Mi and 2 mph, or 4.83 km and 3.22 km/h in metric. Called from onResume and
     * on every createdTrackPoint callback.
     */
    public void updateTrackTextFields() {
        Log.d(TAG, "updateTrackTextFields");

        double kilometersPerMile = 1.60934;
        double currentDistance = 0.0;

        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        // The unit setting falls back to imperial when none is stored.
        int coordType = UserDefaults.getInstance(getActivity()).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());
        // set measurement for distance traveled
        String distance = "Mi";
        String velocity = "mph";
        String gain = "ft";
        double gainValue = trackHelper.getTrackGainMeters();
        if (coordType == TSUnits.TSUnitsImperial.getId()) {
            currentDistance = trackHelper.getTrackMiles();
            gainValue = gainValue * METERS_TO_FEET;
        } else {
            currentDistance = trackHelper.getTrackMiles() * kilometersPerMile;
            distance = "km";
            velocity = "km/h";
            gain = "m";
        }
        Log.i(TAG, "Current Distance: " + currentDistance);
        // The text views are written only while the fragment is added to its activity.
        if (isAdded()) {
            long trackStartMillis = trackHelper.getTrackStartMillis();
            String velocityText;
            // Without a positive start time there is no elapsed time to divide by, so speed is
            // shown as 0.
            if (trackStartMillis <= 0) {
                velocityText = df.format(0);
            } else {
                velocityText = df.format(currentDistance / getTrackHours(trackStartMillis));
            }
            trackLengthText.setText(String.format("%s %s", df.format(currentDistance), distance));
            trackSpeedText.setText(String.format("%s %s", velocityText, velocity));
            // get track gain in whatever units we need
            trackGainText.setText(String.format("%s %s", df.format(gainValue), gain));
        }
    }

    // get current track time in hours
    private double getTrackHours(long trackStartMillis) {
        // Elapsed time is measured with SystemClock.elapsedRealtime, so trackStartMillis must be
        // on that same clock. The float divisor keeps the fraction: 5,400,000 ms gives 1.5 hours.
        long difference = SystemClock.elapsedRealtime() - trackStartMillis;
        double hours = (difference / (1000 * 60 * 60f));
        return hours;
    }

    /*
       If tracking is off, track location. If tracking is on, get name of track and stop current track.
     */
    public void toggleTracking() {
        // To start a track, a purchase check may come first, then the location check, then
        // startTrack. To stop, the active track needs at least two points before the naming dialog
        // appears. With fewer points the not-enough-info dialog is shown: its negative button
        // cancels the track and its positive button leaves it recording.
        Log.d(TAG, "toggleTracking");

        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
        if (!trackHelper.isCurrentlyTracking()) {
            // check if we need to purchase track feature
            int userId = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
            ONXAccountState accountState = ONXUserHelper.getInstance().getAccountStateForUser(userId);

            // Non-Hunt builds with a basic account are limited. They may start only when the track
            // map is empty or not yet loaded; once any track exists, the purchase flow runs
            // instead. All other builds and account states go straight to the location check.
            if (Utils.getCurrentApp() != AppFlavor.Hunt && accountState == ONXAccountState.ONXBasic) {
                Map<Integer, ONXTrack> trackList = ONXTrackHelper.getInstance().getTrackMap();
                // An empty map starts a track directly. A null map first passes through
                // checkLocation.
                if (trackList == null) {
                    // tracks not loaded yet, check location now
                    if (this.checkLocation()) {
                        startTrack();
                    }
                } else {
                    if (trackList.size() < 1) {
                        // no tracks recorded yet, no need to purchase
                        startTrack();
                    } else {
                        // The host activity's purchase flow starts with no access value, and no
                        // track is started.
                        menuListener.onBeginPurchaseProcess(null, false);
                    }
                }
            } else {
                // purchase not needed
                // if we have location permission and location services enabled, start tracking
                if (this.checkLocation()) {
                    startTrack();
                }
            }
        } else {
            // name track and stop recording
            ONXTrack currentTrack = ONXTrackHelper.getInstance().getActiveTrack();
            // make sure we have a track with at least two points
            if (currentTrack != null && currentTrack.getTrackPoints() != null && currentTrack.getTrackPoints().size() > 1)
                showNameTrackDialog(trackHelper.getActiveTrack().getName());
            else
                // no real track, warn the user
                showNotEnoughInfoDialog();
        }
    }

    /*
        Start recording a new track with a default name.
     */
    private void startTrack() {
        // Builds a default track name from the current time in US format (month/day/year and
        // 12-hour hours:minutes) and asks the helper to start a track for the stored user id. It
        // then switches the button and chronometer into recording state. The chronometer base is
        // set to now, so the time display starts from zero.
        Log.d(TAG, "pressedOk");

        int userId = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
        String currentTime = new SimpleDateFormat("MM/dd/yyyy hh:mm", Locale.US).format(new Date());
        String trackName = getString(R.string.name_track_default_text, currentTime);

        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();

        boolean savedTrack = trackHelper.startNewTrack(trackName, userId);

        // The event is recorded only when startNewTrack reports success. The screen switches to
        // recording either way.
        if (savedTrack) {
            Welmelio welmelio = Welmelio.getInstance();
            welmelio.trackEvent("Saved Track");
        }

        resetTrackFields();
        startTrek.setSelected(true);
        startTrek.setText(getString(R.string.track_button_stop));
        trackChronometer.setBase(SystemClock.elapsedRealtime());
        trackChronometer.start();

        // close drawer to see track fields change visually
        DrawerManager.closeRightDrawer();
    }

    /*
        Stop recording and save the track under the given name.
     */
    private void stopTrack(String trackName) {
        // Reached from the naming dialog's positive result. The helper stops recording first, then
        // the active track is renamed and saved. The chronometer stops, and the fields are not
        // reset, so they keep showing the finished track's totals.
        Log.d(TAG, "Stop Track");

        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();

        KochavaManager.getInstance(this.getActivity()).sendKochavaEvent("Saved Track", "");

        trackHelper.stopTrack();
        startTrek.setText(getString(R.string.track_button_start));
        startTrek.setSelected(false);

        trackHelper.getActiveTrack().setName(trackName);
        trackHelper.getActiveTrack().save();

        trackChronometer.stop();
    }

    /**
     * Reached from the not-enough-info dialog's negative button. The helper discards the active
     * track, and the screen returns to its idle, zeroed state.
     */
    private void cancelTrack() {
        ONXTrackHelper trackHelper = ONXTrackHelper.getInstance();
        trackHelper.cancelActiveTrack();
        startTrek.setText(getString(R.string.track_button_start));
        startTrek.setSelected(false);
        trackChronometer.stop();
        resetTrackFields();
    }

    /*
        Check for location permission, make sure it is enabled and on
     */
    private boolean checkLocation() {
        // Returns true only when location permission is granted (or, below API 23, not checked)
        // and the host activity reports location as enabled. A missing permission triggers a
        // request, sets delayStartTrackToGetPermission and returns false, so onResume can start
        // the track once access is granted. A disabled location service shows the location dialog
        // instead.
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check for proper permissions
            PermissionHandler.PermissionState locationPermission = PermissionHandler.getInstance(getActivity()).getLocationPermission();
            if (locationPermission != PermissionHandler.PermissionState.Granted) {
                // no permission to access location, get permission and skip this round
                PermissionHandler.getInstance(getActivity()).requestLocationPermission();
                this.delayStartTrackToGetPermission = true;
                return false;
            } else {
                // permission to access location, make sure location services is on
                enabled = this.menuListener.locationEnabled(true);
            }
        } else {
            // older than api 23, make sure location is enabled
            enabled = this.menuListener.locationEnabled(true);
        }

        if (!enabled)
            showLocationDialog();

        return enabled;
    }

    /**
     * Ask the activity to show the location dialog.
     */
    private void showLocationDialog() {
        menuListener.onShowLocationDialog();
    }

    /**
     * Accuracy changes are ignored; only the values delivered to onSensorChanged are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i){

    }

    /**
     * For the orientation sensor, values[0] is the azimuth in degrees; it is rounded to whole
     * degrees here. The compass image rotates to the negative of the azimuth about its own center,
     * from the previous end angle, over 120 ms. fillAfter keeps the image at the final angle once
     * the animation ends. Example: a heading change from 10 to 20 animates from -10 to -20
     * degrees.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent){
        if (gravity == null) {
            gravity = new float[sensorEvent.values.length];
        }

        float degree = Math.round(sensorEvent.values[0]);

        RotateAnimation ra = new RotateAnimation(
                currentDegree,
                -degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        ra.setDuration(120);
        ra.setFillAfter(true);

        compass.startAnimation(ra);

        heading.setText(formatHeadingText(degree));

        // Stored negated to match this animation's end angle, so the next animation starts where
        // this one stopped.
        currentDegree = -degree;
    }

    /**
     * Runs on one background thread, first immediately and then every 10 seconds. Each run reads
     * the last known fix from every enabled provider and keeps the one with the smallest accuracy
     * radius. Only that fix's altitude is used, and it is posted to the UI thread because views
     * cannot be changed from the executor thread. Nothing happens while the fragment has no
     * activity or location permission is not granted.
     */
    private void scheduleCoordTextTask() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        coordScheduler = scheduler;
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // getActivity returns null once the fragment is detached, so the run is skipped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                PermissionHandler permissionHandler = PermissionHandler.getInstance(activity);
                if (permissionHandler.getLocationPermission() == PermissionHandler.PermissionState.Granted) {
                    LocationManager mLocationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
                    List<String> providers = mLocationManager.getProviders(true);
                    Location bestLocation = null;

                    // pick the most accurate last known location
                    for (String provider : providers) {
                        Location l = mLocationManager.getLastKnownLocation(provider);
                        if (l == null) {
                            continue;
                        }
                        // getAccuracy is a radius in meters, so a smaller value means a better
                        // fix. For example, a fix at 8 m replaces one at 25 m.
                        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                            bestLocation = l;
                        }
                    }

                    if (bestLocation != null) {
                        final Location finalBestLocation = bestLocation;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateCurrentLocationText(finalBestLocation.getAltitude());
                            }
                        });
                    }
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Writes the degrees with no fraction digits and a degree sign, then one of eight 45-degree
     * sectors centered on the compass points. North wraps around zero, covering values above 337.5
     * or at most 22.5, so 350 gives 350° N and 90 gives 90° E. A value that fits no sector, such
     * as NaN, which fails every comparison, returns Heading Unavailable.
     */
    private String formatHeadingText(float heading) {
        StringBuilder sb = new StringBuilder();
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(0);
        sb.append(df.format(heading));
        sb.append("\u00B0");

        if (!(heading > 337.5) && !(heading <= 22.5)) {
            if (heading > 22.5 && heading <= 67.5) {
                sb.append(" NE");
            } else if (heading > 67.5 && heading <= 112.5) {
                sb.append(" E");
            } else if (heading > 112.5 && heading <= 157.5) {
                sb.append(" SE");
            } else if (heading > 157.5 && heading <= 202.5) {
                sb.append(" S");
            } else if (heading > 202.5 && heading <= 247.5) {
                sb.append(" SW");
            } else if (heading > 247.5 && heading <= 292.5) {
                sb.append(" W");
            } else if (heading > 292.5 && heading <= 337.5) {
                sb.append(" NW");
            } else return "Heading Unavailable";
        } else {
            sb.append(" N");
        }

        return sb.toString();
    }

    /**
     * Display a dialog to allow the user to save a track
     */
    private void showNameTrackDialog(String trackName) {
        // The active track's current name is the dialog's starting text. The dialog cannot be
        // cancelled, so it closes only through a button, and onEnterTextDialogResult stops and
        // saves only on the positive one.
        Log.d(TAG, "showNameTrackDialog");

        String positiveButtonString = getString(R.string.name_track_positive_button);
        String negativeButtonString = getString(R.string.name_track_negative_button);
        String titleString = getString(R.string.name_track_title);
        EnterTextDialogFragment trackNameDialog = EnterTextDialogFragment.newInstance(
                NOT_ENOUGH_INFO_DIALOG_TAG,
                titleString,
                trackName,
                positiveButtonString,
                negativeButtonString,
                false
        );
        trackNameDialog.setCancelable(false);
        trackNameDialog.show(getChildFragmentManager(), "EnterName");
    }

    /**
     * Shown when stopping a track with fewer than two points. onSimpleTextDialogResult handles the
     * result.
     */
    private void showNotEnoughInfoDialog() {
        String title = getString(R.string.invalid_track_title);
        String message = getString(R.string.invalid_track_message);
        String positive = getString(R.string.invalid_track_positive_button);
        String negative = getString(R.string.invalid_track_negative_button);

        SimpleTextDialogFragment dialog = SimpleTextDialogFragment.newInstance(NOT_ENOUGH_INFO_DIALOG_TAG, title, message,
                positive, negative);

        dialog.show(getChildFragmentManager(), "NotEnoughInfo");
    }

    @Override
    public void onSimpleTextDialogResult(Integer dialogTagKey, boolean positiveClick) {
        // A positive click does nothing, so the track keeps recording. A negative click discards
        // it through cancelTrack.
        switch(dialogTagKey) {
            case NOT_ENOUGH_INFO_DIALOG_TAG:
                // negative click cancels the track
                if (!positiveClick) {
                    cancelTrack();
                }
                break;
        }
    }

    /*
        Callback from dialog when we enter a name for stopped track
     */
    @Override
    public void onEnterTextDialogResult(Integer dialogTag, boolean positiveClick, String objectName) {
        // A negative click only closes the dialog, and the track keeps recording. A null or empty
        // name becomes Track before stopTrack saves it.
        if (positiveClick) {
            if (objectName == null || objectName.isEmpty())
                objectName = "Track";
            // stop track and save
            stopTrack(objectName);
        }
    }

    /**
     * The first line is the coordinate text from the host activity; the second is the elevation
     * from the altitude passed in. Nothing is updated after detach, because menuListener is null
     * then.
     */
    private void updateCurrentLocationText(double altitude) {
        if (menuListener != null) {
            String coord = menuListener.getCoordString(false);
            StringBuilder sb = new StringBuilder();
            sb.append(coord);
            sb.append("\n");
            sb.append(formatAltitude(altitude));
            coordText.setText(sb.toString());
        }
    }

    /**
     * Altitude arrives in meters. The metric setting shows it unchanged; any other setting
     * converts it to feet. With two fraction digits, 100 m shows as Elevation: 328.08 feet.
     */
    private String formatAltitude(double altitude) {
        String elevation = "";
        int unit = UserDefaults.getInstance(getActivity()).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        if (unit == TSUnits.TSUnitsMetric.getId()) {
            elevation = "Elevation: " + df.format(altitude) + " meters";
        } else {
            elevation = "Elevation: " + df.format(altitude * METERS_TO_FEET) + " feet";
        }

        return elevation;
    }

    // set default track fields
    private void resetTrackFields() {
        // Writes a zero to every field, using the same unit labels and imperial check as
        // updateTrackTextFields. startTrack and cancelTrack also call it to clear the previous
        // track's totals.
        Log.d(TAG, "resetTrackFields");

        int coordType = UserDefaults.getInstance(getActivity())
                .getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());
        // set measurement for distance traveled
        String distance = "Mi";
        String velocity = "mph";
        String gain = "ft";
        if (coordType != TSUnits.TSUnitsImperial.getId()) {
            distance = "km";
            velocity = "km/h";
            gain = "m";
        }
        trackLengthText.setText(String.format(Locale.US, "%s %s", "0", distance));
        trackSpeedText.setText(String.format(Locale.US, "%s %s", "0.0", velocity));
        // The chronometer's text is set directly; once the chronometer is started, its own updates
        // replace this text.
        trackChronometer.setText("00:00:00");
        trackGainText.setText(String.format(Locale.US, "%s %s", "0.00", gain));
    }

    /**
     * Called by the track helper for every new track point, and each call refreshes distance,
     * speed and gain.
     */
    @Override
    public void createdTrackPoint(ONXTrackPoint trackPoint) {
        this.updateTrackTextFields();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnTrackFragmentInteractionListener {
        void onMenuItemClicked(MenuItem menuItem);
        void onShowLocationDialog();
        /**
         * The result becomes the first line of the coordinate text; this fragment always passes
         * false.
         */
        String getCoordString(boolean endWithSpace);
        /**
         * Called with true from checkLocation. A false result shows the location dialog and
         * prevents the start.
         */
        boolean locationEnabled(boolean askToTurnOn);
        /**
         * Called with null and false when a limited account that already has tracks presses start.
         */
        void onBeginPurchaseProcess(Integer userAccessValue, boolean fromLoadTracks);
    }
}
