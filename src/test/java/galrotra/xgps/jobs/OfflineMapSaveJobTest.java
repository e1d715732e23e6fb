package galrotra.xgps.jobs;

import static galrotra.xgps.jobs.OfflineMapJobsTest.openSaveMap;
import static galrotra.xgps.jobs.OfflineMapJobsTest.saveMap;
import static galrotra.xgps.jobs.OfflineMapJobsTest.settle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.esri.android.map.Layer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** An offline map saved from the program's start, then drawn from the cache with the network cut (a JVM of its own: the tile cache outlives a test). */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapSaveJobTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void savedCellsTilesAreFetchedAndDrawnFromTheCacheOffline() {
        AppDriver app = openSaveMap();
        saveMap(app, "Missoula hunt");
        // Level 13 is far more detailed than the map draws: only the generator asks for it.
        assertTrue(StandinServer.served().stream().anyMatch(p -> p.startsWith("maps.example/arcgis/rest/services/Topo/MapServer/tile/13/")));
        app.click(R.id.cache_frame_done);
        settle(app);

        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        List<TSLayerView> layers = app.activity.getAllLayers();
        app.waitFor("the offline layers", () -> layers.stream().anyMatch(l -> l.getOfflineLayer() != null && l.getOfflineLayer().isVisible()));
        Layer offline = layers.stream().filter(l -> l.getOfflineLayer() != null && l.getOfflineLayer().isVisible()).findFirst().get().getOfflineLayer();
        int served = StandinServer.served().size();
        // The map keeps the tiles a layer got for drawing; a tile missing from the cache comes as none.
        Map<String, Bitmap> tiles = ReflectionHelpers.getField(offline, "tiles");
        app.waitFor("the saved tiles drawn", () -> {
            synchronized (tiles) {
                return tiles.values().stream().anyMatch(Objects::nonNull);
            }
        });
        assertTrue(StandinServer.served().subList(served, StandinServer.served().size()).stream().noneMatch(p -> p.contains("/tile/")));
    }
}
