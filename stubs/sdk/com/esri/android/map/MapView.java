// Stands in for the ArcGIS Runtime SDK for Android: the map, a ViewGroup that keeps and draws the map state.
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.WebMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The position is a centre, a resolution (map units per pixel) and a rotation (degrees,
 * counter-clockwise); with the view size they give the extent and the screen/map conversions.
 */
public class MapView extends ViewGroup {

    private static final double METRES_PER_INCH = 0.0254;
    private static final int DPI = 96;

    private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();
    private volatile SpatialReference spatialReference;
    /** The full extent of the layer that gave the map its spatial reference. */
    volatile Envelope fullExtent;
    private volatile double centerX = Double.NaN;
    private volatile double centerY = Double.NaN;
    private volatile double resolution = Double.NaN;
    private volatile double rotation;
    private double minScale;
    /** An extent to fit once the view has a size. */
    private Envelope pendingExtent;
    private boolean positioned;
    private boolean loaded;
    private int background = Color.LTGRAY;
    private boolean paused;
    /** Initialization reports held until the view has a size. */
    private final List<Runnable> unsized = new ArrayList<Runnable>();
    private Runnable unsizedInitialized;

    OnStatusChangedListener statusListener;
    OnPanListener panListener;
    OnZoomListener zoomListener;
    OnLongPressListener longPressListener;
    OnPinchListener pinchListener;
    private Callout callout;
    private LocationDisplayManager locationDisplayManager;
    private final Grid grid = new Grid();

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MapView(Context context, MapOptions options) {
        this(context);
    }

    /** A map in the spatial reference, showing the extent. */
    public MapView(Context context, SpatialReference sr, Envelope extent) {
        this(context);
        spatialReference = sr;
        fullExtent = extent;
        fit(extent, 0);
    }

    /** Web maps are not loaded by the stand-in: these give an empty map. */
    public MapView(Context context, WebMap webMap, BaseMap baseMap, String bingMapsKey, OnMapEventListener listener) {
        this(context);
    }

    public MapView(Context context, WebMap webMap, String bingMapsKey, OnMapEventListener listener) {
        this(context);
    }

    public MapView(Context context, String url, UserCredentials credentials, String bingMapsKey, OnMapEventListener listener) {
        this(context);
    }

    public MapView(Context context, String url, String user, String password) {
        this(context);
    }

    public MapView(Context context, String url, String user, String password, String bingMapsKey) {
        this(context);
    }

    public MapView(Context context, String url, String user, String password, String bingMapsKey, OnMapEventListener listener) {
        this(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    // ----- layers

    /** Adds the layer on top; returns its id, or 0 when it is null or already in the map. */
    public int addLayer(Layer layer) {
        return addLayer(layer, layers.size());
    }

    public int addLayer(Layer layer, int index) {
        if (layer == null || layers.contains(layer)) {
            return 0;
        }
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
        layer.addedTo(this);
        if (layer.isInitialized()) {
            adopt(layer);
        }
        postInvalidate();
        return (int) layer.getID();
    }

    public void removeLayer(Layer layer) {
        if (layers.remove(layer)) {
            layer.map = null;
            postInvalidate();
        }
    }

    /** Bottom first. */
    public Layer[] getLayers() {
        return layers.toArray(new Layer[0]);
    }

    /**
     * The first initialized layer with a spatial reference gives the map its spatial reference and,
     * unless a position was set, its initial (else full) extent; the map then reports INITIALIZED
     * once the view has a size.
     */
    synchronized void adopt(Layer layer) {
        if (spatialReference != null || layer.getDefaultSpatialReference() == null || !layers.contains(layer)) {
            return;
        }
        spatialReference = layer.getDefaultSpatialReference();
        fullExtent = layer.getFullExtent();
        Envelope extent = layer.getInitialExtent() != null ? layer.getInitialExtent() : fullExtent;
        if (!positioned && extent != null) {
            fit(extent, 0);
        }
        Runnable initialized = () -> {
            loaded = true;
            if (statusListener != null) {
                statusListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED);
            }
        };
        if (getWidth() > 0 && getHeight() > 0) {
            new Handler(Looper.getMainLooper()).post(initialized);
        } else {
            unsizedInitialized = initialized; // goes out after the layers' reports held with it
        }
    }

    /** Posts the report to the UI thread now if the view has a size, else once it has one (onSizeChanged). */
    synchronized void whenSized(Runnable report) {
        if (getWidth() > 0 && getHeight() > 0) {
            new Handler(Looper.getMainLooper()).post(report);
        } else {
            unsized.add(report);
        }
    }

    /** True once the map's INITIALIZED is delivered. */
    public boolean isLoaded() {
        return loaded;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        this.statusListener = listener;
    }

    // ----- position

    /** Moves the map; a NaN coordinate keeps the centre, the resolution is held within the min scale. */
    void setPosition(double x, double y, double res) {
        if (minScale > 0 && res > toResolution(minScale)) {
            res = toResolution(minScale);
        }
        if (!Double.isNaN(x) && !Double.isNaN(y)) {
            centerX = x;
            centerY = y;
        }
        if (res > 0) {
            resolution = res;
        }
        positioned = true;
        pendingExtent = null;
        if (callout != null) {
            post(this::requestLayout);
        }
        postInvalidate();
    }

    private static double toResolution(double scale) {
        return scale * METRES_PER_INCH / DPI;
    }

    /** Null until the map is loaded (the app checks for that before it reads positions). */
    public Point getCenter() {
        return isLoaded() ? new Point(centerX, centerY) : null;
    }

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double res) {
        setPosition(centerX, centerY, res);
    }

