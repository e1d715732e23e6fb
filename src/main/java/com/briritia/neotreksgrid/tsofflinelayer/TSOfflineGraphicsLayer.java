/*
 * Map layer that shows one marker for each cached download of the current user. It starts hidden
 * and uninitialised. lazyInit initialises it once and fills it. update rebuilds every marker from
 * the stored cache history, but only while the layer is both initialised and visible, so it must
 * be called again after the layer is shown.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.briritia.neotreksgrid.R;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tsmarkups.SymbolHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TSOfflineGraphicsLayer extends GraphicsLayer implements ILazyInitiable {

    ITSOfflineGraphicsLayerDelegate delegate;

    MapView mapView;

    private Context context;

    /**
     * The layer's url is set to its display name, and the layer starts hidden.
     */
    public TSOfflineGraphicsLayer(MapView mapView, Context context, OnStatusChangedListener statusChangedListener, ITSOfflineGraphicsLayerDelegate delegate) {
        super(false);
        super.setUrl(getName());
        this.setOnStatusChangedListener(statusChangedListener);
        this.delegate = delegate;
        this.mapView = mapView;
        this.setVisible(false);
        // Keeps the application context instead of the one passed in, so the layer does not hold
        // on to the caller's context.
        this.context = context.getApplicationContext();

    }

    @Override
    public String getName() {
        return "Offline Graphics Layer";
    }

    public void update() {
        if (isInitialized() && this.isVisible()) {
            // All graphics are removed first. A null or empty history therefore leaves the layer
            // empty rather than stale.
            this.removeAll();
            List<TSCacheHistory> tsCacheHistoryArray = TSCacheHistory.getCacheHistory(delegate.getUserId());
            if ((tsCacheHistoryArray != null) && (tsCacheHistoryArray.size() > 0)) {
                List<Graphic> graphics = new ArrayList<Graphic>();

                for (TSCacheHistory cacheHistory : tsCacheHistoryArray) {
                    //GET Icon
                    BitmapDrawable drawable = SymbolHelper.getInstance().getIcon(R.drawable.offline_graphics_layer_download_indicator, this.context);

                    PictureMarkerSymbol pinStyle = new PictureMarkerSymbol(this.context, drawable);

                    Map<String, Object> attributes = new HashMap<String, Object>();
                    // The "ID" attribute carries the entry's database id, so a tapped marker can
                    // be mapped back to its cache record.
                    attributes.put("ID", cacheHistory.getDbID());

                    // Each marker is placed at the centre of the cached area's envelope.
                    Graphic graphic = new Graphic(cacheHistory.getEnvelope().getCenter(), pinStyle, attributes);
                    graphics.add(graphic);
                }

                Graphic[] objects = graphics.toArray(new Graphic[0]);
                this.addGraphics(objects);
            }
        }
    }

    @Override
    public void lazyInit() {
        // Only the first call initialises and fills the layer; later calls do nothing.
        if (!isInitialized()) {
            super.initLayer();
            this.update();
        }
    }
}
