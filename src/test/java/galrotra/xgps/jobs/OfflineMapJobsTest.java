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
import com.galrotra.xgps.tsofflinelayer.TSRoamCacheGenerator;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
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
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    static void settle(AppDriver app) {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            app.idle();
        }
    }

    /** A finger's tap at the middle of the map. */
    static void tapMap(AppDriver app) {
        View map = app.view(R.id.map);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(app);
    }

    private static AppDriver openSaveMap() {
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0 && app.shows(R.id.map));
        app.click(R.id.map_info_toolbar_button);
        settle(app);
        app.click(R.id.fragment_access_save_map);
        settle(app);
        return app;
    }

    /** Selects the cell under the map's centre, saves it under the name and runs the generator the app started. */
    private static ServiceController<TSRoamCacheGenerator> saveMap(AppDriver app, String mapName) {
        tapMap(app);
        app.click(R.id.cache_save_map_button);
        settle(app);
        enterText(app, mapName);

        Intent started = null;
        for (Intent i : shadowOf(app.activity.getApplication()).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TSRoamCacheGenerator.class.getName())) {
                started = i;
            }
        }
        assertNotNull("the cache generator started", started);
        ServiceController<TSRoamCacheGenerator> generator = Robolectric.buildService(TSRoamCacheGenerator.class, started).create().startCommand(0, 1);
        app.waitFor("the saved map", () -> TSCacheHistory.getCacheHistory(1) != null && TSCacheHistory.getCacheHistory(1).stream()
                .anyMatch(h -> h.getName().equals(mapName)));
        return generator;
    }

    private static void enterText(AppDriver app, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_text_dialog_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(app);
    }

    @Test
    public void savesTheSelectedCellsTilesAsAnOfflineMap() {
        AppDriver app = openSaveMap();
        saveMap(app, "Missoula hunt");
        // Level 8 lies far above the map's drawing level: only the generator asks for it.
        assertTrue(StandinServer.served().stream().anyMatch(p -> p.startsWith("maps.example/arcgis/rest/services/Topo/MapServer/tile/8/")));
    }

    @Test
    public void renamesAndDeletesASavedMap() {
        AppDriver app = openSaveMap();
        ServiceController<TSRoamCacheGenerator> generator = saveMap(app, "Missoula hunt");
        UserDefaults.getInstance(app.activity).setBoolean("ShowSavedMapsInfo", false);
        app.click(R.id.cache_frame_done);
        settle(app);
        app.click(R.id.top_navigation_bar_menu_button);
        settle(app);
        clickText(app.activity.getWindow().getDecorView(), app.activity.getString(R.string.menu_saved_maps));
        settle(app);

        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Got it");
        app.waitFor("the saved map listed", () -> app.shows(R.id.map_name));
        clickText(app.activity.getWindow().getDecorView(), "Missoula hunt");
        settle(app);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Rename");
        settle(app);
        enterText(app, "Bitterroot");
        assertEquals("Bitterroot", TSCacheHistory.getCacheHistory(1).get(0).getName());

        app.click(R.id.saved_map_top_navigation_bar_edit);
        app.click(R.id.saved_map_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(app);
        generator.startCommand(0, 2); // the app starts the generator again for the removal
        app.waitFor("the saved map deleted", () -> TSCacheHistory.getCacheHistory(1).isEmpty());
    }

    private static void clickText(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText()) && root.isShown()) {
            View v = root;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                clickText(g.getChildAt(i), text);
            }
        }
    }

    @Test
    public void savingAMapNeedsTheNetworkAndASelectedCell() {
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0 && app.shows(R.id.map));
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.click(R.id.map_info_toolbar_button);
        settle(app);
        app.click(R.id.fragment_access_save_map);
        assertEquals("Saving Maps requires an internet connection.", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.click(R.id.map_info_toolbar_button);
        settle(app);
        app.click(R.id.fragment_access_save_map);
        settle(app);
        app.click(R.id.cache_save_map_button);
        assertEquals("Please Select at least 1 Tile", ShadowToast.getTextOfLatestToast());
    }
}
