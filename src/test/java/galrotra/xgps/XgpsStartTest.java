/*
 * Smoke test of a cold start: the app opens on the account screen, logs in as demo, and reaches
 * the map. It then checks that the map requests the default basemap's tiles from StandinServer.
 */
package galrotra.xgps;

import static org.junit.Assert.assertTrue;

import com.briritia.neotreksgrid.UserDefaults;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class XgpsStartTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    /**
     * The server is started before each test but stopped only once, after the whole class.
     */
    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    @Test
    public void startsLogsInAndShowsTheDefaultBasemapTiles() {
        AppDriver app = new AppDriver();
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));

        app.logIn("demo", "demo123");

        // A positive stored user id shows that the login reply was saved.
        app.waitFor("the login", () -> UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0);
        // The account flipper must be gone as well, not just the map shown.
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        // The default basemap (layer 1 of the stand-in's catalogue) is a tiled service on maps.example.
        app.waitFor("the default basemap's tiles", () -> StandinServer.served().stream()
                .anyMatch(path -> path.startsWith("maps.example/arcgis/rest/services/Topo/MapServer/tile/")));
        assertTrue(app.shows(R.id.map_center_coords));
    }
}
