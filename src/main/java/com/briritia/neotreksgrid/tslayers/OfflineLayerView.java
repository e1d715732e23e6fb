package com.briritia.neotreksgrid.tslayers;

import com.esri.android.map.TiledServiceLayer;

/**
 *
 * It's like TSLayerView, so there can be all, what TSLayerView has and modify stuff.
 * And this this stuff can be perfect-written for offline layer.
 *
 */
class OfflineLayerView {

    public boolean hidden;
    public double alpha;
    public TiledServiceLayer agsLayer;

    /**
     * Empty body: calling it changes no field.
     */
    public void clear() {

    }
}
