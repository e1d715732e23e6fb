/*
 * Abstract base for graphics layers that adds reload, unit and map-touch registration hooks for
 * subclasses, and holds one optional listener to be told when the layer's graphics have finished
 * loading.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.android.map.GraphicsLayer;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;

public abstract class ITSGraphicsLayer extends GraphicsLayer implements ILazyInitiable  {

    /**
     * Only one listener is held, and setting another replaces it; the field is protected so
     * subclasses can call it directly.
     */
    protected OnLoadedListener onLoadedListener;

    public abstract void reload();

    public abstract void setUnit(TSUnits units);
    public abstract TSUnits getUnit();

    public abstract void registerAsMapTouchListener();

    public ITSGraphicsLayer(boolean opt) {
        // The flag is passed straight to the GraphicsLayer constructor.
        super(opt);
    }

    public OnLoadedListener getOnLoadedListener() {
        return onLoadedListener;
    }

    public void setOnLoadedListener(OnLoadedListener onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
    }

    /**
     * Listeners binded to receive notifications when the graphics are loaded.
     */
    public static interface OnLoadedListener {
        public void layerLoadingFinished();
    }
}
