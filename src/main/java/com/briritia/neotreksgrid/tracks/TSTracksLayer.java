/*
 * Graphics layer that uses its name as its URL, registers the given status listener, keeps the map
 * view, and starts uninitialized but visible. Initialization waits for lazyInit, and later calls
 * do nothing once the layer reports itself initialized.
 */
package com.briritia.neotreksgrid.tracks;

import android.content.Context;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;

public class TSTracksLayer extends GraphicsLayer implements ILazyInitiable {

    MapView mapView;
    private Context context;

    public TSTracksLayer(MapView mapView, Context context, OnStatusChangedListener statusChangedListener) {
        super(false);
        super.setUrl(getName());
        setOnStatusChangedListener(statusChangedListener);
        this.mapView = mapView;

        setVisible(true);
        // The layer does not keep the passed-in context alive, only the application context; a
        // null context throws here.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "Tracks Graphics Layer";
    }

    @Override
    public void lazyInit() {
        if (!this.isInitialized()){
            super.initLayer();
        }
    }
}
