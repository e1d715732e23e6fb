/*
 * Keeps an offline tile cache for one map layer: tile images are stored as .bin files in per-level
 * folders under one or more cache roots, and each tile is indexed by a row in the "tiles" table of
 * a per-layer SQLite database. A row carries basetile, level, row, column, sublayer, cacheid,
 * status and filesize. Writers place the file first and then insert a row through writeTileToDB,
 * while readers query the table for presence, bounds or status and then read files through
 * getCachePaths. A download runs between prepareForDownload, which opens a database transaction,
 * and finalizeDownload, which commits it (moving rows with cacheid -1 to the generator's history)
 * or reverts it, and clears temporary file records through CacheTempFile. Larger tiles marked as
 * needing conversion are later cut by sliceAndDiceTile into 4×4 child tiles one level deeper,
 * which updates the child rows' status.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsdummylayer.TSDefaultTileInfo;
import com.briritia.neotreksgrid.tsdummylayer.TSGRIDTileInfo;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import com.briritia.neotreksgrid.GridConstants;

/**
 * An instance is built either from a TSLayerView, which supplies the tile info and the zoom-level
 * mapping used by most query and write methods, or from a bare hash and cache id, which leaves
 * layerView null; any method that calls layerView needs the first constructor.
 */
@SuppressLint("UseSparseArrays")
public class TSLayerCache {
    /**
     * Log tag for the error messages written by sliceAndDiceTile when writing a child tile fails.
     */
    private final static String TAG_TILECONVERT = "TILECONVERT";

    /**
     * Name used for the database file and the cache directories. A non-zero cacheId wins, so
     * cacheId 42 gives "42"; otherwise the stored layerHash is used, which is the raw service hash
     * with the first constructor and an md5 hex digest with the second.
     */
    public String getLayerHash()
    {
        if (cacheId != 0) {
            return Integer.toString(cacheId);
        }
        return layerHash;
    }

    public ITSLayerCacheDelegate getDelegate() { return delegate; }

    /**
     * Zero means no id has been assigned; names then fall back to layerHash, and renameCache does
     * nothing.
     */
    private int cacheId;
    private TSLayerView layerView;
    /**
     * Receives write success and failure notices; it may be null, and tileCached, tileCacheFailed
     * and writeTileToCache(Single) check for that before calling it.
     */
    protected ITSLayerCacheDelegate delegate;
    private String layerHash;
    /**
     * Tile info taken from the layer view and combined with the layer's full extent in
     * envelopesForCacheHistory; the hash-based constructor leaves it null.
     */
    protected TiledServiceLayer.TileInfo layerTileInfo;
    private Context appContext;
    /**
     * When set, its getDbID becomes the cacheid of every row that writeTileToDB inserts; when
     * null, the cacheid is copied from an existing row for the same level, row and column.
     */
    TSCacheHistory cacheHistory;

    /**
     * Calls made after this point label new rows with the given history's database id.
     */
    public void setCacheHistory(TSCacheHistory cacheHistory) {
        this.cacheHistory = cacheHistory;
    }

    public void setDelegate(ITSLayerCacheDelegate delegate) { this.delegate = delegate; }

    /**
     * Copies identity, cache id and tile info from the view and keeps only the application
     * context. cacheHistory stays null here, so written rows inherit their cacheid from existing
     * rows until setCacheHistory is called.
     */
    public TSLayerCache(TSLayerView layerView, ITSLayerCacheDelegate delegate, Context context) throws TSLayerView.InvalidLayerViewStatusException {
        this.delegate = delegate;
        this.layerHash = layerView.getServiceHash();
        this.layerView = layerView;
        this.cacheId = layerView.getCacheID();
        this.layerTileInfo = layerView.getTileInfo();
        this.appContext = context.getApplicationContext();
    }

    /**
     * Stores the md5 hex digest of the given string as layerHash, unlike the view constructor,
     * which stores the service hash as is. It also starts a fresh TSCacheHistory and leaves
     * layerView and layerTileInfo null.
     */
    public TSLayerCache(String layerHash, int cacheId, Context context)
    {
        this.layerHash = TSUtils.md5HexDigest(layerHash);
        this.cacheId = cacheId;
        this.cacheHistory = new TSCacheHistory();
        this.appContext = context.getApplicationContext();
    }

    /**
     * Primary cache root that writers use: the GetCachePath cache path joined to getLayerHash with
     * exactly one slash, so "/x/cache/" and "/x/cache" with id 7 both give "/x/cache/7". Readers
     * look through every root from getCacheRootPaths instead.
     */
    private String getCacheRootPath()
    {
        String path = GetCachePath.getInstance(this.appContext).getCachePath();
        if (path.endsWith("/"))
        {
            return path + getLayerHash();
        }
        else
        {
            return path + "/" + getLayerHash();
        }
    }

    /**
     * Same join as getCacheRootPath but always with layerHash and never with cacheId; renameCache
     * uses it as the source location.
     */
    private String getOldCacheRootPath()
    {
        String path = GetCachePath.getInstance(this.appContext).getCachePath();
        if (path.endsWith("/"))
        {
            return path + layerHash;
        }
        else
        {
            return path + "/" + layerHash;
        }
    }

    /**
     * Builds the list of every cache root joined to getLayerHash on the first call and keeps it in
     * _cacheRootPaths. The method is synchronized so that two first calls cannot both fill the
     * list. cacheId is only set in the constructors, so the stored names stay valid for the
     * object's life.
     */
    private synchronized String[] getCacheRootPaths()
    {
        if(_cacheRootPaths == null)
        {
            _cacheRootPaths = new ArrayList<String>();
            String[] paths = GetCachePath.getInstance(this.appContext).getCachePaths();
            for(int i=0;i<paths.length;i++)
            {
                String path = paths[i];
                if(path.endsWith("/"))
                    paths[i] += getLayerHash();
                else
                    paths[i] += "/" + getLayerHash();

                _cacheRootPaths.add( paths[i]);
            }
        }
        // A new array is returned on each call, so callers such as getCachePaths can append to its
        // elements without changing the stored list.
        return _cacheRootPaths.toArray(new String[0]);
    }

    /**
     * Builds the layerHash-named counterpart of every root, in the same GetCachePath order,
     * without storing it; renameCache pairs these with getCacheRootPaths by index.
     */
    private String[] getOldCacheRootPaths()
    {
        String[] paths = GetCachePath.getInstance(this.appContext).getCachePaths();

        for(int i=0;i<paths.length;i++)
        {
            String path = paths[i];
            if(path.endsWith("/"))
                paths[i] += layerHash;
            else
                paths[i] += "/" + layerHash;
        }
        return paths;
    }

    /**
     * Lazily filled by getCacheRootPaths under the instance lock; null until the first call.
     */
    private List<String> _cacheRootPaths;

    /**
     * The database lives under the library path rather than the cache path, for example
     * "<library>/42.db" for cache id 42.
     */
    public String getCacheDBFilePath()
    {
        String cachePath = GetCachePath.getInstance(this.appContext).getLibraryPath();

        return cachePath + "/" + getLayerHash() + ".db";
    }

    /**
     * Database path named by layerHash whatever cacheId is, used as the rename source.
     */
    private String getOldCacheDBFilePath()
    {
        String cachePath = GetCachePath.getInstance(this.appContext).getLibraryPath();

        return cachePath + "/" + layerHash + ".db";
    }

    /**
     * Removes the database file first and removes the image directories of every root only if that
     * step succeeded or no file existed, so images are never deleted while their index file is
     * kept.
     */
    public void deleteCache() {
        class cacheDeleter
        {
            public boolean removeCacheDB()
            {
                String oldCachePath = getCacheDBFilePath();
                // The helper's SQLite connection is closed before the file is deleted so that the
                // database is no longer held open.
                DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(oldCachePath);
                db.getDB().close();
                File oldCacheFile = new File(oldCachePath);
                // A missing database file counts as success, so the image directories are still
                // removed.
                if (oldCacheFile.exists()) {
                    if (!oldCacheFile.delete()) {
                        Log.e("BririTiaUtils", "Could not remove cache file " + oldCachePath);
                        return false;
                    } else {
                        Log.d("BririTiaUtils", "Cache file " + oldCachePath + " removed");
                    }
                }
                return true;
            }

            public void removeCacheImages()
            {
                // Every root is cleared, not only the primary one, because tiles may have been
                // read from or written to any of them.
                for(String path : getCacheRootPaths())
                {
                    File cacheDirectory = new File(path);
                    if (cacheDirectory.exists()) {
                        if (!deleteRecursively(cacheDirectory))
                            Log.e("BririTiaUtils", "Could not remove cache root path " + path);
                    }
                }
            }

            public void removeCache() {
                if (removeCacheDB())
                    removeCacheImages();
            }
        }

        new cacheDeleter().removeCache();
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     * listFiles returns null for a plain file, which ends the recursion there. The result reports
     * only whether the top file was removed; a failed child shows up only as a failed delete of
     * its parent.
     */
    private boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        return file.delete();
    }

