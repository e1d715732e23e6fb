/*
 * Drives the logged-in app through map jobs and checks the results in stored preferences, the
 * user-layer database, the map's layer views, dialogs, toasts and the request paths StandinServer
 * records. Each test builds a new AppDriver through loggedIn, and the helpers build on each other.
 * chooseMontanaInAddLayers leads into showHuntingUnits, which adds layer 11 as Hunting Units for
 * the layer, refresh, offline and identify tests. StandinServer starts before each test and stops
 * once after the class, and the @After deletes the layers of user 1. Process-wide singletons, such
 * as the favourite basemaps and the GPS button state, are reset by hand before the app starts
 * because they survive from one test to the next.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUserLayer;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.xgps.layersbasemaps.FavoriteBasemaps;
import com.galrotra.xgps.utils.GPSButtonController;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** The map — basemaps, layers, states, GPS and compass, identify and report an error. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    /** Each test's user starts with a new user's layers (the layer database outlives a test). */
    @After
    public void forgetTheUsersLayers() {
        // Only the rows of user id 1 are deleted, so a login that stored another user id would
        // keep its layers into the next test.
        ONXDBUserLayer.deleteUserLayers(1, ONXDBHelper.getInstance());
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    /**
     * Logs in as the demo user and returns only once the account flipper is gone and the map view
     * shows; every test starts from this state.
     */
    static AppDriver loggedIn() {
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        return app;
    }

    /**
     * Matches any recorded path from the start of the list, so an earlier request satisfies it
     * too; showHuntingUnits and the refresh test slice the list from a saved size when only new
     * requests should count.
     */
    static boolean served(String prefix) {
        return StandinServer.served().stream().anyMatch(path -> path.startsWith(prefix));
    }

    @Test
    public void basemapChosenInTheListHasItsTilesRequestedAndIsStored() {
        AppDriver app = loggedIn();
        app.click(R.id.map_top_navigation_bar_layers_button);
        app.click(R.id.layers_top_navigation_bar_basemaps_button);

        app.clickText("Streets");

        // Waits for a tile request under the Streets path, then checks the stored basemap id;
        // Streets stores 2, the same id that becomes -1 when Streets leaves the favourites below.
        app.waitFor("the Streets tiles", () -> served("maps.example/osm/"));
        assertEquals(2, UserDefaults.getInstance(app.activity).getInt("BasemapIDKey"));
    }

    /** Logs in with Topo, Streets and World Street Map stored as favourites by an earlier session. */
    private static AppDriver loggedInWithFavourites() {
        // The favourites are seeded before the singleton is rebuilt, so the getInstance call below
        // reads {1, 2, 3} and not whatever an earlier test left.
        UserDefaults.getInstance(RuntimeEnvironment.getApplication()).setInts("FavoriteBasemaps", new int[] {1, 2, 3});
        // A fresh program start: the favourites are a process-wide singleton that outlives a test.
        ReflectionHelpers.setStaticField(FavoriteBasemaps.class, "instance", null);
        // Rebuilds the favourites from the seeded preference now, before the login creates the
        // activity.
        FavoriteBasemaps.getInstance(RuntimeEnvironment.getApplication());
        return loggedIn();
    }

    private static String favourites(AppDriver app) {
        // Renders the stored ids as a string such as "[1, -1, 3]", so one assertEquals compares
        // the whole array.
        return Arrays.toString(UserDefaults.getInstance(app.activity).getInts("FavoriteBasemaps"));
    }

    /** Opens the details page of a basemap from Layers → Basemaps and flips its favourite switch. */
    private static void toggleFavourite(AppDriver app, String basemap) {
        app.click(R.id.map_top_navigation_bar_layers_button);
        app.click(R.id.layers_top_navigation_bar_basemaps_button);
        // Clicking a row's text selects the basemap, as the first test does; the row's info icon
        // opens the details page instead.
        app.clickInItem(basemap, R.id.fragment_onxbasemaps_list_item_info_icon);
        app.click(R.id.basemaps_details_favorite_switch);
    }

    @Test
    public void basemapTakenOutOfFavouritesIsStoredAndLeavesQuickAccess() {
        AppDriver app = loggedInWithFavourites();

        toggleFavourite(app, "Streets");

        // Streets held the second slot, and taking it out writes -1 there instead of shortening
        // the array, so Topo and World Street Map keep slots one and three.
        assertEquals("[1, -1, 3]", favourites(app));
        app.clickInItem("Basemap Details", R.id.top_navigation_bar_menu_button);
        app.click(R.id.basemaps_top_navigation_bar_map_button);
        app.click(R.id.map_info_toolbar_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the drawer opens after a delay
        // Waits until "Topo" is found as a quick access item text, not just anywhere, so the check
        // that "Streets" is absent runs against the drawer's list.
        app.waitFor("the quick access basemaps", () -> app.find("Topo") != null
                && app.find("Topo").getId() == R.id.fragment_access_basemap_item_text);
        assertTrue(app.find("Streets") == null);
    }

    @Test
    public void pastTheFavouritesLimitTheChosenFavouriteIsReplaced() {
        // Adds a fourth basemap, Imagery with LayerID 4, to StandinServer's basemaps before login,
        // so the app loads it along with the other three.
        StandinServer.add("basemaps", "{\"LayerID\": 4, \"ServiceName\": \"Imagery\", \"Type\": \"tiled cache\","
                + " \"URL\": \"https://maps.example/arcgis/rest/services/Topo/MapServer\", \"IsPublic\": true, \"IsFree\": true,"
                + " \"Position\": 4, \"MinScale\": 591657527.591555, \"MaxScale\": 9027.977411, \"MaxTransparency\": 1,"
                + " \"DefaultTransparency\": 1, \"Header\": \"Basemaps\", \"SubLayers\": []}");
        AppDriver app = loggedInWithFavourites();

        toggleFavourite(app, "Imagery");
        // With all three favourite slots taken, making Imagery a favourite asks which one to
        // replace; picking Streets puts 4 in its slot and gives [1, 4, 3].
        app.clickText("Streets");

        assertEquals("[1, 4, 3]", favourites(app));
    }

    /** Layers → Add Layers of the state group → the state picker → Montana. */
    static void chooseMontanaInAddLayers(AppDriver app) {
        app.click(R.id.map_top_navigation_bar_layers_button);
        app.clickInItem("State", R.id.expandable_grid_add_layer);
        app.click(R.id.add_layers_select_region_button);
        app.clickText("Montana");
        // Waits for a showing dialog that holds the select button, then clicks that view directly,
        // which reaches it even while another dialog is in front.
        app.waitFor("the select button", () -> selectButton() != null);
        selectButton().performClick();
        app.idle();
    }

    /** The state picker's select button (another dialog, such as a trial offer, may be in front). */
    private static View selectButton() {
        // Goes through every dialog Robolectric has shown, skips the ones no longer showing, and
        // returns the first select_state_select_button found, or null while the state picker is
        // not up.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .<View>map(d -> d.findViewById(R.id.select_state_select_button)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    private static ONXUserLayer units(AppDriver app) {
        // User-layer rows are looked up by layer id and user id, so the logged-in user's id is
        // read from the preferences; layer 11 is the one the tests add as Hunting Units.
        int user = UserDefaults.getInstance(app.activity).getInt("UserIDKey");
        return ONXDBUserLayer.getUserLayerWithID(11, user, ONXDBHelper.getInstance());
    }

    private static boolean unitsSelected(AppDriver app) {
        return units(app).isSelected();
    }

    /** Adds Hunting Units (free) from Add Layers and goes to the map, which draws it without a toggle in My Layers. */
    private static void showHuntingUnits(AppDriver app) {
        chooseMontanaInAddLayers(app);
        // Saves how many requests have been served so far, so the wait below counts only export
        // requests made after the layer is added.
        int before = StandinServer.served().size();
        app.clickInItem("Hunting Units", R.id.add_layer_item_thumbnail);
        app.click(R.id.add_layers_top_navigation_bar_menu_button);
        app.click(R.id.layers_top_navigation_bar_map_button);
        // Finishes only when the map's view for layer 11 exists and is selected and a new export
        // request to the Units map service has been served.
        app.waitFor("the layer drawn", () -> app.activity.getLayerView(11) != null && app.activity.getLayerView(11).isSelected()
                && StandinServer.served().subList(before, StandinServer.served().size()).stream()
                        .anyMatch(path -> path.startsWith("maps.example/arcgis/rest/services/Units/MapServer/export")));
    }

    @Test
    public void stateChosenInAddLayersIsStoredAndListsItsLayers() {
        AppDriver app = loggedIn();

        chooseMontanaInAddLayers(app);

        assertEquals(30, UserDefaults.getInstance(app.activity).getInt("AddLayerRegionID"));
        // The state's layers are waited for rather than asserted at once, because the list fills
        // in after the choice.
        app.waitFor("the state's layer", () -> app.find("Land Ownership") != null);
    }

    @Test
    public void layerAddedShowsAndHidesOnTheMapAndItsTransparencyIsStored() {
        AppDriver app = loggedIn();
        int user = UserDefaults.getInstance(app.activity).getInt("UserIDKey");
        showHuntingUnits(app);

        app.click(R.id.map_top_navigation_bar_layers_button);
        app.clickInItem("Hunting Units", R.id.expandable_grid_item_thumbnail);
        // The thumbnail tap changes the stored selected flag at once, but the map view changes
        // only after the return to the map, which is why the next check waits.
        assertTrue(!unitsSelected(app));
        app.click(R.id.layers_top_navigation_bar_map_button);
        app.waitFor("the layer hidden", () -> !app.activity.getLayerView(11).isSelected());

        app.click(R.id.map_top_navigation_bar_layers_button);
        app.clickInItem("Hunting Units", R.id.expandable_grid_item_settings);
        SeekBar slider = (SeekBar) app.view(R.id.layer_settings_transparency_slider);
        // A progress of 40 is stored as transparency 60 and drawn as alpha 0.4: the stored value
        // is 100 minus the progress, and the alpha is the progress over 100.
        slider.setProgress(40);
        // The app's handling runs when onStopTrackingTouch is called on the listener Robolectric
        // recorded, which is the call a finger leaving the slider makes.
        Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

        assertEquals(60, ONXDBUserLayer.getUserLayerWithID(11, user, ONXDBHelper.getInstance()).getTransparency(), 0.5);
        assertEquals(0.4, app.activity.getLayerView(11).getCurrentAlpha(), 0.01);
    }

    /** My Layers → the settings of Hunting Units. */
    private static void openUnitsSettings(AppDriver app) {
        app.click(R.id.map_top_navigation_bar_layers_button);
        app.clickInItem("Hunting Units", R.id.expandable_grid_item_settings);
    }

    @Test
    public void layerRemovedInItsSettingsLeavesMyLayersAndTheMap() {
        AppDriver app = loggedIn();
        showHuntingUnits(app);
        openUnitsSettings(app);

        // Removing clears the layer's favourite flag but keeps its row, since getUserLayerWithID
        // still returns it below.
        app.click(R.id.layer_settings_remove_button);

        app.waitFor("the layer gone from My Layers", () -> app.find("Hunting Units") == null);
        int user = UserDefaults.getInstance(app.activity).getInt("UserIDKey");
        assertTrue(!ONXDBUserLayer.getUserLayerWithID(11, user, ONXDBHelper.getInstance()).isFavorite());
        assertTrue(!app.activity.getLayerView(11).isSelected());
    }

    @Test
    public void pullToRefreshReloadsTheLayersAndSublayerVisibilityTakesEffectAndIsStored() {
        AppDriver app = loggedIn();
        showHuntingUnits(app);
        app.click(R.id.map_top_navigation_bar_layers_button);
        // Changes layer 11's description and turns on ShowSublayers in StandinServer, so the
        // reload has new data to deliver.
        StandinServer.change("layers", 11, "Description", "Units of the new season");
        StandinServer.change("layers", 11, "ShowSublayers", "true");

        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test call onRefresh without simulating a swipe.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(app.view(R.id.swipe_refresh), "mListener");
        int before = StandinServer.served().size();
        pull.onRefresh();

        // The reload counts only when a GetAccess request shows up after the saved size.
        app.waitFor("the layers reloaded", () -> StandinServer.served().subList(before, StandinServer.served().size())
                .contains("server.example/CoreData/GetAccess"));
        app.idle();
        app.clickInItem("Hunting Units", R.id.expandable_grid_item_settings);
        // The new description on the settings page shows that the refreshed layer data reached it.
        app.waitFor("the changed layer", () -> app.find("Units of the new season") != null);
        app.click(R.id.layer_settings_sublayer_panel_button);
        // Clicking the Units sublayer toggles it. The first click hides the layer and leaves
        // "Units" out of the stored DefaultSublayer; the second click shows the layer and stores
        // "Units" again.
        app.clickText("Units");
        app.waitFor("the layer hidden", () -> !app.activity.getLayerView(11).isSelected());
        assertTrue(!unitsSelected(app));
        assertTrue(!"Units".equals(storedSublayers(app.activity.getLayerView(11).getInternalID())));
        app.clickText("Units");
        app.waitFor("the layer shown", () -> app.activity.getLayerView(11).isSelected());
        app.waitFor("the sublayer stored", () -> "Units".equals(storedSublayers(app.activity.getLayerView(11).getInternalID())));
    }

    /** The visible sublayers the map keeps for a layer in its database. */
    private static String storedSublayers(int layer) {
        // Reads DefaultSublayer from the map's Layers table by the layer's internal id, not by
        // server id 11, and returns null when no row matches; try-with-resources closes the cursor
        // on both paths.
        try (Cursor stored = DatabaseHelper.getMainDatabaseHelper().getDatabase(false)
                .rawQuery("SELECT DefaultSublayer FROM Layers WHERE InternalId = ?", new String[] {Integer.toString(layer)})) {
            return stored.moveToFirst() ? stored.getString(0) : null;
        }
    }

    @Test
    public void transparencyOfAnOfflineLayerSaysSoAndReverts() {
        AppDriver app = loggedIn();
        showHuntingUnits(app);
        ConnectivityManager network = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, and the wait gives layer 11's view time to
        // report itself offline.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        app.waitFor("the layer offline", () -> app.activity.getLayerView(11).isOffLine());
        openUnitsSettings(app);
        SeekBar slider = (SeekBar) app.view(R.id.layer_settings_transparency_slider);
        // Keeps the progress from before the change, since the slider of an offline layer is
        // expected to return to it.
        int before = slider.getProgress();

        // Moves the slider 10 steps, and the app answers with the offline toast and puts the
        // slider back to the saved value.
        slider.setProgress(before + 10);
        Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

        assertEquals("This layer is not available offline.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, slider.getProgress());
    }

    /** Grants the location permission and gives the device a GPS fix at the point, before the program starts. */
    static void withAFix(double longitude, double latitude) {
        Context context = RuntimeEnvironment.getApplication();
        // The permission, provider and last known fix are all set before loggedIn creates the
        // activity, so the fix is there when the app starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A fresh program start: the button state is a process-wide singleton that outlives a test.
        GPSButtonController.getInstance(context).setCurrentState(GPSButtonController.GPSButtonState.Off);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void gpsButtonCentresOnTheFixCyclesToCompassAndOffAndCompassTapResetsRotation() {
        Context context = RuntimeEnvironment.getApplication();
        withAFix(-113.994, 46.8721);
        UserDefaults.getInstance(context).setBoolean("FirstZoomDone", true); // not the first run: the map opens away from the fix
        AppDriver app = loggedIn();
        TSMapView map = (TSMapView) app.view(R.id.map);
        // The GPS tap is made only after the map has finished loading.
        app.waitFor("the map settled", () -> !map.isLoadingInProgress());

        app.click(R.id.map_gps_toolbar_button);
        // The fix is projected into the map's spatial reference so the centre can be compared in
        // map units; within 10 units on each axis counts as centred.
        Point expected = GeometryEngine.project(-113.994, 46.8721, map.getSpatialReference());
        app.waitFor("the map centred on the fix", () -> Math.abs(map.getCenter().getX() - expected.getX()) < 10
                && Math.abs(map.getCenter().getY() - expected.getY()) < 10);
        assertTrue(app.view(R.id.map_gps_toolbar_button).isSelected());
        // Each tap moves the button one state: Off, then centred on the fix (selected), then
        // Compass (selected), then off again (not selected).
        app.click(R.id.map_gps_toolbar_button);
        assertEquals(GPSButtonController.GPSButtonState.Compass, GPSButtonController.getInstance(context).getCurrentState());
        assertTrue(app.view(R.id.map_gps_toolbar_button).isSelected());
        app.click(R.id.map_gps_toolbar_button);
        assertTrue(!app.view(R.id.map_gps_toolbar_button).isSelected());

        // PinchToRotate is switched on before the rotation is set, and the compass tap then takes
        // 30 degrees back to 0.
        UserDefaults.getInstance(app.activity).setBoolean("PinchToRotate", true); // the Settings switch
        map.setRotationAngle(30);
        app.click(R.id.map_compass);
        assertEquals(0, map.getRotationAngle(), 0.001);
    }

    @Test
    public void withoutAFixTheGpsButtonSaysLocationUnavailableAndStaysOff() {
        GPSButtonController controller = GPSButtonController.getInstance(RuntimeEnvironment.getApplication());
        controller.setCurrentState(GPSButtonController.GPSButtonState.Off); // a fresh program start
        AppDriver app = loggedIn();
        // FirstTimeRun is cleared after login and both providers are turned off, so the tap finds
        // no location source.
        UserDefaults.getInstance(app.activity).setBoolean("FirstTimeRun", false);
        LocationManager manager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        app.click(R.id.map_gps_toolbar_button);

        assertEquals("Location Unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(!app.view(R.id.map_gps_toolbar_button).isSelected());
        assertEquals(GPSButtonController.GPSButtonState.Off, controller.getCurrentState()); // the next tap tries My Location
    }

    @Test
    public void longPressIdentifiesTheFeaturesUnderThePoint() {
        AppDriver app = loggedIn();
        showHuntingUnits(app);

        longPressAt(app, -114.0, 46.9);

        // The identify request goes to the Units map service, the layer just shown, and its answer
        // is expected to name Unit 201.
        app.waitFor("the identify request", () -> served("maps.example/arcgis/rest/services/Units/MapServer/identify"));
        app.waitFor("the feature shown", () -> app.find("Unit 201") != null);
    }

    @Test
    public void longPressOfflineSaysIdentifyNeedsTheNetwork() {
        AppDriver app = loggedIn();
        ConnectivityManager network = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the long press is expected to raise the connection message.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);

        longPressAt(app, -114.0, 46.9);

        app.waitFor("the message", () -> app.find("This feature needs a network connection. Connect and try again.") != null);
    }

    /** Centres the map on the point, waits for the layers, and holds a finger on it. */
    static void longPressAt(AppDriver app, double longitude, double latitude) {
        TSMapView map = (TSMapView) app.view(R.id.map);
        // centerAt with false moves the map without animation, so after idling the point is
        // already in the middle of the view.
        map.centerAt(GeometryEngine.project(longitude, latitude, map.getSpatialReference()), false);
        app.idle();
        app.waitFor("the layers loaded", () -> !map.isLoadingInProgress());
        // The touch lands at the view's centre, where centerAt put the projected point.
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two seconds of main-looper time pass between down and up, so the gesture reads as a long
        // press and not a tap; the up event keeps the same down time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }
}
