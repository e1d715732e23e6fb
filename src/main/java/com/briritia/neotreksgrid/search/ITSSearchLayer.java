package com.briritia.neotreksgrid.search;

import com.esri.android.map.GraphicsLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;

public abstract class ITSSearchLayer extends GraphicsLayer implements ILazyInitiable {

    protected OnLoadedListener onLoadedListener;

    /**
     * Get onLoadedListener.
     *
     * @return the onLoadedListener
     */
    public OnLoadedListener getOnLoadedListener() {
        return onLoadedListener;
    }

    /**
     * Set onLoadedListener.
     *
     * @param onLoadedListener the onLoadedListener to set
     */
    public void setOnLoadedListener(OnLoadedListener onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
    }

    public ITSSearchLayer(boolean initialize) {
        super(initialize);
    }

    /**
     * The layer's finished loading callback interface to customize the layer's post-load
     * requirements. The customized onLoadListener must implement the layerLoadingFinished abstract
     * method.
     */
    public interface OnLoadedListener {

        /**
         * Called whenever the loading of the layer is finished.
         */
        public abstract void layerLoadingFinished();
    }

}