    /**
     * Moves hash-named data to cache-id-named locations. Both root lists come from
     * GetCachePath.getCachePaths and are paired by index.
     */
    public void renameCache() {
        String oldCachePath = getOldCacheDBFilePath();
        String newCachePath = getCacheDBFilePath();
        String[] oldCacheRootPaths = getOldCacheRootPaths();
        String[] newCacheRootPaths = getCacheRootPaths();
        renameCache(oldCachePath,newCachePath, oldCacheRootPaths, newCacheRootPaths );
    }

    /**
     * Moves the database file and the image directories from the old paths to the new ones. An
     * existing database at the target is deleted so that the old one takes its place. For each
     * pair of roots, an existing target directory gets the old files merged in without
     * overwriting; otherwise the whole old directory is renamed.
     */
    public void renameCache(String oldCachePath, String newCachePath, String[] oldCacheRootPaths, String[] newCacheRootPaths) {


        // With cacheId 0 getLayerHash already returns layerHash, so the old and new names would be
        // the same and there is nothing to move.
        if (this.cacheId == 0 || this.layerHash == null)
            return;

        // Only the database paths are compared; equal paths imply equal root names, so the
        // directory step is skipped as well.
        if (oldCachePath.equals(newCachePath)) {
            Log.i("renameCache", String.format("no old cache to move at location %s", oldCachePath));
        } else {

            File oldCacheFile = new File(oldCachePath);
            File newFile = new File(newCachePath);

            if (oldCacheFile.exists()) {
                // Any database already at the target is removed first, so after the rename the old
                // cache's database replaces it.
                if (newFile.exists()) {
                    newFile.delete();
                }
                if (!oldCacheFile.renameTo(new File(newCachePath))) {
                    Log.e("renameCache", String.format("Failed to move cache database, %s", oldCachePath));
                }
            }

            // newCacheRootPaths must have at least as many entries as oldCacheRootPaths, in the
            // same order.
            for(int i=0;i<oldCacheRootPaths.length;i++) {
                String oldCacheRootPath = oldCacheRootPaths[i];
                String newCacheRootPath = newCacheRootPaths[i];

                File oldCacheRootPathFile = new File(oldCacheRootPath);
                File newCacheRootPathFile = new File(newCacheRootPath);

                if (oldCacheRootPathFile.exists()) {

                    boolean exist = newCacheRootPathFile.exists();

                    if (exist) {
                        if(!exist)
                        {
                            File file = new File(newCacheRootPath);
                            file.mkdir();
                        }

                        // The target already exists, so the contents are merged with replace set
                        // to false: target files are kept and the same-named source files are
                        // deleted by MoveFile.
                        moveDirectoryContent(oldCacheRootPath, oldCacheRootPath, newCacheRootPath, false);
                    } else if (!oldCacheRootPathFile.renameTo(new File(newCacheRootPath))) {
                        Log.e("renameCache", String.format("Failed to move cache content directory, %s", oldCacheRootPath));
                    } else {
                        Log.i("renameCache", String.format("Cache content directory %s moved to %s", oldCacheRootPath, newCacheRootPath));
                    }
                }
            }
        }
    }

