package com.briritia.neotreksgrid.tsdummylayer;

import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * The standard web-Mercator tiling that the map, the dummy layer and the offline layers share:
 * 256-pixel tiles at 96 dpi, counted from the world's top-left corner, levels 0 to 19, each level
 * halving the resolution of the one before. Level 0 is one tile for the whole world.
 */
public class TSDefaultTileInfo extends TSTileInfo {

    /**
     * Half the extent of the world in web Mercator, in metres: pi times the sphere radius 6378137.
     */
    static final double WORLD_HALF_EXTENT = Math.PI * 6378137;

    static final int DPI = 96;

    static final int LEVELS = 20;

    private static TSDefaultTileInfo defaultTileInfo;

    private TSDefaultTileInfo() {
        super(worldOrigin(), scales(resolutions(0, LEVELS)), resolutions(0, LEVELS), LEVELS, DPI,
                GridConstants.DefaultTileSize, GridConstants.DefaultTileSize, worldEnvelope());
    }

    public static synchronized TSDefaultTileInfo getDefaultTileInfo() {
        if (defaultTileInfo == null) {
            defaultTileInfo = new TSDefaultTileInfo();
        }
        return defaultTileInfo;
    }

    public SpatialReference getSpatialReference() {
        return SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
    }

    static Point worldOrigin() {
        return new Point(-WORLD_HALF_EXTENT, WORLD_HALF_EXTENT);
    }

    static Envelope worldEnvelope() {
        return new Envelope(-WORLD_HALF_EXTENT, -WORLD_HALF_EXTENT, WORLD_HALF_EXTENT, WORLD_HALF_EXTENT);
    }

    /**
     * Resolutions, in metres per pixel, of the default levels firstLevel to firstLevel + count - 1.
     * Level 0 spreads the world over 256 pixels: 156543.03... m per pixel.
     */
    static double[] resolutions(int firstLevel, int count) {
        double[] resolutions = new double[count];
        for (int i = 0; i < count; i++) {
            resolutions[i] = 2 * WORLD_HALF_EXTENT / GridConstants.DefaultTileSize / Math.pow(2, firstLevel + i);
        }
        return resolutions;
    }

    /**
     * The map scale of each resolution at 96 dpi (0.0254 m per inch).
     */
    static double[] scales(double[] resolutions) {
        double[] scales = new double[resolutions.length];
        for (int i = 0; i < resolutions.length; i++) {
            scales[i] = resolutions[i] * DPI / 0.0254;
        }
        return scales;
    }
}
