package com.briritia.neotreksgrid.tsdummylayer;

import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;

/**
 * The GRID tiling of offline maps: 1024-pixel tiles on the origin of the default tiling, GRID level
 * n at the resolution of default level n + 1. A GRID tile thus covers the 4 x 4 default tiles of
 * level n + 1 at rows 4 * row to 4 * row + 3 and columns 4 * column to 4 * column + 3, which is how
 * the cache generator and the 1024-to-256 tile conversion split it.
 */
public class TSGRIDTileInfo extends TSTileInfo {

    private static final int LEVELS = TSDefaultTileInfo.LEVELS - 1;

    private static TSGRIDTileInfo gridTileInfo;

    private TSGRIDTileInfo() {
        super(TSDefaultTileInfo.worldOrigin(), TSDefaultTileInfo.scales(TSDefaultTileInfo.resolutions(1, LEVELS)),
                TSDefaultTileInfo.resolutions(1, LEVELS), LEVELS, TSDefaultTileInfo.DPI,
                GridConstants.GRIDTileSize, GridConstants.GRIDTileSize, TSDefaultTileInfo.worldEnvelope());
    }

    public static synchronized TSGRIDTileInfo getGRIDTileInfo() {
        if (gridTileInfo == null) {
            gridTileInfo = new TSGRIDTileInfo();
        }
        return gridTileInfo;
    }
}
