package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUserLayer;
import com.galrotra.xgps.utils.GPSButtonController;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;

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

import java.util.concurrent.TimeUnit;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Issue 19: the map — basemaps, layers, states, GPS and compass, identify and report an error. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    private static AppDriver loggedIn() {
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        return app;
    }

    private static boolean served(String prefix) {
        return StandinServer.served().stream().anyMatch(path -> path.startsWith(prefix));
    }

    /** The shown view (in the activity or the top dialog) whose text is the given one, or null. */
    private static View text(AppDriver app, String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View found = find(dialog.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
        }
        return find(app.activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the given text. */
    private static void clickText(AppDriver app, String text) {
        app.waitFor("text " + text, () -> text(app, text) != null);
        View view = text(app, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                list.performItemClick(view, list.getPositionForView(view), 0);
                app.idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        app.idle();
    }

    /** Clicks the view with the given id in the list item that shows the given text. */
    private static void clickInItem(AppDriver app, String text, int id) {
        app.waitFor("text " + text, () -> text(app, text) != null);
        View item = text(app, text);
        while (item.findViewById(id) == null) {
            item = (View) item.getParent();
        }
        item.findViewById(id).performClick();
        app.idle();
    }

    @Test
    public void basemapChosenInTheListHasItsTilesRequestedAndIsStored() {
        AppDriver app = loggedIn();
        app.click(R.id.map_top_navigation_bar_layers_button);
        app.click(R.id.layers_top_navigation_bar_basemaps_button);

        clickText(app, "Streets");

        app.waitFor("the Streets tiles", () -> served("maps.example/osm/"));
        assertEquals(2, UserDefaults.getInstance(app.activity).getInt("BasemapIDKey"));
    }

    /** Layers → Add Layers of the state group → the state picker → Montana. */
    private static void chooseMontanaInAddLayers(AppDriver app) {
        app.click(R.id.map_top_navigation_bar_layers_button);
        clickInItem(app, "State", R.id.expandable_grid_add_layer);
        app.click(R.id.add_layers_select_region_button);
        clickText(app, "Montana");
        app.waitFor("the select button", () -> ShadowDialog.getLatestDialog().findViewById(R.id.select_state_select_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_state_select_button).performClick();
        app.idle();
    }

    private static boolean unitsSelected(AppDriver app) {
        int user = UserDefaults.getInstance(app.activity).getInt("UserIDKey");
        return ONXDBUserLayer.getUserLayerWithID(11, user, ONXDBHelper.getInstance()).isSelected();
    }

    /** Adds Hunting Units (free) from Add Layers, switches it on in My Layers and goes to the map. */
    private static void showHuntingUnits(AppDriver app) {
        chooseMontanaInAddLayers(app);
        if (text(app, "Hunting Units") != null) { // not yet added: the layer database outlives a test
            clickInItem(app, "Hunting Units", R.id.add_layer_item_thumbnail);
        }
        app.click(R.id.add_layers_top_navigation_bar_menu_button);
        clickInItem(app, "Hunting Units", R.id.expandable_grid_item_thumbnail);
        if (!unitsSelected(app)) {
            clickInItem(app, "Hunting Units", R.id.expandable_grid_item_thumbnail);
        }
        app.click(R.id.layers_top_navigation_bar_map_button);
        app.waitFor("the layer drawn", () -> app.activity.getLayerView(11) != null && app.activity.getLayerView(11).isSelected()
                && served("maps.example/arcgis/rest/services/Units/MapServer/export"));
    }

    @Test
    public void stateChosenInAddLayersIsStoredAndListsItsLayers() {
        AppDriver app = loggedIn();

        chooseMontanaInAddLayers(app);

        assertEquals(30, UserDefaults.getInstance(app.activity).getInt("AddLayerRegionID"));
        app.waitFor("the state's layer", () -> text(app, "Land Ownership") != null);
    }

    @Test
    public void layerAddedShowsAndHidesOnTheMapAndItsTransparencyIsStored() {
        AppDriver app = loggedIn();
        int user = UserDefaults.getInstance(app.activity).getInt("UserIDKey");
        showHuntingUnits(app);

        app.click(R.id.map_top_navigation_bar_layers_button);
        clickInItem(app, "Hunting Units", R.id.expandable_grid_item_thumbnail);
        assertTrue(!unitsSelected(app));
        app.click(R.id.layers_top_navigation_bar_map_button);
        app.waitFor("the layer hidden", () -> !app.activity.getLayerView(11).isSelected());

        app.click(R.id.map_top_navigation_bar_layers_button);
        clickInItem(app, "Hunting Units", R.id.expandable_grid_item_settings);
        SeekBar slider = (SeekBar) app.view(R.id.layer_settings_transparency_slider);
        slider.setProgress(40);
        Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

        assertEquals(60, ONXDBUserLayer.getUserLayerWithID(11, user, ONXDBHelper.getInstance()).getTransparency(), 0.5);
        assertEquals(0.4, app.activity.getLayerView(11).getCurrentAlpha(), 0.01);
    }

    @Test
    public void gpsButtonCentresTheMapOnTheFixAndCompassTapResetsRotation() {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A fresh program start: the button state is a process-wide singleton that outlives a test.
        GPSButtonController.getInstance(context).setCurrentState(GPSButtonController.GPSButtonState.Off);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(-113.994);
        fix.setLatitude(46.8721);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        AppDriver app = loggedIn();
        TSMapView map = (TSMapView) app.view(R.id.map);
        app.waitFor("the map settled", () -> !map.isLoadingInProgress());

        app.click(R.id.map_gps_toolbar_button);
        Point expected = GeometryEngine.project(-113.994, 46.8721, map.getSpatialReference());
        app.waitFor("the map centred on the fix", () -> Math.abs(map.getCenter().getX() - expected.getX()) < 10
                && Math.abs(map.getCenter().getY() - expected.getY()) < 10);
        assertTrue(app.view(R.id.map_gps_toolbar_button).isSelected());

        UserDefaults.getInstance(app.activity).setBoolean("PinchToRotate", true); // the Settings switch
        map.setRotationAngle(30);
        app.click(R.id.map_compass);
        assertEquals(0, map.getRotationAngle(), 0.001);
    }

    @Test
    public void withoutAFixTheGpsButtonSaysLocationUnavailableAndStaysOff() {
        AppDriver app = loggedIn();
        UserDefaults.getInstance(app.activity).setBoolean("FirstTimeRun", false);
        LocationManager manager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        app.click(R.id.map_gps_toolbar_button);

        assertEquals("Location Unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(!app.view(R.id.map_gps_toolbar_button).isSelected());
    }

    @Test
    public void longPressIdentifiesTheFeaturesUnderThePoint() {
        AppDriver app = loggedIn();
        showHuntingUnits(app);
        TSMapView map = (TSMapView) app.view(R.id.map);
        map.centerAt(GeometryEngine.project(-114.0, 46.9, map.getSpatialReference()), false);
        app.idle();
        app.waitFor("the layers loaded", () -> !map.isLoadingInProgress());
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));

        app.waitFor("the identify request", () -> served("maps.example/arcgis/rest/services/Units/MapServer/identify"));
        app.waitFor("the feature shown", () -> text(app, "Unit 201") != null);
    }
}