    /** The scale at 96 dpi: resolution × 96 / 0.0254. */
    public double getScale() {
        return resolution * DPI / METRES_PER_INCH;
    }

    public void setScale(double scale) {
        setScale(scale, false);
    }

    public void setScale(double scale, boolean animated) {
        setPosition(centerX, centerY, toResolution(scale));
    }

    /** The largest scale (most zoomed out) the map may show; 0 for no limit. */
    public void setMinScale(double scale) {
        this.minScale = scale;
        if (!Double.isNaN(resolution)) {
            setPosition(centerX, centerY, resolution);
        }
    }

    public void centerAt(Point point, boolean animated) {
        setPosition(point.getX(), point.getY(), resolution);
    }

    /** Centres on the point and divides the resolution by the factor (above 1 zooms in). */
    public void zoomTo(Point point, float factor) {
        setPosition(point.getX(), point.getY(), resolution / factor);
    }

    public void zoomToResolution(Point point, double res) {
        setPosition(point.getX(), point.getY(), res);
    }

    public void zoomToScale(Point point, double scale) {
        setPosition(point.getX(), point.getY(), toResolution(scale));
    }

    /** Centres on the WGS84 point; zooms to the level of the first tiled layer, else by the factor. */
    public void centerAndZoom(double latitude, double longitude, float levelOrFactor) {
        Point center = spatialReference == null ? new Point(longitude, latitude)
                : GeometryEngine.project(longitude, latitude, spatialReference);
        double res = resolution / levelOrFactor;
        for (Layer layer : layers) {
            TiledServiceLayer.TileInfo info = layer instanceof TiledServiceLayer ? ((TiledServiceLayer) layer).getTileInfo() : null;
            if (info != null) {
                int level = (int) levelOrFactor;
                if (level == levelOrFactor && level >= 0 && level < info.getLevels()) {
                    res = info.getResolutions()[level];
                }
                break;
            }
        }
        setPosition(center.getX(), center.getY(), res);
    }

    public void setExtent(Geometry geometry) {
        setExtent(geometry, 0, false);
    }

    /** Shows the geometry's envelope as large as fits inside the padding (pixels on each side). */
    public void setExtent(Geometry geometry, int padding, boolean allowMorePadding) {
        fit(geometry, padding);
    }

