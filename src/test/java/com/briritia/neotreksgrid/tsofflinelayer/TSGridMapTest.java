/*
 * Drives the ArcGIS MapView under Robolectric with the app's TSDummyLayer as its first layer. It
 * checks the order of status events, the resolution and scale the layer gives the map,
 * pixel-to-map conversion under rotation, saving and restoring state, and clamping to the minimum
 * scale. A second test adds a TSGrid for the GRID scheme and checks its tile graphics, hit testing
 * and tap selection through TSGridTouchHandler. It also checks that a finger drag pans the map and
 * reports each move to the pan listener.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.briritia.neotreksgrid.tsdummylayer.ITSDummyLayerDelegate;
import com.briritia.neotreksgrid.tsdummylayer.TSDummyLayer;
import com.briritia.neotreksgrid.tsdummylayer.TSGRIDTileInfo;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnPanListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The map stand-in through the app's dummy layer, GRID layer and GRID touch handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TSGridMapTest {

    /**
     * The equator's length on the web-Mercator sphere, 2 * pi * 6378137, about 40075016.69 m,
     * which is the full world width in map units.
     */
    private static final double WORLD = 2 * Math.PI * 6378137;

    /**
     * The status listener fills this on the main looper with "source status" strings, using "map"
     * for the map and the class name for each layer.
     */
    private final List<String> events = new ArrayList<>();
    private MapView map;
    private TSDummyLayer dummy;

    @Before
    public void setUp() {
        map = new MapView(RuntimeEnvironment.getApplication());
        map.layout(0, 0, 800, 600);
        map.setOnStatusChangedListener((source, status) ->
                events.add((source == map ? "map" : source.getClass().getSimpleName()) + " " + status));
        // The delegate reports an empty envelope as the current extent and says the network is
        // available.
        dummy = new TSDummyLayer(null, new ITSDummyLayerDelegate() {
            @Override
            public Envelope getCurrentMapExtent() {
                return new Envelope();
            }

            @Override
            public boolean getLastTimeNetworkAvailable() {
                return true;
            }
        });
        // Added first, so the map takes its spatial reference and extent from this layer.
        map.addLayer(dummy);
    }

    @Test
    public void mapTakesTheFirstLayersSpatialReferenceAndKeepsARealPosition() {
        // Status events come later, on the UI thread, each once.
        assertEquals(0, events.size());
        shadowOf(getMainLooper()).idle();
        // The dummy layer initializes before the map, and its LAYER_LOADED event comes only after
        // the map's INITIALIZED.
        assertEquals(Arrays.asList("TSDummyLayer INITIALIZED", "map INITIALIZED", "TSDummyLayer LAYER_LOADED"), events);

        // The dummy layer's world extent fits the 800 x 600 view.
        assertEquals(102100, map.getSpatialReference().getID());
        // The world square is WORLD wide in both directions. Fitting it into the shorter 600-pixel
        // side gives WORLD / 600, about 66791.69 m per pixel.
        double res = WORLD / 600;
        assertEquals(res, map.getResolution(), 1e-6);
        assertEquals(res * 96 / 0.0254, map.getScale(), 1e-3);
        // The view centre (400, 300) is the map's 0, 0. The point 100 pixels right and 100 pixels
        // up from it is 100 * res east and north, because screen y grows downward.
        Point p = map.toMapPoint(500, 200);
        assertEquals(100 * res, p.getX(), 1e-6);
        assertEquals(100 * res, p.getY(), 1e-6);

        // Rotated a quarter turn counter-clockwise, right of the centre is south.
        map.setRotationAngle(90);
        // After the quarter turn, screen point (500, 300), 100 pixels right of the centre, maps to
        // y = -100 * res.
        assertEquals(-100 * res, map.toMapPoint(500, 300).getY(), 1e-6);
        // toScreenPoint undoes toMapPoint under rotation, to within 1e-6 pixels.
        Point back = map.toScreenPoint(map.toMapPoint(123, 456));
        assertEquals(123, back.getX(), 1e-6);
        assertEquals(456, back.getY(), 1e-6);
        Envelope extent = new Envelope();
        map.getExtent().queryEnvelope(extent);
        // With the quarter turn, the extent's envelope swaps sides: the 600-pixel height now spans
        // x and the 800-pixel width spans y.
        assertEquals(600 * res, extent.getWidth(), 1e-3);
        assertEquals(800 * res, extent.getHeight(), 1e-3);

        // The retained string holds resolution, rotation and centre, and restoreState brings back
        // all three after the zoom to another scale.
        String state = map.retainState();
        map.zoomToScale(new Point(1000, 2000), 50000);
        assertEquals(50000, map.getScale(), 1e-6);
        assertEquals(1000, map.getCenter().getX(), 0);
        map.restoreState(state);
        assertEquals(res, map.getResolution(), 1e-6);
        assertEquals(90, map.getRotationAngle(), 0);
        assertEquals(0, map.getCenter().getY(), 1e-6);

        // Once a minimum scale is set, a request for the smaller scale 5e8 is clamped to
        // 147914381.
        map.setMinScale(147914381);
        map.setScale(5e8);
        assertEquals(147914381, map.getScale(), 1e-3);
    }

    @Test
    public void gridTilesAreHitTestedAndSelectedByTapAndTheMapDragsWithTheFinger() {
        TSTileInfo gridInfo = TSGRIDTileInfo.getGRIDTileInfo();
        // GRID level 10. Its tiles are 1024 pixels wide, so each tile spans 1024 * res map units.
        double res = gridInfo.getResolutions()[10];
        // The corner of GRID tiles 200 and 201 (columns) and 150 and 151 (rows) at level 10,
        // 1024-pixel tiles at this resolution.
        Point center = new Point(gridInfo.getOrigin().getX() + 201 * 1024 * res, gridInfo.getOrigin().getY() - 151 * 1024 * res);
        // Centring the 800 x 600 view on a tile corner leaves 400 and 300 pixels on each side,
        // less than one tile, so exactly four tiles are in view.
        map.zoomToResolution(center, res);

        // The grid gets the map, the GRID scheme, a context, ArrayList::new as its list factory
        // and a status listener that does nothing.
        TSGrid grid = new TSGrid(map, gridInfo, RuntimeEnvironment.getApplication(), ArrayList::new, (source, status) -> { });
        grid.lazyInit();
        map.addLayer(grid);
        grid.setVisible(true);
        // Once the grid is visible, updateGrid makes one graphic for each tile in view, 4 here.
        grid.updateGrid();
        assertEquals(4, grid.getNumberOfGraphics());

        // Below right of the corner lies column 201, row 151.
        int[] hits = grid.getGraphicIDs(500, 400, 1, 5);
        assertEquals(1, hits.length);
        Graphic hit = grid.getGraphic(hits[0]);
        assertEquals(hits[0], hit.getUid());
        // Each tile graphic carries its level, row and column as integer attributes.
        assertEquals(Arrays.asList(10, 151, 201), Arrays.asList(hit.getAttributeValue("level"), hit.getAttributeValue("row"), hit.getAttributeValue("col")));
        // 2 pixels right of the column border both tiles are within 3 pixels; at most 0 results is none.
        assertEquals(2, grid.getGraphicIDs(402, 400, 3, 5).length);
        assertArrayEquals(new int[0], grid.getGraphicIDs(500, 400, 1, 0));

        // A tap selects the tile under it, a second tap deselects it.
        grid.registerAsMapTouchListener();
        tap(500, 400);
        assertSame(TSGridTouchHandler.gridSelectedStyle, grid.getGraphic(hits[0]).getSymbol());
        // The selection is also stored by level, row and column, and getSelectedTile finds it that
        // way.
        assertNotNull(grid.getSelectedTile(10, 151, 201));
        tap(500, 400);
        assertSame(TSGridTouchHandler.gridUnselectedStyle, grid.getGraphic(hits[0]).getSymbol());
        assertNull(grid.getSelectedTile(10, 151, 201));

        // A drag of 50 pixels to the right moves the map 50 pixels west and reports the pan.
        List<String> pans = new ArrayList<>();
        map.setOnPanListener(new OnPanListener() {
            @Override
            public void prePointerMove(float fromx, float fromy, float tox, float toy) {
            }

            @Override
            public void postPointerMove(float fromx, float fromy, float tox, float toy) {
                pans.add("move " + (tox - fromx));
            }

            @Override
            public void prePointerUp(float fromx, float fromy, float tox, float toy) {
            }

            @Override
            public void postPointerUp(float fromx, float fromy, float tox, float toy) {
                pans.add("up " + (tox - fromx));
            }
        });
        // Each event comes 20 ms after the last at y = 300, moving from x = 400 to x = 450 in two
        // 25-pixel steps.
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, 400);
        touch(t + 20, MotionEvent.ACTION_MOVE, 425);
        touch(t + 40, MotionEvent.ACTION_MOVE, 450);
        touch(t + 60, MotionEvent.ACTION_UP, 450);
        // The content follows the finger 50 pixels to the right, so the centre moves 50 * res to
        // the west.
        assertEquals(center.getX() - 50 * res, map.getCenter().getX(), 1e-6);
        // Each report gives the total distance from the down point, 25 and then 50, not the size
        // of each step, and the up event gives the same 50.
        assertEquals(Arrays.asList("move 25.0", "move 50.0", "up 50.0"), pans);
    }

    /**
     * Sends a down event and, 50 ms later by event time, an up event at the same point, then runs
     * the main looper forward.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A single tap is confirmed once no second tap follows.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * All drag events share y = 300 and use the same down time and event time; only x and the
     * action change.
     */
    private void touch(long time, int action, float x) {
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 300, 0));
    }
}