    /**
     * Walks the source tree recursively and moves each file to the path obtained by replacing the
     * source root text with the target root text. For example "/c/abc/10/r1-c2.bin" with roots
     * "/c/abc" and "/c/42" becomes "/c/42/10/r1-c2.bin". String.replace changes every occurrence,
     * so the root text must appear only as the prefix. Emptied source directories are left in
     * place.
     */
    private void moveDirectoryContent(String sourceDirectory, String sourceRootDirectory, String targetRootDirectory, boolean replace) {
        File dir = new File(sourceDirectory);
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                moveDirectoryContent(file.getAbsolutePath(), sourceRootDirectory, targetRootDirectory, replace);
            } else {
                String sourceFilePath = file.getAbsolutePath();
                String destinationFilePath = sourceFilePath.replace(sourceRootDirectory, targetRootDirectory);
                MoveFile(sourceFilePath, destinationFilePath, replace);
            }
        }
    }

    /**
     * Checks any sublayer, any cache history and no list of matches.
     */
    public boolean cacheContainsTile(int tileLevel, int tileRow, int tileCol, boolean isBaseTile, boolean baseTileRestriction, boolean tileIsGridTile) throws TSLayerView.InvalidLayerViewStatusException
    {
        return cacheContainsTile(tileLevel, tileRow, tileCol, isBaseTile, baseTileRestriction, tileIsGridTile, null);
    }

    /**
     * With baseTileRestriction true, rows must have basetile equal to isBaseTile. With false, the
     * cUseBaseTile flag switches the basetile test off, so base and non-base rows both count. A
     * null cache id accepts any history.
     */
    public boolean cacheContainsTile(int tileLevel, int tileRow, int tileCol, boolean isBaseTile, boolean baseTileRestriction, boolean tileIsGridTile, List<Integer> sublayerIds) throws TSLayerView.InvalidLayerViewStatusException {
        return baseTileRestriction ?
            cacheContainsTile(tileLevel, tileRow, tileCol, isBaseTile, tileIsGridTile, sublayerIds, false, null) :
            cacheContainsTile(tileLevel, tileRow, tileCol, false, tileIsGridTile, sublayerIds, true, null);
    }

    /**
     * Passes a null output list, so the search stops at the first matching sublayer.
     */
    public boolean cacheContainsTile(int tileLevel, int tileRow, int tileCol, boolean isBaseTile, boolean tileIsGridTile, List<Integer> sublayerIds, boolean cUseBaseTile, Integer cCacheID) throws TSLayerView.InvalidLayerViewStatusException {
        return cacheContainsTile(tileLevel, tileRow, tileCol, isBaseTile, tileIsGridTile, sublayerIds, cUseBaseTile, cCacheID, null);
    }


    /**
     * Grid levels are first mapped to the layer's level, where -1 means no matching level and the
     * answer is false. The SQL turns filters off with bound flags: "(? or basetile = ?)" with a
     * first value of 1 ignores basetile, and a null cCacheID binds "(1 or cacheid = 0)", which
     * accepts any cacheid, while cCacheID 5 binds "(0 or cacheid = 5)". Row and column are bound
     * in query order, column first.
     */
    public boolean cacheContainsTile(int tileLevel, int tileRow, int tileCol, boolean isBaseTile, boolean tileIsGridTile, List<Integer> sublayerIds, boolean cUseBaseTile, Integer cCacheID, List<Integer> cachedSublayers) throws TSLayerView.InvalidLayerViewStatusException {

        boolean retVal = false;
        if(tileIsGridTile)
        {
            int newTileLevel = layerView.getZoomLevelForCurrentTileInfo(tileLevel);
            if(newTileLevel == -1) //the zoom level is out of scope
                return false;
            tileLevel = newTileLevel;
        }

        // Grouping by sublayer returns each cached sublayer id once for this tile position.
        String selectTile = "select sublayer from tiles where (? or basetile = ?) and level = ? and column = ? and row = ? and (? or cacheid = ?) group by sublayer";
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        List<Integer> cachedSublayerIds = db.getCursor(
                selectTile,
                new String[]{Integer.toString(cUseBaseTile ? 1 : 0), Integer.toString(isBaseTile ? 1 : 0), Integer.toString(tileLevel), Integer.toString(tileCol), Integer.toString(tileRow), Integer.toString(cCacheID != null ? 0 : 1), Integer.toString(cCacheID != null ? cCacheID : 0)},
                new DatabaseHelper.CursorFill<List<Integer>>() {
                    @Override
                    public List<Integer> FillByCursor(Cursor cur) {
                        List<Integer> retVal = new ArrayList<Integer>();
                        if (cur.moveToFirst()) {
                            do {
                                retVal.add(cur.getInt(0));
                            } while (cur.moveToNext());
                        }
                        return retVal;
                    }
                }
        );

        // Returns true when a cached sublayer is in sublayerIds. Without an output list the loop
        // breaks on the first match; with one, the loop continues and every matching id is
        // appended.
        if(sublayerIds != null)
        {
            for(Integer s : cachedSublayerIds)
            {
                if(sublayerIds.contains(s))
                {
                    retVal = true;
                    if(cachedSublayers == null)
                        break;
                    cachedSublayers.add(s);
                }
            }
        }
        else
        {
            // With no sublayer filter, any cached row at this position is enough.
            retVal = (cachedSublayerIds != null && cachedSublayerIds.size() > 0);
        }

        return retVal;
    }

    /**
     * Returns the tiles of size tileSize×tileSize cells whose top-left cell has a row in the
     * inclusive range and passes the sublayer filter. Cell indices are divided by tileSize, so
     * with tileSize 4 the cell at row 8, column 12 gives tile row 2, column 3, while row 9 is
     * skipped. Tiles are labelled with lod.level, not the mapped level, and null is returned when
     * a grid level has no mapping.
     */
    public HashSet<TSTileCache> getCachedTiles(final AGSLOD lod, final int tileSize, int minRow, int maxRow, int minCol, int maxCol, boolean cRenderBase, boolean tileIsGridTile, final List<Integer> sublayerIds, boolean cUseBaseTile, Integer cCacheID) throws TSLayerView.InvalidLayerViewStatusException {
        int level = lod.level;

        if(tileIsGridTile) {
            int newTileLevel = layerView.getZoomLevelForCurrentTileInfo(level);
            if(newTileLevel == -1) //the zoom level is out of scope
                return null;
            level = newTileLevel;
        }

        // Row and column bounds are inclusive; the flag pairs work as in cacheContainsTile.
        String selectTile = "select sublayer, column, row from tiles where (? or basetile = ?) and level = ? and column >= ? and column <= ? and row >= ? and row <= ? and (? or cacheid = ?)";
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        return db.getCursor(
                selectTile,
                new String[]{Integer.toString(cUseBaseTile ? 1 : 0), Integer.toString(cRenderBase ? 1 : 0), Integer.toString(level), Integer.toString(minCol), Integer.toString(maxCol), Integer.toString(minRow), Integer.toString(maxRow), Integer.toString(cCacheID != null ? 0 : 1), Integer.toString(cCacheID != null ? cCacheID : 0)},
                new DatabaseHelper.CursorFill<HashSet<TSTileCache>>() {
                    @Override
                    public HashSet<TSTileCache> FillByCursor(Cursor cur) {
                        HashSet<TSTileCache> retVal = new HashSet<TSTileCache>();
                        if (cur.moveToFirst()) {
                            do {
                                int sublayerID = cur.getInt(0);
                                int col = cur.getInt(1);
                                int row = cur.getInt(2);
                                // Several sublayers at one position add equal-looking tiles; the
                                // HashSet merges them according to TSTileCache's equals and
                                // hashCode.
                                if((sublayerIds == null || sublayerIds.contains(sublayerID)) && (tileSize == 1 || ((((col%tileSize) == 0) && ((row%tileSize) == 0)))))
                                    retVal.add(new TSTileCache(true, lod.level, col / tileSize, row / tileSize));
                            } while (cur.moveToNext());
                        }
                        return retVal;
                    }
                }
        );
    }

    /**
     * Always treats tileLevel as a grid level and maps it. The tile range covering the envelope
     * comes from TSGrid, and the query collects the distinct sublayers cached in that rectangle,
     * whatever their basetile or cacheid. The last envelope, level and result are kept, and a
     * repeat call for the same envelope and level reuses them.
     */
    public boolean cacheContainsTileForEnvelope(final Envelope envelope, int tileLevel, List<Integer> sublayerIds) throws TSLayerView.InvalidLayerViewStatusException {
        tileLevel = layerView.getZoomLevelForCurrentTileInfo(tileLevel);
        if (tileLevel == -1)
            return false;

        //if we request cache of same envelope - use cached value
        if(intersectionCacheEnvelope != null && intersectionCacheEnvelope.equals(envelope) && intersectionCacheLevel == tileLevel)
        {
            // The stored list holds every sublayer found, so a cached entry can answer calls with
            // different sublayerIds.
            for (Integer intersectSublayer : intersectionCacheData)
            {
                if (sublayerIds == null || sublayerIds.contains(intersectSublayer))
                    return true;
            }
            return false;
        }

        // The layer's tile info is narrowed to the tiles that intersect the envelope; the LOD of
        // the narrowed info supplies the start and end rows and columns used as query bounds.
        TSTileInfo tiInfo = layerView.getTileInfo();
        final AGSLOD lod = TSGrid.getLodForLevel(tileLevel, tiInfo);
        tiInfo = TSGrid.getTilesIntersectingEnvelope(envelope, lod, tiInfo, false);
        final AGSLOD clipLod = TSGrid.getLodForLevel(tileLevel, tiInfo);

        String selectTile = "select sublayer from tiles where level = ? and column >= ? and column <= ? and row >= ? and row <= ? group by sublayer";

        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        // The new result replaces the single stored entry, so only the most recent envelope and
        // level are remembered.
        intersectionCacheData = db.getCursor(
                selectTile,
                new String[]{Integer.toString(tileLevel), Integer.toString(clipLod.startTileColumn), Integer.toString(clipLod.endTileColumn), Integer.toString(clipLod.startTileRow), Integer.toString(clipLod.endTileRow)},
                new DatabaseHelper.CursorFill<List<Integer>>() {
                    @Override
                    public List<Integer> FillByCursor(Cursor cur) {
                        List<Integer> retVal = new ArrayList<Integer>();
                        if (cur.moveToFirst()) {
                            do {
                                retVal.add(cur.getInt(0));
                            } while (cur.moveToNext());
                        }
                        return retVal;
                    }
                }
        );
        //cache results for this query
        intersectionCacheEnvelope = envelope;
        intersectionCacheLevel = tileLevel;

        if(sublayerIds != null)
        {
            for (Integer s : intersectionCacheData)
            {
                if (sublayerIds.contains(s))
                    return true;
            }
            return false;
        }
        else {
            return intersectionCacheData.size() > 0;
        }
    }

    /**
     * Sublayer ids found for intersectionCacheEnvelope at intersectionCacheLevel; null until the
     * first query.
     */
    private List<Integer> intersectionCacheData;
    /**
     * Compared with equals, so a different Envelope instance with the same bounds can also hit the
     * stored result.
     */
    private Envelope intersectionCacheEnvelope;
    /**
     * Holds the mapped layer level, not the grid level that callers pass in.
     */
    private int intersectionCacheLevel;

    /**
     * Reports a finished multi-layer write to the delegate together with the layer view's name.
     */
    public void tileCached(MultiLayerTileCacheRequest request)
    {
        if(delegate != null)
            delegate.tileCached(request,layerView.name(), this);
    }

    /**
     * Reports a failed write to the delegate together with the layer view's name.
     */
    public void tileCacheFailed(TileCacheRequest request)
    {
        if(delegate != null)
            delegate.tileCacheFailed(request, layerView.name());
    }

    /**
     * Stores a downloaded large tile and its child rows. Fused data is one file for all sublayers,
     * named without a sublayer suffix and stored with sublayer -1; otherwise each sublayer has its
     * own file. In both cases a row for the large tile is inserted with its file size and status
     * NeedToConvert, the file is moved into the primary root's level folder, and a row with size 0
     * and status WaitingForConversion is inserted for each layer tile. Any exception turns into
     * tileCacheFailed; otherwise tileCached is called once.
     */
    public void writeTileToCache(MultiLayerTileCacheRequest request)
    {
        try
        {
            String cacheFolder = getCachePath(request.getTileLevel());
            File folder = new File(cacheFolder);
            if(!folder.exists())
                folder.mkdirs();

            // The fused data is the path of a downloaded file, not the image bytes.
            if(request.getFusedData() != null)
            {
                String fileName = getTileCacheName(request.getTileRow(),request.getTileColumn(), -1);

                String fullTileFilePath = request.getFusedData();
                if(fullTileFilePath != null)
                {
                    File file = new File(fullTileFilePath);
                    // The file size is read before the move so it can be stored in the row.
                    int fileSize = (int)file.length();

                    DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
                    // writeTileToDB returns true in every case shown, so the move and the child
                    // rows follow the insert.
                    boolean conversionsComplited = writeTileToDB(request, -1, db, fileSize, false, TSTileStatus.NTTileStatus1024NeedToConvert);
                    if(conversionsComplited) {
                        String destinationPath = getCachePath(request.getTileLevel()) + fileName;
                        // The destination is recorded in CacheTempFile before the move, so a
                        // failed download can remove the file again.
                        CacheTempFile.insertIfFileDoesNotExist(destinationPath);
                        MoveFile(fullTileFilePath, destinationPath);
                        for (int i = 0; i < request.getLayerTiles().size(); i++) {
                            TileCacheRequest tileRequest = request.getLayerTiles().get(i);
                            // Child rows take the base flag from the parent request.
                            tileRequest.setBaseTile(request.isBaseTile);
                            writeTileToDB(tileRequest, -1, db, 0, true, TSTileStatus.NTTileStatus256WaitingForConversion);
                        }
                    }
                }
            }
            else
            {
                DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
                // Sublayers without a downloaded file path get no rows and no move.
                for(int sublayerId : request.sublayerIds) {
                    String fileName = getTileCacheName(request.getTileRow(), request.getTileColumn(), sublayerId);


                    String fullTileFilePath = request.getDataFileForSublayer(sublayerId);
                    if (fullTileFilePath != null){
                        File file = new File(fullTileFilePath);
                        int fileSize = (int) file.length();
                        writeTileToDB(request, sublayerId, db, fileSize, false, TSTileStatus.NTTileStatus1024NeedToConvert);
                        String destinationPath = getCachePath(request.getTileLevel()) + fileName;
                        CacheTempFile.insertIfFileDoesNotExist(destinationPath);
                        MoveFile(fullTileFilePath, destinationPath);
                        for (int i = 0; i < request.getLayerTiles().size(); i++) {
                            TileCacheRequest tileRequest = request.getLayerTiles().get(i);
                            tileRequest.setBaseTile(request.isBaseTile);
                            writeTileToDB(tileRequest, sublayerId, db, 0, true, TSTileStatus.NTTileStatus256WaitingForConversion);
                        }
                    }
                }
            }
            // Reached only when every step above completed without throwing.
            tileCached(request);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e("BririTiaUtils", "write to cache failed - " + e.getMessage());
            tileCacheFailed(request);
        }
    }

    /**
     * Writes bytes such as a merged multi-sublayer image into the primary root and inserts a row
     * with status Converted and the size written. The path is recorded in CacheTempFile only while
     * a download is running. Null or empty data writes nothing.
     */
    private void updateTileInCache(TSTileCache tile, int sublayerId, byte[] bitmapData)
    {
        if (bitmapData != null && bitmapData.length != 0) {


            String cacheFolder = getCachePath(tile.getLevel());
            File folder = new File(cacheFolder);
            if (!folder.exists())
                folder.mkdirs();


            String fileName = getTileCacheName(tile.getRow(), tile.getCol(), sublayerId);
            String fullTileFilePath = cacheFolder + fileName;

            if(isCachingInProgress)
                CacheTempFile.insertIfFileDoesNotExist(fullTileFilePath);

            int size = TSUtils.WriteToFile(bitmapData, fullTileFilePath);

            // A throwaway request carries the tile's position and base flag into writeTileToDB.
            TileCacheRequest request = new TileCacheRequest();
            request.setBaseTile(tile.isBaseTile());
            request.setTileLevel(tile.getLevel());
            request.setTileRow(tile.getRow());
            request.setTileColumn(tile.getCol());

            DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
            writeTileToDB(request, sublayerId, db, size, false, TSTileStatus.NTTileStatus256Converted);
        }
    }

    /**
     * Stores one downloaded sublayer tile. An empty tile gets no file, but a row with filesize 0
     * is still inserted, so it counts as cached. A non-empty request without data fails without
     * any row. The delegate is told only on the success path.
     */
    public void writeTileToCache(SingleLayerTileCacheRequest request)
    {
        int fileSize = 0;
        if(!request.isTileIsEmpty())
        {
            if (request.getData() == null || request.getData().length == 0)
            {
                tileCacheFailed(request);
                return;
            }
            String cacheFolder = getCachePath(request.getTileLevel());
            File folder = new File(cacheFolder);
            if (!folder.exists())
                folder.mkdirs();


            // The name includes the request's sublayer id, or no suffix when that id is negative.
            String fileName = getTileCacheName(request.getTileRow(), request.getTileColumn(), request.getSublayerId());
            String fullTileFilePath = cacheFolder + fileName;
            CacheTempFile.insertIfFileDoesNotExist(fullTileFilePath);
            fileSize = TSUtils.WriteToFile(request.getData(), fullTileFilePath);
        }

        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
        writeTileToDB(request, request.getSublayerId(), db, fileSize, false, TSTileStatus.NTTileStatus256Converted);
        if(delegate != null)
            delegate.tileCached(request, layerView.name(), this);
    }

    /**
     * Moves a file, overwriting any file already at the target.
     */
    private void MoveFile(String originalFilePath, String newFilePath)
    {
        MoveFile(originalFilePath, newFilePath, true);
    }

    /**
     * Does nothing when the source is missing. It creates the target's parent directories, and
     * when the target exists it either deletes the source and keeps the target (replace false) or
     * deletes the target and then renames. Failures are only logged.
     */
    private void MoveFile(String originalFilePath, String newFilePath, boolean replace)
    {
        File originalFile = new File(originalFilePath);
        if(originalFile.exists())
        {
            File newFile = new File(newFilePath);
            if(!newFile.getParentFile().exists())
            {
                newFile.getParentFile().mkdirs();
            }
            if(newFile.exists())
            {
                if(!replace)
                {
                    Log.d("BririTiaUtils", "file not replaced" + newFile.getAbsolutePath());
                    originalFile.delete();
                    return;
                }
                if(!newFile.delete())
                    Log.e("BririTiaUtils", "file not deleted" + newFile.getAbsolutePath());
            }
            if(!originalFile.renameTo(newFile))
                Log.e("BririTiaUtils", "file not renamed" + newFile.getAbsolutePath());
        }
    }

    /**
     * True when a row matches on basetile, level, column, row and sublayer. It queries the given
     * SQLiteDatabase directly and closes the cursor before returning.
     */
    boolean checkTileExists(TileCacheRequest tile, int sublayerId, SQLiteDatabase db)
    {
        Cursor cur = db.rawQuery("select 1 from tiles where basetile = ? and level = ? and column = ? and row = ? and sublayer = ?",
                new String[]{tile.isBaseTile() ? "1" : "0", Integer.toString(tile.getTileLevel()), Integer.toString(tile.getTileColumn()), Integer.toString(tile.getTileRow()),Integer.toString(sublayerId)});
        boolean retVal = cur.moveToFirst();
        cur.close();
        return retVal;
    }

    /**
     * Inserts a new row on each call and does not update an existing one. Size and status come
     * from the caller, and the reference counter starts at 0. cacheid comes from cacheHistory when
     * set, otherwise from an existing row at the same level, row and column; when no such id is
     * found, the column is left out of the insert.
     */
    boolean writeTileToDB(TileCacheRequest tile, int sublayerId, DatabaseHelper db, int fileSize, boolean isForce, TSTileStatus mTileStatus)
    {
        ContentValues map = new ContentValues();
        map.put("basetile" , tile.isBaseTile() ? 1 : 0);
        map.put("level" , tile.getTileLevel());
        map.put("row", tile.getTileRow());
        map.put("column", tile.getTileColumn());
        map.put("filesize", fileSize);
        map.put("basetilereferencecounter", 0);
        map.put("sublayer", sublayerId);
        map.put("status", mTileStatus.getId());
        if(cacheHistory != null)
            map.put("cacheid", cacheHistory.getDbID());
        else
        {
            int cacheid = getCacheHistoryIdForTile(tile);
            if(cacheid >= 0)
            {
                map.put("cacheid", cacheid);
            }
        }
        db.insert("tiles", null, map);

        return true;
    }


    /**
     * Reads the cacheid of one existing row at this level, row and column, of any sublayer or base
     * flag. limit 1 makes the list hold zero or one entry, and -1 means none was found. A stored
     * cacheid of -1 also comes back as -1 and is therefore skipped by writeTileToDB.
     */
    private int getCacheHistoryIdForTile(TileCacheRequest tile)
    {
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());

        List<Integer> result = db.getCursor("select cacheid from tiles where level = ? and row = ? and column = ? limit 1",
                new String[]{Integer.toString(tile.getTileLevel()), Integer.toString(tile.getTileRow()), Integer.toString(tile.getTileColumn())},
                new DatabaseHelper.CursorFill<List<Integer>>() {
                    @Override
                    public List<Integer> FillByCursor(Cursor cursor) {
                        List<Integer> retVal = new ArrayList<Integer>();
                        if(cursor.moveToFirst())
                            do
                            {
                                retVal.add(cursor.getInt(0));
                            } while (cursor.moveToNext());
                        return retVal;
                    }
                });

        if(result.size() == 1)
            return result.get(0);
        return -1;
    }

    //CACHE HISTORY
    public List<Integer> isInCacheHistoryId(int cacheHistoryId)
    {
        // Returns each sublayer that has at least one row in the given history; an empty list
        // means the history has no tiles here.
        String selectTile = "select sublayer from tiles where cacheid = ? group by sublayer";
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        List<Integer> retVal = db.getCursor(
                selectTile,
                new String[]{Integer.toString(cacheHistoryId)},
                new DatabaseHelper.CursorFill<List<Integer>>() {
                    @Override
                    public List<Integer> FillByCursor(Cursor cur) {
                        List<Integer> retVal = new ArrayList<Integer>();
                        if (cur.moveToFirst()) {
                            do {
                                retVal.add(cur.getInt(0));
                            } while (cur.moveToNext());
                        }
                        return retVal;
                    }
                }
        );
        return retVal;
    }

    public List<TSTileCache> getCachedTiles()
    {
        // Lists non-base rows at raw levels 10 and 15, one entry per row, so a position cached for
        // several sublayers appears several times. The levels are not mapped here, unlike in
        // envelopesForCacheHistory.
        String selectTile = "select level, row, column from tiles where basetile = 0 and (level = ? or level = ?)";
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        return db.getCursor(
                selectTile,
                new String[]{Integer.toString(10), Integer.toString(15)},
                new DatabaseHelper.CursorFill<List<TSTileCache>>() {
                    @Override
                    public List<TSTileCache> FillByCursor(Cursor cur) {
                        List<TSTileCache> retVal = new ArrayList<TSTileCache>();
                        if (cur.moveToFirst()) {
                            do {
                                // The query returns level, row and column, while the constructor
                                // takes level, column and row, so the indices are swapped on
                                // purpose.
                                retVal.add(new TSTileCache(true, cur.getInt(0), cur.getInt(2), cur.getInt(1)));
                            } while (cur.moveToNext());
                        }
                        return retVal;
                    }
                }
        );
    }

    /**
     * Counts rows, not distinct positions: every sublayer and base-flag variant counts on its own.
     * A grid level with no mapping is queried as level -1.
     */
    public Integer getNumberOfCachedTiles(int zoomLevel, boolean isGridZoomLevel) throws TSLayerView.InvalidLayerViewStatusException
    {
        int level = isGridZoomLevel ? layerView.getZoomLevelForCurrentTileInfo(zoomLevel) : zoomLevel;
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        return db.getCursor(
                "select count(level) from tiles where level = ?",
                new String[]{Integer.toString(level)},
                new DatabaseHelper.CursorFill<Integer>() {
                    @Override
                    public Integer FillByCursor(Cursor cur) {
                        if (cur.moveToFirst())
                            return cur.getInt(0);
                        return null;
                    }
                }
        );
    }

    /**
     * Average filesize of rows with a positive size, converted from bytes to MB; for example an
     * average of 524288 bytes gives 0.5.
     */
    public double getAverageTileSizeMB()
    {
        double averageSizeBytes = 0.0;
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        Double averageSize = db.getCursor(
                "select sum(filesize)/count(filesize) from tiles where filesize > 0 order by cacheid desc limit 100",
                null,
                new DatabaseHelper.CursorFill<Double>() {
                    @Override
                    public Double FillByCursor(Cursor cur) {
                        if (cur.moveToFirst())
                            return cur.getDouble(0);
                        return null;
                    }
                }
        );
        return (averageSizeBytes + averageSize) / 1024.0 / 1024.0;
    }

    public double getCacheFileSizeMB()
    {
        double fileSizeBytes = 0.0;
        Log.d("getCacheFileSizeMB", "cache db path: %s", getCacheDBFilePath());
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        // DISTINCT over level, row, column, sublayer and filesize counts rows for the same file
        // only once, for example a tile stored under two histories, before the sum is converted to
        // MB.
        Double tilesSizeTotal = db.getCursor(
                "SELECT SUM(filesize) FROM (select DISTINCT level,row,column,sublayer,filesize from tiles)",
                null,
                new DatabaseHelper.CursorFill<Double>() {
                    @Override
                    public Double FillByCursor(Cursor cur) {
                        if (cur.moveToFirst())
                            return cur.getDouble(0);
                        return 0.0;
                    }
                }
        );
        return (fileSizeBytes + tilesSizeTotal) / 1024.0 / 1024.0;
    }

    /**
     * Maps each cache history id to the envelope its non-base tiles cover. Grid level 15 is tried
     * before 10, and the map built so far is passed into the cursor callback, so an id found at 15
     * keeps its level-15 envelope and level 10 only adds ids not found yet. Each envelope's
     * zoomLevel records the grid level where it was found.
     */
    public Map<Integer, TSCacheHistoryEnvelope> envelopesForCacheHistory() throws TSLayerView.InvalidLayerViewStatusException
    {
        List<Integer> zoomLevels = new ArrayList<Integer>();
        zoomLevels.add(15);
        zoomLevels.add(10);

        Map<Integer, TSCacheHistoryEnvelope> cacheHistoryEnvelopes = new HashMap<Integer, TSCacheHistoryEnvelope>();
        for (Integer zoomLevel : zoomLevels)
        {
            Integer gridZoomLevel = zoomLevel;
            // The grid level is mapped to the layer level for the query, while the envelope is
            // tagged with the grid level.
            Integer layerZoomLevel = layerView.getZoomLevelForCurrentTileInfo(gridZoomLevel);
            DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
            cacheHistoryEnvelopes.putAll(db.getCursor(
                    "SELECT cacheid, MIN(row), MIN(column), MAX(row), MAX(column) FROM tiles WHERE LEVEL = ? and basetile = 0 group by cacheid",
                    new String[]{Integer.toString(layerZoomLevel)},
                    new DatabaseHelper.CursorFillWithAttr4<Map<Integer, TSCacheHistoryEnvelope>, Map<Integer, TSCacheHistoryEnvelope>, TSLayerCache, Integer, Integer>() {
                        @Override
                        public Map<Integer, TSCacheHistoryEnvelope> FillByCursor(Cursor cur, Map<Integer, TSCacheHistoryEnvelope> existingEnvelopes, TSLayerCache cache, Integer gridLevel, Integer layerLevel) {
                            Map<Integer, TSCacheHistoryEnvelope> retVal = new HashMap<Integer, TSCacheHistoryEnvelope>();
                            if (cur.moveToFirst()) {
                                do {
                                    // The same map also lets a later level skip ids that an
                                    // earlier level has already produced.
                                    Integer historyId = cur.getInt(0);
                                    // envelopes already found on a previous zoom level are kept
                                    if (!existingEnvelopes.containsKey(historyId)) {
                                        int minR = cur.getInt(1);
                                        int minC = cur.getInt(2);
                                        int maxR = cur.getInt(3);
                                        int maxC = cur.getInt(4);
                                        // A TSTileInfo is built from the layer's tile info and the
                                        // current full extent of the layer, and it turns tile
                                        // indices into map envelopes.
                                        Envelope env = layerView.getCurrentLayer().getFullExtent();
                                        TSTileInfo info = new TSTileInfo(cache.layerTileInfo, env);
                                        TSCacheHistoryEnvelope cacheHistoryEnvelope = new TSCacheHistoryEnvelope();
                                        // The union of the corner tiles' envelopes spans the whole
                                        // bounding rectangle; with minimum row 2, column 3 and
                                        // maximum row 5, column 7, it covers every tile from row
                                        // 2, column 3 to row 5, column 7.
                                        cacheHistoryEnvelope.envelope = info.envelopeForTileAtLevel(layerLevel, minR, minC);
                                        cacheHistoryEnvelope.envelope.merge(info.envelopeForTileAtLevel(layerLevel, maxR, maxC));
                                        cacheHistoryEnvelope.cacheId = historyId;
                                        cacheHistoryEnvelope.zoomLevel = gridLevel;
                                        retVal.put(historyId, cacheHistoryEnvelope);
                                    }
                                } while (cur.moveToNext());
                            }
                            return retVal;
                        }
                    },
                    cacheHistoryEnvelopes, this, gridZoomLevel, layerZoomLevel));
        }
        return cacheHistoryEnvelopes;
    }

    /**
     * Does nothing when the database file is missing. With removeFiles, it first deletes, from
     * every root, the files of tiles that no row of another history references. It then deletes
     * this history's rows under the same condition, so rows for tiles shared with another history
     * stay in place.
     */
    public void deleteCacheHistory(int cacheHistoryId, boolean removeFiles)
    {
        String dbFilePath = getCacheDBFilePath();
        File dbFile = new File(dbFilePath);
        if (dbFile.exists()) {
            if (removeFiles) {
                // remove files of tiles which no other cache history uses
                DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(dbFilePath);
                // The files are found through their rows, so this has to run before the delete
                // below.
                db.getCursor(
                        "select t.level, t.row, t.column, t.sublayer from tiles t where t.cacheid = ? and not exists (select 1 from tiles ot where ot.level = t.level and ot.column = t.column and ot.row = t.row and ot.sublayer = t.sublayer and ot.cacheid <> ?)",
                        new String[]{Integer.toString(cacheHistoryId), Integer.toString(cacheHistoryId)},
                        new DatabaseHelper.CursorFill<Boolean>() {
                            @Override
                            public Boolean FillByCursor(Cursor cur) {
                                // A fresh cursor starts before the first row, so moveToNext also
                                // visits the first one.
                                while (cur.moveToNext()) {
                                    int level = cur.getInt(0);
                                    int row = cur.getInt(1);
                                    int column = cur.getInt(2);
                                    int sublayer = cur.getInt(3);
                                    String tileName = getTileCacheName(row, column, sublayer);
                                    for (String path : getCachePaths(level)) {
                                        File tileFile = new File(path + tileName);
                                        tileFile.delete();
                                    }
                                }
                                return Boolean.TRUE;
                            }
                        }
                );
            }
            DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(dbFilePath);
            db.execSQL(String.format("delete from tiles where cacheid = %d and not exists (select 1 from tiles ot where ot.level = tiles.level and ot.column = tiles.column and ot.row = tiles.row and ot.sublayer = tiles.sublayer and ot.cacheid <> %d)", cacheHistoryId, cacheHistoryId));
        }
    }
    //END CACHE HISTORY

    public void deleteTilesFromCache(Set<TileCacheRequest> tilesToRemove)
    {
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
        for (TileCacheRequest tileToRemove : tilesToRemove)
            deleteTileFromCacheAndDisk(tileToRemove, db, -1);
    }

    /**
     * Every tile is removed for every listed sublayer.
     */
    public void deleteTilesFromCacheForSublayers(Set<TileCacheRequest> tilesToRemove, List<Integer> sublayerIds)
    {
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
        for (TileCacheRequest tileToRemove : tilesToRemove)
        {
            for (Integer sublayerId : sublayerIds)
                deleteTileFromCacheAndDisk(tileToRemove, db, sublayerId);
        }
    }

    /**
     * A non-base row is deleted outright. A base row's counter is decremented, and only rows whose
     * counter is then 0 are deleted. The files are removed from every root only when no row of any
     * base flag or history is left for this level, column, row and sublayer.
     */
    void deleteTileFromCacheAndDisk(TileCacheRequest tileToRemove, DatabaseHelper db, Integer sublayerId)
    {
        if (!tileToRemove.isBaseTile())
        {
            db.execSQL(String.format("delete from tiles where level = %d and column = %d and row = %d and basetile = 0 and sublayer = %d",
                    tileToRemove.getTileLevel(), tileToRemove.getTileColumn(), tileToRemove.getTileRow(), sublayerId));
        }
        else
        {
            // base tiles are reference counted and removed once no longer referenced
            db.execSQL(String.format("update tiles set basetilereferencecounter = basetilereferencecounter - 1 where level = %d and column = %d and row = %d and basetile = 1 and sublayer = %d",
                    tileToRemove.getTileLevel(), tileToRemove.getTileColumn(), tileToRemove.getTileRow(), sublayerId));
            db.execSQL(String.format("delete from tiles where level = %d and column = %d and row = %d and basetile = 1 and basetilereferencecounter = 0 and sublayer = %d",
                    tileToRemove.getTileLevel(), tileToRemove.getTileColumn(), tileToRemove.getTileRow(), sublayerId));
        }

        // The query runs after the deletes, so a row that remains, for example one from another
        // history, keeps the file.
        DatabaseHelper cacheDb = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
        Boolean existTile = cacheDb.getCursor(
                "select 1 from tiles where level = ? and column = ? and row = ? and sublayer = ?",
                new String[]{Integer.toString(tileToRemove.getTileLevel()), Integer.toString(tileToRemove.getTileColumn()), Integer.toString(tileToRemove.getTileRow()), Integer.toString(sublayerId)},
                new DatabaseHelper.CursorFill<Boolean>() {
                    @Override
                    public Boolean FillByCursor(Cursor cur) {
                        return cur.moveToFirst() ? Boolean.TRUE : Boolean.FALSE;
                    }
                }
        );

        // the file is removed only when no record refers to it any more
        if (!existTile)
        {
            String tileName = getTileCacheName(tileToRemove.getTileRow(), tileToRemove.getTileColumn(), sublayerId);
            for (String path : getCachePaths(tileToRemove.getTileLevel()))
            {
                File tileFile = new File(path + tileName);
                tileFile.delete();
            }
        }
    }

    /**
     * Builds the file name from row and column: a negative sublayer gives "r3-c5.bin" and sublayer
     * 2 gives "r3-c5-s2.bin". Locale.US keeps the digits in ASCII.
     */
    private String getTileCacheName(int row, int col, int sublayerId)
    {
        if(sublayerId < 0)
            return String.format(Locale.US,"r%d-c%d.bin", row, col);
        return String.format(Locale.US, "r%d-c%d-s%d.bin", row, col, sublayerId);
    }

    /**
     * The trailing separator lets callers append a file name directly, for example
     * "<root>/12/r3-c5.bin".
     */
    private String getCachePath(int level)
    {
        return getCacheRootPath() + File.separator + level + File.separator;
    }

    /**
     * Appends the level folder to each element of the fresh array from getCacheRootPaths, which
     * leaves the stored root list unchanged.
     */
    private String[] getCachePaths(int level)
    {
        String[] paths = getCacheRootPaths();
        for(int i=0;i<paths.length;i++)
            paths[i] += File.separator + level + File.separator;

        return paths;
    }

    /**
     * Callback for cached tile reads: isCanceled is polled between steps, and tileIsNotReady is
     * called just before null is returned because a parent tile still needs conversion.
     */
    public static interface TSTileCacheReaderDelegate
    {
        boolean isCanceled();
        void tileIsNotReady();
    }

    /**
     * Runs VACUUM, which rebuilds the database file to give back unused pages; SQLite refuses
     * VACUUM inside an open transaction, so it cannot succeed between prepareForDownload and
     * finalizeDownload.
     */
    public void shrink()
    {
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        db.execSQL("vacuum");
    }

    /**
     * For dynamic and WMS tiled layers, the parent tile's status is checked first, and null is
     * returned while it still needs conversion. Without sublayers the merged file is returned.
     * Otherwise, when not resampling, an existing merged file wins; one sublayer returns its own
     * file; several are stacked in list order into one PNG, which is stored as the merged file
     * when not resampling so the next call reads it directly.
     */
    public byte[] getTileFromCache(TSTileCache tile, List<Integer> sublayerIds, boolean resample, TSTileCacheReaderDelegate delegate)
    {

        // If TSLayerFullRest or TSLayerWMSSingle - skip conversion check
        if((layerView.getLayerEngine() == TSLayerEngine.TSDynamicLayer || layerView.getLayerEngine() == TSLayerEngine.TSLayerWMSTiled))
        {
            // Parent of a tile at level 12, row 9, column 6 is level 11, row 2, column 1.
            TSTileCache tile1024 = get1024TileFor256Tile(tile);
            if (sublayerIds != null) {
                // When not resampling, the merged (sublayer -1) parent row is checked before the
                // individual sublayers.
                if (!resample) {
                    TSTileStatus tileStatus = getTileStatusForLevel(tile1024.getLevel(), tile1024.getRow(), tile1024.getCol(), null);
                    if (tileStatus == TSTileStatus.NTTileStatus1024NeedToConvert) {
                        if (delegate != null)
                            delegate.tileIsNotReady();
                        return null;
                    }
                }
                // The parent row of each requested sublayer is checked too, and cancellation is
                // polled between them.
                for (Integer sublayer : sublayerIds) {
                    if (delegate != null && delegate.isCanceled())
                        return null;

                    TSTileStatus tileStatus = getTileStatusForLevel(tile1024.getLevel(), tile1024.getRow(), tile1024.getCol(), sublayer);
                    if (tileStatus == TSTileStatus.NTTileStatus1024NeedToConvert) {
                        if (delegate != null)
                            delegate.tileIsNotReady();
                        return null;
                    }
                }
            } else {
                TSTileStatus tileStatus = getTileStatusForLevel(tile1024.getLevel(), tile1024.getRow(), tile1024.getCol(), null);
                if (tileStatus == TSTileStatus.NTTileStatus1024NeedToConvert) {
                    if (delegate != null)
                        delegate.tileIsNotReady();
                    return null;
                }
            }
        }
        if(delegate != null && delegate.isCanceled())
            return null;


        if(sublayerIds == null)
        {
            return getTileFromCache(tile);
        }
        else
        {
            if(!resample) {
                // A non-empty merged file means the stack was already built and stored by an
                // earlier call.
                byte[] zeroLayerTile = getTileFromCache(tile, -1);
                if (zeroLayerTile != null && zeroLayerTile.length > 0)
                    return zeroLayerTile;
            }

            Bitmap resultImage = null;
            Canvas c = null;
            Bitmap subTileBitmap = null;

            long startTime = System.currentTimeMillis();
            if(sublayerIds.size() != 1) {
                for(Integer sublayerId : sublayerIds)
                {
                    byte[] imageData = getTileFromCache(tile, sublayerId);
                    // Sublayers whose file is missing read as empty and are skipped.
                    if (imageData.length > 0) {
                        subTileBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        if (resultImage == null) {
                            // The first layer is copied into a mutable ARGB_8888 bitmap because
                            // decoded bitmaps are immutable by default and a Canvas needs a
                            // mutable one.
                            resultImage = subTileBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            if (c == null)
                                c = new Canvas(resultImage);
                            // Later sublayers are drawn on top at the origin without scaling, so
                            // they are expected to share the first layer's size.
                            c.drawBitmap(subTileBitmap, 0, 0, null);
                        }
                        // Each decoded layer's native pixel memory is released right after drawing
                        // to keep peak memory down.
                        subTileBitmap.recycle();
                        subTileBitmap = null;

                        if(delegate != null && delegate.isCanceled())
                            return null;
                    }
                }
            }
            else {
                return getTileFromCache(tile, sublayerIds.get(0));
            }

            // No sublayer had a file, so there is nothing to return or store.
            if(resultImage == null)
            {
                Log.d("TILECACHE", "Tile not found in layer's cache");
                return null;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            resultImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            Log.d("TILECACHE", String.format("%d layers in %d", sublayerIds.size(), System.currentTimeMillis() - startTime));
            byte[] resizedImageData = baos.toByteArray();
            resultImage.recycle();
            // Resampled results are returned but not written to disk.
            if(!resample)
                this.updateTileInCache(tile, -1, resizedImageData);
            return resizedImageData;
        }
    }

    /**
     * Reads the merged tile, whose file name has no sublayer suffix.
     */
    public byte[] getTileFromCache(TSTileCache tile) {

        return this.getTileFromCache(tile, -1);
    }

    /**
     * Tries every root in order and stops at the first non-empty read. When the file is only in
     * the second of two roots, the first read is empty and the second returns the data. When no
     * root has it, the last (empty) read is returned, and null is returned only when there are no
     * roots.
     */
    public byte[] getTileFromCache(TSTileCache tile, int sublayerId)
    {
        byte[] data = null;
        for (String path : getCachePaths(tile.getLevel())) {
            String tileFullPath = path + getTileCacheName(tile.getRow(), tile.getCol(), sublayerId);
            data = TSUtils.ReadFromFile(tileFullPath);
            if (data.length > 0)
                break;
        }

        return data;
    }

    //CACHE MANAGEMENT
    private boolean isCachingInProgress = false;

    /**
     * Must be paired with finalizeDownload. The flag is set, leftover temporary files are cleared,
     * and then a database transaction is opened for the rows the download inserts.
     */
    public void prepareForDownload()
    {
        Log.d("TSLayerCache", "prepareForDownload");
        isCachingInProgress = true;
        //remove temporary files left over from an unfinished download
        CacheTempFile.deleteTempFilesDBAndStorage();
        prepareDatebaseForDownload();
    }

    /**
     * The database transaction is settled first; on success the temporary records are cleared with
     * deleteAll, and on failure the temporary files and their records are removed. The flag is
     * reset last.
     */
    public void finalizeDownload(boolean success, ITSCacheGenerator generator)
    {
        Log.d("TSLayerCache", "finalizeDownload:" + success);
        finalizeDatabaseAfterDownload(success, generator);
        if(success)
        {
            CacheTempFile.deleteAll();
        }
        else
        {
            CacheTempFile.deleteTempFilesDBAndStorage(); // undo the failed download
        }
        isCachingInProgress = false;
    }

    //CACHE FILE CREATION
    private synchronized void prepareDatebaseForDownload()
    {
        // Begins a transaction on this cache's database helper; rows inserted through it
        // afterwards are committed or reverted together in finalizeDatabaseAfterDownload.
        Log.d("TSLayerCache", "prepareDatebaseForDownload");
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        db.beginTransaction(true);
    }

    /**
     * On success, rows written with cacheid -1 are assigned the generator's history id, for
     * example 7, and the transaction is committed. On failure it is reverted, which drops every
     * row inserted since prepareDatebaseForDownload.
     */
    private synchronized void finalizeDatabaseAfterDownload(boolean success, final ITSCacheGenerator generator)
    {
        Log.d("TSLayerCache", "finalizeDatebaseAfterDownload:" + success);
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper( getCacheDBFilePath());
        if(success)
        {
            //put tiles for generator into proper place
            db.execSQL(String.format("update tiles set cacheid = %d where cacheid = -1", generator.getCacheHistory().getDbID()));

            // The commit comes after the id update, so the reassignment is part of the same atomic
            // change.
            db.commitTransaction(true);
        }
        else
            db.revertTransaction(true);
    }

    /**
     * Plain holder for one row read during scheme conversion; status and fileSize are set only by
     * the constructor.
     */
    private static class TSDatabaseTile
    {
        public int level;
        public int row;
        public int col;
        public boolean isBasetile;
        public Integer cacheId;
        public Integer sublayer;
        public TSTileStatus status;
        public int fileSize;

        public TSDatabaseTile(int level, int row, int col, boolean isBasetile, Integer cacheId, Integer sublayer, int fileSize, TSTileStatus initialStatus)
        {
            this.level = level;
            this.row = row;
            this.col = col;
            this.isBasetile = isBasetile;
            this.cacheId = cacheId;
            this.sublayer = sublayer;
            this.status = initialStatus;
            this.fileSize = fileSize;
        }
    }

    /**
     * Does nothing when the database file is missing. Otherwise it marks every row with a
     * non-negative level as NeedToConvert, reads those rows back, and inserts 16 child rows for
     * each one at level+1 with size 0 and status WaitingForConversion. For example level 10, row
     * 3, column 5 yields level 11, rows 12–15 and columns 20–23. Image files are left as they are;
     * sliceAndDiceTile produces the child images later.
     */
    public void convertTo256TileScheme()
    {
        String oldCachePath = getCacheDBFilePath();
        File oldCacheFile = new File(oldCachePath);
        if (oldCacheFile.exists()) {


            DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
            // The update covers rows of every status, including rows already marked Converted.
            db.execSQL(String.format("UPDATE tiles SET status = %d WHERE level >= 0", TSTileStatus.NTTileStatus1024NeedToConvert.getId()));

            List<TSDatabaseTile> tiles_1024 = db.getCursor("SELECT level, row, column, basetile, cacheid, sublayer FROM tiles WHERE status = ?",
                    new String[] {Integer.toString(TSTileStatus.NTTileStatus1024NeedToConvert.getId())},
                    new DatabaseHelper.CursorFill<List<TSDatabaseTile>>() {
                        @Override
                        public List<TSDatabaseTile> FillByCursor(Cursor cur) {
                            List<TSDatabaseTile> retVal = new ArrayList<TSDatabaseTile>();
                            if(cur.moveToFirst())
                            {
                                do
                                {
                                    retVal.add(new TSDatabaseTile(
                                            cur.getInt(0),
                                            cur.getInt(1),
                                            cur.getInt(2),
                                            cur.getInt(3) == 1,
                                            cur.getInt(4),
                                            cur.getInt(5),
                                            0,
                                            TSTileStatus.NTTileStatus1024NeedToConvert));
                                }while(cur.moveToNext());
                            }
                            return retVal;
                        }
                    });

            // Four children per side gives 16 per parent; get1024TileFor256Tile and
            // sliceAndDiceTile use the same factor, and all three must agree.
            double tileSizeRatio = 4; //TODO: try to be more generic (add another scaling in this case)
            int level_256;
            for(TSDatabaseTile tile_1024 : tiles_1024) {
                for (int tsX = 0; tsX < tileSizeRatio; tsX++) {
                    for (int tsY = 0; tsY < tileSizeRatio; tsY++) {
                        int column_256 = (int)(tile_1024.col * tileSizeRatio + tsX);
                        int row_256 = (int)(tile_1024.row * tileSizeRatio + tsY);
                        level_256 = tile_1024.level + 1;

                        ContentValues values = new ContentValues();
                        values.put("basetile", tile_1024.isBasetile);
                        values.put("level" , level_256);
                        values.put("row", row_256);
                        values.put("column", column_256);
                        values.put("filesize", 0);
                        values.put("basetilereferencecounter", 0);
                        values.put("sublayer", tile_1024.sublayer);
                        // Children keep the parent's history, base flag and sublayer so that
                        // queries filtering on them still match.
                        values.put("cacheid", tile_1024.cacheId);
                        values.put("status", TSTileStatus.NTTileStatus256WaitingForConversion.getId());

                        db.insert("tiles", null, values);
                    }
                }
            }
        }
    }

    /**
     * Inverse of the child mapping: row and column are divided by 4 and floored, and the level
     * goes down by one. Row 13, column 22 at level 11 maps to row 3, column 5 at level 10.
     */
    private TSTileCache get1024TileFor256Tile(TSTileCache tile_256) {
        double tileSizeRatio = 4.0;

        int level_256 = tile_256.getLevel();
        int row_256 = tile_256.getRow();
        int column_256 = tile_256.getCol();

        int column_1024 = (int)Math.floor(column_256 / tileSizeRatio);
        int row_1024 = (int)Math.floor(row_256 / tileSizeRatio);

        int level_1024 = level_256 - 1;

        return new TSTileCache(tile_256.isCached(), level_1024, column_1024, row_1024);
    }

    /**
     * Returns Unknown when the database file is missing or no row matches; a null sublayer is
     * looked up as -1. Without ORDER BY, LIMIT 1 returns one of possibly several matching rows,
     * for example rows from different histories.
     */
    private TSTileStatus getTileStatusForLevel(int level, int row, int col, Integer sublayerId) {
        String oldCachePath = getCacheDBFilePath();
        File oldCacheFile = new File(oldCachePath);

        if (!oldCacheFile.exists()) {
            return TSTileStatus.NTTileStatusUnknown;
        }
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());
        return db.getCursor("SELECT status FROM tiles WHERE level = ? AND row = ? AND column = ? AND sublayer = ? LIMIT 1",
                new String[] {Integer.toString(level), Integer.toString(row), Integer.toString(col), Integer.toString(sublayerId != null ? sublayerId : -1)},
                new DatabaseHelper.CursorFill<TSTileStatus>() {
                    @Override
                    public TSTileStatus FillByCursor(Cursor cur) {
                        TSTileStatus retVal = TSTileStatus.NTTileStatusUnknown;
                        if(cur.moveToFirst())
                        {
                            retVal = TSTileStatus.fromValue(cur.getInt(0));
                        }
                        return retVal;
                    }
                });
    }

    /**
     * Wraps one tile and sublayer in a conversion operation tied to this cache.
     */
    public TSTileConvertOperation createTileConvertOperation(TileCacheRequest tileRequest, TSTileCache tile, int sublayerId, TSTileConvertOperationDelegate delegate)
    {
        return new TSTileConvertOperation(tileRequest, tile, this, sublayerId, delegate);
    }

    /**
     * Creates conversion operations for rows still marked NeedToConvert, in cursor order and
     * without a tile request, stopping once maxCount operations have been created when maxCount is
     * at least 1.
     */
    public List<TSTileConvertOperation> createTileConvertOperations(final long maxCount, final TSTileConvertOperationDelegate delegate)
    {
        List<TSTileConvertOperation> operations = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath())
            .getCursor("SELECT level, row, column, sublayer FROM tiles WHERE status = ?",
                    new String[] {Integer.toString(TSTileStatus.NTTileStatus1024NeedToConvert.getId())},
                    new DatabaseHelper.CursorFill<List<TSTileConvertOperation>>() {
                        @Override
                        public List<TSTileConvertOperation> FillByCursor(Cursor cur) {
                            List<TSTileConvertOperation> retVal = new ArrayList<TSTileConvertOperation>();
                            if(cur.moveToFirst())
                            {
                                int count = 0;
                                do
                                {
                                    int level = cur.getInt(0);
                                    int row = cur.getInt(1);
                                    int col =  cur.getInt(2);
                                    int sublayer = cur.getInt(3);

                                    TSTileCache tile = new TSTileCache(true, level, col, row);
                                    retVal.add(createTileConvertOperation(null, tile, sublayer, delegate));

                                    if (++count >= maxCount)
                                        break;
                                }while(cur.moveToNext());
                            }
                            return retVal;
                        }
                    });

        return operations;
    }

    /**
     * Polled before each child tile, so a long conversion can stop between children.
     */
    public interface TSTileConvertDelegate
    {
        boolean isCanceled();
    }

    /**
     * Works only when this tile's row is NeedToConvert. It reads the parent image from the first
     * root that has it, cuts the 16 children out of it by map geometry, and writes each child that
     * is not yet Converted into the same root, marking its row Converted with its size. Finally
     * the parent row and file are removed. Cancellation or a write error returns early and leaves
     * the parent marked, so a later call resumes and skips finished children.
     */
    public void sliceAndDiceTile(TSTileCache tile, Integer sublayerID, TSTileConvertDelegate delegate) {
        DatabaseHelper db = DatabaseHelper.getLayerCacheDatabaseHelper(getCacheDBFilePath());

        TSTileStatus tileStatus = getTileStatusForLevel(tile.getLevel(), tile.getRow(), tile.getCol(), sublayerID);

        if (tileStatus == TSTileStatus.NTTileStatus1024NeedToConvert)
        {
            int originalTilePathId = 0;
            byte[] data = null;
            String tilePath_1024 = null;
            // A null sublayer becomes -1 for both the file name and the SQL, matching fused tiles.
            if(sublayerID == null)
                sublayerID = -1;
            for (String path : getCachePaths(tile.getLevel())) {
                tilePath_1024 = path + getTileCacheName(tile.getRow(), tile.getCol(), sublayerID);
                data = TSUtils.ReadFromFile(tilePath_1024);
                if(data != null && data.length > 0)
                    break;
                // The index of the root that holds the image is kept so that the children are
                // written into the same root.
                originalTilePathId++;
            }

            if(data == null || data.length == 0)
            {
                // With no image in any root, the parent row is dropped so it is not picked for
                // conversion again; its child rows stay as they are.
                db.execSQL(String.format("DELETE FROM tiles WHERE level = %d AND row = %d AND column = %d AND sublayer = %d", tile.getLevel(), tile.getRow(), tile.getCol(), sublayerID));
                return;
            }

            boolean tileIsEmpty = false;
            // The stored size decides, before the bytes are examined, whether the empty-tile check
            // applies.
            int size = db.getCursor("SELECT filesize FROM tiles WHERE level = ? AND row = ? AND column = ? AND sublayer = ? LIMIT 1",
                    new String[]{Integer.toString(tile.getLevel()), Integer.toString(tile.getRow()), Integer.toString(tile.getCol()), Integer.toString(sublayerID)},
                    new DatabaseHelper.CursorFill<Integer>() {
                        @Override
                        public Integer FillByCursor(Cursor cur) {
                            Integer retVal = 0;
                            if (cur.moveToFirst()) {
                                retVal = cur.getInt(0);
                            }
                            return retVal;
                        }
                    });

            // Only a stored size of exactly 6527 leads to the byte check by TSUtils.isEmptyTile;
            // for an empty parent no image is decoded, and its children get rows but no files.
            if (size == 6527 && TSUtils.isEmptyTile(data)) {
                tileIsEmpty = true;
            }

            Bitmap bitmap = null;
            int width = GridConstants.GRIDTileSize;
            int height = GridConstants.GRIDTileSize;
            double metersToPixel_X = 0;
            double metersToPixel_Y = 0;
            Envelope tile_1024_env = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded as mutable, and createBitmap cuts the child regions out of this bitmap.
            options.inMutable = true;

            if(!tileIsEmpty) {
                // The parent's envelope comes from the GRID tile info, while the child envelopes
                // below come from the default tile info.
                tile_1024_env = TSGRIDTileInfo.getGRIDTileInfo().envelopeForTileAtLevel(tile.getLevel(), tile.getRow(), tile.getCol());
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                height = bitmap.getHeight();
                width = bitmap.getWidth();
                // Pixels per map unit; a 1024-pixel bitmap over an envelope 4000 units wide gives
                // 0.256.
                metersToPixel_X = width / tile_1024_env.getWidth();
                metersToPixel_Y = height / tile_1024_env.getHeight();
            }

            double tileSizeRatio = 4.0;
            int level_256 = tile.getLevel() + 1;
            TSTileStatus status = TSTileStatus.NTTileStatusUnknown;
            TSDefaultTileInfo tileInfo = TSDefaultTileInfo.getDefaultTileInfo();

            for (int tsX = 0; tsX < tileSizeRatio; tsX++) {
                for (int tsY = 0; tsY < tileSizeRatio; tsY++) {
                    if(delegate != null && delegate.isCanceled())
                        return;

                    int column_256 = (int) (tile.getCol() * tileSizeRatio + tsX);
                    int row_256 = (int) (tile.getRow() * tileSizeRatio + tsY);

                    //check if tile exists in 256 layer

                    status = getTileStatusForLevel(level_256, row_256, column_256, sublayerID);

                    //if tile is ready don't cut it once again
                    if (status != TSTileStatus.NTTileStatus256Converted) {
                        int fileSize = 0;

                        if(!tileIsEmpty) {
                            Envelope currentTileEnvelope = tileInfo.envelopeForTileAtLevel(level_256, row_256, column_256);
                            //Calculate sub-tile edges in pixels of the parent tile
                            double xMin = (currentTileEnvelope.getXMin() - tile_1024_env.getXMin()) * metersToPixel_X;
                            double xMax = (currentTileEnvelope.getXMax() - tile_1024_env.getXMin()) * metersToPixel_X;
                            // The y axis is flipped because pixel rows grow downward while map y
                            // grows upward, so both edges are measured down from the parent's
                            // YMax.
                            double yMax = (tile_1024_env.getYMax() - currentTileEnvelope.getYMin()) * metersToPixel_Y;
                            double yMin = (tile_1024_env.getYMax() - currentTileEnvelope.getYMax()) * metersToPixel_Y;

                            // With the parent spanning x 0–4000 over 1024 pixels and a child
                            // spanning 1000–2000, xMin is 256 and xMax 512, giving left 256 and
                            // width 256.
                            int newLeft = (int) xMin;
                            if (newLeft < 0)
                                newLeft = 0;

                            if (newLeft > width)
                                newLeft = width;

                            int newWidth = (int) Math.round(xMax - xMin);
                            // The rectangle is clamped to the bitmap because createBitmap throws
                            // when the region extends past the source.
                            if (newLeft + newWidth > width)
                                newWidth = width - newLeft;

                            int newTop = (int) yMin;
                            if (newTop < 0)
                                newTop = 0;

                            if (newTop > height)
                                newTop = height;

                            int newHeight = (int) Math.round(yMax - yMin);
                            if (newTop + newHeight > height)
                                newHeight = height - newTop;

                            // The child file goes into the same root index as the parent image,
                            // under the child's level folder.
                            String tilePath = getCachePaths(level_256)[originalTilePathId] + getTileCacheName(row_256, column_256, sublayerID);

                            Bitmap partialBitmap = Bitmap.createBitmap(bitmap, newLeft, newTop, newWidth, newHeight);

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            partialBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                            FileOutputStream fo = null;
                            try {
                                String cacheFolder = getCachePaths(level_256)[originalTilePathId];
                                File folder = new File(cacheFolder);
                                if (!folder.exists())
                                    folder.mkdirs();

                                fileSize = bytes.size();
                                fo = new FileOutputStream(tilePath);
                                // The path is recorded in CacheTempFile so that a failed download
                                // can remove the child file.
                                CacheTempFile.insertIfFileDoesNotExist(tilePath);
                                fo.write(bytes.toByteArray());
                                fo.flush();
                            } catch (Exception ex) {
                                Log.e(TAG_TILECONVERT, ex.toString());
                                // The return leaves the parent row marked NeedToConvert, so the
                                // tile is converted again on a later call.
                                return;
                            } finally {
                                if (fo != null) {
                                    try {
                                        fo.close();
                                    } catch (IOException e) {
                                        Log.e(TAG_TILECONVERT, e.toString());
                                    }
                                }
                            }
                        }
                        // The UPDATE changes nothing unless a child row already exists;
                        // convertTo256TileScheme or writeTileToCache(Multi) creates those rows.
                        // Empty parents reach this point with size 0.
                        db.execSQL(String.format("UPDATE tiles SET status = %d, filesize = %d WHERE level = %d AND row = %d AND column = %d AND sublayer = %d"
                                , TSTileStatus.NTTileStatus256Converted.getId(), fileSize, level_256, row_256, column_256, sublayerID));
                    }
                }
            }
            //tile is converted - delete from DB and then remove from storage
            db.execSQL(String.format("DELETE FROM tiles WHERE level = %d AND row = %d AND column = %d AND sublayer = %d", tile.getLevel(), tile.getRow(), tile.getCol(), sublayerID));
            // The parent file is deleted after its row, using the path found in the read loop.
            File tileFile = new File(tilePath_1024);
            tileFile.delete();
        }
    }
}
