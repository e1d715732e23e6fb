/*
 * Checks the default web-Mercator tile scheme and the GRID scheme against one fixed point. It
 * builds a TSTileInfo for a tiny envelope around the point and reads the single tile that each
 * level covers. It also checks the default scheme's resolution ladder, origin and DPI, and that
 * one GRID tile at level 9 covers exactly a 4 by 4 block of default tiles at level 10.
 */
package com.briritia.neotreksgrid.tsdummylayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briritia.neotreksgrid.tslayers.TSLayerUtil;
import com.briritia.neotreksgrid.tsofflinelayer.AGSLOD;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.esri.core.geometry.Envelope;

import org.junit.Test;

/**
 * Tile level, row and column of a known point (Denver, 104.9903 W 39.7392 N) under the default
 * web-Mercator tiling, and the GRID tiling that the offline caches split into it.
 */
public class TileSchemesTest {

    // Denver in web Mercator (102100).
    private static final double X = -11687466.734233031;
    private static final double Y = 4828115.596032434;

    private static TSTileInfo tilesAroundDenver(TSTileInfo scheme) {
        // A 0.02-unit square around the point falls inside one tile at every level, so each LOD's
        // start and end row match, and so do its start and end columns.
        return new TSTileInfo(scheme, new Envelope(X - 0.01, Y - 0.01, X + 0.01, Y + 0.01));
    }

    /**
     * Asserts that the LOD at list index level reports that level and a range of exactly one tile
     * at the given row and column.
     */
    private static void assertTile(TSTileInfo info, int level, int row, int column) {
        AGSLOD lod = info.getLods().get(level);
        assertEquals(level, lod.level);
        assertEquals("row at level " + level, row, lod.startTileRow);
        assertEquals("row at level " + level, row, lod.endTileRow);
        assertEquals("column at level " + level, column, lod.startTileColumn);
        assertEquals("column at level " + level, column, lod.endTileColumn);
    }

    @Test
    public void knownPointFallsInTheStandardWebMercatorTiles() {
        TSDefaultTileInfo tiling = TSDefaultTileInfo.getDefaultTileInfo();
        TSTileInfo info = TSLayerUtil.overwriteLODStuff(tiling, new Envelope(X - 0.01, Y - 0.01, X + 0.01, Y + 0.01));

        assertEquals(20, info.getLods().size());
        assertEquals(256, info.getTileWidth());
        assertTile(info, 0, 0, 0);
        // Each level down doubles both indices and adds a child offset of 0 or 1. Traced from
        // level 10 to level 15: 388 * 32 + 20 = 12436 and 213 * 32 + 11 = 6827. Traced on to level
        // 19: 12436 * 16 + 3 = 198979 and 6827 * 16 + 8 = 109240.
        assertTile(info, 10, 388, 213);
        assertTile(info, 15, 12436, 6827);
        assertTile(info, 19, 198979, 109240);

        Envelope tile = tiling.envelopeForTileAtLevel(10, 388, 213);
        // The bounds are half-open in opposite ways: x includes the left edge, and y includes the
        // top edge, because rows count down from the top.
        assertTrue(tile.getXMin() <= X && X < tile.getXMax() && tile.getYMin() < Y && Y <= tile.getYMax());
        // The width is 256 pixels times the level-10 resolution: 156543.03392804097 / 1024 * 256 =
        // 39135.758...
        assertEquals(39135.75848201024, tile.getWidth(), 1e-6);
    }

    @Test
    public void resolutionsHalveFromTheWholeWorldOnOneTile() {
        TSDefaultTileInfo tiling = TSDefaultTileInfo.getDefaultTileInfo();

        // Level 0 puts the whole 2 * pi * 6378137 m world on one 256-pixel tile, and 40075016.686
        // / 256 = 156543.034. Each level halves this, so level 10 divides it by 2^10 = 1024.
        assertEquals(156543.03392804097, tiling.getResolutions()[0], 1e-8);
        assertEquals(156543.03392804097 / 1024, tiling.getResolutions()[10], 1e-8);
        // Scale is resolution times 96 pixels per inch, divided by 0.0254 metres per inch.
        assertEquals(tiling.getResolutions()[10] * 96 / 0.0254, tiling.getScales()[10], 1e-6);
        assertEquals(96, tiling.getDPI());
        // The origin is the top-left corner of the world square, half the circumference,
        // 20037508.34 m, from the centre in each direction.
        assertEquals(-20037508.342789244, tiling.getOrigin().getX(), 1e-6);
        assertEquals(20037508.342789244, tiling.getOrigin().getY(), 1e-6);
        assertEquals(102100, tiling.getSpatialReference().getID());
    }

    @Test
    public void gridTileCoversFourByFourDefaultTilesOneLevelDown() {
        TSGRIDTileInfo grid = TSGRIDTileInfo.getGRIDTileInfo();
        TSDefaultTileInfo tiling = TSDefaultTileInfo.getDefaultTileInfo();

        // GRID has one level fewer and 1024-pixel tiles, and its level 9 uses the default level-10
        // resolution, so one GRID tile spans 4 default tiles each way.
        assertEquals(19, grid.getLods().size());
        assertEquals(1024, grid.getTileWidth());
        assertEquals(tiling.getResolutions()[10], grid.getResolutions()[9], 0);
        // 97 and 53 are the default level-10 row 388 and column 213 divided by 4 and rounded down
        // (213 / 4 = 53.25).
        assertTile(tilesAroundDenver(grid), 9, 97, 53);

        Envelope gridTile = grid.envelopeForTileAtLevel(9, 97, 53);
        Envelope topLeft = tiling.envelopeForTileAtLevel(10, 4 * 97, 4 * 53);
        Envelope bottomRight = tiling.envelopeForTileAtLevel(10, 4 * 97 + 3, 4 * 53 + 3);
        // The GRID tile's top-left corner must match default tile (388, 212), and its bottom-right
        // corner must match default tile (391, 215).
        assertEquals(topLeft.getXMin(), gridTile.getXMin(), 1e-6);
        assertEquals(topLeft.getYMax(), gridTile.getYMax(), 1e-6);
        assertEquals(bottomRight.getXMax(), gridTile.getXMax(), 1e-6);
        assertEquals(bottomRight.getYMin(), gridTile.getYMin(), 1e-6);
    }
}
