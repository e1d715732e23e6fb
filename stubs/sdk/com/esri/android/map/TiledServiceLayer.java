// Stands in for the ArcGIS Runtime SDK for Android: a tiled layer that fetches its tiles through getTile.
package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

public abstract class TiledServiceLayer extends TiledLayer {

    /** The tiling scheme: origin (top left), and per level a scale and resolution. */
    public static class TileInfo {

        private final Point origin;
        private final double[] scales;
        private final double[] resolutions;
        private final int levels;
        private final int dpi;
        private final int tileWidth;
        private final int tileHeight;

        public TileInfo(Point origin, double[] scales, double[] resolutions, int levels, int dpi, int tileWidth,
                        int tileHeight) {
            this.origin = origin;
            this.scales = scales;
            this.resolutions = resolutions;
            this.levels = levels;
            this.dpi = dpi;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }

        public Point getOrigin() {
            return origin;
        }

        public double[] getScales() {
            return scales;
        }

        public double[] getResolutions() {
            return resolutions;
        }

        public int getLevels() {
            return levels;
        }

        public int getDPI() {
            return dpi;
        }

        public int getTileWidth() {
            return tileWidth;
        }

        public int getTileHeight() {
            return tileHeight;
        }
    }

    /** Tile requests under way, by getUrlHashCode() + "," + level + "." + col + "." + row. */
    protected ConcurrentHashMap<String, Future<?>> pending = new ConcurrentHashMap<String, Future<?>>();

    private volatile TileInfo tileInfo;

    public TiledServiceLayer(String url) {
        setUrl(url);
    }

    public TileInfo getTileInfo() {
        return tileInfo;
    }

    protected void setTileInfo(TileInfo tileInfo) {
        this.tileInfo = tileInfo;
    }

    /** The tile's image bytes (PNG, JPEG), or null for none. Runs on the pool. */
    protected abstract byte[] getTile(int level, int col, int row) throws Exception;

    protected ExecutorService getPoolExecutor() {
        return POOL;
    }

    /** Submits a task on getPoolExecutor() that fetches the tile through getTile and keeps it. */
    protected void requestTile(final int level, final int col, final int row) {
        final String key = key(level, col, row);
        FutureTask<Void> task = new FutureTask<Void>(() -> {
            byte[] data = getTile(level, col, row);
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            synchronized (tiles) {
                tiles.put(key, bitmap);
            }
            invalidate();
            return null;
        }) {
            @Override
            protected void done() {
                pending.remove(key, this);
            }
        };
        pending.put(key, task);
        try {
            getPoolExecutor().execute(task);
        } catch (RejectedExecutionException e) {
            pending.remove(key, task);
        }
    }

    protected void cancelRequest(int level, int col, int row) {
        Future<?> task = pending.remove(key(level, col, row));
        if (task != null) {
            task.cancel(true);
        }
    }

    protected void cancelPendingTasks() {
        for (Map.Entry<String, Future<?>> entry : pending.entrySet()) {
            entry.getValue().cancel(true);
            pending.remove(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void recycle() {
        cancelPendingTasks();
        super.recycle();
    }

    private String key(int level, int col, int row) {
        return getUrlHashCode() + "," + level + "." + col + "." + row;
    }

    /**
     * Draws the tiles of the level nearest the map's resolution that cover the view, asks for the
     * missing ones not yet pending, and cancels pending ones of this layer no longer wanted.
     */
    @Override
    void draw(Canvas canvas, MapView m) {
        TileInfo info = getTileInfo();
        Envelope view = m.visibleEnvelope();
        if (info == null || info.getLevels() == 0 || view == null) {
            return;
        }
        int level = 0;
        for (int i = 1; i < info.getLevels(); i++) {
            if (Math.abs(Math.log(info.getResolutions()[i] / m.getResolution()))
                    < Math.abs(Math.log(info.getResolutions()[level] / m.getResolution()))) {
                level = i;
            }
        }
        double width = info.getTileWidth() * info.getResolutions()[level];
        double height = info.getTileHeight() * info.getResolutions()[level];
        Point origin = info.getOrigin();
        int col0 = Math.max(0, (int) Math.floor((view.getXMin() - origin.getX()) / width));
        int col1 = (int) Math.floor((view.getXMax() - origin.getX()) / width);
        int row0 = Math.max(0, (int) Math.floor((origin.getY() - view.getYMax()) / height));
        int row1 = (int) Math.floor((origin.getY() - view.getYMin()) / height);
        Set<String> wanted = new HashSet<String>();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(getOpacity() * 255));
        for (int row = row0; row <= row1 && wanted.size() < 1024; row++) {
            for (int col = col0; col <= col1 && wanted.size() < 1024; col++) {
                String key = key(level, col, row);
                wanted.add(key);
                boolean fetched;
                Bitmap bitmap;
                synchronized (tiles) {
                    fetched = tiles.containsKey(key);
                    bitmap = tiles.get(key);
                }
                if (!fetched && !pending.containsKey(key)) {
                    requestTile(level, col, row);
                } else if (bitmap != null) {
                    double x = origin.getX() + col * width;
                    double y = origin.getY() - row * height;
                    canvas.drawBitmap(bitmap, null,
                            new RectF(m.frameX(x), m.frameY(y), m.frameX(x + width), m.frameY(y - height)), paint);
                }
            }
        }
        String prefix = getUrlHashCode() + ",";
        for (String key : pending.keySet()) {
            if (key.startsWith(prefix) && !wanted.contains(key)) {
                String[] lcr = key.substring(prefix.length()).split("\\.");
                cancelRequest(Integer.parseInt(lcr[0]), Integer.parseInt(lcr[1]), Integer.parseInt(lcr[2]));
            }
        }
    }
}
