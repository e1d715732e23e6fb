/*
 * Starts a local HTTP server that answers a map service's f=json description and its tile
 * requests. It then initializes a TSTiledMapServiceLayer subclass against that server and draws it
 * in a MapView. A latch holds back tile replies so the test can see which tiles are pending, then
 * releases them. It then checks that fetched tiles are kept, that clearTiles makes them be
 * requested again and that cancelAllOperations empties the pending set. The server's handler
 * threads and the test thread share tileRequests and gate.
 */
package com.briritia.neotreksgrid.tstiledmapservicelayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Point;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tiled layer stand-in through the app's TSTiledMapServiceLayer, against a local map service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TSTiledMapServiceLayerTest {

    /**
     * Half the web-Mercator world width, pi * 6378137, about 20037508.34 m; the service's full
     * extent and tile origin are built from it.
     */
    private static final double HALF = Math.PI * 6378137;
    /**
     * PNG bytes sent as the body of every tile reply.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** Shows the layer's pending requests. */
    static class Probe extends TSTiledMapServiceLayer {
        /**
         * Passes null for the two middle constructor arguments.
         */
        Probe(String url, OnStatusChangedListener listener, Context context) {
            super(url, listener, null, null, context);
        }

        /**
         * Returns a copy, so later changes to pending cannot alter a set that the test is
         * comparing.
         */
        Set<String> pendingKeys() {
            return new HashSet<>(pending.keySet());
        }
    }

    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> tileRequests = Collections.synchronizedList(new ArrayList<>());
    /** Tile replies wait for this gate. */
    private volatile CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String url;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/arcgis/rest/services/Topo/MapServer", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each tile request records the part after /tile/, which is level/row/col, then waits
            // up to 10 seconds on the gate before replying.
            if (path.contains("/tile/")) {
                tileRequests.add(path.substring(path.indexOf("/tile/") + 6));
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                send(exchange, PNG);
            } else if ("f=json".equals(exchange.getRequestURI().getQuery())) {
                send(exchange, serviceJson().getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        // A thread pool lets several tile requests wait on the gate at the same time instead of
        // one blocked handler holding up the rest.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/arcgis/rest/services/Topo/MapServer";
    }

    @After
    public void stopService() {
        // Opening the gate first frees any handler still waiting, so none of them waits out its 10
        // seconds.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void initializationReadsTheServiceAndTilesAreRequestedUnderTheirPendingKeys() throws Exception {
        List<STATUS> statuses = new ArrayList<>();
        Probe layer = new Probe(url, (source, status) -> statuses.add(status), RuntimeEnvironment.getApplication());
        // The assertions right after this call read the parsed service description, so initLayer
        // must have read it before it returns.
        layer.initLayer();
        assertTrue(layer.isInitialized());
        assertEquals(102100, layer.getDefaultSpatialReference().getID());
        assertTrue(layer.getTileInfo() instanceof TSTileInfo);
        assertEquals("Roads", layer.getAllLayers()[0].getName());
        assertTrue(layer.getCapabilities().isDataSupported());
        shadowOf(getMainLooper()).idle();
        // INITIALIZED is delivered on the main looper, exactly once.
        assertEquals(Arrays.asList(STATUS.INITIALIZED), statuses);

        // A delegate proxy that answers true to every boolean method and null to everything else.
        layer.setMapServiceDelegate((TSMapServiceDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TSMapServiceDelegate.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null));
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        map.layout(0, 0, 512, 128);
        map.addLayer(layer);
        // At level 2 a 512 x 128 view centred 1.25 tiles right of and 1.5 tiles below the top left
        // corner covers columns 0 to 2 of row 1.
        double res = layer.getTileInfo().getResolutions()[2];
        // At this level a tile is 256 pixels, so the view is 2 tiles wide and half a tile tall.
        // Its x therefore runs from 0.25 to 2.25 tiles and its y from 1.25 to 1.75 tiles below the
        // top.
        map.zoomToResolution(new Point(-HALF + 1.25 * 256 * res, HALF - 1.5 * 256 * res), res);
        Bitmap screen = Bitmap.createBitmap(512, 128, Bitmap.Config.ARGB_8888);
        // Drawing makes the layer request the tiles in view.
        map.draw(new Canvas(screen));

        // Each pending key is the URL hash code, a comma, then level.col.row.
        String hash = layer.getUrlHashCode() + ",";
        assertEquals(new HashSet<>(Arrays.asList(hash + "2.0.1", hash + "2.1.1", hash + "2.2.1")), layer.pendingKeys());
        // getTile asks for tile/level/row/col while the key reads level.col.row.
        waitFor(() -> tileRequests.size() == 3);
        // So the key 2.2.1 and the request 2/1/2 name the same tile, column 2 of row 1.
        assertEquals(new HashSet<>(Arrays.asList("2/1/0", "2/1/1", "2/1/2")), new HashSet<>(tileRequests));

        gate.countDown();
        // Once the gate opens the replies arrive, and each finished tile leaves pending.
        waitFor(() -> layer.pendingKeys().isEmpty());
        // Fetched tiles are kept: drawing again asks for nothing; after clearTiles it asks again.
        map.draw(new Canvas(screen));
        assertTrue(layer.pendingKeys().isEmpty());
        // A new closed gate keeps the requests made after clearTiles pending long enough to be
        // counted.
        gate = new CountDownLatch(1);
        layer.clearTiles();
        map.draw(new Canvas(screen));
        assertEquals(3, layer.pendingKeys().size());
        // Cancelling drops every pending request.
        layer.cancelAllOperations();
        assertTrue(layer.pendingKeys().isEmpty());
    }

    /**
     * Builds a service description with 20 levels of 256-pixel tiles. The resolutions start at 2 *
     * HALF / 256 at level 0 and halve at each level, the same ladder as the default web-Mercator
     * scheme, with scale = resolution * 96 / 0.0254.
     */
    private static String serviceJson() {
        StringBuilder lods = new StringBuilder();
        for (int level = 0; level < 20; level++) {
            double res = 2 * HALF / 256 / Math.pow(2, level);
            lods.append(level == 0 ? "" : ",").append("{\"level\":").append(level).append(",\"resolution\":").append(res)
                    .append(",\"scale\":").append(res * 96 / 0.0254).append('}');
        }
        return "{\"mapName\":\"Topo\",\"capabilities\":\"Map,Query,Data\",\"spatialReference\":{\"wkid\":102100},"
                + "\"fullExtent\":{\"xmin\":" + -HALF + ",\"ymin\":" + -HALF + ",\"xmax\":" + HALF + ",\"ymax\":" + HALF + "},"
                + "\"initialExtent\":{\"xmin\":-1000000,\"ymin\":-1000000,\"xmax\":1000000,\"ymax\":1000000},"
                + "\"layers\":[{\"id\":0,\"name\":\"Roads\",\"parentLayerId\":-1,\"defaultVisibility\":true}],"
                + "\"tileInfo\":{\"rows\":256,\"cols\":256,\"dpi\":96,\"origin\":{\"x\":" + -HALF + ",\"y\":" + HALF + "},"
                + "\"lods\":[" + lods + "]}}";
    }

    private static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
        // The content length is set before the body is written, and closing the response stream in
        // try-with-resources ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds in all, then asserts the condition, so a
     * timeout ends in a failed assertion instead of a hang.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
