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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import com.galrotra.xgps.search.SearchResultModel;
import com.galrotra.xgps.utils.Utils;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Issue 23: search (place, coordinates, landowner, reverse) and settings, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsJobsTest {

    @Before
    public void startServer() throws Exception {
        Utils.context = null; // each test starts the program anew: no context of an earlier test's activity
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    private AppDriver loggedIn() {
        AppDriver app = new AppDriver();
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        return app;
    }

    private static void search(AppDriver app, String query) {
        app.click(R.id.map_top_navigation_bar_start_search_button);
        ((SearchView) app.view(R.id.map_search_input)).setQuery(query, true);
        app.idle();
    }

    private static ListView results(AppDriver app) {
        return (ListView) app.view(android.R.id.list);
    }

    private static Point lonLat(TSMapView map) {
        return (Point) GeometryEngine.project(map.getCenter(), map.getSpatialReference(), SpatialReference.create(4326));
    }

    @Test
    public void placeSearchListsTheGeocodedPlacesAndPinsTheChosenOne() {
        AppDriver app = loggedIn();
        search(app, "Bozeman, MT");

        app.waitFor("the results", () -> results(app) != null && results(app).getCount() > 0);
        assertEquals("Bozeman, Montana", ((SearchResultModel) results(app).getItemAtPosition(0)).getAddress());
        results(app).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the pin is drawn 250 ms after the move

        TSMapView map = (TSMapView) app.view(R.id.map);
        Point center = lonLat(map);
        assertEquals(-111.0429, center.getX(), 0.01);
        assertEquals(45.677, center.getY(), 0.01);
        app.waitFor("the pin", () -> map.getSearchLayer().getGraphicIDs().length == 1);
    }

    @Test
    public void coordinatesAreReverseGeocodedToTheAddressAtThatPoint() {
        AppDriver app = loggedIn();
        app.click(R.id.map_top_navigation_bar_start_search_button);
        app.click(R.id.search_type_button_long_lat);
        ((SearchView) app.view(R.id.map_search_input)).setQuery("-112.0391,46.5891", true);

        app.waitFor("the address", () -> results(app) != null && results(app).getCount() == 1);
        assertEquals("Helena, Montana", ((SearchResultModel) results(app).getItemAtPosition(0)).getAddress());
        results(app).performItemClick(null, 0, 0);
        Point center = lonLat((TSMapView) app.view(R.id.map));
        assertEquals(-112.0391, center.getX(), 0.01);
        assertEquals(46.5891, center.getY(), 0.01);
        assertEquals(2, UserDefaults.getInstance(app.activity).getInt("SelectedSearchType", 0));
        assertTrue(UserDefaults.getInstance(app.activity).getString("SearchByLongLat").startsWith("-112.0391,46.5891|"));
    }

    @Test
    public void searchChecksAUserCanTrip() {
        AppDriver app = loggedIn();
        int served = StandinServer.served().size();
        search(app, "");
        assertTrue(StandinServer.served().subList(served, StandinServer.served().size()).stream().noneMatch(path -> path.contains("findAddressCandidates")));

        ((SearchView) app.view(R.id.map_search_input)).setQuery("Atlantis", true);
        app.idle();
        app.waitFor("the no-result message", () -> dialogText(android.R.id.message).equals(app.activity.getString(R.string.search_results_no_result_message)));
        ShadowDialog.getLatestDialog().dismiss();

        // Landowner search runs /find on the selected findable layers: only the basemap, without the parcels.
        app.click(R.id.map_top_navigation_bar_start_search_button);
        app.click(R.id.search_type_button_landowner);
        ((SearchView) app.view(R.id.map_search_input)).setQuery("Clark Fork", true);
        app.waitFor("the no-landowner message", () -> dialogText(android.R.id.message).equals(app.activity.getString(R.string.search_results_no_landowner_result_message)));
        ShadowDialog.getLatestDialog().dismiss();

        Shadows.shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.click(R.id.map_top_navigation_bar_start_search_button);
        ((SearchView) app.view(R.id.map_search_input)).setQuery("Denver", true);
        app.idle();
        assertEquals(app.activity.getString(R.string.feature_requires_network_message), dialogText(android.R.id.message));
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void settingsAreStoredAndTakeEffectOnTheMap() {
        AppDriver app = loggedIn();
        TextView scale = (TextView) app.view(R.id.scalebar_scale);
        TextView coords = (TextView) app.view(R.id.map_center_coords);
        app.click(R.id.top_navigation_bar_menu_button);
        clickText(app, app.activity.getString(R.string.menu_settings));

        app.click(R.id.settings_button_metric);
        assertTrue(scale.getText().toString(), scale.getText().toString().matches(".* (km|m)"));
        ((Spinner) app.view(R.id.settings_coordinate_spinner)).setSelection(1); // DMS
        app.waitFor("DMS coordinates", () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the spinner reports its selection on a later frame
            return coords.getText().toString().contains("\u00b0");
        });
        app.click(R.id.settings_switch_center_screen_crosshair);
        app.click(R.id.settings_switch_show_location);
        app.click(R.id.settings_switch_show_scalebar);
        app.click(R.id.settings_switch_pinch_to_rotate);
        app.click(R.id.settings_switch_refresh_layers);
        app.click(R.id.settings_switch_field_mode);
        clickDialogButton(app, DialogInterface.BUTTON_POSITIVE); // "Turn On"

        UserDefaults defaults = UserDefaults.getInstance(app.activity);
        assertEquals(2, defaults.getInt("kTSUnits", -1));
        assertFalse(defaults.getBoolean("kTSCrosshairEnabled", true));
        assertFalse(defaults.getBoolean("ShowCurrentLocation", true));
        assertFalse(defaults.getBoolean("ScaleBarEnabled", true));
        assertTrue(defaults.getBoolean("PinchToRotate", false));
        assertFalse(defaults.getBoolean("RefreshLayers", true));
        assertTrue(defaults.getBoolean("kTSFieldModeEnabled", false));
        clickText(app, app.activity.getString(R.string.menu_map));
        assertFalse(app.shows(R.id.map_center_crosshair));
        assertFalse(app.shows(R.id.map_center_coords));
        assertFalse(app.shows(R.id.scalebar_layout));
        assertTrue(app.shows(R.id.map_compass));
    }

    private static void clickDialogButton(AppDriver app, int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        app.idle();
    }

    private static void clickText(AppDriver app, String text) {
        app.waitFor(text, () -> find(app.activity.getWindow().getDecorView(), text) != null);
        View view = find(app.activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        app.idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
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
}
