// Stands in for the ArcGIS Runtime SDK for Android: a layer drawn from one image of the view, from getImage.
package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.esri.core.geometry.Envelope;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public abstract class DynamicLayer extends Layer {

    private volatile Future<?> request;
    private String requested;
    private Bitmap image;
    private Envelope imageExtent;

    public DynamicLayer(String url) {
        setUrl(url);
    }

    /** The image (PNG, JPEG) of the extent at the size in pixels, or null. Runs on the pool. */
    protected abstract byte[] getImage(int width, int height, Envelope extent) throws Exception;

    public int getDpi() {
        return 96;
    }

    protected ExecutorService getPoolExecutor() {
        return POOL;
    }

    /** Cancels the previous request and fetches the image of the extent through getImage. */
    protected void requestImage(final int width, final int height, double xmin, double ymin, double xmax, double ymax) {
        cancelPendingTasks();
        final Envelope extent = new Envelope(xmin, ymin, xmax, ymax);
        try {
            request = getPoolExecutor().submit(() -> {
                byte[] data = getImage(width, height, extent);
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                synchronized (this) {
                    image = bitmap;
                    imageExtent = extent;
                }
                invalidate();
                return null;
            });
        } catch (RejectedExecutionException e) {
            request = null;
        }
    }

    protected void cancelPendingTasks() {
        Future<?> task = request;
        if (task != null) {
            task.cancel(true);
        }
    }

    /** Fetches the image of the view again. */
    public void refresh() {
        requested = null;
        invalidate();
    }

    @Override
    public void recycle() {
        cancelPendingTasks();
        synchronized (this) {
            image = null;
        }
    }

    /** Draws the last image; asks for a new one when the view has changed since the last request. */
    @Override
    void draw(Canvas canvas, MapView m) {
        Envelope view = m.visibleEnvelope();
        if (view == null) {
            return;
        }
        int width = (int) Math.ceil(view.getWidth() / m.getResolution());
        int height = (int) Math.ceil(view.getHeight() / m.getResolution());
        String wanted = view + " " + width + "x" + height;
        if (!wanted.equals(requested)) {
            requested = wanted;
            requestImage(width, height, view.getXMin(), view.getYMin(), view.getXMax(), view.getYMax());
        }
        Bitmap bitmap;
        Envelope extent;
        synchronized (this) {
            bitmap = image;
            extent = imageExtent;
        }
        if (bitmap != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(Math.round(getOpacity() * 255));
            canvas.drawBitmap(bitmap, null, new RectF(m.frameX(extent.getXMin()), m.frameY(extent.getYMax()),
                    m.frameX(extent.getXMax()), m.frameY(extent.getYMin())), paint);
        }
    }
}
