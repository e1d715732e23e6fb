// Stands in for the ArcGIS Runtime SDK for Android: a map layer, its settings, life cycle and status events.
package com.esri.android.map;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Layer {

    private static final AtomicLong IDS = new AtomicLong();

    /** The pool the layers fetch tiles and images on unless they give their own. */
    static final ExecutorService POOL = Executors.newFixedThreadPool(6, runnable -> {
        Thread thread = new Thread(runnable, "layer-pool");
        thread.setDaemon(true);
        return thread;
    });

    protected UserCredentials credentials;

    private final long id = IDS.incrementAndGet();
    private String url;
    private String name;
    private SpatialReference defaultSpatialReference;
    private Envelope fullExtent;
    private Envelope initialExtent;
    private double minScale;
    private double maxScale;
    private float opacity = 1;
    private float brightness;
    private float contrast;
    private float gamma;
    private volatile boolean visible = true;
    private volatile boolean initialized;
    private boolean initializedSent;
    private boolean loadedSent;
    private OnStatusChangedListener listener;
    volatile MapView map;

    /** Marks the layer initialized and reports INITIALIZED; subclasses load what they need first. */
    protected void initLayer() {
        initialized = true;
        changeStatus(STATUS.INITIALIZED);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Reports the status on the UI thread, after the current call: to the layer's own listener, or
     * else to its map's. INITIALIZED goes out once, in a map only once the map has a size; LAYER_LOADED
     * once, and only while in a map.
     */
    protected void changeStatus(final STATUS status) {
        new Handler(Looper.getMainLooper()).post(() -> deliver(status));
    }

    private void deliver(STATUS status) {
        MapView m = map;
        if (status == STATUS.INITIALIZED) {
            if (initializedSent) {
                return;
            }
            if (m != null && (m.getWidth() == 0 || m.getHeight() == 0)) {
                m.whenSized(() -> deliver(status)); // a map initializes its layers once it has a size
                return;
            }
            initializedSent = true;
            if (m != null) {
                m.adopt(this);
            }
        } else if (status == STATUS.LAYER_LOADED) {
            if (loadedSent || m == null) {
                return;
            }
            loadedSent = true;
        }
        OnStatusChangedListener target = listener != null ? listener : m != null ? m.statusListener : null;
        if (target != null) {
            target.onStatusChanged(this, status);
        }
        if (status == STATUS.INITIALIZED && m != null) {
            changeStatus(STATUS.LAYER_LOADED);
        }
    }

    /** Called by the map on the layer's addition. */
    void addedTo(MapView m) {
        map = m;
        if (initializedSent) {
            changeStatus(STATUS.LAYER_LOADED);
        }
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        this.listener = listener;
    }

    /** Draws the layer in the map's unrotated frame (see MapView.frameX); nothing by default. */
    void draw(Canvas canvas, MapView m) {
    }

    /** Drops the layer's pending work and drawn content. */
    public void recycle() {
    }

    public long getID() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getUrlHashCode() {
        return url == null ? 0 : url.hashCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The title shown for the layer: its name. */
    public String getTitle() {
        return getName();
    }

    public UserCredentials getCredentials() {
        return credentials;
    }

    /** The map's spatial reference while in a map, else the layer's own. */
    public SpatialReference getSpatialReference() {
        MapView m = map;
        return m != null && m.getSpatialReference() != null ? m.getSpatialReference() : defaultSpatialReference;
    }

    public SpatialReference getDefaultSpatialReference() {
        return defaultSpatialReference;
    }

    public void setDefaultSpatialReference(SpatialReference sr) {
        this.defaultSpatialReference = sr;
    }

    public Envelope getFullExtent() {
        return fullExtent;
    }

    protected void setFullExtent(Envelope extent) {
        this.fullExtent = extent;
    }

    protected Envelope getInitialExtent() {
        return initialExtent;
    }

    protected void setInitialExtent(Envelope extent) {
        this.initialExtent = extent;
    }

    /** The full extent, or for a layer without one the full extent of its map. */
    public Envelope getExtent() {
        MapView m = map;
        return fullExtent != null || m == null ? fullExtent : m.fullExtent;
    }

    /** The scale beyond which (zoomed out) the layer is not drawn; 0 for none. */
    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double scale) {
        this.minScale = scale;
    }

    /** The scale below which (zoomed in) the layer is not drawn; 0 for none. */
    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double scale) {
        this.maxScale = scale;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidate();
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        invalidate();
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public float getGamma() {
        return gamma;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    /** Tiles are drawn at the map's resolution, not the device's native one. */
    public boolean isRenderNativeResolution() {
        return false;
    }

    void invalidate() {
        MapView m = map;
        if (m != null) {
            m.postInvalidate();
        }
    }
}
