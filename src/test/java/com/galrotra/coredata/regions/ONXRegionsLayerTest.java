/*
 * Builds an ONXRegionsLayer whose delegate only counts down a latch on load, then waits for that
 * load before making any query. It first asks the layer for the default region's features, then
 * opens the geodatabase the layer copied into the cache temp path and runs area queries on it
 * directly. ResultFuture turns the callback-style query API into a blocking get, so every query is
 * checked in order on the test thread.
 */
package com.galrotra.coredata.regions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;
import com.galrotra.xgps.ONXAppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The regions layer loads the shipped regions file and answers region queries from it. */
@RunWith(RobolectricTestRunner.class)
public class ONXRegionsLayerTest {

    /**
     * Lat/lon reference, used to check the label point and to build the query box in degrees.
     */
    private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);
    /**
     * The reference the region polygons and the copied file's geometries are in.
     */
    private static final SpatialReference WEB_MERCATOR =
            SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);

    @Test
    public void answersTheDefaultRegionAndAreaQueriesFromTheShippedFile() throws Exception {
        // Count of one, released only by regionsLayerDidLoad. If loading fails nothing counts it
        // down, so the await below times out after 10 seconds and the assertion fails.
        final CountDownLatch loaded = new CountDownLatch(1);
        ONXRegionsLayer layer = new ONXRegionsLayer(new ONXRegionsDelegate() {
            @Override
            public void regionsLayerDidLoad(ONXRegionsLayer regionsLayer) {
                loaded.countDown();
            }

            // Unused by this test; the queries below receive their results through ResultFuture
            // instead.
            @Override
            public void didFinishRegionsQuery(ONXRegionsOperation op, boolean result) {
            }

            @Override
            public void regionsLayerLoadFailed() {
            }

            @Override
            public void featureLayerInitialized() {
            }
        }, RuntimeEnvironment.getApplication());
        // await returns false on timeout, which turns a hung load into a failed assertion.
        assertTrue("regions file loaded", loaded.await(10, TimeUnit.SECONDS));

        ResultFuture byRegion = new ResultFuture();
        layer.getFeaturesForRegionUID(ONXAppConstants.DEFAULT_REGION, byRegion);
        // Blocks for up to 10 seconds waiting for the callback.
        List<Feature> features = byRegion.features();
        assertEquals(1, features.size());
        Feature region = features.get(0);
        // REGION comes back as a short, so the constant is cast to short; a boxed Integer would
        // not equal the Short value.
        assertEquals((short) ONXAppConstants.DEFAULT_REGION, region.getAttributeValue("REGION"));
        assertEquals((short) 0, region.getAttributeValue("LEVEL"));
        assertEquals("United States", region.getAttributeValue("NAME"));
        // The polygon comes in web Mercator; its label point lies in the lower 48 states.
        Point label = (Point) GeometryEngine.project(
                GeometryEngine.getLabelPointForPolygon((Polygon) region.getGeometry(), WEB_MERCATOR), WEB_MERCATOR, WGS84);
        // The bounds are a lon/lat box around the lower 48 states, checked after projecting the
        // label point back to WGS84.
        assertTrue(label.getX() > -124.85 && label.getX() < -66.88 && label.getY() > 24.4 && label.getY() < 49.38);

        // The area query the regions operations make, on the file the layer copied out of the assets:
        // Missoula lies in Montana, a box around the Yellowstone corner touches three states.
        File copy = new File(GetCachePath.getInstance(RuntimeEnvironment.getApplication()).getTempPath(), "regions.geodatabase");
        // Opens the file the layer wrote while loading, separate from the layer itself.
        Geodatabase geodatabase = new Geodatabase(copy.getPath());
        // The point is projected into web Mercator first. The expected list fixes both the
        // features and the order the table returns them in.
        assertEquals(List.of("United States", "Montana"), names(geodatabase, GeometryEngine.project(-113.99, 46.87, WEB_MERCATOR)));
        // The box is given in degrees and projected, because the table's geometries are in web
        // Mercator.
        Envelope corner = (Envelope) GeometryEngine.project(new Envelope(-111.5, 44.0, -110.5, 44.8), WGS84, WEB_MERCATOR);
        assertEquals(List.of("United States", "Montana", "Idaho", "Wyoming"), names(geodatabase, corner));
    }

    /**
     * Runs a geometry-only query on the first table of the geodatabase and returns each feature's
     * NAME in the order the query delivers them.
     */
    private static List<String> names(Geodatabase geodatabase, Geometry area) throws Exception {
        QueryParameters query = new QueryParameters();
        query.setGeometry(area);
        ResultFuture result = new ResultFuture();
        geodatabase.getGeodatabaseTables().get(0).queryFeatures(query, result);
        List<String> names = new ArrayList<String>();
        for (Feature feature : result.features()) {
            names.add((String) feature.getAttributeValue("NAME"));
        }
        return names;
    }

    /** The features a query delivers to its callback. */
    private static final class ResultFuture extends CompletableFuture<FeatureResult> implements CallbackListener<FeatureResult> {

        /**
         * Completing the future wakes the thread blocked in features().
         */
        @Override
        public void onCallback(FeatureResult result) {
            complete(result);
        }

        /**
         * The error surfaces from get() as an ExecutionException that wraps it.
         */
        @Override
        public void onError(Throwable error) {
            completeExceptionally(error);
        }

        /**
         * get throws a TimeoutException after 10 seconds; FeatureResult iterates as plain Objects,
         * so each item is cast to Feature.
         */
        List<Feature> features() throws Exception {
            List<Feature> features = new ArrayList<Feature>();
            for (Object feature : get(10, TimeUnit.SECONDS)) {
                features.add((Feature) feature);
            }
            return features;
        }
    }
}
