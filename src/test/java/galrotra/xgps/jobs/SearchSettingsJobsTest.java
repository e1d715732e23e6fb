package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import com.galrotra.xgps.search.SearchResultModel;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Search (place, coordinates, landowner, reverse) and settings, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the landowner test first: it needs the map's layers, which state of an earlier test's app holds back
public class SearchSettingsJobsTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    /**
     * Waits for the account screen before logging in, then for the map with the account flipper
     * gone, so each test starts from the map.
     */
    private AppDriver loggedIn() {
        AppDriver app = new AppDriver();
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        return app;
    }

    /**
     * Submits the query in the same setQuery call, so the search runs without a key press; the
     * idle lets the request be sent.
     */
    private static void search(AppDriver app, String query) {
        app.click(R.id.map_top_navigation_bar_start_search_button);
        ((SearchView) app.view(R.id.map_search_input)).setQuery(query, true);
        app.idle();
    }

    private static ListView results(AppDriver app) {
        // Callers check for null, as the list may not be on screen yet.
        return (ListView) app.view(android.R.id.list);
    }

    private static Point lonLat(TSMapView map) {
        // Projects the map's centre from the map's own spatial reference to WGS 84, so asserts can
        // use longitude (x) and latitude (y) in degrees.
        return (Point) GeometryEngine.project(map.getCenter(), map.getSpatialReference(), SpatialReference.create(4326));
    }

    @Test
    public void placeSearchListsTheGeocodedPlacesAndPinsTheChosenOne() {
        AppDriver app = loggedIn();
        search(app, "Bozeman, MT");

        app.waitFor("the results", () -> results(app) != null && results(app).getCount() > 0);
        assertEquals("Bozeman, Montana", ((SearchResultModel) results(app).getItemAtPosition(0)).getAddress());
        // A null view at position 0 picks the first result, as a tap on it would.
        results(app).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the pin is drawn 250 ms after the move

        TSMapView map = (TSMapView) app.view(R.id.map);
        Point center = lonLat(map);
        // The map must be centred on the chosen place within 0.01 degrees.
        assertEquals(-111.0429, center.getX(), 0.01);
        assertEquals(45.677, center.getY(), 0.01);
        // The search layer holds one graphic: the pin.
        app.waitFor("the pin", () -> map.getSearchLayer().getGraphicIDs().length == 1);
    }

    @Test
    public void coordinatesAreReverseGeocodedToTheAddressAtThatPoint() {
        AppDriver app = loggedIn();
        app.click(R.id.map_top_navigation_bar_start_search_button);
        // Switches to coordinate search; the query is given as longitude, then latitude.
        app.click(R.id.search_type_button_long_lat);
        ((SearchView) app.view(R.id.map_search_input)).setQuery("-112.0391,46.5891", true);

        app.waitFor("the address", () -> results(app) != null && results(app).getCount() == 1);
        assertEquals("Helena, Montana", ((SearchResultModel) results(app).getItemAtPosition(0)).getAddress());
        results(app).performItemClick(null, 0, 0);
        Point center = lonLat((TSMapView) app.view(R.id.map));
        assertEquals(-112.0391, center.getX(), 0.01);
        assertEquals(46.5891, center.getY(), 0.01);
        // The coordinate search leaves SelectedSearchType at 2 and stores the query in
        // SearchByLongLat, followed by "|".
        assertEquals(2, UserDefaults.getInstance(app.activity).getInt("SelectedSearchType", 0));
        assertTrue(UserDefaults.getInstance(app.activity).getString("SearchByLongLat").startsWith("-112.0391,46.5891|"));
    }

    @Test
    public void anOwnerFoundByLandownerSearchInTheOwnershipLayerHasTheParcelDrawn() {
        StandinServer.change("layers", 10, "IsFree", "true"); // the server offers the state's ownership layer to all
        AppDriver app = loggedIn();
        app.click(R.id.map_top_navigation_bar_layers_button);
        // Adds the Montana land ownership layer through the layer store: the state group, the
        // region picker, the state, then the layer's thumbnail.
        app.clickInItem("State", R.id.expandable_grid_add_layer);
        app.click(R.id.add_layers_select_region_button);
        app.clickInItem("Montana", R.id.state_list_item_checkbox);
        app.clickInItem("Montana", R.id.select_state_select_button);
        app.clickInItem("Land Ownership", R.id.add_layer_item_thumbnail);
        app.click(R.id.add_layers_top_navigation_bar_menu_button);
        app.click(R.id.layers_top_navigation_bar_map_button);
        TSMapView map = (TSMapView) app.view(R.id.map);
        // Longitude -113.5 and latitude 46.5, projected into the map's spatial reference.
        map.centerAt(GeometryEngine.project(-113.5, 46.5, map.getSpatialReference()), false);
        map.postPointerUp(0, 0, 100, 100); // the end of the user's pan: the map loads the layers in view
        // An export request shows the ownership layer is drawn and so can be searched.
        app.waitFor("the ownership layer", () -> StandinServer.served().stream().anyMatch(path -> path.contains("/Ownership/MapServer/export")));

        app.click(R.id.map_top_navigation_bar_start_search_button);
        app.click(R.id.search_type_button_landowner);
        ((SearchView) app.view(R.id.map_search_input)).setQuery("clark fork", true);
        app.waitFor("the parcel found", () -> results(app) != null && results(app).getCount() == 1);
        // The landowner search went to the ownership layer's find service.
        assertTrue(StandinServer.served().stream().anyMatch(path -> path.contains("/Ownership/MapServer/find")));
        app.clickText("Clark Fork Ranch LLC");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the parcel is drawn 250 ms after the move

        app.waitFor("the parcel", () -> map.getSearchLayer().getGraphicIDs().length == 1);
        Geometry parcel = map.getSearchLayer().getGraphic(map.getSearchLayer().getGraphicIDs()[0]).getGeometry();
        assertTrue(parcel instanceof Polygon);
        // The map moved to the parcel's position.
        assertEquals(-114.08, lonLat(map).getX(), 0.01);
        assertEquals(46.915, lonLat(map).getY(), 0.01);
    }

    @Test
    public void searchChecksAUserCanTrip() {
        AppDriver app = loggedIn();
        // The count before the search, so only requests made after it are looked at.
        int served = StandinServer.served().size();
        // An empty query must send no geocoding request.
        search(app, "");
        assertTrue(StandinServer.served().subList(served, StandinServer.served().size()).stream().noneMatch(path -> path.contains("findAddressCandidates")));

        ((SearchView) app.view(R.id.map_search_input)).setQuery("Atlantis", true);
        app.idle();
        // dialogText gives an empty string while no dialog shows, so the wait keeps polling until
        // the message appears.
        app.waitFor("the no-result message", () -> dialogText(app, android.R.id.message).equals(app.activity.getString(R.string.search_results_no_result_message)));
        app.dialog().dismiss();

        // Landowner search runs /find on the selected findable layers: only the basemap, without the parcels.
        app.click(R.id.map_top_navigation_bar_start_search_button);
        app.click(R.id.search_type_button_landowner);
        ((SearchView) app.view(R.id.map_search_input)).setQuery("Clark Fork", true);
        app.waitFor("the no-landowner message", () -> dialogText(app, android.R.id.message).equals(app.activity.getString(R.string.search_results_no_landowner_result_message)));
        app.dialog().dismiss();

        // Cuts the network before the next search.
        Shadows.shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.click(R.id.map_top_navigation_bar_start_search_button);
        ((SearchView) app.view(R.id.map_search_input)).setQuery("Denver", true);
        app.idle();
        // The network message is read straight after the idle, with no wait.
        assertEquals(app.activity.getString(R.string.feature_requires_network_message), dialogText(app, android.R.id.message));
    }

    /**
     * Returns an empty string when no dialog or no such view is shown, so callers can compare
     * without null checks.
     */
    private static String dialogText(AppDriver app, int id) {
        Dialog dialog = app.dialog();
        TextView text = dialog == null ? null : dialog.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void settingsAreStoredAndTakeEffectOnTheMap() {
        AppDriver app = loggedIn();
        TextView scale = (TextView) app.view(R.id.scalebar_scale);
        TextView coords = (TextView) app.view(R.id.map_center_coords);
        // Decimal, the default, names each hemisphere once: by its letter, without a minus sign.
        app.waitFor("decimal coordinates", () -> coords.getText().toString().matches("[0-9.]+ N\n[0-9.]+ W"));
        // Opens settings from the menu.
        app.click(R.id.top_navigation_bar_menu_button);
        app.clickText(app.activity.getString(R.string.menu_settings));

        app.click(R.id.settings_button_metric);
        // The scale is in km or m once metric is chosen; the scale text is the failure message.
        assertTrue(scale.getText().toString(), scale.getText().toString().matches(".* (km|m)"));
        ((Spinner) app.view(R.id.settings_coordinate_spinner)).setSelection(1); // DMS
        app.waitFor("DMS coordinates", () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the spinner reports its selection on a later frame
            return coords.getText().toString().contains("\u00b0");
        });
        // Each click flips a switch from its default: crosshair, location, scale bar and layer
        // refresh go off, pinch to rotate and field mode go on.
        app.click(R.id.settings_switch_center_screen_crosshair);
        app.click(R.id.settings_switch_show_location);
        app.click(R.id.settings_switch_show_scalebar);
        app.click(R.id.settings_switch_pinch_to_rotate);
        app.click(R.id.settings_switch_refresh_layers);
        app.click(R.id.settings_switch_field_mode);
        // Field mode waits for this confirmation before it turns on.
        clickDialogButton(app, DialogInterface.BUTTON_POSITIVE); // "Turn On"

        UserDefaults defaults = UserDefaults.getInstance(app.activity);
        // Metric is stored as units 2.
        assertEquals(2, defaults.getInt("kTSUnits", -1));
        assertFalse(defaults.getBoolean("kTSCrosshairEnabled", true));
        assertFalse(defaults.getBoolean("ShowCurrentLocation", true));
        assertFalse(defaults.getBoolean("ScaleBarEnabled", true));
        assertTrue(defaults.getBoolean("PinchToRotate", false));
        assertFalse(defaults.getBoolean("RefreshLayers", true));
        assertTrue(defaults.getBoolean("kTSFieldModeEnabled", false));
        // Back on the map, the widgets follow the stored settings.
        app.clickText(app.activity.getString(R.string.menu_map));
        assertFalse(app.shows(R.id.map_center_crosshair));
        assertFalse(app.shows(R.id.map_center_coords));
        assertFalse(app.shows(R.id.scalebar_layout));
        assertTrue(app.shows(R.id.map_compass));
    }

    private static void clickDialogButton(AppDriver app, int which) {
        ((AlertDialog) app.dialog()).getButton(which).performClick();
        // Lets the dialog's button action run before the caller goes on.
        app.idle();
    }
}
