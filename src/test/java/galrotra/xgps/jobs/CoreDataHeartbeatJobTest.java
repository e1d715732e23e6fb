/*
 * Logs in on a simulated Wi-Fi connection against StandinServer, waits for the core-data load to
 * fill the local database read through ONXDBHelper, then asserts each table's row count and the
 * requests served. It then changes a basemap on the server and calls heartbeatAction directly on
 * the heartbeat the loader registered, waiting until the new description reaches the Layers table.
 * The network must be set before AppDriver starts the app. The heartbeat must have stopped
 * executing before the counts are read, so that they are stable.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.coredataloader.HeartBeat;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import galrotra.xgps.AppDriver;
import standin.StandinServer;

/** Job: core-data load and heartbeat (MapFragment.initializeMap → CoreDataLoader). */
@RunWith(RobolectricTestRunner.class)
public class CoreDataHeartbeatJobTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    private static int rows(String sql) {
        return ONXDBHelper.getInstance().countRecords(sql);
    }

    private static HeartBeat heartbeat(AppDriver app) {
        // Takes the first entry the loader's heartbeat map yields; next() throws
        // NoSuchElementException if none is registered, so the test calls this only once the
        // login, tags and access are in.
        return CoreDataLoader.getInstance(app.activity).getHeartbeats().values().iterator().next();
    }

    @Test
    public void theCoreDataComeIntoTheLocalDatabaseAndAHeartbeatBringsAServerChange() {
        // On Wi-Fi, where the app downloads the icon images.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before AppDriver is built, so the app sees a connected Wi-Fi network from its start.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the login", () -> UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0);
        app.waitFor("the tags and the access", () -> rows("SELECT * FROM Tags") == 2 && rows("SELECT * FROM UserAccess WHERE UserID = 1") == 1);
        // The counts below are read only after the heartbeat stops executing, so a running load
        // can't change them between asserts.
        app.waitFor("the heartbeat's end", () -> !heartbeat(app).isExecuting());

        assertTrue(UserDefaults.getInstance(app.activity).getBoolean("ONXICDLoaded", false));
        assertTrue(StandinServer.served().contains("server.example/CoreData/GetICDSecureKey"));
        assertEquals(3, rows("SELECT * FROM Layers WHERE IsBasemap = 1"));
        assertEquals(2, rows("SELECT * FROM Bundles"));
        assertEquals(2, rows("SELECT * FROM Products"));
        assertEquals(2, rows("SELECT * FROM Memberships"));
        assertEquals(4, rows("SELECT * FROM Icons"));
        assertTrue(StandinServer.served().contains("server.example/CoreData/icons/geticon/elk.png"));
        assertEquals(6, rows("SELECT * FROM SortLists"));

        // A change on the server comes with the next heartbeat (the timer's call).
        StandinServer.change("basemaps", 3, "Description", "Changed on the server");
        CoreDataLoader.getInstance(app.activity).heartbeatAction(heartbeat(app));
        // Matches only once the heartbeat has written the changed Description to the row with
        // LayerID 3, the same id passed to change.
        app.waitFor("the changed basemap", () -> rows("SELECT * FROM Layers WHERE LayerID = 3 AND Description = 'Changed on the server'") == 1);
    }
}