    private void fit(Geometry geometry, int padding) {
        Envelope e = new Envelope();
        geometry.queryEnvelope(e);
        if (e.isEmpty()) {
            return;
        }
        int width = getWidth() - 2 * padding;
        int height = getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            setPosition(e.getCenterX(), e.getCenterY(), Double.NaN);
            pendingExtent = e;
            return;
        }
        double res = Math.max(e.getWidth() / width, e.getHeight() / height);
        setPosition(e.getCenterX(), e.getCenterY(), res > 0 ? res : resolution);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingExtent != null) {
            fit(pendingExtent, 0);
        }
        synchronized (this) {
            if (w > 0 && h > 0) {
                unsized.forEach(report -> new Handler(Looper.getMainLooper()).post(report));
                unsized.clear();
                if (unsizedInitialized != null) {
                    new Handler(Looper.getMainLooper()).post(unsizedInitialized);
                    unsizedInitialized = null;
                }
            }
        }
    }

    public double getRotationAngle() {
        return rotation;
    }

    public void setRotationAngle(double degrees) {
        rotation = degrees;
        postInvalidate();
    }

    /** The map position as text, for restoreState. */
    public String retainState() {
        return String.format(Locale.US, "%s %s %s %s", centerX, centerY, resolution, rotation);
    }

    public void restoreState(String state) {
        String[] values = state.split(" ");
        rotation = Double.parseDouble(values[3]);
        setPosition(Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2]));
    }

    // ----- conversions

    /** The map point at the screen pixel, or null before the map has a position. */
    public Point toMapPoint(float screenX, float screenY) {
        if (spatialReference == null || Double.isNaN(resolution) || Double.isNaN(centerX)) {
            return null;
        }
        double a = Math.toRadians(rotation);
        double dx = screenX - getWidth() / 2.0;
        double dy = getHeight() / 2.0 - screenY;
        return new Point(centerX + (dx * Math.cos(a) + dy * Math.sin(a)) * resolution,
                centerY + (dy * Math.cos(a) - dx * Math.sin(a)) * resolution);
    }

    public Point toMapPoint(Point screenPoint) {
        return toMapPoint((float) screenPoint.getX(), (float) screenPoint.getY());
    }

    /** The screen pixel of the map point, or null before the map has a position. */
    public Point toScreenPoint(Point mapPoint) {
        if (spatialReference == null || Double.isNaN(resolution) || Double.isNaN(centerX) || mapPoint == null || mapPoint.isEmpty()) {
            return null;
        }
        double a = Math.toRadians(rotation);
        double dx = (mapPoint.getX() - centerX) / resolution;
        double dy = (mapPoint.getY() - centerY) / resolution;
        return new Point(getWidth() / 2.0 + dx * Math.cos(a) - dy * Math.sin(a),
                getHeight() / 2.0 - (dx * Math.sin(a) + dy * Math.cos(a)));
    }

    /** The view's outline in map units (a rotated rectangle), or null before the map is shown. */
    public Polygon getExtent() {
        Point[] corners = {toMapPoint(0, 0), toMapPoint(getWidth(), 0), toMapPoint(getWidth(), getHeight()),
                toMapPoint(0, getHeight())};
        if (corners[0] == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Polygon extent = new Polygon();
        extent.startPath(corners[0]);
        for (int i = 1; i < corners.length; i++) {
            extent.lineTo(corners[i]);
        }
        return extent;
    }

    /** The envelope of getExtent(), or null. */
    Envelope visibleEnvelope() {
        Polygon extent = getExtent();
        if (extent == null) {
            return null;
        }
        Envelope e = new Envelope();
        extent.queryEnvelope(e);
        return e;
    }

    /** The pixel x of a map x in the unrotated frame the layers draw in. */
    float frameX(double x) {
        return (float) (getWidth() / 2.0 + (x - centerX) / resolution);
    }

    float frameY(double y) {
        return (float) (getHeight() / 2.0 - (y - centerY) / resolution);
    }

    // ----- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
        if (paused || getExtent() == null) {
            return;
        }
        canvas.save();
        canvas.rotate((float) -rotation, getWidth() / 2f, getHeight() / 2f);
        double scale = getScale();
        for (Layer layer : layers) {
            if (layer.isVisible() && layer.isInitialized()
                    && (layer.getMinScale() <= 0 || scale <= layer.getMinScale())
                    && (layer.getMaxScale() <= 0 || scale >= layer.getMaxScale())) {
                layer.draw(canvas, this);
            }
        }
        canvas.restore();
    }

    /** A bitmap of the given part of the view as drawn now. */
    public Bitmap getDrawingMapCache(float x, float y, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-x, -y);
        draw(canvas);
        return bitmap;
    }

    /** The background colour; the stand-in draws no grid lines. */
    public void setMapBackground(int color, int gridColor, float gridSize, float gridLineSize) {
        background = color;
        postInvalidate();
    }

    public Grid getGrid() {
        return grid;
    }

    /** The stand-in draws the world once, without wrapping. */
    public void enableWrapAround(boolean enable) {
    }

    /** The stand-in's pinch zooms only; it does not rotate. */
    public void setAllowRotationByPinch(boolean allow) {
    }

    /** Stops drawing until unpause. */
    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
        postInvalidate();
    }

    /** Drops the layers and their work. */
    public void recycle() {
        for (Layer layer : layers) {
            layer.recycle();
            removeLayer(layer);
        }
        if (locationDisplayManager != null) {
            locationDisplayManager.stop();
        }
    }

    // ----- children and helpers

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (callout != null) {
            callout.layout();
        }
    }

    public Callout getCallout() {
        if (callout == null) {
            callout = new Callout(this);
        }
        return callout;
    }

    public LocationDisplayManager getLocationDisplayManager() {
        if (locationDisplayManager == null) {
            locationDisplayManager = new LocationDisplayManager(this);
        }
        return locationDisplayManager;
    }

    public void setOnPanListener(OnPanListener listener) {
        this.panListener = listener;
    }

    public OnPanListener getOnPanListener() {
        return panListener;
    }

    public void setOnZoomListener(OnZoomListener listener) {
        this.zoomListener = listener;
    }

    public OnZoomListener getOnZoomListener() {
        return zoomListener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        this.longPressListener = listener;
    }

    public OnLongPressListener getOnLongPressListener() {
        return longPressListener;
    }

    public void setOnPinchListener(OnPinchListener listener) {
        this.pinchListener = listener;
    }
}
