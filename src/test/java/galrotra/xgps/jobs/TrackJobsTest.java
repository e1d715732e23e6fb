package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;

import android.support.v7.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.xgps.trek.ONXTrackService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    private AppDriver loggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppDriver driver = new AppDriver();
        driver.logIn("demo", "demo123");
        driver.waitFor("the map", () -> UserDefaults.getInstance(driver.activity).getInt("UserIDKey", -1) > 0
                && driver.shows(R.id.map));
        driver.waitFor("the tracks", () -> ONXTrackHelper.getInstance().isInitialized());
        return driver;
    }

    /** Lets delayed work and animations (drawers) run: the main looper's clock moves on. */
    static void settle(AppDriver app) {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            app.idle();
        }
    }

    /** The app's last start of the given service (the track service runs only when the app starts it). */
    static Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                found = i;
            }
        }
        assertTrue(service.getSimpleName() + " started", found != null);
        return found;
    }

    /** Feeds fixes a few seconds and some hundred metres apart (the service asks for 5 s / 10 m steps). */
    static void walk(LocationManager lm, int fixes) {
        for (int i = 0; i < fixes; i++) {
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            shadowOf(lm).simulateLocation(fix(46.87 + i * 0.01, -113.99 + i * 0.01, System.currentTimeMillis() + i * 6000));
        }
    }

    private static Location fix(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(1000);
        l.setAccuracy(5);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Records a track from the Activities drawer with the given number of fixes, then presses Stop. */
    private static ServiceController<ONXTrackService> record(AppDriver app, int fixes) {
        LocationManager lm = (LocationManager) app.activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        app.click(R.id.track_fragment_start_trek);
        ServiceController<ONXTrackService> service =
                Robolectric.buildService(ONXTrackService.class, startedService(ONXTrackService.class)).create().startCommand(0, 1);
        walk(lm, fixes);
        app.idle();
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        app.click(R.id.track_fragment_start_trek);
        return service;
    }

    private static void saveAs(AppDriver app, String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_text_dialog_text)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    private static void openSavedTracks(AppDriver app) {
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        app.click(R.id.track_fragment_load_trek);
        settle(app);
    }

    @Test
    public void recordsStopsAndSavesATrack() {
        AppDriver app = loggedIn();
        ServiceController<ONXTrackService> service = record(app, 3);
        assertEquals(3, ONXTrackHelper.getInstance().getActiveTrack().getTrackPoints().size());
        saveAs(app, "Ridge walk");
        service.destroy();

        ONXTrack saved = ONXTrackHelper.getInstance().getTrackMap().values().iterator().next();
        assertEquals("Ridge walk", saved.getName());
        assertTrue(saved.getTrackDistance() > 0);
        openSavedTracks(app);
        app.waitFor("the saved track listed", () -> app.shows(R.id.saved_track_image));
    }

    @Test
    public void deletesASavedTrack() {
        AppDriver app = loggedIn();
        record(app, 3).destroy();
        saveAs(app, "Old track");
        ONXTrack saved = ONXTrackHelper.getInstance().getActiveTrack();
        openSavedTracks(app);
        app.click(R.id.load_track_top_navigation_bar_edit);
        app.click(R.id.saved_track_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();

        assertTrue(saved.isDeleted());
        assertTrue(!ONXTrackHelper.getInstance().getTrackMap().containsKey(saved.getId()));
    }

    @Test
    public void syncsASavedTrackToTheServer() {
        AppDriver app = loggedIn();
        record(app, 3).destroy();
        saveAs(app, "Synced track");
        openSavedTracks(app);
        app.click(R.id.load_track_top_navigation_bar_sync);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the track exported", () -> StandinServer.served().stream().anyMatch(p -> p.endsWith("/ExportUserContent")));
    }

    @Test
    public void startingWithoutLocationPermissionAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> app.shows(R.id.map) && UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0);
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        Object before = shadowOf(app.activity).getLastRequestedPermission();
        app.click(R.id.track_fragment_start_trek);
        assertTrue(shadowOf(app.activity).getLastRequestedPermission() != before);
        assertTrue(!ONXTrackHelper.getInstance().isCurrentlyTracking());
    }

    @Test
    public void tooFewPointsShowsTheNotEnoughInfoDialog() {
        AppDriver app = loggedIn();
        record(app, 1).destroy();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .equals(app.activity.getString(R.string.invalid_track_message)));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertTrue(!ONXTrackHelper.getInstance().isCurrentlyTracking());
    }
}
