package com.briritia.neotreksgrid.tslayers;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.tsdummylayer.TSDefaultTileInfo;
import com.briritia.neotreksgrid.tsofflinelayer.TSTileInfo;
import com.briritia.utils.Log;

public class TSLayerUtil {

    /**
     * this method change TileInfo LOD object with lod, value from TSDefaultTileInfo class
     * because it's default, we can access to TSDefaultTileInfo.getDefaultTileInfo, if not,
     * it's better to call TSDefaultTileInfo.setDefaultTileInfo first.
     *
     * @param originalInfo TileInfo LOD object to change
     * @param originalExtend Envelope object to change
     * @return new TileInfo LOD object, with our className
     */
    public static TSTileInfo overwriteLODStuff(TiledServiceLayer.TileInfo originalInfo, Envelope originalExtend) {

        // The default tile info must be set beforehand. Scales, resolutions and levels come from
        // it; origin, DPI, tile size and extent come from the original.
        TSDefaultTileInfo source = TSDefaultTileInfo.getDefaultTileInfo();

        TSTileInfo tsTileInfo = new TSTileInfo(originalInfo.getOrigin(),
                        source.getScales(),
                        source.getResolutions(),
                        source.getLevels(),
                        originalInfo.getDPI(),
                        originalInfo.getTileWidth(),
                        originalInfo.getTileHeight(),
                        originalExtend);

        return tsTileInfo;
    }

    public static void setScales(TiledServiceLayer layer, TSTileInfo lods) {

        double[] scales = lods.getScales();

        // Assumes scales run largest first. For example, [100000, 50000, 1000] gives min 100000
        // and max 1000. An empty array leaves the layer's scales unchanged.
        if (scales.length > 0) {

            layer.setMinScale(scales[0]);
            layer.setMaxScale(scales[scales.length - 1]);
        }

        // Logged even when no scales were set.
        Log.d("Layer", "Setting TSDefaultTileInfo for: %s", layer.getUrl());
    }
}
