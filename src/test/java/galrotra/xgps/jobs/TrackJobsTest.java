/*
 * Records, saves, edits, deletes and syncs tracks by driving the activities drawer and
 * ONXTrackService. loggedIn grants the location permissions before the activity starts and waits
 * until the track helper is ready. Robolectric only records that a service was started, so
 * startAndWalk builds ONXTrackService from the recorded intent and feeds it simulated GPS fixes.
 * record presses the start button a second time to stop, and saveAs fills in the name dialog that
 * follows. The server is started and stopped around each test.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.EditText;

import android.support.v7.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.symbol.SimpleLineSymbol;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBTrack;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.tracks.ONXTrackPoint;
import com.galrotra.coredata.tracks.ONXTrackSketchWidth;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.coredata.utils.ONXUtils;
import com.galrotra.xgps.trek.ONXTrackService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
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
        AppDriver.startServer();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    private AppDriver loggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the driver starts the activity, so starting a track does not ask for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppDriver driver = new AppDriver();
        driver.logIn("demo", "demo123");
        // Waits for a stored user id above zero as well as the map, then for the track helper to
        // be initialised.
        driver.waitFor("the map", () -> UserDefaults.getInstance(driver.activity).getInt("UserIDKey", -1) > 0
                && driver.shows(R.id.map));
        driver.waitFor("the tracks", () -> ONXTrackHelper.getInstance().isInitialized());
        return driver;
    }

    /** Lets delayed work and animations (drawers) run: the main looper's clock moves on. */
    static void settle(AppDriver app) {
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 200 ms move the main looper's clock 2 s in all, idling the app after
            // each round.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            app.idle();
        }
    }

    /** The app's last start of the given service (the track service runs only when the app starts it). */
    static Intent startedService(Class<?> service) {
        Intent found = null;
        // Goes through every started service so that the last matching start wins; the assertion
        // fails the test when none matches.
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
            // Moves the clock 6 s before each fix, above the service's 5 s step. Each fix is 0.01°
            // further in latitude and longitude; fix 2 is stamped 12 s after the current time.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            shadowOf(lm).simulateLocation(fix(46.87 + i * 0.01, -113.99 + i * 0.01, System.currentTimeMillis() + i * 6000));
        }
    }

    private static Location fix(double lat, double lon, long time) {
        // Altitude is fixed at 1000 m and accuracy at 5 m; the elapsed time comes from SystemClock
        // when the fix is made.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(1000);
        l.setAccuracy(5);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Starts a track from the Activities drawer and walks the given number of fixes with the service it started. */
    private static ServiceController<ONXTrackService> startAndWalk(AppDriver app, int fixes) {
        LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS must be enabled before the start button is pressed.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        app.click(R.id.track_fragment_start_trek);
        ServiceController<ONXTrackService> service =
                Robolectric.buildService(ONXTrackService.class, startedService(ONXTrackService.class)).create().startCommand(0, 1);
        walk(lm, fixes);
        app.idle();
        return service;
    }

    /** Records a track with the given number of fixes (startAndWalk), then presses Stop. */
    private static ServiceController<ONXTrackService> record(AppDriver app, int fixes) {
        ServiceController<ONXTrackService> service = startAndWalk(app, fixes);
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        // The same start button stops a recording that is running.
        app.click(R.id.track_fragment_start_trek);
        return service;
    }

    private static void saveAs(AppDriver app, String name) {
        // The name dialog may show later or behind another dialog, so the test waits for
        // nameDialog to find it.
        app.waitFor("the name dialog", () -> nameDialog() != null);
        AlertDialog dialog = nameDialog();
        ((EditText) dialog.findViewById(R.id.enter_text_dialog_text)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** The shown dialog that asks for the track's name (another, such as a trial offer, may be in front). */
    private static AlertDialog nameDialog() {
        return (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.enter_text_dialog_text) != null).findFirst().orElse(null);
    }

    private static void openSavedTracks(AppDriver app) {
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        app.click(R.id.track_fragment_load_trek);
        settle(app);
    }

    /** Taps Sync on the saved tracks list and confirms. */
    private static void syncNow(AppDriver app) {
        app.click(R.id.load_track_top_navigation_bar_sync);
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    @Test
    public void recordsStopsAndSavesATrack() {
        AppDriver app = loggedIn();
        ServiceController<ONXTrackService> service = record(app, 3);
        // Three fixes give three points.
        assertEquals(3, ONXTrackHelper.getInstance().getActiveTrack().getTrackPoints().size());
        saveAs(app, "Ridge walk");
        // The service is destroyed only after the name is saved.
        service.destroy();

        // Reads the first track in the map, which is the saved one because it is the only track.
        ONXTrack saved = ONXTrackHelper.getInstance().getTrackMap().values().iterator().next();
        assertEquals("Ridge walk", saved.getName());
        assertTrue(saved.getTrackDistance() > 0);
        assertEquals(0, saved.getTrackElevationChange(), 0); // every fix at 1000 m
        openSavedTracks(app);
        app.waitFor("the saved track listed", () -> app.shows(R.id.saved_track_image));
    }

    @Test
    public void managesASavedTrackNameColourAndWidth() {
        AppDriver app = loggedIn();
        record(app, 3).destroy();
        saveAs(app, "Lake loop");
        // After saving, the active track is still the saved one; its id is used below to read the
        // database.
        int id = ONXTrackHelper.getInstance().getActiveTrack().getId();
        MapView map = (MapView) app.view(R.id.map);
        // Moves the map to (0, 0) so the zoom check below passes only if Manage moves it.
        map.centerAt(new Point(0, 0), false);
        openSavedTracks(app);
        app.clickText("Lake loop");
        app.clickText("Manage");
        settle(app);
        // 46.88, -113.98 is the middle of the three fixes (46.87 to 46.89 and -113.99 to -113.97);
        // the centre must lie within 2000 map units of it.
        Point middle = ONXUtils.convertToMercator(46.88, -113.98);
        assertTrue("zoomed to the track", Math.abs(map.getCenter().getX() - middle.getX()) < 2000
                && Math.abs(map.getCenter().getY() - middle.getY()) < 2000);

        app.clickText("Change Name");
        saveAs(app, "Lake shore");
        app.clickText("Change Color");
        app.clickText("Green");
        app.clickText("Change Weight");
        app.clickText("Thick");
        app.clickText("Save");
        // Save asks for the name again before storing.
        saveAs(app, "Lake shore");

        ONXTrack stored = ONXDBTrack.getTrack(id, ONXDBHelper.getInstance());
        assertEquals("Lake shore", stored.getName());
        SimpleLineSymbol line = (SimpleLineSymbol) stored.getTrackGraphic().getSymbol();
        assertEquals(Color.GREEN, line.getColor());
        assertEquals(ONXTrackSketchWidth.Thick.getWidth(), line.getWidth(), 0.01);
    }

    @Test
    public void theNotificationsStopActionStopsTheRecording() throws Exception {
        AppDriver app = loggedIn();
        ServiceController<ONXTrackService> service = startAndWalk(app, 3);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Sends the first action's PendingIntent from the service's last foreground notification.
        notification.actions[0].actionIntent.send();
        app.idle();

        assertTrue(!ONXTrackHelper.getInstance().isCurrentlyTracking());
        ONXTrack track = ONXTrackHelper.getInstance().getActiveTrack();
        assertTrue(ONXTrackHelper.getInstance().getTrackMap().containsKey(track.getId()));
        // The three points are read back from the database, so the stop through the notification
        // also stored them.
        assertEquals(3, ONXDBTrack.getTrack(track.getId(), ONXDBHelper.getInstance()).getTrackPoints().size());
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
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();

        assertTrue(saved.isDeleted());
        assertTrue(!ONXTrackHelper.getInstance().getTrackMap().containsKey(saved.getId()));
    }

    @Test
    public void syncsASavedTrackToTheServerAndNotOffline() {
        AppDriver app = loggedIn();
        record(app, 3).destroy();
        saveAs(app, "Synced track");
        openSavedTracks(app);
        syncNow(app);
        // Waits for an ExportUserContent request anywhere in the served list.
        app.waitFor("the track exported", () -> StandinServer.served().stream().anyMatch(p -> p.endsWith("/ExportUserContent")));

        // With no active network, the second sync ends in the no-connection toast.
        shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        syncNow(app);
        assertEquals("Synchronization Failed No Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncBringsDownATrackFromAnotherDevice() throws Exception {
        AppDriver app = loggedIn();
        List<ONXTrackPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three points at latitudes 45.5, 45.51 and 45.52 on the same longitude, each at 1500
            // m.
            points.add(new ONXTrackPoint(-1, -1, 45.5 + i * 0.01, -110.5, 1500, new Date()));
        }
        JsonArray data = new JsonArray();
        // The track's JSON is wrapped in a one-element Data array, next to UserID 1, the name and
        // the track content type id.
        data.add(new ONXTrack(-1, "Canyon trail", 1, true, new Date(), points).getAsJSON());
        JsonObject export = new JsonObject();
        export.addProperty("UserID", 1);
        export.addProperty("Name", "Canyon trail");
        export.addProperty("Type", TSContentConstants.TSUserContentType.TSUserContentTrack.GetId());
        export.add("Data", data);
        // The list is opened before the export is placed, so only the sync below can bring the
        // track.
        openSavedTracks(app);
        StandinServer.export(export, ONXConnector.getInstance().getApplicationName());
        syncNow(app);
        app.waitFor("the track from the other device listed", () -> app.find("Canyon trail") != null);
        // Reads the first track in the map, the only one at this point.
        ONXTrack track = ONXTrackHelper.getInstance().getTrackMap().values().iterator().next();
        assertEquals(3, ONXDBTrack.getTrack(track.getId(), ONXDBHelper.getInstance()).getTrackPoints().size());
    }

    @Test
    public void aBasicAccountWithASavedTrackIsOfferedAMembershipInsteadOfRecording() {
        StandinServer.grant(1, "memberships", 3, 2, -1); // a trial of the membership that has ended
        AppDriver app = loggedIn();
        // The ended membership trial must leave the account Basic before recording.
        app.waitFor("the Basic account", () -> ONXUserHelper.getInstance().getAccountStateForUser(1) == ONXAccountState.ONXBasic);
        record(app, 3).destroy();
        saveAs(app, "First track");
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        // A second start, with one track already saved, brings the purchase screen instead of a
        // recording.
        app.click(R.id.track_fragment_start_trek);
        app.waitFor("the membership offer", () -> app.shows(R.id.purchase_flow_main_purchase_button));
        assertTrue(!ONXTrackHelper.getInstance().isCurrentlyTracking());
    }

    @Test
    public void startingWithoutLocationPermissionAsksForIt() {
        // Denied before the driver starts the activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> app.shows(R.id.map) && UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0);
        app.click(R.id.map_activities_toolbar_button);
        settle(app);
        // Compared by reference after the click, so any new permission request passes.
        Object before = shadowOf(app.activity).getLastRequestedPermission();
        app.click(R.id.track_fragment_start_trek);
        assertTrue(shadowOf(app.activity).getLastRequestedPermission() != before);
        assertTrue(!ONXTrackHelper.getInstance().isCurrentlyTracking());
    }

    @Test
    public void tooFewPointsShowsTheNotEnoughInfoDialog() {
        AppDriver app = loggedIn();
        // One fix is too few, so the stop shows the invalid track dialog at once.
        record(app, 1).destroy();
        int id = ONXTrackHelper.getInstance().getActiveTrack().getId();
        AlertDialog dialog = (AlertDialog) app.dialog();
        assertTrue(dialog.isShowing());
        assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .equals(app.activity.getString(R.string.invalid_track_message)));
        // The negative button cancels the track.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertTrue(!ONXTrackHelper.getInstance().isCurrentlyTracking());
        assertNull(ONXDBTrack.getTrack(id, ONXDBHelper.getInstance())); // the cancelled track is not stored
    }
}
