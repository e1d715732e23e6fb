// Stands in for the ArcGIS Runtime SDK for Android: a layer drawn from tiles, kept once fetched.
package com.esri.android.map;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TiledLayer extends Layer {

    /** Fetched tiles by key, the least recently drawn dropped first; null for an empty tile. */
    final Map<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 256;
        }
    };

    /** Drops the fetched tiles; the next drawing asks for them again. */
    public void clearTiles() {
        synchronized (tiles) {
            tiles.clear();
        }
        invalidate();
    }

    @Override
    public void recycle() {
        clearTiles();
    }
}
