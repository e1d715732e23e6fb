/*
 * Starts the app fresh for each test and checks the first-login setup: default favourite basemaps
 * 1 to 3, the FirstTimeRun flag cleared with a timestamp stored, the first map zoom, and help
 * overlays that appear only until dismissed. The second test gives the device a position fix
 * before login and checks that the first zoom centres on it. AppDriver.startServer and stopServer
 * bracket every test.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.galrotra.xgps.layersbasemaps.FavoriteBasemaps;
import com.galrotra.xgps.menumap.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;

/** Job: first run (XgpsActivity.initialSetup with FirstTimeRun). */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    /** Stopped after each test, so that each is a first run (the app's singletons are forgotten). */
    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    /** The button shows the overlay until its "got it" is tapped, then no more. */
    private static void overlayShownOnce(AppDriver app, MapFragment map, int button, String tag) {
        app.click(button);
        DialogFragment overlay = (DialogFragment) map.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(overlay);
        overlay.getDialog().findViewById(R.id.overlay_got_it_button).performClick();
        app.idle();
        // Backs out of the screen the button opened, so the second click starts from the same
        // state as the first.
        app.activity.onBackPressed();
        app.click(button);
        // After the got-it tap, the same button must no longer add the overlay fragment with this
        // tag.
        assertNull(map.getChildFragmentManager().findFragmentByTag(tag));
        app.activity.onBackPressed();
        app.idle();
    }

    @Test
    public void theFirstLoginStoresFavouritesZoomsAndShowsTheOverlaysOnce() {
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        UserDefaults defaults = UserDefaults.getInstance(app.activity);
        app.waitFor("the login", () -> defaults.getInt("UserIDKey", -1) > 0);
        FavoriteBasemaps favourites = FavoriteBasemaps.getInstance(app.activity);
        app.waitFor("the default favourite basemaps", () -> !favourites.favoritesEmpty());

        assertTrue(favourites.containsBasemap(1) && favourites.containsBasemap(2) && favourites.containsBasemap(3));
        // The default passed here is true, so reading false proves the key was stored as false and
        // not merely absent.
        assertFalse(defaults.getBoolean("FirstTimeRun", true));
        assertNotNull(defaults.getString("FirstRunTimestamp"));
        MapFragment map = (MapFragment) app.activity.getSupportFragmentManager().findFragmentByTag("MapFragment");
        // The first zoom without a position: the whole USA.
        assertEquals(-14710384.0, map.getMapView().getCurrentMapExtent().getXMin(), 1e5);

        overlayShownOnce(app, map, R.id.top_navigation_bar_menu_button, "Overlay");
        overlayShownOnce(app, map, R.id.map_top_navigation_bar_start_search_button, "SearchOverlay");
    }

    @Test
    public void theFirstLoginWithAFixShowsTheFixsArea() {
        // The fix must be set before loggedIn starts the app, so that the first zoom can use it.
        MapJobsTest.withAFix(-109.0565, 44.5263); // Cody, WY

        AppDriver app = MapJobsTest.loggedIn();

        TSMapView map = (TSMapView) app.view(R.id.map);
        Envelope shown = map.getCurrentMapExtent();
        // Projects the fix's longitude and latitude into the map's spatial reference, so the
        // centre is compared in the same units, within 10 either way.
        Point cody = GeometryEngine.project(-109.0565, 44.5263, map.getSpatialReference());
        assertEquals(cody.getX(), shown.getCenterX(), 10);
        assertEquals(cody.getY(), shown.getCenterY(), 10);
        assertTrue(shown.getWidth() < 1e6); // the first zoom's 1:2,000,000, not the USA
    }
}
