/*
 * Draws a selectable grid of map tiles as an ArcGIS graphics layer and turns the user's tile picks
 * into download, update and uninstall counts for offline caching. updateGrid clips the tile scheme
 * to the current map extent and adds one styled square per tile, picking the style from whether
 * the tile is selected and whether any layer cache already holds it; at small scale a second pass
 * overlays the selected level-15 tiles. Every graphic added is mirrored in mTiles as a TSGridTile,
 * so counts, id lists and hit tests read level, row and col from that map. Taps arrive through
 * didSelectTile, which toggles the shared selectedTiles list, restyles the square, keeps level-10
 * parents in step with level-15 picks and reports a fresh TSTileSelectionInfo to the selection
 * delegate.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.Symbol;
import com.briritia.neotreksgrid.TSCacheAction;
import com.briritia.neotreksgrid.TSCacheDetailLevel;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.ITSDynamicMapServiceLayer;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.utilities.TSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TSGrid extends GraphicsLayer implements TSGridTouchDelegate, ILazyInitiable {

    /**
     * Level ranges whose subtile counts feed the selection estimates; getGridZoomLevel only ever
     * draws the first small-scale level (10) and the first large-scale level (15).
     */
    public static final int TSSmallScaleFirstLevel =  10;
    public static final int TSSmallScaleLastLevel  =  12;
    public static final int TSLargeScaleFirstLevel =  15;
    public static final int TSLargeScaleLastLevel  =  17;
    public static final int TSOSMLargeScaleLastLevel = 16;
    public static final int TSBasemapScaleFirstLevel = 2;
    public static final int TSBasemapScaleLastLevel = 6;

    /**
     * Computed once when the class loads: 21 tiles for levels 10 to 12 and for 15 to 17, 5 for 15
     * to 16, and 341 for 2 to 6.
     */
    private static final int smallScaleSubtilesCount = getSubtilesCountFromLevel(TSSmallScaleFirstLevel, TSSmallScaleLastLevel);
    private static final int largeScaleSubtilesCount = getSubtilesCountFromLevel(TSLargeScaleFirstLevel, TSLargeScaleLastLevel);
    private static final int osmLargeScaleSubtilesCount = getSubtilesCountFromLevel(TSLargeScaleFirstLevel, TSOSMLargeScaleLastLevel);
    private static final int basemapScaleSubtilesCount = getSubtilesCountFromLevel(TSBasemapScaleFirstLevel, TSBasemapScaleLastLevel);

    /**
     * Prefix of the per-basemap flag written by cachingFinished; the basemap's internal ID is
     * appended to it.
     */
    public static final String kTSBasemapDownloaded =  "kTSBasemapDownloaded";

    /**
     * Supplies the layer views that the cache lookups and layer counts walk through.
     */
    private ITSGridDelegate gridDelegate;

    private TSCacheDetailLevel cacheDetailLevel;
    private TSTileInfo tileInfo;
    /**
     * Tiles the user picked, held in a synchronized list; entries are looked up by level, row and
     * col and carry a cached flag.
     */
    private List<TSTileCache> selectedTiles;
    private MapView mapView;
    /**
     * Extent covered by the last grid pass; null forces the next updateGrid to redraw, and a base
     * pass is skipped while this still contains the map extent.
     */
    private Envelope currentGridEnvelope;
    private ITSTileSelectionDelegate tileSelectionDelegate;
    /**
     * Levels setCacheDetailLevel accepts; an empty array accepts every level, otherwise an
     * unsupported request falls back to the first entry.
     */
    private TSCacheDetailLevel[] _supportedGRIDDetailLevels = new TSCacheDetailLevel[] {
            TSCacheDetailLevel.TSCacheDetailLevelSmallScale,
            TSCacheDetailLevel.TSCacheDetailLevelLargeScale
    };

    public void setSupportedGRIDDetailLevels(TSCacheDetailLevel[] detailLevels) {
        _supportedGRIDDetailLevels = detailLevels;
        // Re-applies the current level so it falls back to the new first entry when the new list
        // no longer supports it.
        setCacheDetailLevel(cacheDetailLevel);
    }

    public TSCacheDetailLevel[] getSupportedGRIDDetailLevels() {
        return _supportedGRIDDetailLevels;
    }

    /**
     * Built on the first registerAsMapTouchListener call and reused afterwards.
     */
    private TSGridTouchHandler touchListener;

    /**
     * Mirror of this layer's graphics keyed by graphic uid; getNumberOfGraphics, getGraphicIDs and
     * the point hit test use it rather than the base layer.
     */
    private SparseArray<TSGridTile> mTiles = new SparseArray<>();

    /*- construction -*/

    public  TSGrid(MapView mapView, TSTileInfo tileInfo, Context context,
                   ITSGridDelegate gridDelegate, OnStatusChangedListener listener)
    {
        // Passes false so initialization is left to lazyInit, which calls initLayer only while
        // isInitialized is still false.
        super(false);

        // The layer's url is set to its fixed name, "Grid".
        super.setUrl(getName());

        setOnStatusChangedListener(listener);

        this.tileInfo = tileInfo;
        this.mapView = mapView;
        this.gridDelegate = gridDelegate;
        this.selectedTiles = Collections.synchronizedList(new ArrayList<TSTileCache>());

        // Hidden first, so the setCacheDetailLevel call below only stores the level and never
        // clears graphics.
        setVisible(false);
        setCacheDetailLevel(TSCacheDetailLevel.TSCacheDetailLevelSmallScale);
    }

    /*- GraphicsLayer redefinitions -*/

    @Override
    public int addGraphic(Graphic graphic) {
        // The base layer assigns the uid that keys mTiles; the graphic must carry Integer level,
        // row and col attributes because TSGridTile reads them.
        int retVal = super.addGraphic(graphic);
        mTiles.put(retVal, new TSGridTile(graphic, retVal));
        return retVal;
    }

    @Override
    public int[] addGraphics(Graphic[] tiles) {
        // Adds one at a time so each graphic is also mirrored in mTiles; ids come back in input
        // order.
        int[] retVal = new int[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            retVal[i] = addGraphic(tiles[i]);
        }
        return retVal;
    }

    @Override
    public Graphic getGraphic(int uid) {
        return super.getGraphic(uid);
    }

    @Override
    public int[] getGraphicIDs() {
        // Reports only tracked ids, in the ascending key order that SparseArray keeps.
        int[] retVal = new int[mTiles.size()];
        for (int i = 0; i < mTiles.size(); i++) {
            retVal[i] = mTiles.keyAt(i);
        }
        return retVal;
    }

    /**
     * Linear scan returning the first tracked envelope or polygon tile whose geometry intersects
     * the map point; other geometry types are skipped and null means no hit. Where level-10 and
     * level-15 squares overlap, the first one in mTiles order wins.
     */
    private TSGridTile findGraphicAtPoint(Point point) {
        SpatialReference sr = mapView.getSpatialReference();
        Envelope eviewport = new Envelope();
        mapView.getExtent().queryEnvelope(eviewport);
        Point p = point;
        for (int i = 0; i < mTiles.size(); i++) {
            TSGridTile tile = mTiles.valueAt(i);
            if (tile == null) {
                continue;
            }
            switch (tile.goemetry.getType()) {
                case ENVELOPE:
                case POLYGON:
                    // A non-empty intersection means the point lies on or inside the tile.
                    Geometry geo = GeometryEngine.intersect(p, tile.goemetry, sr);
                    if (!geo.isEmpty()) {
                        return tile;
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public int[] getGraphicIDs(float x, float y, int tolerance,
                               int numberOfResults) {
        return super.getGraphicIDs(x, y, tolerance, numberOfResults);
    }

    @Override
    public int[] getGraphicIDs(float x, float y, int tolerance) {
        return super.getGraphicIDs(x, y, tolerance);
    }

    @Override
    public int getNumberOfGraphics() {
        return mTiles.size();
    }

    @Override
    public void removeAll() {
        // Clears the mirror together with the layer so the two stay in step; updateGrid relies on
        // this before each base pass.
        mTiles.clear();
        super.removeAll();
    }

    @Override
    public void removeGraphic(int id) {
        mTiles.remove(id);
        super.removeGraphic(id);
    }

    @Override
    public void updateGraphic(int id, Geometry geometry) {
        // There is no null check in this overload, so id must already be tracked; only the
        // geometry changes, the level, row and col stay as they were.
        TSGridTile oldGraphic = mTiles.get(id);
        oldGraphic.goemetry = geometry;
        super.updateGraphic(id, geometry);
    }

    @Override
    public void updateGraphic(int id, Graphic graphic) {
        // Rebuilds the mirror entry from the new graphic, which needs the same level, row and col
        // attributes as addGraphic.
        mTiles.put(id, new TSGridTile(graphic, id));
        super.updateGraphic(id, graphic);
    }

    @Override
    public void updateGraphic(int id, int drawOrder) {
        super.updateGraphic(id, drawOrder);
    }

    @Override
    public void updateGraphic(int id, Map<String, Object> attributes) {
        // A missing id is logged, but the update still goes to the base layer.
        TSGridTile gr = mTiles.get(id);
        if (gr != null) {
            gr.updateAttributes(attributes);
        } else {
            Log.e("GRID", String.format("updateGraphic(int id, Map<String, Object> attributes): id not found %d", id));
        }
        super.updateGraphic(id, attributes);
    }

    @Override
    public void updateGraphic(int id, Symbol symbol) {
        TSGridTile gr = mTiles.get(id);
        if (gr != null) {
            // A tracked tile takes only a SimpleFillSymbol, as the cast requires.
            gr.symbol = (SimpleFillSymbol) symbol;
        } else {
            Log.e("GRID", String.format("updateGraphic(int id, Symbol symbol): id not found %d", id));
        }
        super.updateGraphic(id, symbol);
    }

    @Override
    public void updateGraphics(int[] ids, int drawOrder) {
        super.updateGraphics(ids, drawOrder);
    }

    @Override
    public void updateGraphics(int[] ids, int[] drawOrder) {
        super.updateGraphics(ids, drawOrder);
    }

    /**
     * Last value given to setVisible; isVisible answers from it, so updateGrid and
     * setCacheDetailLevel see the requested state.
     */
    private boolean visibility;

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        this.visibility = visible;
    }

    @Override
    public boolean isVisible() {
        return visibility;
    }

    /*- public interface -*/

    public void registerAsMapTouchListener() {
        // Repeated calls reuse the same handler and only register it again, replacing the map
        // view's current touch listener.
        if (touchListener == null) {
            touchListener = new TSGridTouchHandler(mapView.getContext(), mapView, this, this);
        }
        mapView.setOnTouchListener(touchListener);
    }

    public Envelope getCurrentGridEnvelope() {
        return currentGridEnvelope;
    }

    @Override
    public String getName() {
        // Also used as the layer url by the constructor.
        return "Grid";
    }

    /**
     * Sums 4^i for each level in the range: one tile, its four children, their sixteen
     * grandchildren, so levels 10 to 12 give 1 + 4 + 16 = 21. A last level below the first gives
     * 0.
     */
    public static int getSubtilesCountFromLevel(int firstLevel, int lastLevel) {
        int numberOfTiles = 0;
        int levelsToCache = lastLevel - firstLevel + 1;
        for (int i = 0; i < levelsToCache; i++) {
            numberOfTiles += (int) Math.pow(4, i);
        }
        return numberOfTiles;
    }

    /*- detail level behavior -*/

    public TSCacheDetailLevel getCacheDetailLevel() {
        return cacheDetailLevel;
    }

    public TSTileInfo getTileInfo() {
        return tileInfo;
    }

    /**
     * An empty list means no restriction; otherwise the level must match one entry by identity.
     */
    private boolean isDetailLevelSupported(TSCacheDetailLevel cacheDetailLevel) {
        boolean result = true;
        if (_supportedGRIDDetailLevels.length != 0) {
            result = false;
            for (TSCacheDetailLevel level : _supportedGRIDDetailLevels) {
                if (level == cacheDetailLevel) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * An unsupported level is swapped for the first supported one. Graphics and the grid extent
     * are cleared only when the layer is visible and the level really changes; nothing is drawn
     * here, so a caller must run updateGrid to show the new level.
     */
    public void setCacheDetailLevel(TSCacheDetailLevel newLevel) {
        if (!isDetailLevelSupported(newLevel)) {
            newLevel = _supportedGRIDDetailLevels[0];
        }
        if (isVisible() && this.cacheDetailLevel != newLevel) {
            removeAll();
            currentGridEnvelope = null;
        }
        cacheDetailLevel = newLevel;
    }

    /*- LOD behavior -*/

    public static TSTileInfo getTilesIntersectingEnvelope(Envelope envelope, AGSLOD lod, TiledServiceLayer.TileInfo tileInfo, boolean trimEnvelope) {
        // Trimming shrinks the envelope by 0.01% of its width and height on each side so tiles
        // that only touch its border are left out; a 1000-unit-wide envelope loses 0.1 on each
        // side. The clipping itself is done by the TSTileInfo constructor.
        Envelope envelopeToIntersect = envelope;

        if (trimEnvelope) {
            double diffx = 0.0001 * (envelope.getXMax() - envelope.getXMin());
            double diffy = 0.0001 * (envelope.getYMax() - envelope.getYMin());

            double xmin = envelope.getXMin() + diffx;
            double ymin = envelope.getYMin() + diffy;
            double xmax = envelope.getXMax() - diffx;
            double ymax = envelope.getYMax() - diffy;

            envelopeToIntersect = new Envelope(xmin,ymin, xmax, ymax);
        }

        TSTileInfo envelopeTileInfo = new TSTileInfo(tileInfo, envelopeToIntersect);

        return envelopeTileInfo;
    }

    /**
     * Reads the LOD list by position, so the list position must equal the level; a level past the
     * end throws IndexOutOfBoundsException.
     */
    public static AGSLOD getLodForLevel(int level, TSTileInfo tileInfo) {
        AGSLOD lod = tileInfo.getLods().get(level);
        return lod;
    }

    /**
     * Linear scan returning the first match or null; row comes before col here, while the
     * TSTileCache constructor takes col before row.
     */
    public TSTileCache getSelectedTile(int level, int row, int col) {
        for(TSTileCache cache : selectedTiles) {
            if(cache.getLevel() == level && cache.getRow() == row && cache.getCol() == col) {
                return cache;
            }
        }
        return null;
    }

    /**
     * Result of getSelectedTilesEnvelope; envelope stays null and zoomLevel 0 when no level-10 or
     * level-15 tile is selected.
     */
    public class EnvelopeWithZoomLevel {
        public Envelope envelope;
        public int zoomLevel;
    }

    /**
     * Tracks row and column bounds separately for level-15 and level-10 picks, then prefers the
     * level-15 box; picks at any other level are ignored.
     */
    public EnvelopeWithZoomLevel getSelectedTilesEnvelope() {
        EnvelopeWithZoomLevel result = new EnvelopeWithZoomLevel();
        int minRL = 0;
        int minCL = 0;
        int maxRL = 0;
        int maxCL = 0;
        int minRS = 0;
        int minCS = 0;
        int maxRS = 0;
        int maxCS = 0;
        boolean hasLargeScaleTiles = false;
        boolean hasSmallScaleTiles = false;
        for(TSTileCache tileCache: selectedTiles) {
            if(tileCache.getLevel() == TSLargeScaleFirstLevel) {
                if(!hasLargeScaleTiles) {
                    hasLargeScaleTiles = true;
                    minRL = tileCache.getRow();
                    minCL = tileCache.getCol();
                    maxRL = tileCache.getRow();
                    maxCL = tileCache.getCol();
                }
                else {
                    minRL = Math.min(minRL, tileCache.getRow());
                    minCL = Math.min(minCL, tileCache.getCol());
                    maxRL = Math.max(maxRL, tileCache.getRow());
                    maxCL = Math.max(maxCL, tileCache.getCol());
                }
            }
            else if (tileCache.getLevel() == TSSmallScaleFirstLevel) {
                if(!hasSmallScaleTiles) {
                    hasSmallScaleTiles = true;
                    minRS = tileCache.getRow();
                    minCS = tileCache.getCol();
                    maxRS = tileCache.getRow();
                    maxCS = tileCache.getCol();
                }
                else {
                    minRS = Math.min(minRS, tileCache.getRow());
                    minCS = Math.min(minCS, tileCache.getCol());
                    maxRS = Math.max(maxRS, tileCache.getRow());
                    maxCS = Math.max(maxCS, tileCache.getCol());
                }
            }
        }

        // Merging the min-corner and max-corner tile envelopes spans the whole box: picks at (row
        // 3, col 5) and (row 4, col 2) give corner tiles (3, 2) and (4, 5).
        if(hasLargeScaleTiles) {
            result.zoomLevel = TSLargeScaleFirstLevel;
            result.envelope = tileInfo.envelopeForTileAtLevel(result.zoomLevel, minRL, minCL);
            result.envelope.merge(tileInfo.envelopeForTileAtLevel(result.zoomLevel, maxRL, maxCL));
        }
        else if(hasSmallScaleTiles) {
            result.zoomLevel = TSSmallScaleFirstLevel;
            result.envelope = tileInfo.envelopeForTileAtLevel(result.zoomLevel, minRS, minCS);
            result.envelope.merge(tileInfo.envelopeForTileAtLevel(result.zoomLevel, maxRS, maxCS));
        }
        return result;
    }

    /**
     * Union of the envelope of every selected tile at its own level, in this layer's spatial
     * reference.
     */
    public Geometry getSelectedTilesGeometry() {
        ArrayList<Geometry> geometries = new ArrayList<Geometry>();
        for(TSTileCache tileCache: selectedTiles) {
            geometries.add(tileInfo.envelopeForTileAtLevel(tileCache.getLevel(), tileCache.getRow(), tileCache.getCol()));
        }
        return GeometryEngine.union(geometries.toArray(new Geometry[] {}), this.getSpatialReference());
    }

    public ITSTileSelectionDelegate getTileSelectionDelegate() {
        return tileSelectionDelegate;
    }

    public void setTileSelectionDelegate(ITSTileSelectionDelegate tileSelectionDelegate) {
        this.tileSelectionDelegate = tileSelectionDelegate;
    }

    /**
     * Gathers, from layers that are selected, are backgrounds, or from any layer when a cache
     * history is given, the tiles in lod's range that each layer cache reports, merged into one
     * set. Layers without a cache or that throw InvalidLayerViewStatusException are skipped.
     */
    protected HashSet<TSTileCache> getCachedTilesForLod(AGSLOD lod, boolean ignoreVisibility, TSCacheHistory cacheHistory) {
        HashSet<TSTileCache> cachedTiles = new HashSet<TSTileCache>();
        // Iterates a copy of the delegate's list.
        ArrayList<TSLayerView> layers = new ArrayList<TSLayerView>(gridDelegate.getLayers());
        for(TSLayerView layerView : layers) {
            if(layerView.isSelected() || layerView.getLayerType() == TSLayerType.TSLayerTypeBackground || cacheHistory != null) {
                try {
                    if(!layerView.hasCache()) {
                        continue;
                    }
                    TSLayerCache cache = layerView.getCache();
                    // Scale from grid tile indices to the layer's own tile indices, 1024 divided
                    // by its tile width: a 256-pixel layer gives 4, so grid row 7 starts at layer
                    // row 28.
                    int factorToTmp = 1024 / layerView.getTileInfo().getTileWidth();
                    int startTileRow = lod.startTileRow * factorToTmp;
                    int endTileRow = lod.endTileRow * factorToTmp;
                    int startTileCol = lod.startTileColumn * factorToTmp;
                    int endTileCol = lod.endTileColumn * factorToTmp;
                    HashSet<TSTileCache> layerCachedTiles = null;
                    // Dynamic layers pass their currently visible sublayers unless a cache history
                    // is given; in that case null is passed for the sublayers and the history's
                    // database ID is sent instead.
                    if (layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                        layerCachedTiles = cache.getCachedTiles(lod, factorToTmp,
                                startTileRow,
                                endTileRow,
                                startTileCol,
                                endTileCol,
                                ignoreVisibility,
                                true,
                                cacheHistory != null ? null
                                        : ((ITSDynamicMapServiceLayer) layerView.getCurrentLayer()).getVisibleLayers(),
                                false,
                                cacheHistory != null ? cacheHistory.getDbID() : null);
                    }
                    else {
                        if (cache != null) {
                            layerCachedTiles = cache.getCachedTiles(lod, factorToTmp,
                                    startTileRow,
                                    endTileRow,
                                    startTileCol,
                                    endTileCol,
                                    ignoreVisibility,
                                    true,
                                    null,
                                    false,
                                    cacheHistory != null ? cacheHistory.getDbID() : null);
                        }
                    }
                    if (layerCachedTiles != null)
                        cachedTiles.addAll(layerCachedTiles);
                }
                catch (TSLayerView.InvalidLayerViewStatusException e) {
                }
            }
        }
        return cachedTiles;
    }

    /**
     * Same layer filter as getCachedTilesForLod, but returns true at the first layer whose cache
     * reports the tile; each cache is asked only about the first layer tile, at row and col times
     * the scale factor.
     */
    protected boolean anyCacheContainsTile(int level, int row, int col, boolean ignoreVisibility, TSCacheHistory cacheHistory) {
        for(TSLayerView layerView : gridDelegate.getLayers()) {
            if(layerView.isSelected() || layerView.getLayerType() == TSLayerType.TSLayerTypeBackground || cacheHistory != null) {
                try {
                    if (!layerView.hasCache()) {
                        continue;
                    }
                    TSLayerCache cache = layerView.getCache();
                    int factorToTmp = 1024 / layerView.getTileInfo().getTileWidth();
                    if (layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                        ITSDynamicMapServiceLayer dynLayer = (ITSDynamicMapServiceLayer)layerView.getCurrentLayer();
                        boolean containedInCache = cache.cacheContainsTile(level, row * factorToTmp,
                                col * factorToTmp,
                                ignoreVisibility,
                                true,
                                getVisibleLayersForDynamicLayer(cacheHistory, dynLayer, layerView),
                                false,
                                cacheHistory != null ? cacheHistory.getDbID() : null);
                        if (containedInCache) {
                            return true;
                        }
                    }
                    else {
                        if (cache != null) {
                            boolean containedInCache = cache.cacheContainsTile(level, row * factorToTmp,
                                    col * factorToTmp, ignoreVisibility, true, null, false, cacheHistory != null ? cacheHistory.getDbID() : null);
                            if (containedInCache) {
                                return true;
                            }
                        }
                    }
                }
                catch (TSLayerView.InvalidLayerViewStatusException e) {
                }
            }
        }
        return false;
    }

    /**
     * A sublayer list is returned only when there is no cache history, the layer shows sublayers
     * separately and does not fuse their caches; otherwise null is passed on.
     */
    private List<Integer> getVisibleLayersForDynamicLayer(TSCacheHistory cacheHistory, ITSDynamicMapServiceLayer dynLayer, TSLayerView layerView) {
        return cacheHistory == null && layerView.displaySublayers()
                && !layerView.isFuseSublayersCache() ? dynLayer.getVisibleLayers() : null;
    }

    /**
     * Removes tile from selectedGrids
     */
    public void deselectTile(int level, int row, int col) {
        // Does nothing when the tile is not selected; otherwise the delegate is told and the grid
        // is redrawn with force.
        TSTileCache tileCache = getSelectedTile(level, row, col);
        if(tileCache != null) {
            selectedTiles.remove(tileCache);

            if(tileSelectionDelegate != null) {
                tileSelectionDelegate.tilesSelectionChanged(getTileSelectionInfo());
            }

            updateGrid();
        }
    }

    public void clearSelectedTiles() {
        // The delegate gets the emptied selection before updateGrid redraws, which still skips the
        // redraw while the layer is hidden.
        selectedTiles.clear();
        if(tileSelectionDelegate != null) {
            tileSelectionDelegate.tilesSelectionChanged(getTileSelectionInfo());
        }
        updateGrid();
    }

    public void clearSelectedTiles(List<TSTileCache> tilesToClear) {
        // Entries are matched by TSTileCache equality; the delegate is told and the grid redrawn,
        // as in the no-argument form.
        selectedTiles.removeAll(tilesToClear);
        if(tileSelectionDelegate != null) {
            tileSelectionDelegate.tilesSelectionChanged(getTileSelectionInfo());
        }
        updateGrid();
    }

    /**
     * Picks small scale when the map zoom is nearer 8 than 13: zoom 10 gives distances 2 and 3, so
     * small; zoom 11 gives 3 and 2, so large.
     */
    public TSCacheDetailLevel getOptimalGridDetailLevel() {
        TSCacheDetailLevel retval;
        int mapZoomLevel = getMapZoomLevel(isRenderNativeResolution());
        if (Math.abs(8 - mapZoomLevel) < Math.abs(13 - mapZoomLevel)) {
            retval = TSCacheDetailLevel.TSCacheDetailLevelSmallScale;
        } else {
            retval = TSCacheDetailLevel.TSCacheDetailLevelLargeScale;
        }
        return retval;
    }

    /**
     * ID of the first selected background layer, or -1 when none is selected.
     */
    public int getSelectedBackgroundLayerID() {
        int result = -1;
        for(TSLayerView layer : gridDelegate.getLayers()) {
            if(layer.getLayerType() == TSLayerType.TSLayerTypeBackground && layer.isSelected()) {
                result = layer.getInternalID();
                break;
            }
        }
        return result;
    }

    /**
     * Keeps level-10 picks in step with a level-15 tile: selecting adds each level-10 tile under
     * it that is not selected yet, deselecting removes such a level-10 tile once no uncached
     * level-15 tile inside it stays selected. The caller must change selectedTiles for the
     * level-15 tile first, as didSelectTile does, so the check sees the new state.
     */
    protected void highLevelTileSelectionChanged(TSTileCache highLevelTile, boolean selected) {
        AGSLOD loweLevelLOD = getLodForLevel(TSSmallScaleFirstLevel, tileInfo);
        Envelope highLeveTileEnvelope = tileInfo.envelopeForTileAtLevel(highLevelTile.getLevel(), highLevelTile.getRow(), highLevelTile.getCol());

        // Trimmed so level-10 tiles that only touch the level-15 tile's edge are left out.
        TSTileInfo ti = getTilesIntersectingEnvelope(highLeveTileEnvelope, loweLevelLOD, tileInfo, true);
        AGSLOD lowLevelCutLod = null;
        // Scans from the end for the clipped LOD at level 10; if none matches, the first entry is
        // left in lowLevelCutLod.
        for(int i = ti.lods.size() - 1; i >= 0; i--) {
            lowLevelCutLod = ti.lods.get(i);
            if(lowLevelCutLod.level == loweLevelLOD.level) {
                break;
            }
        }



        for(int row = lowLevelCutLod.startTileRow; row <= lowLevelCutLod.endTileRow; row++) {
            for(int col = lowLevelCutLod.startTileColumn; col <= lowLevelCutLod.endTileColumn; col++) {
                // This flag becomes the cached flag of a newly added level-10 entry; note the
                // TSTileCache constructor takes col before row.
                boolean cacheContainsTile = anyCacheContainsTile(lowLevelCutLod.level, row, col, false, null);
                TSTileCache selectedTile = getSelectedTile(loweLevelLOD.level, row, col);
                if(selected && selectedTile == null) {
                // add tile at level 10 to selected tiles
                    TSTileCache newSelectedTile = new TSTileCache(cacheContainsTile, lowLevelCutLod.level, col, row);
                    selectedTiles.add(newSelectedTile);
                }
                else if(!selected && selectedTile != null) {
                    // remove tile at level 10 from selected tiles
                    AGSLOD highLevelLOD = getLodForLevel(TSLargeScaleFirstLevel, tileInfo);
                    Envelope lowLeveTileEnvelope = tileInfo.envelopeForTileAtLevel(selectedTile.getLevel(), selectedTile.getRow(), selectedTile.getCol());

                    // Finds the range of level-15 tiles under this level-10 tile so the check
                    // below can ask whether any of them is still selected.
                    ti = getTilesIntersectingEnvelope(lowLeveTileEnvelope, highLevelLOD, tileInfo, true);
                    AGSLOD highLevelCutLod = null;
                    for(int i = ti.lods.size() - 1; i >= 0; i--) {
                        highLevelCutLod = ti.lods.get(i);
                        if(highLevelCutLod.level == highLevelTile.getLevel()) {
                            break;
                        }
                    }


                    // Only selected level-15 tiles whose cached flag is false keep the parent; a
                    // parent covered solely by cached level-15 picks is removed.
                    if(!anyTileSelectedForLOD(highLevelCutLod, false)) {
                        selectedTiles.remove(selectedTile);
                    }
                }
            }
        }
    }

    /**
     * Bounds are inclusive, and cached must equal the tile's flag exactly.
     */
    public boolean anyTileSelectedForLOD(AGSLOD lod, boolean cached) {
        boolean found = false;
        for(TSTileCache selectedTile : selectedTiles) {
            if(selectedTile.getLevel() == lod.level) {
                if(selectedTile.getRow() >= lod.startTileRow && selectedTile.getRow() <= lod.endTileRow) {
                    if(selectedTile.getCol() >= lod.startTileColumn && selectedTile.getCol() <= lod.endTileColumn) {
                        if(selectedTile.isCached() == cached) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    public int getGridZoomLevel() {
        // Basemap scale, or any other level, gives -1, which makes updateGrid clear the layer.
        switch (cacheDetailLevel) {
            case TSCacheDetailLevelSmallScale:
                return 10;
            case TSCacheDetailLevelLargeScale:
                return 15;
            default:
                return -1;
        }
    }

    /**
     * Return current zoom level for map resolution
     */
    public int getMapZoomLevel(boolean isRenderingNative) {
        // Unless rendering natively, the resolution is multiplied by half the device-to-layer DPI
        // ratio when that exceeds 1: 480 dpi against 96 gives 2.5, so a resolution of 10 is
        // matched as 25. The LOD with the nearest resolution then wins, ties keep the earlier one,
        // and an empty LOD list yields 0.
        double mapResolution = mapView.getResolution();
        if (!isRenderingNative) {
            double deviceResolutionXDPI = mapView.getResources().getDisplayMetrics().xdpi;
            double layerResolutionDPI   = this.tileInfo.getDPI();
            double ratio = deviceResolutionXDPI / layerResolutionDPI / 2;
            if (ratio > 1)
                mapResolution *= ratio;
        }

        double diff = Double.MAX_VALUE;
        int level = 0;
        for(AGSLOD lod : tileInfo.getLods()) {
            double cDiff = Math.abs(mapResolution - lod.resolution);
            if(cDiff < diff) {
                diff = cDiff;
                level = lod.level;
            }
        }

        return level;
    }

    /*- grid behaviour -*/

    private Envelope getMapEnvelope() {
        return TSUtils.polygonToEnvelope(mapView.getExtent());
    }

    /**
     * Forced redraw that still respects visibility.
     */
    public void updateGrid() {
        updateGrid(true);
    }
    public void updateGrid(boolean force) {
        updateGrid(force, false);
    }
    /**
     * Draws the grid's own level; at small scale a second pass then overlays the selected level-15
     * tiles. Order matters: the base pass clears the layer and the highlight pass only adds, so
     * running them the other way round would erase the highlights. always draws even while hidden.
     */
    public void updateGrid(boolean force, boolean always) {

        final int gridZoomLevel = getGridZoomLevel();
        final boolean isLargeDetail =(TSLargeScaleFirstLevel == gridZoomLevel);
        if(isLargeDetail) {
            updateGrid(force, always, gridZoomLevel, false);
        }
        else {
            updateGrid(force, always, gridZoomLevel, false);
            // highlight grids at higher level
            updateGrid(force, always, TSLargeScaleFirstLevel, true);
        }
    }

    /**
     * One drawing pass at gridLevel; highLevelHighlight marks the overlay pass, which draws only
     * selected tiles and never clears.
     */
    private void updateGrid(boolean force, boolean always, int gridLevel, boolean highLevelHighlight) {

        if (!always && !isVisible()) {
            return;
        }

        // A negative level, from basemap scale, leaves the layer empty.
        if(gridLevel < 0) {
            removeAll();
            return;
        }

        AGSLOD lod = getLodForLevel(gridLevel, tileInfo);

        int mapLevel = getMapZoomLevel(isRenderNativeResolution());

        // The map is more than 5 levels above the grid level, for example grid 15 with map zoom 9,
        // so the layer is emptied; the overlay pass is exempt.
        if (!highLevelHighlight && mapLevel < (gridLevel - 5)) {
            removeAll();
            return;
        }

        Envelope mapEnvelope = getMapEnvelope();

        // A base pass is skipped while the last grid extent still covers the view; the overlay
        // pass always runs because the base pass before it has just cleared its squares.
        final boolean needUpdate = force ||
                getCurrentGridEnvelope() == null ||
                !getCurrentGridEnvelope().contains(mapEnvelope) ||
                highLevelHighlight;

        if (!needUpdate) {
            return;
        }

        TSTileInfo clipTileInfo = getTilesIntersectingEnvelope(mapEnvelope, lod, tileInfo, false);

        // take the LOD of the same level from the clipped tile info
        AGSLOD clipLod = getLodForLevel(lod.level, clipTileInfo);

        // Grid extent is the union of the first and last tile of the clipped range; each pass that
        // gets this far replaces it, so at small scale it ends up holding the overlay pass's
        // level-15 extent.
        currentGridEnvelope = clipTileInfo.envelopeForTileAtLOD(clipLod, clipLod.startTileRow, clipLod.startTileColumn);
        currentGridEnvelope.merge(clipTileInfo.envelopeForTileAtLOD(clipLod, clipLod.endTileRow, clipLod.endTileColumn));

        // Only the base pass clears, so the overlay draws on top of the level-10 squares.
        if(!highLevelHighlight) {
            removeAll();
        }

        // Fetched once per pass, then probed per tile with a cached=true TSTileCache, so the test
        // relies on TSTileCache equality.
        HashSet<TSTileCache> cachedTiles = getCachedTilesForLod(clipLod, false, null);

        final boolean isLargeDetail =(TSLargeScaleFirstLevel == gridLevel);

        for (int col = clipLod.startTileColumn; col <= clipLod.endTileColumn; col++) {
            for (int row = clipLod.startTileRow; row <= clipLod.endTileRow; row++) {
                Envelope tileEnvelope = clipTileInfo.envelopeForTileAtLOD(clipLod, row, col);

                // check if selected
                TSTileCache tileCacheSelected = getSelectedTile(clipLod.level, row, col);
                // The base pass draws every tile in range; the overlay pass draws only selected
                // ones.
                if(!highLevelHighlight || tileCacheSelected != null) {
                    SimpleFillSymbol tileStyle;
                    if(cachedTiles.contains(new TSTileCache(true, clipLod.level, col, row))) {
                        if(tileCacheSelected == null) {
                            tileStyle = getStyle(isLargeDetail, TSGridTouchHandler.gridUnselectedExistingStyleHLG,
                                    TSGridTouchHandler.gridUnselectedExistingStyle);
                        } else {
                            tileStyle = getStyle(isLargeDetail, TSGridTouchHandler.gridSelectedExistingStyleHLG,
                                    TSGridTouchHandler.gridSelectedExistingStyle);
                        }
                    } else {
                        if(tileCacheSelected == null) {
                            tileStyle = getStyle(isLargeDetail, TSGridTouchHandler.gridUnselectedStyleHLG,
                                    TSGridTouchHandler.gridUnselectedStyle);
                        } else {
                            tileStyle = getStyle(isLargeDetail, TSGridTouchHandler.gridSelectedStyleHLG,
                                    TSGridTouchHandler.gridSelectedStyle);
                        }
                    }

                    // These three attributes are what TSGridTile reads back when the graphic is
                    // added or replaced.
                    Map<String, Object> attributes = new HashMap<String, Object>();
                    attributes.put("level", clipLod.level);
                    attributes.put("row", row);
                    attributes.put("col", col);
                    Graphic tile = new Graphic(tileEnvelope, tileStyle, attributes, 0);
                    addGraphic(tile);
                }
            }
        }
    }

    private SimpleFillSymbol getStyle(boolean isLargeDetail, SimpleFillSymbol gridLGStyle, SimpleFillSymbol gridNLGStyle) {
        // Level-15 passes use the HLG variant, all other passes the plain style.
        return !isLargeDetail ? gridNLGStyle : gridLGStyle;
    }

    /*- TSGridTouchDelegate implementation -*/
    public class TSGridTile {
        int level;
        int col;
        int row;
        Geometry goemetry;
        SimpleFillSymbol symbol;
        int index;

        public TSGridTile(Graphic graph, int aIndex) {
            this.level = (Integer) graph.getAttributeValue("level");
            this.col = (Integer) graph.getAttributeValue("col");
            this.row = (Integer) graph.getAttributeValue("row");
            this.goemetry = graph.getGeometry();
            this.symbol = (SimpleFillSymbol) graph.getSymbol();
            this.index = aIndex < 0 ? graph.getUid() : aIndex;
        }

        public void updateAttributes(Map<String, Object> attributes) {
            // The map must hold Integer values under all three keys.
            this.level = (Integer) attributes.get("level");
            this.col = (Integer) attributes.get("col");
            this.row = (Integer) attributes.get("row");
        }
    }


    /**
     * Toggles the tapped tile. The square is restyled to its new state first, an unselected tile
     * gets a selected style and the reverse, using the existing variants when any cache already
     * holds it. Then the list changes, a level-15 change is carried down to level 10, and the
     * delegate gets fresh counts, with the last-selected coordinates set only when the tap
     * selected.
     */
    @Override
    public void didSelectTile(TSGrid.TSGridTile tile) {
        if(tile == null) {
            return;
        }


        TSTileCache selectedTile = getSelectedTile(tile.level, tile.row, tile.col);

        boolean cacheContainsTile;
        // Chosen from the current grid level, not from the tapped tile's level.
        final boolean isLargeDetail =(TSGrid.TSLargeScaleFirstLevel == getGridZoomLevel());

        if (anyCacheContainsTile(tile.level, tile.row, tile.col, false, null)) {
            cacheContainsTile = true;
            if(selectedTile == null) {
                updateGraphic(tile.index,
                        getStyle(isLargeDetail, TSGridTouchHandler.gridSelectedExistingStyleHLG,
                                TSGridTouchHandler.gridSelectedExistingStyle));
            } else {
                updateGraphic(tile.index,
                        getStyle(isLargeDetail, TSGridTouchHandler.gridUnselectedExistingStyleHLG,
                                TSGridTouchHandler.gridUnselectedExistingStyle));
            }
        } else  {
            cacheContainsTile = false;
            if(selectedTile == null) {
                updateGraphic(tile.index,
                        getStyle(isLargeDetail, TSGridTouchHandler.gridSelectedStyleHLG,
                                TSGridTouchHandler.gridSelectedStyle));
            } else {
                updateGraphic(tile.index,
                        getStyle(isLargeDetail, TSGridTouchHandler.gridUnselectedStyleHLG,
                                TSGridTouchHandler.gridUnselectedStyle));
            }
        }


        TSTileCache tileCacheSelectedAfter = null;
        if(selectedTile != null) {
            // remove from selectedGrids
            selectedTiles.remove(selectedTile);
            // The tile has already been removed, so highLevelTileSelectionChanged no longer counts
            // it as selected.
            if(selectedTile.getLevel() == TSLargeScaleFirstLevel) {
                highLevelTileSelectionChanged(selectedTile, false);
            }
        } else {
            // add to selectedGrids
            tileCacheSelectedAfter = new TSTileCache(cacheContainsTile, tile.level, tile.col, tile.row);
            selectedTiles.add(tileCacheSelectedAfter);
            if(tileCacheSelectedAfter.getLevel() == TSLargeScaleFirstLevel) {
                highLevelTileSelectionChanged(tileCacheSelectedAfter, true);
            }
        }

        if(tileSelectionDelegate != null) {
            TSTileSelectionInfo ti = getTileSelectionInfo();
            if(tileCacheSelectedAfter != null) {
                ti.lastSelectedTileLevel = tileCacheSelectedAfter.getLevel();
                ti.lastSelectedTileRow = tileCacheSelectedAfter.getRow();
                ti.lastSelectedTileCol = tileCacheSelectedAfter.getCol();
            }
            tileSelectionDelegate.tilesSelectionChanged(ti);
        }

    }

    /*- layers visibility behavior -*/

    boolean isSelectedBasemapCacheable() {
        boolean isSelectedBasemapCacheable = false;
        for(TSLayerView layerView : gridDelegate.getLayers()) {
            try {
                if(layerView.getLayerType() == TSLayerType.TSLayerTypeBackground
                        && layerView.isSelected()
                        && layerView.hasCache())
                {
                    isSelectedBasemapCacheable = true;
                    break;
                }
            }
            catch (TSLayerView.InvalidLayerViewStatusException e) {}
        }
        return isSelectedBasemapCacheable;
    }

    /**
     * Counts, per tile format, the layers a download would fetch. At basemap scale only background
     * layers count; a background layer counts when selected if the selected basemap can be cached,
     * otherwise when it is the default cached basemap, and any other layer counts when selected.
     */
    protected TSLayerCountInfo getNumberOfLayersToCache() {
        TSLayerCountInfo count = new TSLayerCountInfo();
        boolean isSelectedBasemapCacheable = isSelectedBasemapCacheable();
        for(TSLayerView layerView : gridDelegate.getLayers()) {
            if ((cacheDetailLevel != TSCacheDetailLevel.TSCacheDetailLevelBasemapScale
                    || layerView.getLayerType() == TSLayerType.TSLayerTypeBackground)
                    && (layerView.getLayerType() == TSLayerType.TSLayerTypeBackground ?
                                (isSelectedBasemapCacheable ? layerView.isSelected()
                                                            : layerView.isDefaultCachedBasemap())
                                :
                                layerView.isSelected()))
            {
                try {
                    if (!layerView.hasCache())
                        continue;

                    // WMS tiled and dynamic layers count once when sublayers are fused or not
                    // shown separately, otherwise once per selected sublayer, so three selected
                    // sublayers add 3 to layers1024Count.
                    if (layerView.getLayerEngine() == TSLayerEngine.TSLayerWMSTiled || layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {

                        if(!layerView.displaySublayers() || layerView.isFuseSublayerCache()) {
                            count.layers1024Count ++;
                        }
                        else {
                            try {
                                count.layers1024Count += layerView.getNumberOfSelectedSublayers();
                            } catch (TSLayerView.InvalidLayerViewStatusException e) { }
                        }
                    }
                    else if (layerView.getLayerEngine() == TSLayerEngine.TSOpenStreetMap) {
                        count.layersOSMCount++;
                    }
                    else {
                        count.layers256Count++;
                    }
                }
                catch (TSLayerView.InvalidLayerViewStatusException e) { }
            }
        }
        return count;
    }

    /**
     * Same filter as getNumberOfLayersToCache, but counts only what the given grid tile still
     * lacks in each layer, probing the layer tile at the scaled row and col.
     */
    protected TSLayerCountInfo getNumberOfLayersToUpdate(TSTileCache selectedGridTile) {
        TSLayerCountInfo count = new TSLayerCountInfo();
        boolean isSelectedBasemapCacheable = isSelectedBasemapCacheable();
        for(TSLayerView layerView : gridDelegate.getLayers()) {
            if ((cacheDetailLevel != TSCacheDetailLevel.TSCacheDetailLevelBasemapScale
                        ||
                    layerView.getLayerType() == TSLayerType.TSLayerTypeBackground)
                    && (layerView.getLayerType() == TSLayerType.TSLayerTypeBackground ?
                        (isSelectedBasemapCacheable ?
                            layerView.isSelected()
                        :
                            layerView.isDefaultCachedBasemap())
                        :
                        layerView.isSelected()))
            {
                try {
                    if (!layerView.hasCache())
                        continue;
                    TSLayerCache cache = layerView.getCache();
                    int factorToTmp = 1024 / layerView.getTileInfo().getTileWidth();
                    int row = selectedGridTile.getRow() * factorToTmp;
                    int col = selectedGridTile.getCol() * factorToTmp;
                    if (cache != null) {
                        ArrayList<Integer> cachedSublayers = new ArrayList<Integer>();
                        List<Integer> visibleSublayers = null;
                        if (layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                            visibleSublayers = getVisibleLayersForDynamicLayer(null, (ITSDynamicMapServiceLayer) layerView.getCurrentLayer(), layerView);
                        }
                        boolean cacheContainsTileLAYER = cache.cacheContainsTile(selectedGridTile.getLevel(), row,
                                col,
                                false,
                                true,
                                visibleSublayers,
                                false,
                                null,
                                cachedSublayers);
                        // For these engines the cache fills cachedSublayers, and the count is
                        // selected sublayers minus those found: 5 selected with 3 cached adds 2.
                        if (layerView.getLayerEngine() == TSLayerEngine.TSLayerWMSTiled
                                || layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer) {
                            if (!cacheContainsTileLAYER) {
                                count.layers1024Count += layerView.getNumberOfSelectedSublayers();
                            } else {
                                count.layers1024Count += layerView.getNumberOfSelectedSublayers() - cachedSublayers.size();
                            }
                        } else if (!cacheContainsTileLAYER) {
                            if (layerView.getLayerEngine() == TSLayerEngine.TSOpenStreetMap) {
                                count.layersOSMCount++;
                            } else {
                                count.layers256Count++;
                            }
                        }
                    }
                }
                catch (TSLayerView.InvalidLayerViewStatusException e) { }
            }
        }
        return count;
    }


    /**
     * Layer counts split by format: 256-pixel tiled, OpenStreetMap, and 1024-pixel WMS tiled or
     * dynamic.
     */
    public class TSLayerCountInfo {
        public int layers256Count;
        public int layersOSMCount;
        public int layers1024Count;
    }




    /**
     * The realNumberOf fields count layer tiles per action; the tilesTo fields count grid tiles;
     * maxSelectedZoomLevel stays 0 when nothing at levels 2, 10 or 15 is selected.
     */
    public class TSTileSelectionInfo {
        public int realNumberOf256TilesToDownload;
        public int realNumberOf256TilesToUninstall;
        public int realNumberOf256TilesToUpdate;
        public int realNumberOf1024TilesToDownload;
        public int realNumberOf1024TilesToUninstall;
        public int realNumberOf1024TilesToUpdate;
        public int tilesToDownload;
        public int tilesToUninstall;
        public int tilesToUpdate;
        public int maxSelectedZoomLevel;

        public int lastSelectedTileLevel;
        public int lastSelectedTileRow;
        public int lastSelectedTileCol;

        public TSLayerCountInfo numberOfSelectedLayers;
        public TSLayerCountInfo numberOfLayersToUpdate;
    }

    /**
     * Sums, per selected grid tile, how many layer tiles each action would touch. 256-pixel and
     * OpenStreetMap counts are multiplied by 16, the 4 by 4 layer tiles under one grid tile, while
     * 1024-pixel counts are not. Cached tiles add to uninstall and update, uncached ones to
     * download.
     */
    public TSTileSelectionInfo getTileSelectionInfo() {
        TSTileSelectionInfo ti = new TSTileSelectionInfo();
        ti.numberOfSelectedLayers = getNumberOfLayersToCache();

        for(TSTileCache tileCache : selectedTiles) {
            if(tileCache.getLevel() == TSGrid.TSSmallScaleFirstLevel) {
                ti.maxSelectedZoomLevel = Math.max(ti.maxSelectedZoomLevel, 10);
                if(tileCache.isCached()) {
                    int number = smallScaleSubtilesCount;
                    // With two 256-pixel layers and one OpenStreetMap layer: 21 x 16 x 3 = 1008,
                    // then 48 x 3 = 144 below (48 = 3 x 16), 1152 in all.
                    ti.realNumberOf256TilesToUninstall += number * 16 * (ti.numberOfSelectedLayers.layers256Count + ti.numberOfSelectedLayers.layersOSMCount);
                    ti.realNumberOf1024TilesToUninstall += ti.numberOfSelectedLayers.layers1024Count * number;
                    number = 3;
                    ti.realNumberOf256TilesToUninstall += 48 * (ti.numberOfSelectedLayers.layers256Count + ti.numberOfSelectedLayers.layersOSMCount);
                    ti.realNumberOf1024TilesToUninstall += ti.numberOfSelectedLayers.layers1024Count * number;

                    number = smallScaleSubtilesCount;
                    // Overwritten for each cached tile, so after the loop it holds the counts of
                    // the last cached tile handled.
                    ti.numberOfLayersToUpdate = getNumberOfLayersToUpdate(tileCache);
                    ti.realNumberOf256TilesToUpdate += number * 16 * (ti.numberOfLayersToUpdate.layers256Count + ti.numberOfLayersToUpdate.layersOSMCount);
                    ti.realNumberOf1024TilesToUpdate += ti.numberOfLayersToUpdate.layers1024Count * number;
                    number = 3;
                    ti.realNumberOf256TilesToUpdate += 48 * (ti.numberOfLayersToUpdate.layers256Count + ti.numberOfLayersToUpdate.layersOSMCount);
                    ti.realNumberOf1024TilesToUpdate += ti.numberOfLayersToUpdate.layers1024Count * number;
                }
                else {
                    // An uncached small tile with one 256-pixel layer gives (21 + 3) x 16 = 384
                    // tiles to download; one 1024-pixel layer adds 24.
                    int number = smallScaleSubtilesCount + 3;
                    ti.realNumberOf256TilesToDownload += number * 16 * (ti.numberOfSelectedLayers.layers256Count + ti.numberOfSelectedLayers.layersOSMCount);
                    ti.realNumberOf1024TilesToDownload += ti.numberOfSelectedLayers.layers1024Count * number;
                }
            }
            else if (tileCache.getLevel() == TSGrid.TSLargeScaleFirstLevel) {
                ti.maxSelectedZoomLevel = Math.max(ti.maxSelectedZoomLevel, 15);
                if (tileCache.isCached()) {
                    int number = largeScaleSubtilesCount;
                    // OpenStreetMap layers stop at level 16, so they use 5 subtiles instead of 21.
                    int osmNumber = osmLargeScaleSubtilesCount;

                    ti.realNumberOf256TilesToUninstall  += number * 16 * ti.numberOfSelectedLayers.layers256Count + osmNumber * 16 * ti.numberOfSelectedLayers.layersOSMCount;
                    ti.realNumberOf1024TilesToUninstall += ti.numberOfSelectedLayers.layers1024Count * number;
                    number = 2;
                    ti.realNumberOf256TilesToUninstall += 32 * (ti.numberOfSelectedLayers.layers256Count + ti.numberOfSelectedLayers.layersOSMCount);
                    ti.realNumberOf1024TilesToUninstall += ti.numberOfSelectedLayers.layers1024Count * number;

                    number = largeScaleSubtilesCount;
                    ti.numberOfLayersToUpdate = getNumberOfLayersToUpdate(tileCache);
                    ti.realNumberOf256TilesToUpdate += number * 16 * ti.numberOfLayersToUpdate.layers256Count + osmNumber * 16 * ti.numberOfLayersToUpdate.layersOSMCount;
                    ti.realNumberOf1024TilesToUpdate += ti.numberOfLayersToUpdate.layers1024Count * number;
                    number = 2;
                    ti.realNumberOf256TilesToUpdate += 32 * (ti.numberOfLayersToUpdate.layers256Count + ti.numberOfLayersToUpdate.layersOSMCount);
                    ti.realNumberOf1024TilesToUpdate += ti.numberOfLayersToUpdate.layers1024Count * number;
                }
                else {
                    // With one 256-pixel and one OpenStreetMap layer: (21 + 2) x 16 = 368 plus (5
                    // + 2) x 16 = 112, 480 in all.
                    int number = largeScaleSubtilesCount + 2;
                    int osmNumber = osmLargeScaleSubtilesCount + 2;
                    ti.realNumberOf256TilesToDownload += number * 16 * ti.numberOfSelectedLayers.layers256Count;
                    ti.realNumberOf256TilesToDownload += osmNumber * 16 * ti.numberOfSelectedLayers.layersOSMCount;
                    ti.realNumberOf1024TilesToDownload += ti.numberOfSelectedLayers.layers1024Count * number;
                }
            }
            else if (tileCache.getLevel() == TSGrid.TSBasemapScaleFirstLevel) {
                ti.maxSelectedZoomLevel = Math.max(ti.maxSelectedZoomLevel, 2);
                if(tileCache.isCached()) {
                    // Levels 2 to 6 give 341 subtiles.
                    int number = basemapScaleSubtilesCount;
                    ti.realNumberOf256TilesToUninstall  += number * 16 * (ti.numberOfSelectedLayers.layers256Count + ti.numberOfSelectedLayers.layersOSMCount);
                    ti.realNumberOf1024TilesToUninstall += ti.numberOfSelectedLayers.layers1024Count * number;
                    number = 2;
                    ti.realNumberOf256TilesToUninstall += 32 * (ti.numberOfSelectedLayers.layers256Count + ti.numberOfSelectedLayers.layersOSMCount);
                    ti.realNumberOf1024TilesToUninstall += ti.numberOfSelectedLayers.layers1024Count * number;
                }
                else {
                    int number = basemapScaleSubtilesCount + 2;
                    ti.realNumberOf256TilesToDownload += number * 16 * (ti.numberOfSelectedLayers.layers256Count + ti.numberOfSelectedLayers.layersOSMCount);
                    ti.realNumberOf1024TilesToDownload += ti.numberOfSelectedLayers.layers1024Count * number;
                }
            }
            // These grid-tile counters include every selected tile, even one at a level that
            // matches none of the three branches.
            if(tileCache.isCached()) {
                ti.tilesToUninstall++;
                ti.tilesToUpdate++;
            }
            else {
                ti.tilesToDownload++;
            }
        }
        return ti;
    }

    /**
     * @return selected tiles
     */
    public List<TSTileCache> getSelectedTiles() {
        // Returns the live synchronized list, not a copy; changes made through it skip delegate
        // notification and redraw.
        return selectedTiles;
    }


    @Override
    public void lazyInit() {
        // Safe to call more than once; initialization runs only the first time.
        if(!isInitialized()) {
            super.initLayer();
        }
    }

    /**
     * At basemap scale the level is set straight to the optimal grid level, bypassing
     * setCacheDetailLevel's support check and clearing, the whole selection is dropped, and a
     * per-basemap flag is stored: true after a download or update, false after any other action,
     * under a key such as kTSBasemapDownloaded7 for basemap 7. Otherwise every selected tile is
     * dropped. Either way the grid is redrawn even while hidden.
     */
    public void cachingFinished(TSCacheAction actionType, Context context) {
        if(cacheDetailLevel == TSCacheDetailLevel.TSCacheDetailLevelBasemapScale) {
            cacheDetailLevel = getOptimalGridDetailLevel();
            clearSelection(new HashSet<TSTileCache>(selectedTiles));

            int basemapID = getSelectedBackgroundLayerID();
            if (basemapID != -1){
                UserDefaults.getInstance(context).setBoolean(String.format(Locale.US, "%s%d", TSGrid.kTSBasemapDownloaded, basemapID), actionType == TSCacheAction.TSCacheActionDownload || actionType == TSCacheAction.TSCacheActionUpdate);
            }
        }
        else {
            // Snapshot of the current selection, removed in a single call.
            HashSet<TSTileCache> processedTiles = new HashSet<TSTileCache>();
            for(TSTileCache cachedTile : selectedTiles) {
                processedTiles.add(cachedTile);
            }

            clearSelection(processedTiles);
        }
    }

    /*- private behavior -*/

    private void clearSelection(HashSet<TSTileCache> processedTiles) {
        // Entries are matched by TSTileCache equality; the delegate is told before the forced
        // redraw, which runs even while hidden.
        selectedTiles.removeAll(processedTiles);
        if(tileSelectionDelegate != null) {
            tileSelectionDelegate.tilesSelectionChanged(getTileSelectionInfo());
        }
        updateGrid(true, true);
    }

    /**
     * Refreshes each selected tile's cached flag against the current layer caches and reports new
     * counts; it does not redraw the grid.
     */
    public void layersVisibilityChanged() {
        for(TSTileCache tileCache : selectedTiles) {
            boolean cacheContainsTile = anyCacheContainsTile(tileCache.getLevel(), tileCache.getRow(), tileCache.getCol(), false, null);
            tileCache.setCached(cacheContainsTile);
        }
        if(tileSelectionDelegate != null) {
            tileSelectionDelegate.tilesSelectionChanged(getTileSelectionInfo());
        }
    }

    public double getMaxGridResolution() {
        // Resolution of level 7, or of level 12 when small scale is not supported.
        int maxGridLevel = 7;
        if(!isDetailLevelSupported(TSCacheDetailLevel.TSCacheDetailLevelSmallScale)) {
            maxGridLevel = 12;
        }
        AGSLOD gridLod =  getLodForLevel(maxGridLevel, tileInfo);
        return gridLod.resolution;
    }

    public double getMinGridResolution() {
        // Resolution of level 14, or of level 9 when large scale is not supported.
        int minGridLevel = 14;
        if(!isDetailLevelSupported(TSCacheDetailLevel.TSCacheDetailLevelLargeScale)) {
            minGridLevel = 9;
        }
        AGSLOD gridLod = getLodForLevel(minGridLevel, tileInfo);
        return gridLod.resolution;
    }

    public TSGridTile findGraphicOnPoint(float x, float y) {
        // Screen pixel converted to a map point before the hit test.
        Point apoint = mapView.toMapPoint(new Point(x, y));
        return findGraphicAtPoint(apoint);

    }
}
