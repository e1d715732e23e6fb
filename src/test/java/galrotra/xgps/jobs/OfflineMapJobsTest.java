package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.galrotra.xgps.tsofflinelayer.TSRoamCacheGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapJobsTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    /**
     * Runs 200 ms of the main looper's posted work ten times, idling the driver after each round,
     * so delayed UI work of up to about two seconds has run before the next step.
     */
    static void settle(AppDriver app) {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            app.idle();
        }
    }

    /** A finger's tap at the middle of the map. */
    static void tapMap(AppDriver app) {
        View map = app.view(R.id.map);
        // The centre of the map view in pixels: a 1080 by 1920 view is tapped at (540, 960).
        tapMap(app, map.getWidth() / 2f, map.getHeight() / 2f);
    }

    /** A finger's tap on the map at the screen point. */
    static void tapMap(AppDriver app, float x, float y) {
        View map = app.view(R.id.map);
        // Down and up at one point, 50 ms apart, so the map gets a short tap with no movement.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(app);
    }

    static AppDriver openSaveMap() {
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        // UserIDKey becomes positive once the login has stored a user, and the map must also be on
        // screen before the toolbar is used.
        app.waitFor("the map", () -> UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0 && app.shows(R.id.map));
        app.click(R.id.map_info_toolbar_button);
        settle(app);
        app.click(R.id.fragment_access_save_map);
        settle(app);
        return app;
    }

    /** Selects the cell under the map's centre, saves it under the name and runs the generator the app started. */
    static ServiceController<TSRoamCacheGenerator> saveMap(AppDriver app, String mapName) {
        // The count before saving, so the wait below can see one more entry arrive.
        int saved = TSCacheHistory.getCacheHistory(1).size();
        tapMap(app);
        app.click(R.id.cache_save_map_button);
        settle(app);
        enterText(app, mapName);

        Intent started = null;
        // Keeps the last started intent aimed at the generator; intents for other services are
        // passed over.
        for (Intent i : shadowOf(app.activity.getApplication()).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TSRoamCacheGenerator.class.getName())) {
                started = i;
            }
        }
        assertNotNull("the cache generator started", started);
        // Creates the service from that intent and delivers its command with start id 1; the tests
        // deliver later restarts with start id 2.
        ServiceController<TSRoamCacheGenerator> generator = Robolectric.buildService(TSRoamCacheGenerator.class, started).create().startCommand(0, 1);
        // The map is only in the history once the generator has worked through the command.
        app.waitFor("the saved map", () -> TSCacheHistory.getCacheHistory(1).size() > saved);
        return generator;
    }

    private static void enterText(AppDriver app, String text) {
        // Expects the top dialog to be an AlertDialog holding the text field; the positive button
        // confirms the text.
        AlertDialog dialog = (AlertDialog) app.dialog();
        ((EditText) dialog.findViewById(R.id.enter_text_dialog_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(app);
    }

    @Test
    public void renamesAndDeletesASavedMap() {
        AppDriver app = openSaveMap();
        ServiceController<TSRoamCacheGenerator> generator = saveMap(app, "Missoula hunt");
        app.click(R.id.cache_frame_done);
        settle(app);
        openSavedMap(app, "Missoula hunt");
        app.clickText("Rename");
        settle(app);
        enterText(app, "Bitterroot");
        // The new name shows at once in the first history entry, without another generator run.
        assertEquals("Bitterroot", TSCacheHistory.getCacheHistory(1).get(0).getName());

        app.click(R.id.saved_map_top_navigation_bar_edit);
        app.click(R.id.saved_map_delete);
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(app);
        generator.startCommand(0, 2); // the app starts the generator again for the removal
        app.waitFor("the saved map deleted", () -> TSCacheHistory.getCacheHistory(1).isEmpty());
    }

    /** Opens the saved maps from the menu and taps the map of that name. */
    private static void openSavedMap(AppDriver app, String mapName) {
        // Turns the saved-maps hint off first; the "Got it" check below still dismisses it if it
        // shows anyway.
        UserDefaults.getInstance(app.activity).setBoolean("ShowSavedMapsInfo", false);
        app.click(R.id.top_navigation_bar_menu_button);
        settle(app);
        app.clickText(app.activity.getString(R.string.menu_saved_maps));
        settle(app);
        if (app.find("Got it") != null) {
            app.clickText("Got it");
        }
        app.waitFor("the saved map listed", () -> app.shows(R.id.map_name));
        app.clickText(mapName);
        settle(app);
    }

    @Test
    public void viewZoomsToASavedMapAndEditAddsCellsToIt() {
        AppDriver app = openSaveMap();
        ServiceController<TSRoamCacheGenerator> generator = saveMap(app, "Missoula hunt");
        // The saved cell's extent, used to move away from it, to check the zoom back and to place
        // the added cell.
        Envelope saved = TSCacheHistory.getCacheHistory(1).get(0).getEnvelope();
        app.click(R.id.cache_frame_done);
        settle(app);
        MapView map = (MapView) app.view(R.id.map);
        // Moves the centre ten widths east of the envelope's east edge, e.g. an envelope from x 0
        // to 1000 puts the centre at 11000, so View has a real move to make.
        map.centerAt(new Point(saved.getXMax() + 10 * saved.getWidth(), saved.getYMax()), false);

        openSavedMap(app, "Missoula hunt");
        app.clickText("View");
        settle(app);
        // The centre must come back to the envelope's centre within one map unit.
        assertEquals(saved.getCenterX(), map.getCenter().getX(), 1);
        assertEquals(saved.getCenterY(), map.getCenter().getY(), 1);

        openSavedMap(app, "Missoula hunt");
        app.clickText("Edit");
        settle(app);
        // Half a width beyond the saved envelope's east edge, at its middle height, turned into
        // screen pixels for the tap.
        Point east = map.toScreenPoint(new Point(saved.getXMax() + saved.getWidth() / 2, saved.getCenterY()));
        tapMap(app, (float) east.getX(), (float) east.getY());
        app.click(R.id.cache_save_map_button);
        settle(app);
        enterText(app, "Missoula hunt");
        generator.startCommand(0, 2); // the app starts the generator again for the added cell
        // Growth past 1.5 times the old width shows the envelope now takes in the added cell, e.g.
        // from 1000 to over 1500; the count check below shows it joined the same map and did not
        // make a new one.
        app.waitFor("the added cell stored", () -> TSCacheHistory.getCacheHistory(1).get(0).getEnvelope().getWidth() > saved.getWidth() * 1.5);
        assertEquals(1, TSCacheHistory.getCacheHistory(1).size());
    }

    @Test
    public void savingAMapNeedsTheNetworkAndACellAndNamesAnUnnamedMap() {
        StandinServer.grant(1, "memberships", 3, 2, 10); // a membership trial
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0 && app.shows(R.id.map));
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network: the save screen must refuse to open.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.click(R.id.map_info_toolbar_button);
        settle(app);
        app.click(R.id.fragment_access_save_map);
        // The toast is read straight after the click, without settling.
        assertEquals("Saving Maps requires an internet connection.", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.click(R.id.map_info_toolbar_button);
        settle(app);
        app.click(R.id.fragment_access_save_map);
        settle(app);
        // Saving with no cell tapped yet.
        app.click(R.id.cache_save_map_button);
        assertEquals("Please Select at least 1 Tile", ShadowToast.getTextOfLatestToast());

        // An empty name is stored as "No Name".
        saveMap(app, "");
        assertEquals("No Name", TSCacheHistory.getCacheHistory(1).get(0).getName());

        for (String name : new String[] {"Second", "Third", null}) { // a trial keeps three saved maps at most
            app.click(R.id.cache_frame_done);
            settle(app);
            app.click(R.id.map_info_toolbar_button);
            settle(app);
            app.click(R.id.fragment_access_save_map);
            settle(app);
            // "Second" and "Third" are saved, making three maps; the null round only reopens the
            // save screen, ready for the attempt below.
            if (name != null) {
                saveMap(app, name);
            }
        }
        // No cell is tapped here, yet the limit message is awaited, not the select-a-tile toast.
        app.click(R.id.cache_save_map_button);
        app.waitFor("the saved-map limit", () -> app.find("Too Many Saved Maps") != null);
        assertEquals(3, TSCacheHistory.getCacheHistory(1).size());
    }
}
