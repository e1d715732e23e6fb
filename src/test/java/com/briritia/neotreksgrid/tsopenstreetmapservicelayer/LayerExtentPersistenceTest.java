/*
 * Writes a TSOpenStreetMapServiceDefinition to a .def file and reads it back, checking that the
 * full extent, the empty initial extent and the tile origin survive. It also puts a
 * TSCacheEnvelope and a bare empty Envelope through plain Gson and checks that the coordinates
 * survive and that the empty envelope stays empty.
 */
package com.briritia.neotreksgrid.tsopenstreetmapservicelayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briritia.neotreksgrid.tsofflinelayer.TSCacheEnvelope;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.google.gson.Gson;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Extents and points survive the layer .def files (Jackson 1 beans) and the cache history (Gson). */
public class LayerExtentPersistenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void layerDefinitionFileKeepsExtentsAndTileOrigin() {
        TSOpenStreetMapServiceDefinition definition = new TSOpenStreetMapServiceDefinition();
        definition.fullExtent = new Envelope(-20037508.34, -19971868.88, 20037508.34, 19971868.88);
        // An empty envelope, which the read must keep empty with NaN coordinates instead of
        // turning it into zeros.
        definition.initialExtent = new Envelope();
        definition.tileOrigin = new Point(-20037508.34, 20037508.34);
        String path = new File(folder.getRoot(), "osm.def").getPath();

        definition.toJsonFile(path);
        TSOpenStreetMapServiceDefinition read = TSOpenStreetMapServiceDefinition.fromJsonFile(path);

        assertEquals(-20037508.34, read.fullExtent.getXMin(), 0);
        assertEquals(19971868.88, read.fullExtent.getYMax(), 0);
        assertTrue(read.initialExtent.isEmpty());
        assertTrue(Double.isNaN(read.initialExtent.getXMin()));
        assertEquals(20037508.34, read.tileOrigin.getY(), 0);
    }

    @Test
    public void cacheEnvelopeGoesThroughGsonEvenWhenEmpty() {
        Gson gson = new Gson();
        TSCacheEnvelope area = new TSCacheEnvelope();
        area.envelope = new Envelope(-100, -50, 300, 150);

        TSCacheEnvelope read = gson.fromJson(gson.toJson(area), TSCacheEnvelope.class);
        assertEquals(300, read.envelope.getXMax(), 0);
        // The centre y is worked out from the read bounds: (-50 + 150) / 2 = 50.
        assertEquals(50, read.envelope.getCenterY(), 0);

        // Gson refuses NaN, and the cache history stores a new Envelope() for a saved map without one.
        Envelope empty = gson.fromJson(gson.toJson(new Envelope()), Envelope.class);
        assertTrue(empty.isEmpty());
        // Merging into the empty envelope takes over the other envelope's bounds, so xmin becomes
        // -100.
        empty.merge(area.envelope);
        assertEquals(-100, empty.getXMin(), 0);
    }
}
